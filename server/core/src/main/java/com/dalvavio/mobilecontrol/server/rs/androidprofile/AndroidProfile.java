package com.dalvavio.mobilecontrol.server.rs.androidprofile;

import com.qmino.miredot.annotations.BodyType;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.faces.bean.RequestScoped;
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
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * The RESTful web service for androidprofile actions from the MDM server
 */
@Path("/androidprofile")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_ANDROID_ENABLED")
public class AndroidProfile {

    /**
     * Every endpoint only delegates to this bean, passing the session token along. The class-level
     * property check ties the whole resource to PLATFORM_ANDROID_ENABLED.
     */
    @EJB
    private RSAndroidProfileBean androidProfileBean;

    /**
     * Return a list of all androidprofileS with its identifiers
     *
     * @param authToken
     *            The current session token
     * @return The list
     */
    @GET
    @Path("/")
    @RolesAllowed({ "ANDROID_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSAndroidProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return this.androidProfileBean
                .getList(authToken);
    }

    /**
     * Return a list of all androidprofileS with its identifiers, which have
     * corresponding property values to request
     *
     * @param authToken
     *            The current session token
     * @param searchProperty
     *            the property to search for
     * @param propertyValue
     *            the value of the property to search for
     * @return The list
     */
    @GET
    @Path("/{propName}/{propValue}")
    @RolesAllowed({ "ANDROID_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSAndroidProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken,
            @PathParam("propName") String searchProperty,
            @PathParam("propValue") String propertyValue) {
        // This pattern also fits two-segment paths such as "/5/file". JAX-RS prefers the template
        // with more literal characters, so a second segment of exactly "file" goes to
        // getDetailedFile instead.
        return this.androidProfileBean
                .getList(authToken, searchProperty, propertyValue);
    }

    /**
     * Returns a detailed androidprofile result for a given androidprofile id
     *
     * @param id
     *            The androidprofile's id to request
     * @param authToken
     *            The current session token
     * @return The detailed androidprofile
     */
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed({ "ANDROID_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_JSON)
    public RSAndroidProfileDetailedResult getDetailed(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The digit-only pattern keeps single non-numeric segments from matching here. A digit
        // string too large for a Long fails conversion before this method runs.
        return this.androidProfileBean.getDetailed(authToken, id);
    }

    /**
     * Return an androidprofile as its original file
     *
     * @param id
     *            The androidprofile's id to request
     * @param authToken
     *            The current session token
     * @return The response carrying the file
     */
    @GET
    @Path("/{id}/file")
    @RolesAllowed({ "ANDROID_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_XML)
    public Response getDetailedFile(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Unlike the other GETs, this one returns the stored profile file as XML rather than a
        // JSON description.
        return this.androidProfileBean.getDetailedFile(authToken, id);
    }

    /**
     * Creates an androidprofile and starts its processing
     *
     * @param input
     *            The request data and the file to create the androidprofile
     * @param authToken
     *            The current session token
     * @return The detailed result after the creation has successfully finished
     */
    @POST
    @Path("/")
    @RolesAllowed({ "ANDROID_PROFILE_CREATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType(value = "com.dalvavio.mobilecontrol.server.rs.androidprofile.RSAndroidProfile")
    public RSAndroidProfileDetailedResult createAndroidProfile(
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The multipart input carries both the profile data and the file. BodyType only documents
        // the expected data shape as RSAndroidProfile.
        return this.androidProfileBean.createAndroidProfile(authToken, input);
    }

    /**
     * Updates a androidprofiles request details (not the original file)
     *
     * @param id
     *            The androidprofile's id to update
     * @param profile
     *            The data to be updated on androidprofile
     * @param authToken
     *            The current session token
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "ANDROID_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void updateAndroidProfileFormBased(
            @PathParam("id") Long id,
            @FormParam("profile") RSAndroidProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The "profile" form field is converted through RSAndroidProfile.valueOf, so it must hold
        // JSON. Malformed JSON yields 400 before this method runs.
        this.androidProfileBean.updateAndroidProfile(authToken, id,
                profile);
    }

    /**
     * Updates a androidprofiles request details (not the original file)
     *
     * @param id
     *            The androidprofile's id to update
     * @param profile
     *            The data to be updated on androidprofile
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "ANDROID_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAndroidProfile(
            @PathParam("id") Long id,
            RSAndroidProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // This shares the path and verb with the form-based variant; the request Content-Type
        // decides which one runs. The stored file is left unchanged.
        this.androidProfileBean.updateAndroidProfile(authToken, id,
                profile);
    }

    /**
     * Updates a androidprofiles request details AND its original file
     *
     * @param id
     *            The androidprofile's id to update
     * @param input
     *            The file and data
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}/file")
    @RolesAllowed({ "ANDROID_PROFILE_UPDATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void updateAndroidProfileFile(
            @PathParam("id") Long id,
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Replaces the stored file and the profile details in one request from the multipart
        // input.
        this.androidProfileBean.updateAndroidProfileFile(
                authToken, id, input);
    }

    /**
     * Deletes a androidprofile completly(with its original file)
     *
     * @param id
     *            The androidprofile's id to be deleted
     * @param authToken
     *            The authToken
     */
    @DELETE
    @Path("/{id}")
    @RolesAllowed({ "ANDROID_PROFILE_DELETE" })
    public void deleteAndroidProfile(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Removes the profile together with its stored file, not just the metadata.
        this.androidProfileBean.deleteAndroidProfileFile(authToken, id);
    }
}
