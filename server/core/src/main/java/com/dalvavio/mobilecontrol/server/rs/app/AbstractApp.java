package com.dalvavio.mobilecontrol.server.rs.app;

import com.qmino.miredot.annotations.BodyType;
import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.annotation.security.RolesAllowed;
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
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Basic class that provides access to data common to all platforms.
 * All API calls are created here.
 */
@MireDotIgnore
public abstract class AbstractApp {

    /**
     * the platform this component offers access to
     */
    protected OsPlatform platform;

    // pseudo non-public, allows for enforcing to set the platform
    private AbstractApp() {
    }

    /**
     * Chains to the private constructor so every subclass must supply a platform. Every endpoint
     * below forwards it to rsAppBean.
     */
    public AbstractApp(OsPlatform platform) {
        this();
        this.platform = platform;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    /**
     * Does all the work. Each endpoint passes the caller's auth token and this resource's
     * platform, so one bean serves all platforms.
     */
    @Inject
    protected RSAppBean rsAppBean;

    /**
     * @api {get} /androidapp Get list of android apps.
     * @apiName Get list of android apps.
     * @apiGroup app
     * @apiPermission software.browse
     * @apiDescription Get list of android apps.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiSuccessExample Android apps list:
     * [
     * {
     * "name": "com.android.chrome",
     * "version": "49.0.2623.105",
     * "rcsObjectId": 3060,
     * "editable": true
     * },
     * {
     * "name": "com.google.android.googlequicksearchbox",
     * "version": "5.3.25.arm-40",
     * "rcsObjectId": 7867,
     * "editable": true
     * }
     * ]
     */
    @GET
    @Path("/")
    @RolesAllowed("SOFTWARE_BROWSE")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RSAppResult> getList(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The result has one RSAppResult per app. Its editable flag is false for apps owned by
        // another customer.
        return rsAppBean.getList(authToken, platform);
    }

    /**
     * @api {get} /androidapp/:id Show details of one android app.
     * @apiName Show details of one android app.
     * @apiGroup app
     * @apiPermission software.show
     * @apiDescription Show details of the specified android app.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     * @apiSuccessExample Details of android app:
     * {
     * "rcsObjectId": 5540995,
     * "name": "CalculatorZZhoursBUGS-release.apk",
     * "category": "appstore",
     * "version": "4.00",
     * "description": "nice ",
     * "recommendedDeviceGroups": [],
     * "properties": [
     * {
     * "key": "$ICON",
     * "value": "AAEAAAD//wB/AAAAAQAAAAAA/0ABAA=",
     * "type": "STRING"
     * },
     * {
     * "key": "$APK_NAME",
     * "value": "CalculatorZZhoursBUGS-release.apk",
     * "type": "STRING"
     * },
     * ...
     * ]
     * }
     */
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed("SOFTWARE_SHOW")
    @Produces(MediaType.APPLICATION_JSON)
    public RSAppDetailedResult getDetailed(@PathParam("id") Long id,
                                           @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The [0-9]* pattern keeps non-numeric segments, such as other sub-paths, from matching
        // this method.
        return rsAppBean.getDetailed(authToken, id, platform);
    }

    /**
     * @api {get} /androidapp/:id/file Get actual APK-Package.
     * @apiName Get actual APK-Package.
     * @apiGroup app
     * @apiPermission software.show
     * @apiDescription Download the actual APK-Package.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     */
    @GET
    @Path("/{id}/file")
    @RolesAllowed("SOFTWARE_SHOW")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getAppFile(@PathParam("id") Long id,
                               @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // This path has no pattern. A non-numeric id fails Long conversion before the method runs,
        // which JAX-RS answers with 404.
        return rsAppBean.getAppFile(authToken, id, platform);
    }

    /**
     * @api {post} /androidapp Upload APK file.
     * @apiName Upload APK file.
     * @apiGroup app
     * @apiPermission software.create
     * @apiDescription Create new android app.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {multipart/form-data} specialParametersContainer data of app, file
     * example
     * specialParametersContainer:
     * {"name":"CalculatorZZhoursBUGS-release.apk","version":"4.00","description":"nice ","category":"appstore",
     * "fileUrl":null,"recommendedDeviceGroups":[],"managed":false}
     * file:
     * <binaryfile>
     */
    @POST
    @Path("/")
    @RolesAllowed("SOFTWARE_CREATE")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @BodyType(value = "com.dalvavio.mobilecontrol.server.rs.app.RSApp")
    public RSAppDetailedResult createApp(
            MultipartFormDataInput specialParametersContainer,
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The bean splits the multipart form into the JSON part and the file. @BodyType only
        // documents the expected RSApp shape.
        return rsAppBean.createApp(authToken, specialParametersContainer, platform);
    }

    /**
     * @api {put} /androidapp/:id Update the properties of an android app
     * @apiName Update the properties of an android app
     * @apiGroup app
     * @apiPermission software.update
     * @apiDescription Update the properties of an android app.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     * @apiParam {Object} app parameter object for androidapp
     * {
     * "name":"updatedpapp",
     * "description":"this is a description of the app.",
     * "version":"5.3",
     * "category":"utilities",
     * "fileUrl":null,
     * "recommendedDeviceGroups":[
     * 4,
     * 6,
     * 8
     * ]
     * }
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed("SOFTWARE_UPDATE")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void updateAppFormBased(@PathParam("id") Long id,
                                   @FormParam("app") RSApp app,
                                   @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Same path and verb as updateApp; JAX-RS chooses by Content-Type. The "app" field is
        // parsed by RSApp.valueOf, so malformed JSON gives 400.
        rsAppBean.updateApp(authToken, id, app, platform);
    }

    /**
     * @api {put} /androidapp/:id Update the properties of an android app
     * @apiName Update the properties of an android app
     * @apiGroup app
     * @apiPermission software.update
     * @apiDescription Update the properties of an android app.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     * @apiParam {Object} app parameter object for androidapp
     * {
     * "name":"updatedpapp",
     * "description":"this is a description of the app.",
     * "version":"5.3",
     * "category":"APPSTORE",
     * "fileUrl":null,
     * "recommendedDeviceGroups":[
     * 4,
     * 6,
     * 8
     * ]
     * }
     */
    @PUT
    @Path("/{id}")
    @RolesAllowed("SOFTWARE_UPDATE")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateApp(@PathParam("id") Long id,
                          RSApp app,
                          @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Same bean call as the form-based variant, so both content types behave alike once
        // parsed.
        rsAppBean.updateApp(authToken, id, app, platform);
    }

    /**
     * @api {put} /androidapp/:id/file Update the APK-Package
     * @apiName Update the APK-Package
     * @apiGroup app
     * @apiPermission software.update
     * @apiDescription Update the APK-Package.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     * @apiParam {multipart/form-data} specialParametersContainer optional name and version, binary file
     * example
     * specialParametersContainer:
     * {"name":"com.dalvavio.mobilecontrol.client.android.samba-1.apk","version":null}
     * file:
     * <binaryfile>
     */
    @PUT
    @Path("/{id}/file")
    @RolesAllowed("SOFTWARE_UPDATE")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void updateAppFile(@PathParam("id") Long id,
                              MultipartFormDataInput specialParametersContainer,
                              @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The optional name and version travel in the multipart JSON part next to the file.
        // Returns no body on success.
        rsAppBean.updateAppFile(authToken, id, specialParametersContainer, platform);
    }

    /**
     * @api {delete} /androidapp/:id Delete an android app
     * @apiName Delete an android app
     * @apiGroup app
     * @apiPermission software.delete
     * @apiDescription Delete an android app.
     * @apiHeader {String} X-SMCRS-Auth-Session Auth-Token of the user
     * @apiParam {Number} id RCS ID of the android app to be looked up
     */
    @DELETE
    @Path("/{id}")
    @RolesAllowed("SOFTWARE_DELETE")
    public void deleteApp(@PathParam("id") Long id,
                          @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // Returns no body on success.
        rsAppBean.deleteApp(authToken, id, platform);
    }
}
