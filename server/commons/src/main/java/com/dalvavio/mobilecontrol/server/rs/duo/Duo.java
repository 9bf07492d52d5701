package com.dalvavio.mobilecontrol.server.rs.duo;

import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

/**
 * rest service for the duo endpoints
 */
@Path("/duo")
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
@MireDotIgnore
public class Duo {

	// Every lookup made through this bean is limited to the customer that the auth token resolves
	// to.
	@Inject
	private RSDuoBean rsDuoBean;

	/**
	 * return all android devices.
	 *
	 * @param authToken the authentication token obtained from login request
	 * @return a list of devices
	 */
	@GET
	@Path("/android/devices")
	@RolesAllowed("DEVICE_BROWSE")
	@Produces(MediaType.APPLICATION_JSON)
	public List<RSDuoDeviceResult> listAndroidDevices(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// The token is passed on without any check here. The bean looks it up and uses it to
		// choose the customer.
		return this.rsDuoBean.getAndroidList(authToken);
	}

	/**
	 * return a list of all devices for the given android device serial number
	 *
	 * @param authToken    the authentication token obtained from login request
	 * @param serialNumber android hardware serial for which the list should be returned
	 * @return a list of devices
	 */
	@GET
	@Path("/android/devices/serialnumber/{serialnumber}")
	@RolesAllowed("DEVICE_BROWSE")
	@Produces(MediaType.APPLICATION_JSON)
	public List<RSDuoDeviceResult> listAndroidDevicesBySerial(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("serialnumber") String serialNumber) {
		// A null, empty or whitespace-only serial is rejected here, so the bean is never called
		// without a value to match.
		if (StringUtils.isBlank(serialNumber)) {
			throw new IllegalArgumentException("serialnumber missing");
		}

		return this.rsDuoBean.getAndroidBySerial(authToken, serialNumber);
	}

}
