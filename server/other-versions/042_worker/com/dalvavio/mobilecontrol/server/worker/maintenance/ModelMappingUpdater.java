/*
 * Keeps the local device model table in line with an external model mapping service. updateModels
 * runs only on the master node. It loads the unresolved models and posts them as JSON through
 * requestMappings. If the service returns mappings, it loads every local model and hands both
 * lists to updateLocalModelList, which renames matching models and inserts unknown ones. A failed
 * database read fires a HIGH severity JPA ErrorEvent that carries a random id, also written to the
 * log. A failed service request is only logged as a warning, and either kind of failure ends the
 * run.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.Mapping;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.MappingList;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.ModelMapperException;
import com.dalvavio.mobilecontrol.server.worker.maintenance.modelmapper.UnresolvedList;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * This class is to update the per local mapping table.
 *
 */
@Singleton
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ModelMappingUpdater implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ModelMappingUpdater.class);

    static final String REPORTING_UNRESOLVED_MODELS = "reporting unresolved models";
    static final String DEVICE_MODEL_MAPPING_UPDATER_FINISHED = "device model mapping updater finished";
    static final String SKIPPING_BECUSE_NOT_THE_MASTER_NODE = "skipping device model mapping update because this is not the master node";
    static final String MODEL_MAPPING_UPDATER_STARTED = "ModelMappingUpdater started";

    private static final long serialVersionUID = 4771441382358258631L;

    @Inject
    private MdmSystemConfiguration configuration;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private ClusterNodeController clusterNodeController;
    
    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Gathers all unresolved models from local DeviceModel table,
     * queries the mapping web service, and updates local DeviceModels with updated ManufacturerNames and model display names.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void updateModels() {
        LOGGER.debug(MODEL_MAPPING_UPDATER_STARTED);

        // Nodes other than the master return before touching the database or the service.
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug(SKIPPING_BECUSE_NOT_THE_MASTER_NODE);
            return;
        }

        // get all local unresolved models
        List<DeviceModel> unresolvedModels = null;
        try {
            // If this read fails, the error is logged under a fresh UUID and fired as an
            // ErrorEvent with the same id so the two can be matched. The run then ends before the
            // service is contacted.
            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectUnresolved",
                    DeviceModel.class);
            unresolvedModels = tq.getResultList();
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of unresolved device models";

            LOGGER.error("[id=" + errid + "] " + msg, e);

            ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null,
                    ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid);
            errorEvent.fire(event);
            return;
        }
        UnresolvedList unresolvedList = UnresolvedList.fromDeviceModels(unresolvedModels);

        // report the unresolved models to the model mapper service; a null result
        // means there are no updated mappings and the update is skipped
        LOGGER.info(REPORTING_UNRESOLVED_MODELS + " \"" + unresolvedList + "\"");
        MappingList serviceModels = null;

        try {
            // Any exception ends the run with a warning and no database changes. This includes
            // unexpected response codes, which arrive wrapped in ModelMapperException.
            serviceModels = requestMappings(unresolvedList);
        } catch (Exception e) {
            LOGGER.warn("could not request device model mappings", e);
            return;
        }

        // if there are some updates (aka the service response contains models) do it
        if (serviceModels != null) {

            // All local models are loaded, not only unresolved ones, so each returned mapping can
            // be matched against every stored row before a new row is inserted.
            List<DeviceModel> localModels = null;
            try {
                TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectAll",
                        DeviceModel.class);
                localModels = tq.getResultList();
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not get list of all device models";

                LOGGER.error("[id=" + errid + "] " + msg, e);

                ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null,
                        ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid);
                errorEvent.fire(event);
                return;
            }

            // Called directly on this instance rather than through the container. Its merges and
            // persists therefore belong to updateModels' new transaction and are committed when
            // updateModels returns.
            updateLocalModelList(localModels, serviceModels);
        }

        LOGGER.info(DEVICE_MODEL_MAPPING_UPDATER_FINISHED);
    }

    /**
     * Update mapping table in database with returned data from mapping
     * service. Unknown models are added to the mapping table, known models
     * only get their name information changed.
     *
     * @param localModels   local device models
     * @param serviceModels mapping list from web service
     */
    void updateLocalModelList(List<DeviceModel> localModels, MappingList serviceModels) {

        // iterate over the models from web service response
        LOGGER.info("comparing " + serviceModels.size() + " device models from service against " + localModels
                .size() + " locally stored models");

        // For each mapping, the local list is scanned from the start. The cost is mappings × local
        // models, and the scan stops at the first row that matches.
        for (Mapping serviceModel : serviceModels.getMappings()) {
            try {

                boolean found = false;

                // iterate over local models to find the one that could be updated
                for (DeviceModel localModel : localModels) {
                    // A match needs platform enum name, manufacturer and model to agree, each
                    // compared ignoring case.
                    if (localModel.getPlatform().name().equalsIgnoreCase(serviceModel.getPlatform())
                            && localModel.getManufacturer().equalsIgnoreCase(serviceModel.getManufacturer())
                            && localModel.getModel().equalsIgnoreCase(serviceModel.getModel())) {

                        found = true;

                        // if we have some names update (i.e. not null coming from service)
                        // and if the names are different from local value then change local
                        // value to service value
                        if (serviceModel.getDisplayName() != null && serviceModel.getManufacturerName() != null) {
                            // check for null values before calling String.equals
                            if (localModel.getDisplayName() == null
                                    || localModel.getManufacturerName() == null
                                    || !localModel.getDisplayName().equals(serviceModel.getDisplayName())
                                    || !localModel.getManufacturerName().equals(serviceModel.getManufacturerName())) {
                                // update
                                localModel.setDisplayName(serviceModel.getDisplayName());
                                localModel.setManufacturerName(serviceModel.getManufacturerName());

                                // Written only when the service supplied both names and at least
                                // one local name is null or different. For example, local "A"/null
                                // with service "A"/"B" is updated; local "A"/"B" with service
                                // "A"/"B" is left alone.
                                em.merge(localModel);
                            }
                        }

                        // Only the first matching local row is considered; any later row with the
                        // same key is not updated.
                        break;
                    }
                }

                if (!found) {
                    DeviceModel newModel = new DeviceModel();
                    newModel.setManufacturer(serviceModel.getManufacturer());

                    // valueOf needs a constant named exactly as the lowercased platform string.
                    // Otherwise it throws IllegalArgumentException, and the catch below logs the
                    // mapping and skips it.
                    newModel.setPlatform(OsPlatform.valueOf(serviceModel.getPlatform().toLowerCase()));

                    newModel.setModel(serviceModel.getModel());
                    newModel.setDisplayName(serviceModel.getDisplayName());
                    newModel.setManufacturerName(serviceModel.getManufacturerName());
                    newModel.setInsertedBy("system");

                    em.persist(newModel);
                }
            } catch (Exception e) {
                // A failure on one mapping is logged, and the loop continues with the remaining
                // mappings.
                LOGGER.warn("could not persist/update device model for mapping " + serviceModel, e);
            }
        }

    }

    // Posts the unresolved list as JSON to the configured URL and decodes the answer. A 204
    // response returns null, meaning nothing to update. A 200 response returns the parsed
    // MappingList. Any other code, and any I/O or parse error, surfaces as ModelMapperException,
    // so callers must treat null as "no changes" rather than as a failure.
    public MappingList requestMappings(UnresolvedList unresolved) throws ModelMapperException {
        LOGGER.info("requesting device model mappings from service at \"" + configuration.getCoreModelMapperServiceUrl() + "\"");
        ObjectMapper mapper = new ObjectMapper();
        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            conn = httpConnectionFactory.openHttpConnection(
                    configuration.getCoreModelMapperServiceUrl(),
                    false,
                    "mapper.vendor.example (internal certificate authority)",
                    "CN=mapper.vendor.example");

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Dalvavio-MC-Server",
                    configuration.getCoreServerFqdn());
            conn.setRequestProperty("X-Dalvavio-MC-Server-Version",
                    MdmSystemConfiguration.getSmcVersion());

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is written before getResponseCode, which sends the request and reads the
            // status line.
            mapper.writeValue(conn.getOutputStream(), unresolved);

            int responseCode = conn.getResponseCode();

            if (responseCode == 204) {
                LOGGER.info("no updated model mappings available, response code is " + responseCode);
                return null;
            }

            if (responseCode != 200) {
                throw new ModelMapperException("could not get model mappings, response code is " + responseCode);
            }

            // The request offers gzip. The body is decompressed only when the response declares
            // exactly "gzip"; any other encoding is read as is.
            if ("gzip".equals(conn.getContentEncoding())) {
                in = new GZIPInputStream(conn.getInputStream());
            } else {
                in = conn.getInputStream();
            }
            MappingList mappings = mapper.readValue(in, MappingList.class);
            conn.disconnect();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("received model mapping list \"" + mappings + "\"");
            }

            return mappings;

        } catch (ModelMapperException e) {
            // just re-throw
            throw e;
        } catch (Exception e) {
            // Jackson, I/O and connection errors are all wrapped, so callers handle a single
            // exception type.
            throw new ModelMapperException("could not get model mappings", e);
        } finally {
            // Runs on every exit path, including the 204 return. closeQuietly does nothing when no
            // stream was opened.
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
