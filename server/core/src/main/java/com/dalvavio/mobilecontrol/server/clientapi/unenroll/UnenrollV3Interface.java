/*
 * Base for a versioned unenroll endpoint. postUnenroll hands the device id, signature header and
 * raw body to unenrollBean and turns the outcome into an HTTP response. The two protected fields
 * are not set here: a subclass must assign both before the first call, because postUnenroll
 * dereferences them.
 */
package com.dalvavio.mobilecontrol.server.clientapi.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.unenroll.UnenrollBean;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

public abstract class UnenrollV3Interface
{

	protected Logger logger;

	protected UnenrollBean unenrollBean;

	public Response postUnenroll(Long deviceId, String signature, byte[] data) {

		Response response = null;

		// The request is retried when it fails with an optimistic lock exception,
		// up to MAX_OPTIMISTIC_LOCK_RETRIES times.

		boolean requestFinal = false;
		// attempts is incremented before each bean call, so a limit of N allows at most N+1 calls.
		// Retries happen immediately, with no pause between them.
		int attempts = 0;

		while (!requestFinal) {

			attempts++;

			try {
				response = this.unenrollBean.handleUnenroll(deviceId, signature, data);
				requestFinal = true;
			} catch (ClientApiOperationException e) {
				this.logger.debug("received client api operation exception from unenroll bean", e);
				// The bean's prepared response is returned as is. This catch must stay ahead of
				// the general Exception handler, or that response would be replaced by a 500.
				response = e.getResponse();
				requestFinal = true;
			}
			catch (Exception e)
			{
				if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
					// try again
					continue;
				}
				this.logger.error("could not handle post unenroll request for device with id " + deviceId, e);
				response = Response.serverError().build();
				requestFinal = true;
			}
		}

		return response;
	}

}
