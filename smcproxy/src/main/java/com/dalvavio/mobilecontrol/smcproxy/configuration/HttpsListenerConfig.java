/*
 * HTTPS listener entry that adds method filtering and a cipher-suite list to the shared listener
 * settings. An unset inbound port defaults to 443, unset methods to POST;GET;PUT;OPTIONS;DELETE
 * and unset cipher suites to an empty string.
 */
package com.dalvavio.mobilecontrol.smcproxy.configuration;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "https-listener")
public class HttpsListenerConfig extends AbstractListenerConfig
implements Serializable {

	private static final long serialVersionUID = 442426294765809982L;

	@Attribute(name = "enabled-http-methods", required = false)
	private String enabledHttpMethods;

	@Attribute(name = "enabled-cipher-suites", required = false)
	private String enabledCipherSuites;

	public String getEnabledHttpMethods() {
		return this.enabledHttpMethods == null ? "POST;GET;PUT;OPTIONS;DELETE" : this.enabledHttpMethods;
	}

	public String getEnabledCipherSuites() {
		return this.enabledCipherSuites == null ? "" : this.enabledCipherSuites;
	}

	/**
	 * Stores 443 in the inherited field so the base getter returns it.
	 */
	@Override
	public Integer getInboundPort() {
		if (this.inboundPort == null) {
			this.inboundPort = 443;
		}

		return super.getInboundPort();
	}

}
