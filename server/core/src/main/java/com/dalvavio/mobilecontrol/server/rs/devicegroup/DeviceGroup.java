package com.dalvavio.mobilecontrol.server.rs.devicegroup;

import com.qmino.miredot.annotations.BodyType;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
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
 * RESTful webservice implementation to manage devicegroup data
 */
@Path("/devicegroup")
@RequestScoped
public class DeviceGroup {

	@Inject
	private RSDeviceGroupBean deviceGroupBean;

	@SuppressWarnings("javadoc")
	public DeviceGroup() {

	}

	/**
	 * Retrieve all devicegroups
	 *
	 * @param authToken
	 *            (sent in header)
	 * @return list of devicegroups
	 */
	@GET
	@Path("/")
	@RolesAllowed({ "DEVICEGROUP_BROWSE" })
	@Produces(MediaType.APPLICATION_JSON)
	public List<RSDeviceGroupResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// Every endpoint passes the session token from the X-SMCRS-Auth-Session header on
		// unchanged. The bean resolves the token to the login data and the customer id.
		return deviceGroupBean.getList(authToken);
	}

	/**
	 * Retrieve a devicegroup
	 *
	 * @param id
	 *            devicegroup id
	 * @param authToken
	 *            (sent in header)
	 * @return devicegroup data
	 */
	@GET
	@Path("/{id: [0-9]*}")
	@RolesAllowed({ "DEVICEGROUP_SHOW" })
	@Produces(MediaType.APPLICATION_JSON)
	public RSDeviceGroupResultDetail getDetailed(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// This route only matches ids made of digits, so other values in this position never reach
		// this method.
		return deviceGroupBean.getDetailed(authToken, id);
	}

	/**
	 * Creates new devicegroup
	 *
	 * @param input
	 *            multipartform data containing devicegroup data json stream with id 'devicegroup'
	 * @param authToken
	 *            (sent in header)
	 * @return devicegroup data
	 *
	 * @deprecated
	 */
	@Deprecated
	@POST
	@Path("/")
	@RolesAllowed({ "DEVICEGROUP_CREATE" })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@BodyType(value = "com.dalvavio.mobilecontrol.server.rs.devicegroup.RSDeviceGroup")
	public RSDeviceGroupResultDetail createDeviceGroupFormBased(MultipartFormDataInput input,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {

		// Only the part named "devicegroup" is read. If that part is missing, repeated or
		// unparsable, the request ends with 400 before anything is created.
		RSDeviceGroup deviceGroup = deviceGroupBean.getDeviceGroupFromMultiPartForm(input);
		return deviceGroupBean.createDeviceGroup(authToken, deviceGroup);
	}

	/**
	 * Creates new devicegroup
	 *
	 * @param rsDeviceGroup
	 *            devicegroup object
	 * @param authToken
	 *            (sent in header)
	 * @return devicegroup data
	 */
	@POST
	@Path("/")
	@RolesAllowed({ "DEVICEGROUP_CREATE" })
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BodyType(value = "com.dalvavio.mobilecontrol.server.rs.devicegroup.RSDeviceGroup")
	public RSDeviceGroupResultDetail createDeviceGroup(RSDeviceGroup rsDeviceGroup, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// Shares its path and role with the form based create. JAX-RS picks between the two by the
		// request Content-Type.
		return deviceGroupBean.createDeviceGroup(authToken, rsDeviceGroup);
	}

	/**
	 * Deletes devicegroup
	 *
	 * @param id
	 *            devicegroup id
	 * @param authToken
	 *            (sent in header)
	 */
	@DELETE
	@Path("/{id}")
	@RolesAllowed({ "DEVICEGROUP_DELETE" })
	public void deleteDeviceGroup(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// Unlike the GET route, this id has no digit pattern. JAX-RS rejects a value that cannot
		// convert to Long with 404 before this method runs.
		deviceGroupBean.deleteDeviceGroup(authToken, id);
	}

	/**
	 * Updates devicegroup
	 *
	 * @param id
	 *            devicegroup id
	 * @param devicegroup
	 *            devicegroup object
	 * @param authToken
	 *            (sent in header)
	 *
	 * @deprecated
	 */
	@Deprecated
	@PUT
	@Path("/{id}")
	@RolesAllowed({ "DEVICEGROUP_UPDATE" })
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void updateDeviceGroupFormBased(@PathParam("id") Long id, @FormParam("devicegroup") RSDeviceGroup devicegroup,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// The form field is converted through RSDeviceGroup.valueOf, so malformed JSON in it
		// yields 400.
		deviceGroupBean.updateDeviceGroup(authToken, id, devicegroup);
	}

	/**
	 * Updates devicegroup
	 *
	 * @param id
	 *            devicegroup id
	 * @param devicegroup
	 *            devicegroup object
	 * @param authToken
	 *            (sent in header)
	 */
	@PUT
	@Path("/{id}")
	@RolesAllowed({ "DEVICEGROUP_UPDATE" })
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateDeviceGroup(@PathParam("id") Long id, RSDeviceGroup devicegroup, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// Same path as the form based update, chosen for application/json. Fields left null keep
		// their stored values.
		deviceGroupBean.updateDeviceGroup(authToken, id, devicegroup);
	}
}
