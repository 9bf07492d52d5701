package com.dalvavio.mobilecontrol.server.rs.windesktopprofile;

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
 * The RESTful web service for windesktopprofile actions from the MDM server
 */
@Path("/windowsdesktopprofile")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSDESKTOP_ENABLED")
public class WindowsDesktopProfile {

    /**
     * Every endpoint only delegates to this bean, passing the session token along. The class-level
     * property check ties the whole resource to PLATFORM_WINDOWSDESKTOP_ENABLED.
     */
    @EJB
    private RSWindesktopProfileBean windesktopProfileBean;

    /**
     * Return a list of all windesktopprofileS with its identifiers
     *
     * @param authToken
     *            The current session token
     * @return The list
     */
    @GET
    @Path("/")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSWindesktopProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        return this.windesktopProfileBean
                .getList(authToken);
    }

    /**
     * Return a list of all windesktopprofileS with its identifiers, which have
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
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_BROWSE" })
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSWindesktopProfileResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken,
            @PathParam("propName") String searchProperty,
            @PathParam("propValue") String propertyValue) {
        // This pattern also fits two-segment paths such as "/5/file". JAX-RS prefers the template
        // with more literal characters, so a second segment of exactly "file" goes to
        // getDetailedFile instead.
        return this.windesktopProfileBean
                .getList(authToken, searchProperty, propertyValue);
    }

    /**
     * Returns a detailed windesktopprofile result for a given windesktopprofile id
     *
     * @param id
     *            The windesktopprofile's id to request
     * @param authToken
     *            The current session token
     * @return The detailed windesktopprofile
     */
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_JSON)
    public RSWindesktopProfileDetailedResult getDetailed(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The digit-only pattern keeps single non-numeric segments from matching here. A digit
        // string too large for a Long fails conversion before this method runs.
        return this.windesktopProfileBean.getDetailed(authToken, id);
    }

    /**
     * Return an windesktopprofile as its original file
     *
     * @param id
     *            The windesktopprofile's id to request
     * @param authToken
     *            The current session token
     * @return The response carrying the file
     */
    @GET
    @Path("/{id}/file")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_SHOW" })
    @Produces(MediaType.APPLICATION_XML)
    public Response getDetailedFile(
            @PathParam("id") Long id,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Unlike the other GETs, this one returns the stored profile file as XML rather than a
        // JSON description.
        return this.windesktopProfileBean.getDetailedFile(authToken, id);
    }

    /**
     * Creates an windesktopprofile and starts its processing
     *
     * @param input
     *            The request data and the file to create the windesktopprofile
     * @param authToken
     *            The current session token
     * @return The detailed result after the creation has successfully finished
     */
    @POST
    @Path("/")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_CREATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType(value = "com.dalvavio.mobilecontrol.server.rs.windesktopprofile.RSWindesktopProfile")
    public RSWindesktopProfileDetailedResult createWindesktopProfile(
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The multipart input carries both the profile data and the file. BodyType only documents
        // the expected data shape as RSWindesktopProfile.
        return this.windesktopProfileBean.createWindesktopProfile(authToken, input);
    }

    /**
     * Updates a windesktopprofiles request details (not the original file)
     *
     * @param id
     *            The windesktopprofile's id to update
     * @param profile
     *            The data to be updated on windesktopprofile
     * @param authToken
     *            The current session token
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void updateWindesktopProfileFormBased(
            @PathParam("id") Long id,
            @FormParam("profile") RSWindesktopProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The "profile" form field is converted through RSWindesktopProfile.valueOf, so it must hold
        // JSON. Malformed JSON yields 400 before this method runs.
        this.windesktopProfileBean.updateWindesktopProfile(authToken, id,
                profile);
    }

    /**
     * Updates a windesktopprofiles request details (not the original file)
     *
     * @param id
     *            The windesktopprofile's id to update
     * @param profile
     *            The data to be updated on windesktopprofile
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_UPDATE" })
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateWindesktopProfile(
            @PathParam("id") Long id,
            RSWindesktopProfile profile,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // This shares the path and verb with the form-based variant; the request Content-Type
        // decides which one runs. The stored file is left unchanged.
        this.windesktopProfileBean.updateWindesktopProfile(authToken, id,
                profile);
    }

    /**
     * Updates a windesktopprofiles request details AND its original file
     *
     * @param id
     *            The windesktopprofile's id to update
     * @param input
     *            The file and data
     * @param authToken
     *            The current session token
     */
    @PUT
    @Path("/{id}/file")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_UPDATE" })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void updateWindesktopProfileFile(
            @PathParam("id") Long id,
            MultipartFormDataInput input,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Replaces the stored file and the profile details in one request from the multipart
        // input.
        this.windesktopProfileBean.updateWindesktopProfileFile(
                authToken, id, input);
    }

    /**
     * Deletes a windesktopprofile completly(with its original file)
     *
     * @param id
     *            The windesktopprofile's id to be deleted
     * @param authToken
     *            The authToken
     */
    @DELETE
    @Path("/{id}")
    @RolesAllowed({ "WINDOWS_DESKTOP_PROFILE_DELETE" })
    public void deleteWindesktopProfile(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Removes the profile together with its stored file, not just the metadata.
        this.windesktopProfileBean.deleteWindesktopProfile(authToken, id);
    }
}
