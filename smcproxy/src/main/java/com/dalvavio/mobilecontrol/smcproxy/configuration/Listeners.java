/*
 * Wraps the listeners element and collects its http-listener and https-listener children into one
 * list typed by the shared base class.
 */
package com.dalvavio.mobilecontrol.smcproxy.configuration;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "listeners")
public class Listeners
implements Serializable {

	private static final long serialVersionUID = 7424589362480541782L;

	/**
	 * Each inline entry name selects the concrete class, so callers can tell listener kinds apart
	 * with instanceof.
	 */
	@ElementListUnion({
	@ElementList(entry = "http-listener", inline = true, type = HttpListenerConfig.class, required = false),
	@ElementList(entry = "https-listener", inline = true, type = HttpsListenerConfig.class, required = false) })
	private List<AbstractListenerConfig> listeners;

	public List<AbstractListenerConfig> getListeners() {
		return this.listeners;
	}

}
