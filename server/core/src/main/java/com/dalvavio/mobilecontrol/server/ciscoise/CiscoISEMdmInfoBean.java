/*
 * Reports MDM server information to a NAC client once the session token resolves to a Customer. It
 * gathers the configured page size and API path, the customer's redirect URL property and the
 * server version, and picks which API version to report. It then serializes an MDMInfoResponse to
 * XML bytes in a 200 response. Failed authorization gives 401, and a serialization error gives
 * 500.
 */
package com.dalvavio.mobilecontrol.server.ciscoise;

import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.ciscoise.mdm.MDMInfoResponse;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Same transaction pattern as the device bean: not supported by default, with getMdmInfo
 * overriding it to REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(value=TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class CiscoISEMdmInfoBean implements Serializable {

    private static final long serialVersionUID = -4765071618409010996L;

    /**
     * Only these two versions are ever reported; the choice between them is made in getMdmInfo.
     */
    private static final String API_VERSION_1 = "1";
    private static final String API_VERSION_2 = "2";

    @Inject
    private Logger logger;

    @Inject
    ServerInformation serverInformation;
    @Inject
    private Authorization authorization;
    @Inject
    private MdmSystemConfiguration config;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getMdmInfo (String auth, String apiVersion) {
        Response response = Response.serverError().build();
        Customer customer = null;

        // A null customer counts as failed authorization and ends the call with 401.
        customer = this.authorization.authorizeSession(auth);

        if (customer == null) {
            this.logger.info("could not authorize session" ); //$NON-NLS-1$
            response = Response.status(Response.Status.UNAUTHORIZED).build();
            return response;
        }

        // The same configured page size that the device bean uses for its row offsets, so a client
        // can size its page requests to match.
        int maxQuerySize = this.config.getCoreCiscoISEQuerySize();
        String apiPath = this.config.getCoreCiscoISEApiPath();
        // Per-customer property read under this key and passed to the response as read.
        String redirectUrl = customer.getPropertyValue("nac.ciscoise.redirectUrl");
        String productVersion = this.serverInformation.getServerVersion();

        // Null, empty or "1" yields "1", and any other request yields "2"; for example, "3" is
        // answered with "2".
        String supportedApiVersion = API_VERSION_2;
        if ((apiVersion== null) || apiVersion.isEmpty() || API_VERSION_1.equals(apiVersion))
            supportedApiVersion = API_VERSION_1;

        MDMInfoResponse mdmInfoResponse = new MDMInfoResponse(redirectUrl, apiPath, maxQuerySize, productVersion, supportedApiVersion);

        //convert it into the response message. We do not need the generic methods here
        response = null;
        try {
            byte[] content = null;
            Serializer serializer = new Persister();
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(plainOut);
            AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer); //doesn't use declare_name_space then
            serializer.write(mdmInfoResponse, writer);
            // Closed before the buffer is read so that characters still buffered in the
            // OutputStreamWriter reach plainOut.
            abstractXmlWriter.close();
            content = plainOut.toByteArray();

            response = Response.ok(content).build();
            return response;
        } catch (Exception e) {
            this.logger.error("could not create cisco ise mdm info response message",e ); //$NON-NLS-1$
        }

        // Reached only after a logged serialization exception.
        return Response.serverError().build();
    }
}
