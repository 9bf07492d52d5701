/*
 * Authenticates a Basic authorization header against the NAC credentials stored on a customer and
 * returns that customer, or null on any failure. A cache keyed by "cisco_ise" plus the raw header
 * is checked first. On a miss, the header loses its "Basic" prefix and is Base64-decoded, then
 * split into user name and password at the first colon. The customer is then found by its
 * configured user name, and only a customer set to cisco_ise whose PBKDF2 password hash matches is
 * accepted and cached.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.tools;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.nacauthorization.NacAuthorizationCache;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * This util class contains methods to validate cisco ise authorization
 * headers.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class Authorization implements Serializable {

    private static final long serialVersionUID = -6999375228318163308L;

    private static final String USER_PWD_SEPARATOR = ":";
    private static final String AUTH_TYPE_BASIC = "Basic";

    @Inject
    private Logger logger;

    @Inject
    private NacAuthorizationCache nacAuthCache;

    @PersistenceContext
    private EntityManager em;

    /**
     * @param auth - authorization header combined with "Basic " prefix.
     * @return the authorized customer, or null if authorization failed
     */
    public Customer authorizeSession(String auth) {

        String authorization = auth;

        if (authorization == null || authorization.isEmpty()) {
            logger.info("could not find valid authorization header in request");
            return null;
        }

        // The key uses the raw header, so only a byte-identical header hits the cache.
        if (nacAuthCache.getCustomer("cisco_ise" + auth) != null) {
            logger.info("found cached authenticated user");
            return nacAuthCache.getCustomer("cisco_ise" + authorization);
        }

        // replaceFirst removes the first "Basic" anywhere in the string, and trim then drops the
        // space that followed it.
        authorization = authorization.replaceFirst(AUTH_TYPE_BASIC, "");
        authorization = authorization.trim();

        try {
            authorization = new String(Base64.decodeBase64(authorization), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not decode authorization, UTF-8 encoding unavailable", e);
            return null;
        }

        // Decoded text without a colon has no password part and is rejected.
        if (authorization.indexOf(USER_PWD_SEPARATOR) == -1) {
            logger.info("could not find valid authorization header in request");
            return null;
        }

        // only the first separator splits user name and password
        String[] split = authorization.split(USER_PWD_SEPARATOR, 2);

        // The user name is trimmed, but the password in split[1] is passed on as it is; for
        // example, "ise:pa:ss" gives user "ise" and password "pa:ss".
        String username = split[0].trim();

        logger.info("trying to authenticate request with user name=\"" + username + "\"");

        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllByProperty", Customer.class);
        tq.setParameter("param1", "nac.ciscoise.username");
        tq.setParameter("param2", username);

        List<Customer> checkResult = tq.getResultList();

        // Both no match and several matches are rejected, so a user name must belong to exactly
        // one customer.
        if (checkResult.size() != 1) {
            logger.info("could not find a customer with cisco ise user \"" + username + "\"");
            return null;
        }

        String nacType = checkResult.get(0).getPropertyValue("nac.type");
        // The user name alone is not enough; the customer must also have cisco_ise as its NAC
        // type.
        if (nacType == null || !"cisco_ise".equals(nacType)) {
            logger.info("cisco ise is not configured for customer=\"" + checkResult.get(0).getCustomerId() + "\"");
            return null;
        }

        String pwd = checkResult.get(0).getPropertyValue("nac.ciscoise.password");

        if (!UserPasswordUtils.verifyPasswordPBKDF2(split[1], pwd)) {
            logger.info("given cisco ise login credentials are invalid");
            return null;
        }

        // Only successful logins are cached, so failed headers are checked again on every call.
        nacAuthCache.addNewUser("cisco_ise" + auth, checkResult.get(0));

        logger.info("user \"" + username + "\" successfully authenticated");

        return checkResult.get(0);
    }
}
