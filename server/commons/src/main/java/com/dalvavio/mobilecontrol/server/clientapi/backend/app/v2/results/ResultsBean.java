/*
 * Handles two device requests: signed command results and app file downloads. handleResults checks
 * and parses the results, matches each command to an active transition of the device by its
 * reference id, runs the handler method that init registered for the command id, and then passes
 * the transition to TransitionStateHandler. getAppFile finds a downloadable app, decrypts its
 * first stored file with a customer-specific key and returns it as an attachment. The handler map
 * is built once per bean instance and is only read afterwards.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultsHandlerMethodContainer;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultData;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean whose class default is NOT_SUPPORTED, so each of the two public methods, marked
 * REQUIRES_NEW, runs in its own transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors ( DebugMethodCallInterceptor.class )
public class ResultsBean extends BeanBase
{

	private static final Logger LOGGER = Logger.getLogger(ResultsBean.class);

	// Target object of every result handler, both for the general method and for the annotated
	// methods invoked through reflection.
	@Inject
	StatusCommandResultHandler statusCommandResultHandler;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private TransitionStateHandler transitionStateHandler;

	/**
	 * Contains a map of all result methods of {@link StatusCommandResultHandler} by command id.
	 */
	private Map<Long, ResultsHandlerMethodContainer> resultHandlers;

	// Runs once after injection, so resultHandlers is filled before any request is handled.
	@PostConstruct
	private void init()
	{
		LOGGER.debug("init()");
		this.resultHandlers = new HashMap<Long, ResultsHandlerMethodContainer>();

		// Only methods declared in StatusCommandResultHandler itself are scanned, not inherited
		// ones. getDeclaredMethods has no defined order, so if two methods share a commandId,
		// which one stays in the map is not fixed.
		for ( Method method : StatusCommandResultHandler.class.getDeclaredMethods() )
		{
			ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
			if ( methodAnnotation != null )
			{
				resultHandlers.put(methodAnnotation.commandId(), new ResultsHandlerMethodContainer(methodAnnotation
						.commandName(), method));
			}
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handleResults(Long deviceId, String signature, byte[] data) throws ClientApiOperationException
	{
		// Signature and body presence are checked before the device is loaded, and the signature
		// is checked before the body is parsed, so unverified data is never parsed.
		validateInput(deviceId, signature, data);

		// find device and validate signature
		Device device = loadDevice(deviceId);
		validateSignature(device, data, signature);

		// prepare command list from effected transitions
		ResultData resultData = parseResultData(data, device);

		LOGGER.info("validated and parsed results of " + device );

		// flag which transition entry was found
		boolean oneValidTransitionFound = false;

		// load active transitions to find effected ones
		List<Transition> activeTransitions = findActiveTransitions(device);
		// With no active transitions no command is looked at, and the request ends in the
		// "ignored" exception below.
		if ( CollectionUtils.isNotEmpty(activeTransitions) )
		{
			// handle every result
			for ( Command command : resultData.getCommands() )
			{
				String transitionIdStr = command.getReferenceId();
				// This marker skips the command without counting it as matched, so a request
				// holding only such commands is also ignored.
				if ( ("ignore-results").equals(transitionIdStr) )
				{
					LOGGER.info("ignoring result \"" + command.getResult() + "\" for command type \""
							+ command.getCommand() + "\"");
					continue;
				}

				Long transitionId = null;
				try
				{
					// Long.parseLong also throws for a null reference id, so any command without a
					// numeric id stops the handling of all commands after it and gives a bad body
					// parameter error.
					transitionId = Long.parseLong(transitionIdStr);
				}
				catch ( NumberFormatException e )
				{
					String error = "delivered transitionID (from request as reference_id) is not valid: "
							+ transitionIdStr;
					LOGGER.error(String.format("%s: %s", error, e.getMessage()));
					LOGGER.debug("Stacktrace of caught error", e);
					Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON)
							.build();
					throw new ClientApiOperationException(error, response);
				}

				// get correct transition object from list
				Transition transition = null;
				// Linear search over the active transitions, and Long.equals compares the values
				// of the boxed ids.
				for ( Transition activeTransition : activeTransitions )
				{
					if ( activeTransition.getTransitionId().equals(transitionId) )
					{
						transition = activeTransition;
						break;
					}
				}

				// no valid transition found?
				if ( transition == null )
				{
					// An unknown id is only logged, and the next command is handled.
					LOGGER.info("no active transition could be found with delivered transition id (embedded in resultData): "
							+ transitionId);
				}
				else
				{
					oneValidTransitionFound = true;
					
					// select correct handler method
					UUID commandUUID = UUID.fromString(command.getCommandUuid());
					// The handler key is the low 64 bits of the command UUID, so
					// "00000000-0000-0000-0000-00000000002a" gives 42. A malformed UUID throws
					// IllegalArgumentException before the try below and is not caught here.
					Long commandId = commandUUID.getLeastSignificantBits();
					// A command id with no annotated method gives null here, and the general
					// handler is used.
					ResultsHandlerMethodContainer resultMethodContainer = resultHandlers.get(commandId);

					// The finally block passes the transition to the state handler whether the
					// handler method succeeded or failed, so final states are processed in each
					// case.
					try
					{
						// if no specific handling for command is defined, use general status request handling
						if ( (resultMethodContainer == null) || (resultMethodContainer.getMethod() == null) )
						{
							try 
							{
								LOGGER.debug("using general method for command " + commandId);							
								// A failure in one command's handler marks that transition as
								// completely failed and does not stop the remaining commands.
								statusCommandResultHandler.handleResultTransition(transition, device, command);
							} catch (Exception e) {
								LOGGER.error("could not invoke general handle method for " + device + " with " + transition, e);
								transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
							}
						}
						else
						{
							LOGGER.debug("using specific method for command " + commandId);
							Method methodFromContainer = resultMethodContainer.getMethod();
							try
							{
								// The method must take a Transition, a Device and a Command in
								// that order. Method.invoke wraps exceptions thrown by the handler
								// in InvocationTargetException, and the catch below handles these
								// too.
								methodFromContainer.invoke(statusCommandResultHandler, transition, device, command);
							}
							catch ( Exception e )
							{
								LOGGER.error("could not invoke handle method for " + device + " with " + transition, e);
								transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
							}
						}
					}
					finally
					{
						// handling of final states if necessary
						transitionStateHandler.handleTransitionState(transition);
					}
				}
			}
		}

		// Only the exception tells the caller the request was ignored, because the response it
		// carries is a plain 200, just like success.
		if ( !oneValidTransitionFound )
		{
			String message = "no active transition found for transition ids in received result, result request is ignored";
			LOGGER.info(message);
			Response response = Response.ok().build();
			throw new ClientApiOperationException(message, response);
		}
		
		LOGGER.info("successfully handled and processed results of " + device );
		return Response.ok().build();
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response getAppFile(Long managedObjectId) throws ClientApiOperationException
	{
		App app = findApp(managedObjectId);

		InputStream in = null;
		// The key is created before the try so the finally block can zero it on every path,
		// success or failure.
		byte[] decryptionKey = config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

		try
		{
			Set<MdmFile> files = app.getMdmFiles();
			// A null or empty file set is reported as a server error, not as not found.
			if ( CollectionUtils.isEmpty(files) )
			{
				throw new ClientApiOperationException("MdmFiles are empty or NULL of " + app, Response.serverError()
						.build());
			}

			MdmFile file = null;
			// Only the first file in the set's iteration order is served, so with several files,
			// which one is returned depends on the set.
			for ( MdmFile mdmFile : files )
			{
				file = mdmFile;
				break;
			}

			// Reached only when the set holds a null element.
			if ( file == null )
			{
				throw new ClientApiOperationException("App file is NULL of " + app, Response.serverError().build());
			}
			
			in = new MdmFileInputStream(app.getCustomer(), file, decryptionKey);

			// The whole decrypted file is read into memory, which is needed for the Content-Length
			// header below.
			byte[] data = IOUtils.toByteArray(in);

			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();

			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			headers.add("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\";");
			headers.add("Content-Transfer-Encoding", "binary");
			headers.add("Content-Length", data.length);

			// replaceAll drops the headers already set on the builder, including the one from
			// cacheControl, but the map carries its own Cache-Control value, so that header is
			// still sent.
			return Response.ok(data).cacheControl(cacheControl).replaceAll(headers)
					.type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();

		}
		catch ( IOException e )
		{
			// A read or decryption I/O failure becomes a 500, and the IOException is kept as the
			// cause.
			throw new ClientApiOperationException("clould not read app file data from " + app, e, Response
					.serverError().build());
		}
		finally
		{
			if ( decryptionKey != null )
			{
				Arrays.fill(decryptionKey, (byte) 0);
			}
			// closeQuietly accepts null, which covers failures before the stream is opened.
			IOUtils.closeQuietly(in);
		}
	}

	private App findApp(Long managedObjectId) throws ClientApiOperationException
	{
		LOGGER.debug("findApp()");

		App app = null;
		try
		{
			// A not-found lookup gives 404, and any other persistence failure gives 500.
			app = em.find(App.class, managedObjectId);
		}
		catch ( EntityNotFoundException e )
		{
			throw new ClientApiOperationException("could not find a app with id " + managedObjectId, Response.status(
					Response.Status.NOT_FOUND).build());
		}
		catch ( PersistenceException e )
		{
			throw new ClientApiOperationException("could not load transition with id " + managedObjectId, e, Response
					.serverError().build());
		}

		if ( app == null )
		{
			throw new ClientApiOperationException("could not find a app with id " + managedObjectId, Response.status(
					Response.Status.NOT_FOUND).build());
		}

		// Only the iOS, Android and Windows Phone file types can be downloaded, and an app of
		// another type gets the same 404 as a missing app.
		if ( !app.getAppType().equals(AppType.iosFile) && !app.getAppType().equals(AppType.androidFile)
				&& !app.getAppType().equals(AppType.winphoneFile) )
		{
			throw new ClientApiOperationException(
					"requested app is not a valid file to download for app with id " + managedObjectId, Response
							.status(Response.Status.NOT_FOUND).build());
		}

		return app;
	}

	@Override
	protected Logger getLogger()
	{
		return LOGGER;
	}
}
