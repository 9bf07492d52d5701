/*
 * Authenticates the inherited DEP webservice client for the customer in the current session. The
 * @PostConstruct hook calls authenticate with null. That path reads the customer's stored server
 * token, decrypts it with an AES key derived for that customer, parses the JSON into a ServerToken
 * and passes it to the parent's authenticate. A token passed in by a caller goes straight to the
 * parent. Any exception is logged and leaves authToken set to "invalid" rather than being thrown.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppleDepWebserviceInterfaceWithSessionInformation extends AppleDepWebserviceInterface
{
    private static final long serialVersionUID = 7001634671473748041L;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private MdmSystemConfiguration config;

    @PostConstruct
    public void init()
    {
        // Runs after injection, so sessionInfo and config are already set; passing null chooses
        // the stored-token path.
        this.authenticate(null);
    }

    @Override
    public void authenticate(ServerToken serverToken)
    {
        String sToken = "";
        ObjectMapper mapper = new ObjectMapper();
        byte[] key = null;
        try
        {
            if (serverToken == null)
            {
                logger.info("Authentication for customer with id " + sessionInfo.getCustomerId());
                sToken = customerGateway
                        .getCustomerPropertyValue(
                                sessionInfo.getCustomerId(),
                                "apple.dep.serverToken");

                // A missing or empty property still reaches the parent, with null, so the parent
                // decides what happens for a customer without a token.
                if (sToken == null || sToken.isEmpty())
                {
                    // no stored server token
                    super.authenticate(null);
                }
                else
                {
                    key = config.generateCustomerSpecificKey(sessionInfo.getCustomerId());
                    sToken = new String(AES.decodeAndDecrypt(sToken, key, config.getAesInitVector()), "UTF-8");

                    this.serverToken = mapper.readValue(sToken, ServerToken.class);

                    super.authenticate(this.serverToken);
                }
            }
            else
            {
                super.authenticate(serverToken);
            }
        }
        catch (Exception e)
        {
            logger.error(e);
            // Failures do not propagate: callers see "invalid" as the auth token.
            this.authToken = "invalid";
        }
        finally
        {
            // Zeroing in finally clears the key bytes on success and on failure; key is still null
            // when the failure came before it was generated.
            if (key != null)
            {
                Arrays.fill(key, (byte) 0);
                key = null;
            }
            sToken = null;
        }
    }
}
