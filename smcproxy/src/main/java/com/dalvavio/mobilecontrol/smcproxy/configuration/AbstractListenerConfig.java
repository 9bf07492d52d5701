/*
 * Holds the attributes shared by HTTP and HTTPS listener entries read from XML by the Simple
 * framework: a required destination address and port, an optional inbound port whose default each
 * subclass supplies, and an optional all-idle timeout.
 */
package com.dalvavio.mobilecontrol.smcproxy.configuration;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public abstract class AbstractListenerConfig
implements Serializable {

	private static final long serialVersionUID = -6901400336328081309L;

	@Attribute(name = "inbound-port", required = false)
	protected Integer inboundPort;

	@Attribute(name = "destination-address")
	protected String destinationAddress;

	@Attribute(name = "destination-port")
	protected Integer destinationPort;

	@Attribute(name = "all-idle-timeout", required = false)
	private Integer allIdleTimeout;

	public Integer getInboundPort() {
		return this.inboundPort;
	}

	public String getDestinationAddress() {
		return this.destinationAddress;
	}

	public Integer getDestinationPort() {
		return this.destinationPort;
	}

	/**
	 * The first read of an unset value stores 1800 into the field, so later calls return that
	 * stored value.
	 */
	public Integer getAllIdleTimeout() {
		if (this.allIdleTimeout == null) {
			this.allIdleTimeout = 1800;
		}
		
		return this.allIdleTimeout;
	}

}
