/*
 * TLS listener. The constructor filters the configured cipher suites and installs an
 * HttpsListenerInitializer, which reads them back through getEnabledCipherSuites for each new
 * connection. It then binds the inbound port and starts the statistics log. The forwarded protocol
 * is fixed to "https".
 */
package com.dalvavio.mobilecontrol.smcproxy.listener;

import com.dalvavio.mobilecontrol.smcproxy.configuration.HttpsListenerConfig;
import com.dalvavio.mobilecontrol.smcproxy.initializer.HttpsListenerInitializer;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpsListener extends AbstractListener {
    private static final Log LOGGER = LogFactory.getLog(HttpsListener.class.getSimpleName());

    private HttpsListenerConfig config;
    private String[] enabledCipherSuites;

    public HttpsListener(HttpsListenerConfig config, SSLContext inboundSslContext, String[] enabledSslProtocols) throws InterruptedException, NoSuchAlgorithmException {
        super(config);
        this.config = config;
        // Computed before the initializer is created, since every accepted channel asks for this
        // array.
        this.enabledCipherSuites = createSupportedCipherSuites(config.getEnabledCipherSuites());

        forwardedProtocol = "https";
        this.bootstrap.childHandler(new HttpsListenerInitializer(this, inboundSslContext, enabledSslProtocols, config.getEnabledHttpMethods(), config.getAllIdleTimeout()));

        boundChannel = this.bootstrap.bind(config.getInboundPort()).sync().channel();

        // start connection statistics
        LOGGER.debug("Creating new connection statistic timer for " + this);
        scheduleConnectionStatsLogTask();
        LOGGER.info("Created " + this + ". Allowed HTTP Methods are: " + config.getEnabledHttpMethods());
    }

    /**
     * An empty setting returns the enabled suites of a default SSLContext engine. Otherwise the
     * comma-separated names are trimmed and kept in configured order, but only if that engine
     * supports them. Unknown names are dropped and repeats are kept. Example:
     * "TLS_AES_128_GCM_SHA256, NOT_A_SUITE" gives [TLS_AES_128_GCM_SHA256]. If nothing matches,
     * the result is an empty array.
     */
    private String[] createSupportedCipherSuites(String enabledCipherSuites) throws NoSuchAlgorithmException {
        List<String> tempList = new ArrayList<String>();

        Set<String> supportedCiphers = new HashSet<String>();
        if (enabledCipherSuites.isEmpty()) {
            LOGGER.info("Cipher suites are not restricted by configuration. Using JVM defaults." + Arrays.toString(SSLContext.getDefault().createSSLEngine().getEnabledProtocols()));
            return SSLContext.getDefault().createSSLEngine().getEnabledCipherSuites();
        } else {
            for (String s: SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites()) {
                supportedCiphers.add(s);
            }
        }

        // StringTokenizer merges adjacent commas, so "A,,B" gives just A and B.
        StringTokenizer st = new StringTokenizer(enabledCipherSuites, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken().trim();
            if (supportedCiphers.contains(nextToken)) {
                tempList.add(nextToken);
            }
        }

        LOGGER.info("Cipher suites are restricted by configuration. Using " + tempList);
        // The order matters: the initializer makes the engine honor server cipher order, so this
        // list becomes the preference list.
        return tempList.toArray(new String[tempList.size()]);
    }

    @Override
    public String toString() {
        return "HTTPS listener on port " + config.getInboundPort();
    }

    public String[] getEnabledCipherSuites() {
        // Returning a copy on each call keeps the stored array unchanged by any caller.
        return enabledCipherSuites.clone();
    }
}
