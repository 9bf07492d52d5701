/*
 * Exposes the v3 results endpoint by reusing what it inherits from ResultsV3Interface with
 * SMC-specific beans. After injection, init swaps the injected logger and SmcResultsBean into the
 * parent's fields. postResult then redeclares the POST path and v3 media type before delegating to
 * the parent.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.results.SmcResultsBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/")
@Named("ResultsV3Interface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class SmcResultsV3Interface extends ResultsV3Interface{
	@Inject
	private Logger loggerSub;
	@Inject
	private SmcResultsBean smcResultsBean;
	
	@PostConstruct
	public void init(){
		// @PostConstruct runs after field injection, so both injected values are set before they
		// are copied into the parent.
		super.logger = loggerSub;
		super.resultsBean = smcResultsBean;
	}
	
	@POST
	@Path("{deviceId: [0-9]*}/results")
	@Produces("application/vnd.dalvavio-v3+json")
	@Override
	public Response postResult(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data) {
		return super.postResult(deviceId, signature, data);
	}
}
