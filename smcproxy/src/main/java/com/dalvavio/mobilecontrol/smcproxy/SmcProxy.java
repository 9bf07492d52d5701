/*
 * Builds the proxy's listeners from a parsed configuration and tears them down again, with both
 * steps synchronized on the instance. startService registers a JVM shutdown hook and creates an
 * inbound SSLContext only when a key store and its password are both set. It then narrows the
 * enabled TLS protocols to the configured ones and creates one HTTP or HTTPS listener per
 * configured entry. stopService runs either from a caller or from the hook thread at JVM exit and
 * shuts each listener down. Both methods call notifyAll, so a thread waiting on this object
 * rechecks isRunning.
 */
package com.dalvavio.mobilecontrol.smcproxy;

import com.dalvavio.mobilecontrol.smcproxy.configuration.AbstractListenerConfig;
import com.dalvavio.mobilecontrol.smcproxy.configuration.Config;
import com.dalvavio.mobilecontrol.smcproxy.configuration.HttpListenerConfig;
import com.dalvavio.mobilecontrol.smcproxy.configuration.HttpsListenerConfig;
import com.dalvavio.mobilecontrol.smcproxy.exception.SmcProxyServiceException;
import com.dalvavio.mobilecontrol.smcproxy.listener.AbstractListener;
import com.dalvavio.mobilecontrol.smcproxy.listener.HttpListener;
import com.dalvavio.mobilecontrol.smcproxy.listener.HttpsListener;
import com.dalvavio.mobilecontrol.smcproxy.tls.SSLContextFactory;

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

/**
 * Starts and stops the listeners of the SMC proxy.
 *
 */
public class SmcProxy {

    private static final Log LOGGER = LogFactory.getLog(SmcProxy.class.getSimpleName());

    private Config config;

    private ShutdownHook shutdownHook;

    /**
     * Filled by startService in the order of config.getListeners(), and stopService shuts them
     * down in that same order.
     */
    private List<AbstractListener> listeners = new ArrayList<>();

    /**
     * Stays null when the key store or its password is empty; HTTPS listener entries are then
     * skipped.
     */
    private SSLContext inboundSSLContext;

    private String[] enabledSslProtocols;

    /**
     * Volatile because isRunning is not synchronized and is polled from another thread.
     */
    private volatile boolean running;


    public SmcProxy(Config config) {
        this.config = config;
    }


    /**
     * Starts <b>synchronized</b> with {@link #stopService()}
     */
    public synchronized void startService() {

        try {

            // Set before anything can throw, so a stopService after a failed start still removes
            // the hook and shuts down the listeners created so far.
            running = true;
            shutdownHook = new ShutdownHook(this);
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            if (!config.getKeyStore().isEmpty() && !config.getKeyStorePassword().isEmpty()) {
                inboundSSLContext = SSLContextFactory.createInboundSSLContext(config);
            }

            if (inboundSSLContext == null) {
                LOGGER.info("HTTPS listener are not supported because the SSLContext could not be created");
            }

            // Computed even without an SSLContext, but only HTTPS listeners receive it.
            enabledSslProtocols = createSupportedSslProtocols(config.getEnabledSSLProtocols());

            for (AbstractListenerConfig alc : config.getListeners()) {


                // Only these two config types produce listeners; any other AbstractListenerConfig
                // subtype is passed over without a log entry.
                if (alc instanceof HttpListenerConfig) {

                    listeners.add(new HttpListener((HttpListenerConfig) alc));

                } else if (alc instanceof HttpsListenerConfig) {

                    // Without an inbound context an HTTPS entry is dropped, and the info log above
                    // is the only trace of it.
                    if (inboundSSLContext != null) {

                        listeners.add(new HttpsListener((HttpsListenerConfig) alc, inboundSSLContext,
                          enabledSslProtocols));
                    }

                }

            }

            // Wakes threads waiting on this instance so they re-read isRunning.
            notifyAll();

        } catch (NoSuchAlgorithmException | InterruptedException e) {
            // NoSuchAlgorithmException comes from looking up the default SSLContext; both causes
            // are rethrown as an unchecked service exception.
            throw new SmcProxyServiceException("Failed to start service", e);
        }
    }

    /**
     * Creates a string array containing only SSL protocols support by this platform and listed in configuration.<br><br>
     * Example:
     * <ul>
     * <li>Suported: [TlsV1, TlsV1.1, TlsV1.2]</li>
     * <li>Configured: TlsV1, SSLv3</li>
     * <li>used: TlsV1</li>
     * </ul>
     *
     * @param sslProtocols security protocols from configuration
     *
     * @return all configured SSL protocols
     */
    private String[] createSupportedSslProtocols(String sslProtocols) throws NoSuchAlgorithmException {

        List<String> tempList = new ArrayList<>();
        Set<String> tempSet = new HashSet<>();

        // Example: configured " TLSv1.2 , SSLv3" becomes the trimmed set {TLSv1.2, SSLv3}. With
        // JVM-enabled [TLSv1.3, TLSv1.2] the result is [TLSv1.2]. If no name matches, the array is
        // empty.
        if (config.getEnabledSSLProtocols().isEmpty()) {
            LOGGER.info("SSL protocols are not restricted by configuration. Using JVM defaults."
              + Arrays.toString(SSLContext.getDefault().createSSLEngine().getEnabledProtocols()));
            return SSLContext.getDefault().createSSLEngine().getEnabledProtocols();
        }

        StringTokenizer st = new StringTokenizer(sslProtocols, ",");

        while (st.hasMoreTokens()) {
            tempSet.add(st.nextToken().trim());
        }

        // The result keeps the JVM's order, not the configured order. Names must match exactly,
        // including case.
        for (String s : SSLContext.getDefault().createSSLEngine().getEnabledProtocols()) {
            if (tempSet.contains(s)) {
                tempList.add(s);
            }
        }

        LOGGER.info("SSL protocols restricted by configuration. Using " + tempList);
        return tempList.toArray(new String[tempList.size()]);
    }


    /**
     * Stops <b>synchronized</b> with {@link #startService()}
     */
    public synchronized void stopService() {

        // The body runs once per start; a repeated call only notifies waiters.
        if (running) {

            // The hook cannot be removed while the JVM is shutting down, that is from the hook itself.
            if (Thread.currentThread() != shutdownHook) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
            running = false;

            // An interrupted shutdown of one listener is logged, and the loop goes on with the
            // rest.
            for (AbstractListener al : listeners) {
                try {
                    al.shutdown();
                } catch (InterruptedException e) {
                    LOGGER.error("Error shutting down listener", e);
                }
            }

        }

        notifyAll();
    }


    public boolean isRunning() {
        return running;
    }

    /**
     * Registered with the Runtime by startService; its run executes on JVM exit and stops the
     * proxy through the normal synchronized path.
     */
    private static class ShutdownHook extends Thread {

        private SmcProxy proxy;

        public ShutdownHook(SmcProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void run() {

            LOGGER.debug("ShutdownHook called.");
            proxy.stopService();

        }

    }

}
