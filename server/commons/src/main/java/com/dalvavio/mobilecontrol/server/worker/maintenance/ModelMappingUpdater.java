/*
 * Keeps the local device model table in line with the mappings returned by a remote model mapper
 * service. updateModels does the work only on the cluster master node: it loads the models that
 * have no mapping yet, sends them as JSON through requestMappings, and, if the service answers
 * with a list, loads every local model and hands both lists to updateLocalModelList. That method
 * refreshes the display and manufacturer names of matching rows and persists unmatched mappings as
 * new rows. Database read failures are logged with a random id and fired as a HIGH ErrorEvent
 * carrying the same id. Service failures are only logged as warnings, and a 204 reply leaves the
 * table untouched.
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
 * Connects to the modelmapper service and stores the whole list of partner-specific models in the corresponding table. <p>
 * Only the node with the cluster master token requests the model mappings.
 *
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ModelMappingUpdater implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ModelMappingUpdater.class);

    // log message texts
    static final String REPORTING_UNRESOLVED_MODELS = "reporting unresolved models";
    static final String DEVICE_MODEL_MAPPING_UPDATER_FINISHED = "device model mapping updater finished";
    static final String SKIPPING_BECUSE_NOT_THE_MASTER_NODE = "skipping device model mapping update because this is not the master node";
    static final String MODEL_MAPPING_UPDATER_STARTED = "ModelMappingUpdater started";

    private static final long serialVersionUID = 4771441382358258631L;

    @Inject
    private MdmSystemConfiguration configuration;

    // Used both for the named queries and for merge/persist in updateLocalModelList. With the
    // class default NOT_SUPPORTED, those writes run inside the new transaction that updateModels
    // opens.
    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;


    /**
     * Refreshes the list of all partner specific device models from the modelmapper service. <p>
     * The function always creates a new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateModels() {

        LOGGER.debug(MODEL_MAPPING_UPDATER_STARTED);

        // Every node may call this, but only the master continues, so the service is asked once
        // per cluster rather than once per node.
        if (!this.clusterNodeController.isMasterNode()) {
            LOGGER.debug(SKIPPING_BECUSE_NOT_THE_MASTER_NODE);
            return;
        }

        // get list of all models with no mapping so far
        List<DeviceModel> unresolvedModels = null;
        try {
            // These unresolved models are what the service is asked to resolve; the list is sent
            // even when it is empty.
            TypedQuery<DeviceModel> tq = this.em.createNamedQuery("DeviceModel.selectUnresolved", DeviceModel.class);
            unresolvedModels = tq.getResultList();
        } catch (Exception e) {
            // The random id appears both in the log line and in the fired ErrorEvent, so the two
            // can be matched. The method returns here because nothing can be requested without
            // this list.
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of unresolved device models";
            LOGGER.error("[id=" + errid + "] " + msg, e);
            ErrorEvent event = new ErrorEvent(e,
                    new Date(),
                    null, null, null,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.JPA,
                    errid);
            this.errorEvent.fire(event);
            return;
        }

        // Converts the entities into the request body that requestMappings serialises; its string
        // form is logged for tracing.
        UnresolvedList unresolvedList = UnresolvedList.fromDeviceModels(unresolvedModels);
        LOGGER.info(REPORTING_UNRESOLVED_MODELS + " \"" + unresolvedList + "\"");

        // request mappings from modelmapper service
        MappingList serviceModels = null;
        try {
            // requestMappings throws ModelMapperException on any status other than 200 or 204 and
            // on I/O or JSON errors. Such failures are only warned about here, with no ErrorEvent,
            // and the run ends without touching the table.
            serviceModels = requestMappings(unresolvedList);
        } catch (Exception e) {
            LOGGER.warn("could not request device model mappings", e);
            return;
        }

        // A null result means the service replied 204 (no newer list). In that case only the
        // finished message is logged.
        if (serviceModels != null) {

            // get all locally know models
            List<DeviceModel> localModels = null;
            try {
                // All local models are loaded, not only the unresolved ones, because a service
                // mapping may match any existing row or be entirely new.
                TypedQuery<DeviceModel> tq = this.em.createNamedQuery("DeviceModel.selectAll", DeviceModel.class);
                localModels = tq.getResultList();
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not get list of all device models";
                LOGGER.error("[id=" + errid + "] " + msg, e);
                ErrorEvent event = new ErrorEvent(e,
                        new Date(),
                        null, null, null,
                        ErrorEvent.Severity.HIGH,
                        msg,
                        ErrorEvent.ErrorCategory.JPA,
                        errid);
                this.errorEvent.fire(event);
                return;
            }

            // For example, with three service mappings where two match local rows and one does
            // not, up to two rows are merged and one row is persisted.
            updateLocalModelList(localModels, serviceModels);
        }

        LOGGER.info(DEVICE_MODEL_MAPPING_UPDATER_FINISHED);
    }

    /**
     * Check if new models have been added to the service list and update the local model list with them.
     *
     * @param localModels   all locally known models
     * @param serviceModels all known models from the service
     */
    void updateLocalModelList(List<DeviceModel> localModels, MappingList serviceModels) {

        // Each service mapping is checked against the whole local list, so the work grows with the
        // product of the two sizes.
        LOGGER.info("comparing " + serviceModels.size() + " device models from service against " + localModels.size() + " locally stored models");

        // if there are new models on the service side, store them in the table
        for (Mapping serviceModel : serviceModels.getMappings()) {

            // The try sits inside the loop, so one failing mapping is logged at the end of the
            // loop and the remaining mappings are still processed.
            try {
                // check if we have this model in the local table
                boolean found = false;

                for (DeviceModel localModel : localModels) {
                    // Matching is case-insensitive on the platform enum name, manufacturer and
                    // model, so a service model "ABC-1" matches a local "abc-1". A null
                    // manufacturer or model on either side throws and is caught below.
                    if (
                            localModel.getPlatform().name().equalsIgnoreCase(serviceModel.getPlatform()) &&
                                    localModel.getManufacturer().equalsIgnoreCase(serviceModel.getManufacturer()) &&
                                    localModel.getModel().equalsIgnoreCase(serviceModel.getModel())
                            ) {
                        // Names are overwritten only when the service supplies both of them and
                        // the local row lacks one or differs. A service mapping with a null name
                        // therefore never clears a stored one.
                        found = true;

                        // update with new mapping
                        if (
                                serviceModel.getDisplayName() != null &&
                                        serviceModel.getManufacturerName() != null &&
                                        (
                                                localModel.getDisplayName() == null ||
                                                        localModel.getManufacturerName() == null ||
                                                        !localModel.getDisplayName().equals(serviceModel.getDisplayName()) ||
                                                        !localModel.getManufacturerName().equals(serviceModel.getManufacturerName())
                                        )
                                ) {
                            localModel.setDisplayName(serviceModel.getDisplayName());
                            localModel.setManufacturerName(serviceModel.getManufacturerName());
                            // The entity came from the query in this persistence context, so merge
                            // takes the new names and they are written when the transaction
                            // commits.
                            this.em.merge(localModel);
                        }
                        // Only the first matching local row is considered; any further rows with
                        // the same key are left as they are.
                        break;
                    }
                }

                // insert the new model
                if (!found) {
                    DeviceModel newModel = new DeviceModel();
                    newModel.setManufacturer(serviceModel.getManufacturer());
                    // The platform text is lowercased before valueOf, so it must equal an enum
                    // constant name in lower case. Any other value throws
                    // IllegalArgumentException, which the catch below logs before the mapping is
                    // skipped.
                    newModel.setPlatform(OsPlatform.valueOf(serviceModel.getPlatform().toLowerCase()));
                    newModel.setModel(serviceModel.getModel());
                    newModel.setDisplayName(serviceModel.getDisplayName());
                    newModel.setManufacturerName(serviceModel.getManufacturerName());
                    // Marks rows created by this job.
                    newModel.setInsertedBy("system");
                    this.em.persist(newModel);
                }
            } catch (Exception e) {
                LOGGER.warn("could not persist/update device model for mapping " + serviceModel, e);
            }
        }
    }

    /**
     * Retrieves the list of device model mappings from the mapper service.
     *
     * @param unresolved *non-null* list with the models from the deviceinfo table that have not yet been resolved
     * @return the list of resolved models
     * @throws ModelMapperException if there was any error
     */
    public MappingList requestMappings(UnresolvedList unresolved) throws ModelMapperException {

        // Sends the unresolved list as a JSON POST and returns the parsed MappingList on 200, or
        // null on 204.
        LOGGER.info("requesting device model mappings from service at \"" + this.configuration.getCoreModelMapperServiceUrl() + "\"");

        ObjectMapper mapper = new ObjectMapper();
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            conn = this.httpConnectionFactory.openHttpConnection(this.configuration.getCoreModelMapperServiceUrl(), false, "mapper.vendor.example (vendor certificate authority)", "CN=mapper.vendor.example");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            // Allows a gzip response; the body is unwrapped below only when the server actually
            // declares gzip encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/json");
            // These headers identify the calling server by its configured FQDN and its version
            // read from resources.
            conn.setRequestProperty("X-Dalvavio-MC-Server", this.configuration.getCoreServerFqdn());
            conn.setRequestProperty("X-Dalvavio-MC-Server-Version", MdmSystemConfiguration.getSmcVersionFromResources());
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // write list of unresolved models to output stream
            mapper.writeValue(conn.getOutputStream(), unresolved);

            // The body has already been written to the output stream, so this call completes the
            // request and reads the status.
            int responseCode = conn.getResponseCode();
            // update not available (there is no more updated list than the one we sent) - just return
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // No newer list than the one sent exists; the null return tells updateModels to
                // skip the update.
                LOGGER.info("no updated model mappings available, response code is " + responseCode);
                return null;
            }
            // other response than OK
            else if (responseCode != HttpURLConnection.HTTP_OK) {
                // Rethrown unchanged by the first catch below, so it is not wrapped a second time.
                throw new ModelMapperException("could not get model mappings, response code is " + responseCode);
            } else {
                if ("gzip".equals(conn.getContentEncoding())) {
                    in = new GZIPInputStream(conn.getInputStream());
                } else {
                    in = conn.getInputStream();
                }

                // Parses the JSON body, read plain or through the gzip wrapper chosen above, into
                // a MappingList.
                MappingList mappings = mapper.readValue(in, MappingList.class);
                conn.disconnect();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("received model mapping list \"" + mappings + "\"");
                return mappings;
            }
        } catch (ModelMapperException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as I/O or JSON parsing, is wrapped so callers only handle
            // ModelMapperException.
            throw new ModelMapperException("could not get model mappings", e);
        } finally {
            // Runs on every exit, including the 204 return and the exceptions, closing the stream
            // quietly and disconnecting.
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
