/*
 * Response body that carries an optional secret and the app identifier back to the client. The
 * secret is dropped from the JSON when null, and toString masks it with asterisks.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthUserSecretResponseJSON {

	/**
	 * With NON_NULL, a response built without a secret serializes with no "secret" key at all, not
	 * with "secret": null.
	 */
	@JsonProperty(value = "secret", required = false)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private byte[] secret;
	
	@JsonProperty(value = "app_identifier", required = true)
	private String appIdentifier;
	
	public byte[] getSecret() {
		return secret;
	}
	
	public void setSecret(byte[] secret) {
		this.secret = secret;
	}
	
	public String getAppIdentifier() {
		return appIdentifier;
	}
	
	public void setAppIdentifier(String appIdentifier) {
		this.appIdentifier = appIdentifier;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AuthUserSecretResponseJSON [");
		if (secret != null) {
			builder.append("secret=");
			builder.append("*******************");
			builder.append(", ");
		}
		if (appIdentifier != null) {
			builder.append("appIdentifier=");
			builder.append(appIdentifier);
		}
		builder.append("]");
		return builder.toString();
	}	
}
