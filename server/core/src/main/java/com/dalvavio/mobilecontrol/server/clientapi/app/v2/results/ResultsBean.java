/*
 * Receives the command results a device posts back, and serves encrypted app files for download.
 * handleResults checks the input and the signature on the raw bytes, then parses them and matches
 * each reported command to one of the device's active transitions by its reference id. It hands
 * each match to a StatusCommandResultHandler method chosen through the map that init builds from
 * that class's ResultHandlerMethod annotations, falling back to the general handler. After every
 * matched command, the transition is passed to TransitionStateHandler. getAppFile loads a
 * file-type App, decrypts its first stored file with a per-customer key and returns it as an
 * attachment.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.results;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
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

/**
 * The class-level NOT_SUPPORTED keeps methods outside a transaction by default. The public methods
 * each open a new one with REQUIRES_NEW, which the handler bean needs because it demands an
 * existing transaction.
 */
@Stateless(name = "AppV2ResultsBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ResultsBean extends BeanBase implements Serializable {

	private static final long serialVersionUID = -4036020332659904237L;

	@Inject
	private Logger logger;
	
	@Inject
	StatusCommandResultHandler statusCommandResultHandler;
	
	@Inject
	private MdmSystemConfiguration config;
	
	// Maps a command id, taken from the annotation's commandId, to the handler method and its
	// name. It is filled once in init and only read afterwards.
	private Map<Long, ResultsHandlerMethodContainer> resultHandlers;
	
	@Inject
	private TransitionStateHandler transitionStateHandler;
	
	// Scans only the methods declared directly on StatusCommandResultHandler, so methods without
	// the annotation, such as handleResultTransition, stay out of the map. If two methods named
	// the same commandId, the later put would win, and getDeclaredMethods gives no fixed order.
	@PostConstruct
	private void init() {
		logger.debug("init()");
		resultHandlers = new HashMap<Long, ResultsHandlerMethodContainer>();
		
		for (Method method : StatusCommandResultHandler.class.getDeclaredMethods()) {
		    final ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
		    
		    if (methodAnnotation != null) {
		    	resultHandlers.put(methodAnnotation.commandId(), new ResultsHandlerMethodContainer(methodAnnotation.commandName(), method));
		    }
		}
	}
		
	// The steps run in a fixed order: the device must be loaded before its signature can be
	// checked, and the payload is parsed only after that check.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handleResults(final Long deviceId, final String signature, byte[] data) throws ClientApiOperationException {
		
		// input validation
		validateInput(deviceId, signature, data);
		
		// find device
		final Device device = loadDevice(deviceId);
		// check signature
		validateSignature(device, data, signature);
		
		// deserialize json
		ResultData resultData = parseResultData(data, device);
		
		logger.info("validated and parsed results of " + device);

		// Becomes true once any command matches an active transition. Ignored and unmatched
		// commands leave it false.
		boolean oneValidTransitionFound = false;
		
		// find transitions
		List<Transition> activeTransitions = findActiveTransitions(device);
		
		// With no active transitions the loop is skipped, and the request ends in the exception
		// below.
		if ((activeTransitions != null) && !activeTransitions.isEmpty()) {
			for (Command command : resultData.getCommands()) {
				String transitionIdStr = command.getReferenceId();
				// Commands sent with this reference id carry no transition; they are logged and
				// skipped.
				if ("ignore-results".equals(transitionIdStr)) {
		    		logger.info("ignoring result \"" + command.getResult() + "\" for command type \"" + command.getCommand() + "\"");
					continue;
				}
				Long transitionId = null;
				try{
					// transitionID
					transitionId = Long.parseLong(transitionIdStr);
				}catch(NumberFormatException e){
					String error = "delivered transitionID (from request as reference_id) is not valid: " + transitionIdStr;
					logger.error(error, e);
					Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
					throw new ClientApiOperationException(error, response);
				}
				
				// lokale Variable, da Transition als Input an resultHandler übergeben wird
				Transition transition = null;
				// suche aktive Transition
				for(Transition activeTransition : activeTransitions){
			    	if(activeTransition.getTransitionId().equals(transitionId)){
			    		transition = activeTransition;
			    		// found result transition for actual command
			    		break;
			    	}
				}
				
				// An id that is not in this device's active list is skipped without failing the
				// request.
				if(transition == null){
					logger.info("no active transition could be found with delivered transition id (embedded in resultData): " + transitionId);
					// keine aktive Transition mit der ID gefunden, Command ignorieren
					continue;
				}
				
				oneValidTransitionFound = true;
				
				// A malformed command UUID throws IllegalArgumentException here, outside the try
				// blocks below.
				UUID commandUUID = UUID.fromString(command.getCommandUuid());
				
				// The handler key is the UUID's low 64 bits. For example,
				// 00000000-0000-0000-0000-0000000003ed has low bits 0x3ed = 1005, which selects
				// the HardReset handler.
				Long commandId = commandUUID.getLeastSignificantBits();
				
				ResultsHandlerMethodContainer resultMethodContainer = resultHandlers.get(commandId);
				
				try {
					if (resultMethodContainer != null && resultMethodContainer.getMethod() != null) {
						logger.debug("using specific method for command " + commandId);
						Method methodFromContainer = resultMethodContainer.getMethod();
						try {
							// The handler's returned Response is discarded. Exceptions it throws
							// arrive wrapped in InvocationTargetException and are caught here,
							// which marks the transition completely failed with code -27.
							methodFromContainer.invoke(statusCommandResultHandler, transition, device, command);
						} catch (Exception e) {
							logger.error("could not invoke handle method for " + device + " with " + transition, e);
							transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
						}
					} else { // then handle it as generic with user defined handler
						try {
							logger.debug("using general method for command " + commandId);
							// Used for any command id without an annotated handler; this handler
							// only separates success from error codes.
							statusCommandResultHandler.handleResultTransition(transition, device, command);
						} catch (Exception e) {
							logger.error("could not invoke general handle method for " + device + " with " + transition, e);
							transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
						}
					}
				} finally {
					// Runs after every matched command, including those whose handler failed, so
					// the state set above is always passed on.
					transitionStateHandler.handleTransitionState(transition);
				}
			}
		}
		
		// The exception carries a plain 200 OK response, unlike the bad-body case above.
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
		App app = findApp(managedObjectId);

		// download file
		InputStream in = null;
		// The key is made before the try so that the finally block can overwrite it with zeros on
		// every path, whether the file is returned or reading fails.
		final byte[] decryptionKey = config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());
		try {
			// es wird immer nur ein File zurückgeliefert, also das erste der Liste
			List<MdmFile> files = app.getMdmFiles();
			// An app with no files becomes an IOException, which the catch below turns into a
			// server-error response.
			if(files == null || files.isEmpty()){
				throw new IOException("could not find mdm file for app " + app);
			}
			
			in = new MdmFileInputStream(files.get(0),decryptionKey, config.getAesInitVector());
			// The whole decrypted file is buffered so that its length is known for Content-Length.
			byte[] data = IOUtils.toByteArray(in);

			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
			
			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String,Object>();
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control","must-revalidate, post-check=0, pre-check=0");
			headers.add("Content-Disposition","attachment; filename=\"" + files.get(0).getFileName() +"\";");
			headers.add("Content-Transfer-Encoding", "binary");
			headers.add("Content-Length", data.length);
			
			// replaceAll swaps in the header map, which repeats the Cache-Control value already
			// set by cacheControl, so both give the same header.
			return Response.ok(data).cacheControl(cacheControl).replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
		} catch (IOException e) {
			throw new ClientApiOperationException("clould not read app file data from " + app, e, Response.serverError().build());
		} finally {
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte)0);
			}
			
			// closeQuietly accepts the null stream left when no file was found.
			IOUtils.closeQuietly(in);
		}
	}
	
	// Looks the app up through the em inherited from BeanBase. It returns the app only if it
	// exists and is one of the three file types: a lookup failure gives a 500 response, and a
	// missing app or any other type gives 404.
	private App findApp(Long managedObjectId) throws ClientApiOperationException {
		logger.debug("findApp()");
		App app = null;
		try {
			app = em.find(App.class, managedObjectId);
		} catch (PersistenceException e) {
	    	throw new ClientApiOperationException("could not load transition with id " + managedObjectId, e, Response.serverError().build());
		}
		
		if (app == null) {
			 throw new ClientApiOperationException("could not find a app with id " + managedObjectId, Response.status(Response.Status.NOT_FOUND).build());
		}


		if (!app.getAppType().equals(AppType.iosFile) && !app.getAppType().equals(AppType.androidFile) && !app.getAppType().equals(AppType.winphoneFile)) {
			throw new ClientApiOperationException("requested app is not a valid file to download for app with id " + managedObjectId, Response.status(Response.Status.NOT_FOUND).build());
		}
		
		return app;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
