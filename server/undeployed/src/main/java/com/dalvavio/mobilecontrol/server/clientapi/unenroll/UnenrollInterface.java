/*
 * Serves the version 2 unenroll POST endpoint. It passes the path's device id, the mdm-signature
 * header and the raw body to the v2 UnenrollBean and maps the outcome to a response. The logic
 * mirrors UnenrollV3Interface but lives in a standalone class with its own injected fields, so a
 * change to one is not picked up by the other.
 */
package com.dalvavio.mobilecontrol.server.clientapi.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Named("UnenrollInterface")
@RequestScoped
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
@Path("/")
public class UnenrollInterface
{

	@Inject
	private Logger logger;

	@Inject
	private UnenrollBean unenrollBean;

	@POST
	@Path("{deviceId: [0-9]*}/unenroll")
	@Produces("application/vnd.dalvavio-v2+json")
	public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data)
	{
		Response response = null;

		// The request is retried when it fails with an optimistic lock exception,
		// up to MAX_OPTIMISTIC_LOCK_RETRIES times.

		boolean requestFinal = false;
		int attempts = 0;

		// Each pass makes one bean call. The loop ends on success, or on a
		// ClientApiOperationException whose prepared response is returned unchanged, or on any
		// other failure once retrying stops.
		while (!requestFinal)
		{
			attempts++;

			try
			{
				response = this.unenrollBean.handleUnenroll(deviceId, signature, data);
				requestFinal = true;
			}
			catch (ClientApiOperationException e)
			{
				this.logger.debug("received client api operation exeption from results bean", e);
				response = e.getResponse();
				requestFinal = true;
			}
			catch (Exception e)
			{
				// With a limit of 2, lock failures on calls 1 and 2 are retried. A third lock
				// failure has attempts at 3, so it falls through to a logged 500. Non-lock
				// exceptions are never retried.
				if (OptimisticLockExceptionUtilties.isOptimisticLockException(e)
								&& attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue())
				{
					// try again
					continue;
				}

				this.logger.error("could not handle post results for device with id " + deviceId, e);
				response = Response.serverError().build();
				requestFinal = true;
			}
		}

		return response;
	}
}
