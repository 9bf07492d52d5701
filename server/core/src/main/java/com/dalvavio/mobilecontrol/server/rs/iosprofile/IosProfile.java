package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.qmino.miredot.annotations.BodyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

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
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Handles RESTful access to the iOS profile objects.
 */
@Path("/iosprofile")
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
@RequiredTrueCustomerProperty( propertyKey="PLATFORM_IOS_ENABLED")
public class IosProfile {

    // Every endpoint only delegates to this bean and passes the X-SMCRS-Auth-Session token on
    // unchanged; each method's @RolesAllowed role is checked before the call.
    @EJB
    private RSIosProfileBean iosProfileBean;

    /**
     * Web service to browse profiles. This method creates a list of iOS IosProfileResult-Objects based on all found entries.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @return List of RSIosProfileResult-Objects.
     */
    @GET
    @Path("/")
    @RolesAllowed("IPHONE_PROFILE_BROWSE")
    @Produces("application/json")
    public List<RSIosProfileResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
    	return iosProfileBean.getList(authToken);
    }


    /**
     * Web service to browse profiles. This method creates a list of iOS IosProfileResult-Objects based on all found entries searched by property.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @return List of RSIosProfileResult-Objects.
     */
    @GET
    @Path("/{propName}/{propValue}")
    @RolesAllowed("IPHONE_PROFILE_BROWSE")
    @Produces("application/json")
    public List<RSIosProfileResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
                                            @PathParam("propName") String propName,
                                            @PathParam("propValue") String propValue) {
    	// Two-segment GETs land here, except those ending in '/file': JAX-RS prefers the template
    	// with more literal characters, so a search whose value is 'file' reaches getDetailedFile
    	// instead.
    	return iosProfileBean.getList(authToken, propName, propValue);
    }


    /**
     * Web service to get a detailed profile-object. This method returns a RSIosProfileDetailedResult-Object for a given ID.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @param id ID of the requested iOS profile-object.
     * @return RSIosProfileDetailedResult-Object for requesting the details of one profile-object.
     */
    @GET
    @Path("/{id: [0-9]*}")
    @RolesAllowed("IPHONE_PROFILE_SHOW")
    @Produces("application/json")
    public RSIosProfileDetailedResult getDetailed(@PathParam("id") Long id,
    		@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
    	// The regex admits digits only, so a non-numeric single segment finds no matching method.
    	return iosProfileBean.getDetailed(authToken, id);
    }
    
    /**
     * This method returns a file for deploying the iOS profile to an iOS device
     */
	@GET
	@Path("/{id}/file")
	@RolesAllowed("IPHONE_PROFILE_SHOW")
	@Produces("application/x-apple-aspen-config")
	public Response getDetailedFile(@PathParam("id") Long id, @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// There is no digit pattern here: a non-numeric id fails Long conversion, which JAX-RS
		// reports as 404. The bean builds the whole response.
		return iosProfileBean.getDetailedFile(authToken, id);
	}
	

    /**
     * Web service create a new iOS profile-object. This method returns a RSIosProfileDetailedResult-Object based on created object.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @return The created RSIosProfileDetailedResult-Object.
     */
	@POST
	@Path("/")
	@RolesAllowed("IPHONE_PROFILE_CREATE")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Produces({MediaType.APPLICATION_JSON})
	@BodyType(value = "com.dalvavio.mobilecontrol.server.rs.iosprofile.RSIosProfile")
	public RSIosProfileDetailedResult createIosProfile(MultipartFormDataInput input,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		
		// The multipart body is passed to the bean unparsed; @BodyType only documents the expected
		// RSIosProfile content.
		return iosProfileBean.createIosProfile(authToken, input);
	}
	

    /**
     * Web service to update an iOS profile-object and/or it's attributes. This method returns void.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @param id ID of the iOS profile-object, which has to be updated. 
     * @param profile The RSIosProfile-Object, which holds the needed iOS profile data.
     */
    @Deprecated
    @PUT
    @Path("/{id}")
    @RolesAllowed("IPHONE_PROFILE_UPDATE")
    @Consumes("application/x-www-form-urlencoded")
    public void updateIosProfileFormBased(@PathParam("id") Long id,
                                  @FormParam("profile") RSIosProfile profile,
    		                      @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
    	// Shares PUT /{id} with updateIosProfile, and the request's Content-Type picks the method.
    	// The 'profile' form field is converted through RSIosProfile.valueOf, so invalid JSON
    	// yields 400.
    	iosProfileBean.updateIosProfile(authToken, id, profile);
    }
    

    /**
     * Web service to update an iOS profile-object and/or it's attributes. This method returns void.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @param id ID of the iOS profile-object, which has to be updated. 
     * @param profile The RSIosProfile-Object, which holds the needed iOS profile data.
     */
    @PUT
    @Path("/{id}")
    @RolesAllowed("IPHONE_PROFILE_UPDATE")
    @Consumes("application/json")
    public void updateIosProfile(@PathParam("id") Long id,
                                  RSIosProfile profile,
    		                      @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
    	// Same bean call as the form-based variant; here the JSON body is read by the JSON
    	// provider, not through RSIosProfile.valueOf.
    	iosProfileBean.updateIosProfile(authToken, id, profile);
    }
    

    /**
     * Web service to replace the file of an iOS profile-object. This method returns void.
     */
	@PUT
	@Path("/{id}/file")
	@RolesAllowed("IPHONE_PROFILE_UPDATE")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public void updateIosProfileFile(@PathParam("id") Long id, MultipartFormDataInput input,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		
		// Profile data is updated through PUT /{id}; this path takes the multipart file instead.
		iosProfileBean.updateIosProfileFile(authToken, id, input);
	}

    
    /**
     * Web service to delete an iOS profile-objects. This method returns void.
     *
     * @param authToken HTTP-Header "X-SMCRS-Auth-Session" for authentication.
     * @param id ID of the iOS profile-object, which has to be deleted. 
     */
    @DELETE
    @Path("/{id}")
    @RolesAllowed("IPHONE_PROFILE_DELETE")
    public void deleteIosProfile(@PathParam("id") Long id,            		                      
    		@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        iosProfileBean.deleteIosProfile(authToken, id);
    }
    
}
