package com.dalvavio.mobilecontrol.server.session.service.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepWebserviceInterface;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Class for access to Apple API which provides support for authentication via server token stored as encrypted customer property.
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppleDepWebserviceInterfaceWithSessionInformation extends AppleDepWebserviceInterface {
    private static final Logger LOGGER = Logger.getLogger(AppleDepWebserviceInterfaceWithSessionInformation.class);
    private static final long serialVersionUID = 7001634671473748041L;

    /**
     * The session information of the currently logged in user
     */
    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private MdmSystemConfiguration config;


    /**
     * Authenticate using current logged in customer ID.
     */
    @PostConstruct
    public void init() {
        // Runs once after injection, so a new instance authenticates with the stored token of the
        // session's current customer without an explicit call.
        authenticate(null);
    }

    /**
     * Overridden method for authentication against Apple DEP service.
     * Checks if token equals null and tries to load token depending on current logged in customer and
     *  calls parent method with token received.
     * @param token The server token to be used for authentication or null if encrypted stored token should be loaded
     */
    @Override
    public void authenticate(final ServerToken token) {
        String srvToken = "";
        ObjectMapper om = new ObjectMapper();
        byte[] encKey = null;
        try {
            // With a null argument the token is read from the customer property
            // "apple.dep.serverToken", stored AES-encrypted with the customer-specific key.
            if (token == null) { // load token from db property
                LOGGER.info("Authentication for customer with id " + sessionInfo.getCurrentCustomerId());
                srvToken = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(sessionInfo.getCurrentCustomerId(),
                        "apple.dep.serverToken");
                // A null or empty property falls through to the parent with null.
                if (StringUtils.isNotEmpty(srvToken)) {
                    encKey = config.generateCustomerSpecificKey(sessionInfo.getCurrentCustomerId());
                    srvToken = new String(AES.decodeAndDecrypt(srvToken, encKey), StandardCharsets.UTF_8);
                    // The decrypted token is kept in the inherited serverToken field before
                    // authenticating.
                    this.serverToken = om.readValue(srvToken, ServerToken.class);
                    super.authenticate(this.serverToken); // call parent method with token
                } else {
                    super.authenticate(null); // call parent method with null
                }
            } else {
                super.authenticate(token); // call parent method with token
            }
        } catch (Exception e) {
            LOGGER.error("Could not authenticate customer", e);
            // Failures are not propagated; the inherited authToken is set to "invalid" instead.
            this.authToken = "invalid";
        } finally {
            if (encKey != null) {
                // The derived key is zeroed whatever the outcome.
                Arrays.fill(encKey, (byte) 0);
                encKey = null;
            }
            srvToken = null;
        }
    }

    /**
     * Reads the currently not publicly accessible boolean value hasToAcceptTerms
     *
     * @return Indicator if the new Apple Business / School manager Terms have to be accepted
     */
    public boolean getHasToAcceptTerms(){
        return this.hasToAcceptTerms;
    }
}
