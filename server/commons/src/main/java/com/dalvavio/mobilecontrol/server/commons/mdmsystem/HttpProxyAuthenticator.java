/*
 * Supplies fixed proxy credentials to java.net authentication requests, but only for one
 * configured proxy host and port.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HttpProxyAuthenticator extends Authenticator {

    private PasswordAuthentication passwordAuthentication;
    private String proxyHostname = null;
    private int proxyPort = 0;


    public HttpProxyAuthenticator(String proxyHostname, int proxyPort, String userName, char[] password)
            throws Exception {

        passwordAuthentication = new PasswordAuthentication(userName, password);
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;

    }

    /* (non-Javadoc)
     * @see java.net.Authenticator#getPasswordAuthentication()
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The host name must match exactly, case included, and the port must match too. Any other
        // request gets null, so no credentials are offered to it.
        if (getRequestingHost().equals(proxyHostname)) {
            if (getRequestingPort() == proxyPort) {
                return passwordAuthentication;
            }
        }
        return null;
    }
}
