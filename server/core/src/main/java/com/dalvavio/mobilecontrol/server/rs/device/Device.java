/*
 * JAX-RS resource under /device that turns each HTTP call into one RSDeviceBean call, passing the
 * X-SMCRS-Auth-Session header as the first argument. Each method carries its own RolesAllowed
 * role: most reads need DEVICE_SHOW, and each write needs its own DEVICE_* role. Id segments match
 * digits only. Two deprecated form-based endpoints remain beside their JSON counterparts and reach
 * the same bean methods.
 */
package com.dalvavio.mobilecontrol.server.rs.device;

import com.qmino.miredot.annotations.BodyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceApp;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceAssignedObject;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceCertificate;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceComplianceViolation;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceProfile;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceProperty;
import com.dalvavio.mobilecontrol.server.rs.transition.RSTransitionResult;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.faces.bean.RequestScoped;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * The RESTful web service for devices; every endpoint delegates to RSDeviceBean.
 */
@Path("/device")
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class Device {

	// The injected EJB does all the work; this resource keeps no state of its own.
	@EJB
	private RSDeviceBean rsDeviceBean;

	@GET
	@Path("/")
	@RolesAllowed(value = "DEVICE_BROWSE")
	@Produces({"application/json"})
	public List<RSDeviceResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// No checks happen at this layer; the token is passed to the bean unchanged.
		return this.rsDeviceBean.getList(authToken);
	}

	@GET
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public RSDeviceDetailedResult getDetailed(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getDetailed(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/certificate")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSDeviceCertificate> getCertificateList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getCertificateList(authToken, id);
	}

	// Needs DEVICE_SHOW_SOFTWARE instead of DEVICE_SHOW, so a caller may see a device's other
	// details without seeing its installed apps.
	@GET
	@Path("/{id: [0-9]*}/app")
	@RolesAllowed(value = "DEVICE_SHOW_SOFTWARE")
	@Produces({"application/json"})
	public List<RSDeviceApp> getAppList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getAppList(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/profile")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSDeviceProfile> getProfileList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getProfileList(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/complianceviolation")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSDeviceComplianceViolation> getComplianceViolationList(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken, @PathParam("id") Long id) {
		return this.rsDeviceBean.getComplianceViolationList(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/assignedobject")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSDeviceAssignedObject> getAssignedObjectList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getAssignedObjectList(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/transition")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSTransitionResult> getTransitionList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getTransitionList(authToken, id);
	}

	@GET
	@Path("/{id: [0-9]*}/prop")
	@RolesAllowed(value = "DEVICE_SHOW")
	@Produces({"application/json"})
	public List<RSDeviceProperty> getDevicePropertiesList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsDeviceBean.getDevicePropertiesList(authToken, id);
	}

	// Key and value are single path segments. JAX-RS URL-decodes each one, and neither can contain
	// '/'. For example, PUT /device/7/prop/color/dark%20blue passes "color" and "dark blue" for
	// device 7. The method returns void, so success is a 204 with no body.
	@PUT
	@Path("/{id: [0-9]*}/prop/{propKey}/{propValue}")
	@RolesAllowed(value = "DEVICE_UPDATE_CUSTOM_PROPERTIES")
	public void setDeviceProperty(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id,
			@PathParam("propKey") String propKey,
			@PathParam("propValue") String propValue) {
		this.rsDeviceBean.setDeviceProperty(authToken, id, propKey, propValue);
	}

	@DELETE
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "DEVICE_DELETE")
	public void deleteDevice(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		// A void return again gives 204 on success. Whether the device exists is left to the bean.
		this.rsDeviceBean.deleteDevice(authToken, id);
	}

	// The deprecated variant reads the "device" form field into an RSDevice through JAX-RS
	// parameter conversion. Both PUT methods share the same path and role and are told apart only
	// by the request Content-Type.
	@PUT
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "DEVICE_UPDATE")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Deprecated
	public void updateDeviceFormBased(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id,
			@FormParam("device") RSDevice device) {
		this.rsDeviceBean.updateDevice(authToken, id, device);
	}

	@PUT
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "DEVICE_UPDATE")
	@Consumes({MediaType.APPLICATION_JSON})
	public void updateDevice(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id,
			RSDevice device) {
		this.rsDeviceBean.updateDevice(authToken, id, device);
	}

	// The deprecated multipart create first has the bean assemble an RSDevice from the form parts,
	// then creates it exactly like the JSON endpoint. BodyType only tells the documentation
	// generator what shape the body has.
	@POST
	@Path("/")
	@RolesAllowed(value = "DEVICE_CREATE")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@Produces({"application/json"})
	@Deprecated
	@BodyType("com.dalvavio.mobilecontrol.server.rs.device.RSDevice")
	public RSDeviceDetailedResult createDeviceFormBased(MultipartFormDataInput input,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return this.rsDeviceBean.createDevice(authToken, this.rsDeviceBean.getDeviceFromMultiPartForm(input));
	}

	@POST
	@Path("/")
	@RolesAllowed(value = "DEVICE_CREATE")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({"application/json"})
	@BodyType("com.dalvavio.mobilecontrol.server.rs.device.RSDevice")
	public RSDeviceDetailedResult createDevice(RSDevice device,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// Returns the detailed view of the created device, as built by the bean.
		return this.rsDeviceBean.createDevice(authToken, device);
	}
}
