package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import java.util.List;

import javax.ejb.EJB;
import javax.faces.bean.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/***
 * webservice (rs) representation of user certificates
 * 
 */
@Path("/usercertificate")
@RequestScoped
public class UserCertificate {
	@EJB
	private             RSUserCertificateBean  userCertificateBean;

	/***
	 * lists all user certificates
	 * 
	 * @param authToken
	 * @return - list with all user certificate from given customer id
	 */	
	@GET
	@Path("/")
	@Produces({"application/json"})
	public List<RSUserCertificateResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return userCertificateBean.getList(authToken);
	}
	/***
	 * lists all user certificates of a spcific system id
	 * 
	 * @param systemId
	 * @param authToken
	 * @return - list with all user certificates of the given system id
	 * 
	 */	
	@GET
	@Path("/{systemid}")
	@Produces({"application/json"})
	public List<RSUserCertificateResult> getList(@PathParam("systemid") String systemId, 
			                                @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return  userCertificateBean.getList(authToken, systemId);
	}

	/***
	 * gets all information about one given user certificate
	 * 
	 * @param systemId
	 * @param userName
	 * @param authToken
	 * @return - detailed information about given user certificate
	 */
	@GET
	@Path("/{systemid}/{username}")
	@Produces({"application/json"})
	public RSUserCertificateDetailedResult getDetailed(
			@PathParam("systemid") String systemId, @PathParam("username") String userName,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return userCertificateBean.getDetailed(authToken, systemId, userName);
	}
	
	/***
	 * delete the user certificate given by the userName parameter
	 * 
	 * @param systemId
	 * @param username
	 * @param authToken
	 */
	@DELETE
	@Path("/{systemid}/{username}")
	public void deleteUserCertificate(@PathParam("systemid") String systemId, @PathParam("username") String username, 
			                                @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		userCertificateBean.deleteUserCertificate(authToken, systemId, username);
	}
	
	/***
	 * Create/Update user certificate given by system id and username 
	 *
	 * @param systemId
	 * @param userName  
	 * @param certificate - RSUserCertificate-object
	 * @param authToken
	 * @return the created or updated user certificate
	 */
	@Deprecated
	@PUT
	@Path("/{systemid}/{username}")
	@Produces({"application/json"})
	@Consumes({"application/x-www-form-urlencoded"})
	public RSUserCertificateDetailedResult updateUserCertificateFormBased(
			@PathParam("systemid") String systemId, @PathParam("username") String userName, 
			@FormParam("certificate") RSUserCertificate certificate,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return userCertificateBean.updateUserCertificate(authToken, systemId, userName, certificate);
	}
	
	@PUT
	@Path("/{systemid}/{username}")
	@Produces({"application/json"})
	@Consumes({"application/json"})
	public RSUserCertificateDetailedResult updateUserCertificate(
			@PathParam("systemid") String systemId, @PathParam("username") String userName, 
			RSUserCertificate certificate,
			@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return userCertificateBean.updateUserCertificate(authToken, systemId, userName, certificate);
	}
}
