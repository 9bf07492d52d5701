/*
 * REST resource under /customer that maps HTTP calls onto RSCustomerBean: listing customers,
 * showing one, reading and setting its properties, deleting, updating and creating. Each method
 * forwards the X-SMCRS-Auth-Session token and its parameters to the bean unchanged and is guarded
 * by a CUSTOMER_* role. Update and create each exist twice, as a deprecated form-based variant and
 * a JSON variant, and the request's Content-Type picks one through @Consumes. Two debug
 * interceptors are declared at class level.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.qmino.miredot.annotations.BodyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.faces.bean.RequestScoped;
import javax.inject.Inject;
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

@Path("/customer")
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class Customer {

	@Inject
	private RSCustomerBean rsCustomerBean;

	@GET
	@Path("/")
	@RolesAllowed(value = "CUSTOMER_BROWSE")
	@Produces({"application/json"})
	public List<RSCustomerResult> getList(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return this.rsCustomerBean.getList(authToken);
	}

	// The id template only accepts digits, so a path such as /customer/abc matches no method in
	// this class.
	@GET
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "CUSTOMER_SHOW")
	@Produces({"application/json"})
	public RSCustomerDetailedResult getDetailed(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsCustomerBean.getDetailed(authToken, id);
	}

	// Returns the customer's properties as a list; reading them needs only CUSTOMER_SHOW, while
	// changing them needs CUSTOMER_UPDATE.
	@GET
	@Path("/{id: [0-9]*}/prop")
	@RolesAllowed(value = "CUSTOMER_SHOW")
	@Produces({"application/json"})
	public List<RSCustomerProperty> getCustomerPropertyLists(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id) {
		return this.rsCustomerBean.getCustomerPropertiesList(authToken, id);
	}

	// The key and the value are each a single path segment. For example, PUT
	// /customer/5/prop/color/red asks the bean to set color to red for customer 5.
	@PUT
	@Path("/{id: [0-9]*}/prop/{propKey}/{propValue}")
	@RolesAllowed(value = "CUSTOMER_UPDATE")
	@Produces({"application/json"})
	public void setCustomerProperty(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id,
			@PathParam("propKey") String propKey,
			@PathParam("propValue") String propValue) {
		this.rsCustomerBean.setCustomerProperty(authToken, id, propKey, propValue);
	}

	// Route without a value segment, which stores an empty string. For example, PUT
	// /customer/5/prop/color sets color to "" through the same bean method as the route above.
	@PUT
	@Path("/{id: [0-9]*}/prop/{propKey}")
	@RolesAllowed(value = "CUSTOMER_UPDATE")
	@Produces({"application/json"})
	public void setCustomerPropertyToEmptyString(
			@HeaderParam("X-SMCRS-Auth-Session") String authToken,
			@PathParam("id") Long id,
			@PathParam("propKey") String propKey) {
		this.rsCustomerBean.setCustomerProperty(authToken, id, propKey, "");
	}

	// A void JAX-RS method answers with 204 and no body, as do the PUT methods here.
	@DELETE
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "CUSTOMER_DELETE")
	public void deleteCustomer(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
							   @PathParam("id") Long id) {
		this.rsCustomerBean.deleteCustomer(authToken, id);
	}


	// Reads the customer from a URL-encoded form field named customer. JAX-RS turns that field's
	// string into RSCustomer through RSCustomer.valueOf, so the field must hold JSON.
	@PUT
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "CUSTOMER_UPDATE")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Deprecated
	public void updateCustomerFormBased(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
										@PathParam("id") Long id,
										@FormParam("customer") RSCustomer customer) {
		this.rsCustomerBean.updateCustomer(authToken, id, customer);
	}

	// Same path and verb as the form variant; here the JSON request body is bound directly to
	// RSCustomer.
	@PUT
	@Path("/{id: [0-9]*}")
	@RolesAllowed(value = "CUSTOMER_UPDATE")
	@Consumes({MediaType.APPLICATION_JSON})
	public void updateCustomer(@HeaderParam("X-SMCRS-Auth-Session") String authToken,
							   @PathParam("id") Long id,
							   RSCustomer customer) {
		this.rsCustomerBean.updateCustomer(authToken, id, customer);
	}

	// Multipart variant: the bean first extracts an RSCustomer from the form parts, and BodyType
	// records RSCustomer as the expected body for generated API documentation.
	@POST
	@Path("/")
	@RolesAllowed(value = "CUSTOMER_CREATE")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@Produces({"application/json"})
	@Deprecated
	@BodyType("com.dalvavio.mobilecontrol.server.rs.customer.RSCustomer")
	public RSCustomerDetailedResult createCustomerFormBased(MultipartFormDataInput input,
														   @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		// getCustomerFromMultiPartForm is evaluated before createCustomer, so if extracting the
		// customer throws, no customer is created.
		return this.rsCustomerBean.createCustomer(authToken, this.rsCustomerBean.getCustomerFromMultiPartForm(input));
	}

	@POST
	@Path("/")
	@RolesAllowed(value = "CUSTOMER_CREATE")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({"application/json"})
	@BodyType("com.dalvavio.mobilecontrol.server.rs.customer.RSCustomer")
	public RSCustomerDetailedResult createCustomer(RSCustomer customer,
							  	  @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
		return this.rsCustomerBean.createCustomer(authToken, customer);
	}
}
