package com.dalvavio.mobilecontrol.server.commons.tools;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.logging.Logger;

/**
 * Logs the creation and destruction of http sessions including a counter of all http sessions
 * and contains also some cache logic specific to the jboss version
 */
public abstract class DefaultHttpSessionListener implements HttpSessionListener {
    private final static String NOT_SPECIFIED = "***NOT SPECIFIED***";
    /**
     * Counts creates minus destroys seen by this listener instance only. It starts at 0 on every
     * deployment.
     */
    private final AtomicLong sessionCounter = new AtomicLong(0);

    protected abstract Logger getLogger();

    protected abstract String getSecurityDomain();

    protected abstract int getMaxInactiveInterval();

    @Override
    public void sessionCreated(HttpSessionEvent event) {

        // Only a SHA-256 hash of the session id is logged, so the raw id never appears in logs.
        getLogger().info("Created session with id=" + DigestUtils.sha256Hex(event.getSession().getId()) +
                ", new number of sessions is " + sessionCounter.incrementAndGet());
        // Overrides the container timeout for every new session. The value is in seconds, and zero
        // or less means the session never times out.
        event.getSession().setMaxInactiveInterval(getMaxInactiveInterval());

    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        String username = determineUserName(event);
        if (!NOT_SPECIFIED.equals(username)) {
            clearCache(username);
            username = StringUtils.obfuscate(username);
        }
        getLogger().info("Destroyed session with id=" + DigestUtils.sha256Hex(event.getSession().getId())
                + " for " + username + ", new number of sessions is " + sessionCounter.decrementAndGet());

    }


    /**
     * Cache of the user credentials is cleaned (information about valid username+password combination
     * and the information about roles of the user is cleaned)
     */
    void clearCache(String username) {
        try {
            // Targets the flushCache operation of the security domain's management bean. The
            // signature array must match the single String parameter.
            ObjectName jaasMgr = new ObjectName("jboss.as:subsystem=security,security-domain=" + getSecurityDomain());
            Object[] params = {username};
            String[] signature = {"java.lang.String"};

            // Any failure is only logged as a warning and does not stop session destruction. This
            // includes the case where no MBean server exists, which makes get(0) throw.
            MBeanServer server = MBeanServerFactory.findMBeanServer(null).get(0);
            // Elytron's jaas-realm (WildFly 26) keeps no such cache and has no such bean.
            if (!server.isRegistered(jaasMgr)) {
                return;
            }
            server.invoke(jaasMgr, "flushCache", params, signature);
        } catch (Exception ex) {
            getLogger().warn(ex.getMessage());
        }
    }

    String determineUserName(HttpSessionEvent event) {
        // The attribute must be a String, or the cast throws. Null and empty both map to the
        // placeholder.
        String username = (String) event.getSession().getAttribute("username");
        if (org.apache.commons.lang3.StringUtils.isEmpty(username)) {
            username = NOT_SPECIFIED;
        }
        return username;
    }
}
