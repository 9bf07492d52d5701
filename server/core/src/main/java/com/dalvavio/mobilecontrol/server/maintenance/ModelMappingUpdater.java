package com.dalvavio.mobilecontrol.server.maintenance;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.Mapping;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.MappingList;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.ModelMapperException;
import com.dalvavio.mobilecontrol.server.maintenance.modelmapper.UnresolvedList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.IOException;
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

import org.jboss.logging.Logger;

/**
 * This class updates the local device model information from
 * DALVAVIO online services. It first collects all local models
 * for which no online data has been received.
 *
 * After this is done a request is send to the service which
 * sends information about all currently known online models.<br>
 * The local database is then updated with new information.
 *
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(value = ConcurrencyManagementType.CONTAINER)
public class ModelMappingUpdater implements Serializable {
    static final String REPORTING_UNRESOLVED_MODELS = "reporting unresolved models";
    static final String DEVICE_MODEL_MAPPING_UPDATER_FINISHED = "device model mapping updater finished";
    static final String SKIPPING_BECUSE_NOT_THE_MASTER_NODE = "skipping device model mapping update because this is not the master node";
    static final String MODEL_MAPPING_UPDATER_STARTED = "ModelMappingUpdater started";

    private static final long serialVersionUID = 4771441382358258631L;

    private static final String HEADER_SMC_SERVER = "X-Dalvavio-MC-Server";

    @Inject
    private Logger logger;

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

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void updateModels() {
        logger.debug("ModelMappingUpdater started");

        // only the master node updates the device models
        if (!clusterNodeController.isMasterNode()) {
            logger.debug("skipping device model mapping update because this is not the master node");
            return;
        }

        // get a list of all unresolved device models
        List<DeviceModel> unresolvedModels = null;
        try {
            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectUnresolved", DeviceModel.class);
            unresolvedModels = tq.getResultList();
        } catch (Exception e) {
            // The same random id goes into both the log line and the error event so the two can be
            // matched up. Every failure path here returns before the service is contacted.
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of unresolved device models";

            logger.error("[id=" + errid + "] " + msg, e);

            ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid);

            errorEvent.fire(event);
            return;
        }

        // create a transfer object with all unresolved
        // device models
        UnresolvedList unresolvedList = UnresolvedList.fromDeviceModels(unresolvedModels);

        // An empty query result still sends a request. The unresolved list is only a hint of which
        // models the service should at least include.
        logger.info("reporting unresolved models \"" + unresolvedList + "\"");

        // request and read current model mappings from service
        MappingList serviceModels = null;
        try {
            // Any failure here ends the run with a warning and no error event, and local models
            // are left unchanged. This includes a status other than 200 or 204.
            serviceModels = requestMappings(unresolvedList);
        } catch (Exception e) {
            logger.warn("could not request device model mappings", e);
            return;
        }


        //update local models with information from service
        if (serviceModels != null) {
            //get all device models from server
            List<DeviceModel> localModels = null;

            // Reached only after a 200 response, because a 204 yields null and skips straight to
            // the finished message. All local models are loaded, not just unresolved ones, because
            // the response may repeat mappings that were already transferred.
            try {
                TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectAll", DeviceModel.class);
                localModels = tq.getResultList();
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not get list of all device models";

                logger.error("[id=" + errid + "] " + msg, e);

                ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid);

                errorEvent.fire(event);
                return;
            }

            //compare all entries
            updateLocalModelList(localModels, serviceModels);
        }

        logger.info("device model mapping updater finished");
    }

    /**
     * This method compares each entry the received model list with
     * the given list of local device models. If a device model from
     * service is unknown a new device model is persisted.<br>
     * If a device model is already known its display information is
     * updated.
     *
     * @param localModels
     * @param serviceModels
     */
    void updateLocalModelList(List<DeviceModel> localModels, MappingList serviceModels) {
        logger.info("comparing " + serviceModels.size() + " device models from service against " + localModels.size() + " locally stored models");

        // Each mapping gets its own try. A bad entry, such as a null field or an unknown platform,
        // is logged and the remaining mappings are still applied.
        for (Mapping serviceModel : serviceModels.getMappings()) {
            try {
                boolean found = false;

                for (DeviceModel localModel : localModels) {
                    // Platform, manufacturer and model are compared ignoring case. The first match
                    // wins and the loop breaks, so a later local duplicate is never updated.
                    if (!localModel.getPlatform().name().equalsIgnoreCase(serviceModel.getPlatform()) ||
                            !localModel.getManufacturer().equalsIgnoreCase(serviceModel.getManufacturer()) ||
                            !localModel.getModel().equalsIgnoreCase(serviceModel.getModel())) {
                        continue;
                    }

                    found = true;

                    //check if names are different
                    if ((serviceModel.getDisplayName() != null) && (serviceModel.getManufacturerName() != null) &&
                            ((localModel.getDisplayName() == null || localModel.getManufacturerName() == null) ||
                                    (!localModel.getDisplayName().equals(serviceModel.getDisplayName())) ||
                                    (!localModel.getManufacturerName().equals(serviceModel.getManufacturerName())))) {
                        // Names are overwritten only when the service sends both. If the local
                        // model has either name null, that counts as different, and both names are
                        // replaced.
                        localModel.setDisplayName(serviceModel.getDisplayName());
                        localModel.setManufacturerName(serviceModel.getManufacturerName());

                        em.merge(localModel);
                    }

                    break;
                }

                if (!found) {
                    // just persist this model if it is new
                    DeviceModel newModel = new DeviceModel();

                    // If the platform text names no OsPlatform constant, valueOf throws. The
                    // mapping is then only logged and nothing is persisted.
                    newModel.setManufacturer(serviceModel.getManufacturer());

                    // OsPlatform names are all lowercase
                    newModel.setPlatform(OsPlatform.valueOf(serviceModel.getPlatform().toLowerCase()));

                    newModel.setModel(serviceModel.getModel());
                    newModel.setDisplayName(serviceModel.getDisplayName());
                    newModel.setManufacturerName(serviceModel.getManufacturerName());
                    newModel.setInsertedBy("system");

                    em.persist(newModel);
                }
            } catch (Exception e) {
                logger.warn("could not persist/update device model for mapping " + serviceModel, e);
            }
        }
    }

    /**
     * This method requests model mappings from DALVAVIO online
     * services. It sends a list of all unresolved models and
     * return all mappings that are currently known. This may
     * also include mappings that have already been transferred.
     * <p>
     * Response code 200 returns the received mappings, response
     * code 204 returns null. All other response codes and any
     * other failure result in an exception thrown to the caller.
     *
     * @param unresolved A list of all unresolved model which will be
     *                   send to server as hint that at least those models
     *                   should be persisted
     * @return A list of all currently known models at server side.
     * @throws ModelMapperException
     */
    public MappingList requestMappings(UnresolvedList unresolved) throws ModelMapperException {
        logger.info("requesting device model mappings from service at \"" + configuration.getCoreModelMapperServiceUrl() + "\"");

        ObjectMapper mapper = new ObjectMapper();

        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            conn = httpConnectionFactory.openHttpConnection(configuration.getCoreModelMapperServiceUrl(), false);

            // The method and headers must be set before getOutputStream connects, because
            // HttpURLConnection rejects them once connected.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/json");

            // Tells the service which server is asking, using the configured FQDN.
            conn.setRequestProperty(HEADER_SMC_SERVER, configuration.getCoreServerFqdn());

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be written before getResponseCode, which sends the request and reads
            // the status. Jackson closes the output stream after writing by default.
            mapper.writeValue(conn.getOutputStream(), unresolved);

            int responseCode = conn.getResponseCode();

            // 204 means there is nothing to send back. The null return tells updateModels to skip
            // the comparison.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                logger.info("no updated model mappings available, response code is " + responseCode);
                return null;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ModelMapperException("could not get model mappings, response code is " + responseCode);
            }

            // gzip was requested above, and HttpURLConnection does not decompress on its own. So
            // the stream is wrapped only when the response declares gzip, and any other encoding
            // is read as is.
            if ("gzip".equals(conn.getContentEncoding())) {
                in = new GZIPInputStream(conn.getInputStream());
            } else {
                in = conn.getInputStream();
            }

            MappingList mappings = mapper.readValue(in, MappingList.class);

            conn.disconnect();

            if (logger.isDebugEnabled()) {
                logger.debug("received model mapping list \"" + mappings + "\"");
            }

            return mappings;
        } catch (ModelMapperException e) {
            throw e;
        } catch (Exception e) {
            throw new ModelMapperException("could not get model mappings", e);
        } finally {
            // Closed on every path once opened. A close failure is only logged so it cannot
            // replace the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("could not close input stream", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
