package com.dalvavio.mobilecontrol.server.clientapi.webinterface.download;

import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;

import java.io.Serializable;
import java.util.Optional;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * This is the download interface of the client api. It is used be the devices to download the app binaries.
 */
@Path("/download")
@Named("WebInterfaceDownloadInterface")
@RequestScoped
public class DownloadInterface implements Serializable {

	private static final long serialVersionUID = -8454042766536607279L;

	private static final Logger LOGGER = Logger.getLogger(DownloadInterface.class);

	@Inject
	DownloadBean downloadBean;

	/**
	 * download the data of a defined {@link Transition}
	 * 
	 * @param transitionId
	 *            the id of the {@link Transition}
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @return a {@link Response} with the {@link AppRevision}s data
	 */
	@GET
	@Path("/transition/{transitionId: [0-9]*}")
	public Response downloadTransitionData(@PathParam("transitionId") Long transitionId, @QueryParam("deviceId") final Long deviceId) {
		LOGGER.debug("downloadTransitionData()");

		return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> downloadBean.downloadTransitionData(transitionId, deviceId), LOGGER, true,
				"could not handle download data request for transition with id " + transitionId + " and device with id " + deviceId, Optional.empty(), Optional.empty(),
				Optional.empty(), Optional.of(Response.ok(DownloadBean.RESP_MANAGED_INSTALL_FAILED).build()));
	}

	/**
	 * download the {@link App}s data
	 * 
	 * @param appId
	 *            the id of the {@link App}
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @param token
	 *            the device specific token
	 * @return a {@link Response} with the {@link App}s data
	 */
	@GET
	@Path("/app/{appId: [0-9]*}")
	public Response downloadApp(@PathParam("appId") Long appId, @QueryParam("deviceId") Long deviceId, @QueryParam("deviceToken") final String token) {
		LOGGER.debug("downloadApp()");

		return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> downloadBean.downloadApp(appId, deviceId, token), LOGGER, true,
				"could not handle download app request for device with id " + deviceId, Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.of(Response.ok(DownloadBean.RESP_MANAGED_INSTALL_FAILED).build()));
	}

	/**
	 * download the {@link App}s iOS manifest
	 * 
	 * @param appId
	 *            the id of the {@link App}
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @param token
	 *            the device specific token
	 * @return a {@link Response} with the {@link App}s manifest
	 */
	@GET
	@Path("/app/{appId: [0-9]*}/manifest")
	public Response downloadManifest(@PathParam("appId") Long appId, @QueryParam("deviceId") final Long deviceId, @QueryParam("deviceToken") final String token) {
		LOGGER.debug("downloadManifest()");

		return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> downloadBean.downloadManifest(appId, deviceId, token), LOGGER, true,
				"could not handle download manifest request for device with id " + deviceId, Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.of(Response.ok(DownloadBean.RESP_MANAGED_INSTALL_FAILED).build()));
	}

	/**
	 * create a {@link Transition} for an managed app installation and put the user friendly message back to the user
	 * 
	 * @param appId
	 *            the id of the {@link App} to install
	 * @param deviceId
	 *            the id of the {@link Device} on that the app should be installed
	 * @param token
	 *            the device specific token for the app installation
	 * @return a {@link Response} with the success text
	 */
	@GET
	@Path("/app/{appId: [0-9]*}/managed")
	public Response downloadManagedApp(@PathParam("appId") Long appId, @QueryParam("deviceId") final Long deviceId, @QueryParam("deviceToken") final String token) {
		LOGGER.debug("downloadManagedApp()");

		return SynchronousRetryHandler.processAndRetryInterfaceCall(() -> downloadBean.downloadManagedApp(appId, deviceId, token), LOGGER, true,
				"could not handle download managed app request for device with id " + deviceId, Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.of(Response.ok(DownloadBean.RESP_MANAGED_INSTALL_FAILED).build()));
	}
}
