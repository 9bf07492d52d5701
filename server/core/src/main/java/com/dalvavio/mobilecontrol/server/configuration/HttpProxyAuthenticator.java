/*
 * Proxy authenticator that the configuration installs for the whole JVM at startup; it hands out
 * credentials only for one host and port.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies the stored credentials when the configured proxy host and port request authentication.
 */
public class HttpProxyAuthenticator extends Authenticator
{
    private PasswordAuthentication passwordAuthentication;
    
    private String proxyHostname = null;
    private int proxyPort = 0;

    public HttpProxyAuthenticator(String proxyHostname, int proxyPort, String userName, char[] password) throws Exception
    {
        passwordAuthentication = new PasswordAuthentication(userName, password);
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // The host is compared as an exact string, so the proxy must be requested under the
        // configured name; any other host or port gets null, meaning no credentials are offered.
        if (getRequestingHost().equals(proxyHostname) && (getRequestingPort() == proxyPort))
            return passwordAuthentication;        
        return null;
    }
}
