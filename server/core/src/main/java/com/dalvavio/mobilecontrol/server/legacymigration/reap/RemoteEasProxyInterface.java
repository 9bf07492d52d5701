/*
 * Accepts signed proxy requests over HTTP and hands them to RemoteEasProxyBean, which answers with
 * the allowed and denied ActiveSync id lists. A POST first derives the signer's fingerprint from
 * the mdm-signature header and the raw body, and stops with 403 when there is none. Otherwise the
 * bean's response is returned unchanged, and any exception becomes a bare 500. GET only reports
 * that the endpoint is running.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * REST interface to listen for Remote Eas Access Proxy (REAP) requests.
 * <br/>
 * The requests must be signed by a certificate which is assigned to a customer.
 * <p>
 * Used CustomerProperty with key "reap.cert.fingerprint.".
 */
@RequestScoped
@Path("/reap")
@Named("RemoteEasProxyInterface")
@Interceptors({
        DebugMethodCallInterceptor.class,
        DebugRequestAndResponseInterceptor.class
})
public class RemoteEasProxyInterface {


    @Inject
    Logger logger;

    @Inject
    RemoteEasProxyBean remoteEasProxyBean;


    @GET
    @Path("/")
    public Response doGet() {
        return Response.ok("RemoteEasProxyServlet running, timestamp=" + System.currentTimeMillis()).build();
    }

    @POST
    @Path("/")
    @Produces("text/plain; charset=UTF-8")
    @Consumes({MediaType.WILDCARD})
    public Response doPost(@HeaderParam(RemoteEasProxyBean.HEADER_PROTO_VERSION) @DefaultValue("1") String protoVersion, @HeaderParam("mdm-signature") String mdmSignature, byte[] data) {
        logger.debug("doPost()");
        String fingerprint = SignatureTools.retrieveSignersFingerprint(mdmSignature, data);

        // Null and empty both count as an unverifiable signature, so the bean is never reached.
        if (fingerprint == null || fingerprint.isEmpty()) {
            logger.info("could not retrieve signer fingerprint from remote eas proxy request");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        try {
            // A missing protocol header defaults to "1"; the bean answers 400 for versions other
            // than "1" or "2", and 403 when no customer matches.
            return remoteEasProxyBean.handleRemoteEasproxyRequest(protoVersion, mdmSignature, data);
        }
        catch (Exception e) {
            logger.error("could not handle remote eas proxy request", e);
        }

        // Reached only after the bean threw; the cause is logged, not sent to the client.
        return Response.serverError().build();
    }
}
