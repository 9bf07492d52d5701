/*
 * Root of the XML configuration under the smc-proxy element. It carries the installation
 * timestamp, keystore settings, SSL protocol list and access-log flag as attributes, and hands the
 * listener list to a nested Listeners element. The optional string attributes read as an empty
 * string when absent, never null.
 */
package com.dalvavio.mobilecontrol.smcproxy.configuration;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "smc-proxy")
public class Config
implements Serializable {

	private static final long serialVersionUID = -8182129891773968645L;

	@Attribute(name = "installation-timestamp")
	private Long installationTimestamp;

	@Attribute(name = "enabled-ssl-protocols", required = false)
	private String enabledSSLProtocols;

	@Attribute(name = "keystore", required = false)
	private String keyStore;

	@Attribute(name = "enable-access-log", required = false)
	private Boolean enableAccesLog;

	@Attribute(name = "keystore-password", required = false)
	private String keyStorePassword;

	@Element(name = "listeners")
	private Listeners listeners;

	public Long getInstallationTimestamp() {
		return this.installationTimestamp;
	}

	public String getKeyStore() {
		return this.keyStore == null ? "" : this.keyStore;
	}

	public String getKeyStorePassword() {
		return this.keyStorePassword == null ? "" : this.keyStorePassword;
	}

	/**
	 * Passes through to the nested Listeners object. The listeners element is required, so that
	 * object is present after a successful parse.
	 */
	public List<AbstractListenerConfig> getListeners() {
		return this.listeners.getListeners();
	}

	public String getEnabledSSLProtocols() {
		return this.enabledSSLProtocols == null ? "" : this.enabledSSLProtocols;
	}

	/**
	 * An absent attribute is stored as false on first read.
	 */
	public Boolean getEnableAccesLog() {
		if (this.enableAccesLog == null) {
			this.enableAccesLog = false;
		}
		return this.enableAccesLog;
	}

}
