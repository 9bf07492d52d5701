package com.dalvavio.mobilecontrol.server.tools.communication;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The request sent to the license server to activate a license key: the account, this server's URL, the module,
 * the license key and the number of licenses in use.
 */
@Root(name = "request", strict = false)
public class LicenseInfoRequest {

	@Element(name = "account", required = false)
	private String account;

	@Element(name = "serverUrl", required = false)
	private String serverUrl;

	@Element(name = "module", required = false)
	private String module;

	@Element(name = "token", required = false)
	private String token;

	@Element(name = "usedLicenses", required = false)
	private Long usedLicenses;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsedLicenses(Long usedLicenses) {
		this.usedLicenses = usedLicenses;
	}

	public String toXml() throws Exception {
		StringWriter writer = new StringWriter();
		new Persister().write(this, writer);
		return writer.toString();
	}
}
