package com.dalvavio.mobilecontrol.server.tools.communication;

import java.io.InputStream;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The license server's answer to a license activation: the status (0 when the license is valid), the number of
 * licenses and until when, or why the key was refused.
 */
@Root(name = "response", strict = false)
public class InfoResponse {

	@Element(name = "status", required = false)
	private Integer status;

	@Element(name = "licenses", required = false)
	private Long licenses;

	@Element(name = "licensesql", required = false)
	private String licensesql;

	@Element(name = "validUntil", required = false)
	private String validUntil;

	@Element(name = "errorReason", required = false)
	private String errorReason;

	public static InfoResponse fromXml(InputStream in) throws Exception {
		return new Persister().read(InfoResponse.class, in);
	}

	public Integer getStatus() {
		return status;
	}

	public Long getLicenses() {
		return licenses;
	}

	public String getLicensesql() {
		return licensesql;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public String getErrorReason() {
		return errorReason;
	}
}
