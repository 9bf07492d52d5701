package com.dalvavio.mobilecontrol.server.rs.winphoneprofile;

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
 * The RESTful web service for winphoneprofile actions from the MDM server
 */
@Path("/windowsphoneprofile")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSPHONE_ENABLED")
public class WindowsPhoneProfile {

    /**
     * Every endpoint only delegates to this bean, passing the session token along. The class-level
     * property check ties the whole resource to PLATFORM_WINDOWSPHONE_ENABLED.
     */
    @EJB
    private RSWinphoneProfileBean winphoneProfileBean;

    /**
     * Return a list of all winphoneprofileS with its identifiers
     *
     * @param authToken
     *            The current session token
     * @return The list
     */
    @GET
    @Path("/")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSWinphoneProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return this.winphoneProfileBean
                .getList(authToken);
    }

    /**
     * Return a list of all winphoneprofileS with its identifiers, which have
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
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSWinphoneProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken,
            @PathParam("propName") String searchProperty,
            @PathParam("propValue") String propertyValue) {
        // This pattern also fits two-segment paths such as "/5/file". JAX-RS prefers the template
        // with more literal characters, so a second segment of exactly "file" goes to
        // getDetailedFile instead.
        return this.winphoneProfileBean
                .getList(authToken, searchProperty, propertyValue);
    }

    /**
     * Returns a detailed winphoneprofile result for a given winphoneprofile id
     *
     * @param id
     *            The winphoneprofile's id to request
     * @param authToken
     *            The current session token
     * @return The detailed winphoneprofile
     */
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_JSON)
    public RSWinphoneProfileDetailedResult getDetailed(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The digit-only pattern keeps single non-numeric segments from matching here. A digit
        // string too large for a Long fails conversion before this method runs.
        return this.winphoneProfileBean.getDetailed(authToken, id);
    }

    /**
     * Return an winphoneprofile as its original file
     *
     * @param id
     *            The winphoneprofile's id to request
     * @param authToken
     *            The current session token
     * @return The response carrying the file
     */
    @GET
    @Path("/{id}/file")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_XML)
    public Response getDetailedFile(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Unlike the other GETs, this one returns the stored profile file as XML rather than a
        // JSON description.
        return this.winphoneProfileBean.getDetailedFile(authToken, id);
    }

    /**
     * Creates an winphoneprofile and starts its processing
     *
     * @param input
     *            The request data and the file to create the winphoneprofile
     * @param authToken
     *            The current session token
     * @return The detailed result after the creation has successfully finished
     */
    @POST
    @Path("/")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_CREATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType(value = "com.dalvavio.mobilecontrol.server.rs.winphoneprofile.RSWinphoneProfile")
    public RSWinphoneProfileDetailedResult createWinphoneProfile(
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The multipart input carries both the profile data and the file. BodyType only documents
        // the expected data shape as RSWinphoneProfile.
        return this.winphoneProfileBean.createWinphoneProfile(authToken, input);
    }

    /**
     * Updates a winphoneprofiles request details (not the original file)
     *
     * @param id
     *            The winphoneprofile's id to update
     * @param profile
     *            The data to be updated on winphoneprofile
     * @param authToken
     *            The current session token
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void updateWinphoneProfileFormBased(
            @PathParam("id") Long id,
            @FormParam("profile") RSWinphoneProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The "profile" form field is converted through RSWinphoneProfile.valueOf, so it must hold
        // JSON. Malformed JSON yields 400 before this method runs.
        this.winphoneProfileBean.updateWinphoneProfile(authToken, id,
                profile);
    }

    /**
     * Updates a winphoneprofiles request details (not the original file)
     *
     * @param id
     *            The winphoneprofile's id to update
     * @param profile
     *            The data to be updated on winphoneprofile
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateWinphoneProfile(
            @PathParam("id") Long id,
            RSWinphoneProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // This shares the path and verb with the form-based variant; the request Content-Type
        // decides which one runs. The stored file is left unchanged.
        this.winphoneProfileBean.updateWinphoneProfile(authToken, id,
                profile);
    }

    /**
     * Updates a winphoneprofiles request details AND its original file
     *
     * @param id
     *            The winphoneprofile's id to update
     * @param input
     *            The file and data
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}/file")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_UPDATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void updateWinphoneProfileFile(
            @PathParam("id") Long id,
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Replaces the stored file and the profile details in one request from the multipart
        // input.
        this.winphoneProfileBean.updateWinphoneProfileFile(
                authToken, id, input);
    }

    /**
     * Deletes a winphoneprofile completly(with its original file)
     *
     * @param id
     *            The winphoneprofile's id to be deleted
     * @param authToken
     *            The authToken
     */
    @DELETE
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_PHONE_PROFILE_DELETE" })
    public void deleteWinphoneProfile(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Removes the profile together with its stored file, not just the metadata.
        this.winphoneProfileBean.deleteWinphoneProfile(authToken, id);
    }
}
