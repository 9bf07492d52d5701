package com.dalvavio.mobilecontrol.easproxy.server.config.service;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings shared by all instances. Flags are strings, turned into booleans by
 * InstanceConfiguration.parseStringToBoolean.
 */
@Getter
@Setter
public class ServiceConfiguration {

    private String bindSSLEnabled;

    /**
     * Keystore holding the key and certificate the instances present to devices when bindSSLEnabled is set.
     */
    private String sslKeyStorePath;

    private String sslKeyStorePassword;

    /**
     * Certificates accepted from devices when inbound authentication is available and an instance requires it.
     */
    private String sslInboundTrustStorePath;

    private String inboundAuthAvailable;

    /**
     * Separated by ';'.
     */
    private String enabledSSLProtocols;

    /**
     * Separated by ','.
     */
    private String enabledCipherSuites;

    private int maxHttpBodySize;

    /**
     * Request paths passed on; an empty list lets every path through.
     */
    private List<String> requestUriWhitelist;

    private int psReadTrials;

    private String proxyAccessType;

}
