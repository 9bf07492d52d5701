/*
 * Plain-HTTP listener entry that adds method filtering, an HTTPS redirect and forwarded-header
 * options to the shared listener settings. Getters fill unset attributes with defaults: inbound
 * port 80, the five methods POST, GET, PUT, OPTIONS and DELETE, redirect and forwarded-proto flags
 * false, and an empty forwarded host.
 */
package com.dalvavio.mobilecontrol.smcproxy.configuration;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "http-listener")
public class HttpListenerConfig extends AbstractListenerConfig
implements Serializable {

	private static final long serialVersionUID = -2992512523186585884L;

	@Attribute(name = "enabled-http-methods", required = false)
	private String enabledHttpMethods;

	@Attribute(name = "redirect-to-https", required = false)
	private Boolean redirectToHttps;

	@Attribute(name = "set-forwarded-protocol-to-https", required = false)
	private Boolean forwardedProtocolHttps;

	@Attribute(name = "set-forwarded-host", required = false)
	private String forwardedHost;

	public String getEnabledHttpMethods() {
		// The default list is separated by semicolons; HttpHandler also accepts commas when it
		// splits the list.
		return this.enabledHttpMethods == null ? "POST;GET;PUT;OPTIONS;DELETE" : this.enabledHttpMethods;
	}

	public Boolean getRedirectToHttps() {
		if (this.redirectToHttps == null) {
			this.redirectToHttps = false;
		}

		return this.redirectToHttps;
	}

	/**
	 * Writes the default into the inherited field before delegating, so the base getter and every
	 * later call see 80.
	 */
	@Override
	public Integer getInboundPort() {
		if (this.inboundPort == null) {
			this.inboundPort = 80;
		}

		return super.getInboundPort();
	}

	public Boolean getForwardedProtocolHttps() {
		if (this.forwardedProtocolHttps == null) {
			this.forwardedProtocolHttps = false;
		}

		return this.forwardedProtocolHttps;
	}

	public String getForwardedHost() {
		if (this.forwardedHost == null) {
			this.forwardedHost = "";
		}
		return this.forwardedHost;
	}

}
