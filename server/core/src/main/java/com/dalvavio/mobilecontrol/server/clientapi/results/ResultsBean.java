/*
 * Receives signed command results from a device and applies each one to the matching active
 * transition; it also serves the decrypted binary of file-type apps for download. Results are
 * dispatched by the command id taken from each command's UUID. init builds a table from the
 * annotated methods of StatusCommandResultHandler, and commands without a table entry go to its
 * general handleResultTransition. After every dispatched command, the transition is passed to
 * TransitionStateHandler. The bean as a whole runs without a transaction, while both public
 * methods open a new one of their own.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.server.clientapi.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultData;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class ResultsBean extends BeanBase implements Serializable {
    private static final long serialVersionUID = -4036020332659904237L;

    @Inject
    private Logger logger;

    @Inject
    StatusCommandResultHandler statusCommandResultHandler;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration config;

    // Maps command id to handler method and is filled once in init from
    // StatusCommandResultHandler; if two methods declared the same commandId, the one reflected
    // last would win, and getDeclaredMethods gives no fixed order.
    private Map<Long, ResultsHandlerMethodContainer> resultHandlers;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @PostConstruct
    private void init() {
        logger.debug("init()");
        // Only methods declared directly on StatusCommandResultHandler that carry
        // ResultHandlerMethod are registered, once per bean instance.
        resultHandlers = new HashMap<>();
        for (Method method : StatusCommandResultHandler.class.getDeclaredMethods()) {
            ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            if (methodAnnotation != null) {
                resultHandlers.put(methodAnnotation.commandId(),
                        new ResultsHandlerMethodContainer(methodAnnotation.commandName(), method));
            }
        }
    }

    // REQUIRES_NEW gives each results request its own transaction, which
    // StatusCommandResultHandler needs because its class is marked MANDATORY.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleResults(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {

        // The steps run in this order: input checks, then device lookup, then a check of the
        // signature against the raw bytes before parseResultData reads them.
        validateInput(deviceId, signature, data);

        Device device = loadDevice(deviceId);

        validateSignature(device, data, signature);

        ResultData resultData = parseResultData(data, device);

        logger.info("validated and parsed results of " + device);

        boolean oneValidTransitionFound = false;

        List<Transition> activeTransitions = findActiveTransitions(device);

        // With no active transitions no command is looked at, oneValidTransitionFound stays false,
        // and the request ends in the exception below.
        if (activeTransitions == null || activeTransitions.isEmpty()) {
            // nothing to do
        } else {
            for (Command command : resultData.getCommands()) {
                String transitionIdStr = command.getReferenceId();

                // Commands with this reference id are logged and skipped without counting as a
                // valid transition, so a request holding only such commands is also rejected
                // below.
                if ("ignore-results".equals(transitionIdStr)) {
                    logger.info("ignoring result \"" + command.getResult() + "\" for command type \""
                            + command.getCommand() + "\"");
                    continue;
                }

                Long transitionId = null;
                try {
                    // A reference id that is not a number aborts the whole request with a bad-body
                    // error, even though commands earlier in the loop have already had their
                    // handlers called.
                    transitionId = Long.parseLong(transitionIdStr);
                } catch (NumberFormatException e) {
                    String error = "delivered transitionID (from request as reference_id) is not valid: "
                            + transitionIdStr;
                    logger.error(error, e);
                    Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON)
                            .build();
                    throw new ClientApiOperationException(error, response);
                }

                Transition transition = null;
                for (Transition activeTransition : activeTransitions) {
                    if (activeTransition.getTransitionId().equals(transitionId)) {
                        transition = activeTransition;
                        break;
                    }
                }

                // A reference id matching none of the device's active transitions is only logged,
                // and the remaining commands are still processed.
                if (transition == null) {
                    logger.info(
                            "no active transition could be found with delivered transition id (embedded in resultData): "
                                    + transitionId);
                } else {
                    oneValidTransitionFound = true;
                    UUID commandUUID = UUID.fromString(command.getCommandUuid());
                    // The handler table is keyed by the low 64 bits of the command UUID; for
                    // example, a UUID whose least significant bits equal 1005 selects the
                    // HardReset handler. A malformed UUID string throws here, before any handler
                    // runs.
                    Long commandId = commandUUID.getLeastSignificantBits();

                    ResultsHandlerMethodContainer resultMethodContainer = resultHandlers.get(commandId);

                    try {
                        // Command ids with no annotated method fall back to the general handler,
                        // which only records success or an error state from the result status.
                        if (resultMethodContainer == null || resultMethodContainer.getMethod() == null) {
                            try {
                                logger.debug("using general method for command " + commandId);
                                statusCommandResultHandler.handleResultTransition(transition, device, command);
                            } catch (Exception e) {
                                logger.error(
                                        "could not invoke general handle method for " + device + " with " + transition,
                                        e);
                                // Any failure in the handler, including a non-numeric result
                                // status, marks the transition completely failed with code -27
                                // instead of aborting the other commands.
                                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                            }
                        } else {
                            logger.debug("using specific method for command " + commandId);
                            Method methodFromContainer = resultMethodContainer.getMethod();

                            try {
                                // Reflection wraps exceptions thrown by the handler in
                                // InvocationTargetException, which the catch below treats like any
                                // other failure.
                                methodFromContainer.invoke(statusCommandResultHandler, transition, device, command);
                            } catch (Exception e) {
                                logger.error("could not invoke handle method for " + device + " with " + transition, e);
                                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                            }
                        }
                    } finally {
                        // Runs after either branch, even if the failure-state update itself
                        // throws, so TransitionStateHandler always sees the transition once its
                        // command was dispatched.
                        transitionStateHandler.handleTransitionState(transition);
                    }
                }
            }
        }

        // The rejection is built with a plain 200 OK response, so the device gets no error status
        // even though its request is ignored.
        if (!oneValidTransitionFound) {
            String message = "no active transition found for transition ids in received result, result request is ignored";
            logger.info(message);
            Response response = Response.ok().build();
            throw new ClientApiOperationException(message, response);
        }

        logger.info("successfully handled and processed results of " + device);
        return Response.ok().build();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getAppFile(Long managedObjectId) throws ClientApiOperationException {
        logger.debug("getAppFile()");

        App app = findApp(managedObjectId);
        InputStream in = null;
        // Derives the customer-specific key for decrypting the stored file; the finally block
        // zeroes this array so the key does not stay in memory after the request.
        byte[] decryptionKey = this.config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

        try {
            List<MdmFile> files = app.getMdmFiles();
            // An app without files becomes an IOException and thus a server-error response; when
            // there are several, only the first is decrypted and served.
            if (files == null || files.isEmpty()) {
                throw new IOException("could not find mdm file for app " + app);
            }

            in = new MdmFileInputStream(files.get(0), decryptionKey, this.config.getAesInitVector());

            // Reads the whole decrypted file into memory, since Content-Length is set from the
            // array length.
            byte[] data = IOUtils.toByteArray(in);

            final CacheControl cacheControl = CacheControl
                    .valueOf("must-revalidate, post-check=0, pre-check=0");
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            headers.add("Content-Disposition", "attachment; filename=\"" + files.get(0).getFileName() + "\";");
            headers.add("Content-Transfer-Encoding", "binary");
            headers.add("Content-Length", data.length);

            // replaceAll swaps in the header map built above, which carries the same Cache-Control
            // value, so the header ends up with that value either way.
            return Response.ok(data).cacheControl(cacheControl).replaceAll(headers)
                    .type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        } catch (IOException e) {
            throw new ClientApiOperationException("clould not read app file data from " + app, e,
                    Response.serverError().build());
        } finally {
            if (decryptionKey != null) {
                // Being in finally, the wipe runs on success, on IOException and on any other
                // exception alike.
                Arrays.fill(decryptionKey, (byte) 0);
            }
            IOUtils.closeQuietly(in);
        }
    }

    private App findApp(Long managedObjectId) throws ClientApiOperationException {
        logger.debug("findApp()");

        App app = null;

        try {
            app = em.find(App.class, managedObjectId);
        } catch (PersistenceException e) {
            throw new ClientApiOperationException("could not load transition with id " + managedObjectId, e,
                    Response.serverError().build());
        }

        if (app == null) {
            throw new ClientApiOperationException("could not find a app with id " + managedObjectId,
                    Response.status(Response.Status.NOT_FOUND).build());
        }

        // Only the three file-based app types can be downloaded; any other type gets 404, just
        // like a missing app.
        if (!app.getAppType().equals(AppType.iosFile) && !app.getAppType().equals(AppType.androidFile)
                && !app.getAppType().equals(AppType.winphoneFile)) {
            throw new ClientApiOperationException(
                    "requested app is not a valid file to download for app with id " + managedObjectId,
                    Response.status(Response.Status.NOT_FOUND).build());
        }

        return app;
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }
}
