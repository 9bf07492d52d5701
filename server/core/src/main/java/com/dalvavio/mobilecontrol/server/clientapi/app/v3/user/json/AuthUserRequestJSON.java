/*
 * Binds the JSON body of a user authentication request. Jackson reads the "auth_data" object into
 * the nested AuthDataJSON, which holds the encrypted password bytes and their initialization
 * vector next to the user information it inherits. Unknown JSON fields are ignored on both levels.
 * Both toString methods skip null fields and mask the password and vector with asterisks, so
 * logging an instance shows only whether they are present.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthUserRequestJSON extends UserInterfaceSimpleRequestJSON {

	/**
	 * Marked required in the JSON mapping, and a null value is tolerated by toString below.
	 */
	@JsonProperty(value = "auth_data", required = true)
	private AuthDataJSON authData;
	
	public void setAuthData(AuthDataJSON authData) {
		this.authData = authData;
	}
	
	public AuthDataJSON getAuthData() {
		return authData;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The label text is "AuthUserJSON", not the class name, so searches in log output must use
		// that prefix.
		builder.append("AuthUserJSON [");
		if (getTimestamp() != null) {
			builder.append("timestamp=");
			builder.append(getTimestamp());
			// A separator follows each present field, so with a timestamp and no authData the
			// output is "AuthUserJSON [timestamp=..., ]".
			builder.append(", ");
		}
		if (getAppIdentifier() != null) {
			builder.append("appIdentifier=");
			builder.append(getAppIdentifier());
			builder.append(", ");
		}
		if (authData != null) {
			builder.append("authData=");
			builder.append(authData);
		}
		builder.append("]");
		return builder.toString();
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AuthDataJSON extends UserInformationBasicJSON {

		@JsonProperty(value = "password", required = true)
		private byte[] password;
		
		@JsonProperty(value = "passwordInitVector", required = true)
		private byte[] passwordInitVector;
		
		public byte[] getPassword() {
			return password;
		}
		
		public void setPassword(byte[] password) {
			this.password = password;
		}
		
		public byte[] getPasswordInitVector() {
			return passwordInitVector;
		}
		
		public void setPasswordInitVector(byte[] passwordInitVector) {
			this.passwordInitVector = passwordInitVector;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AuthDataJSON [");
			if (getUser() != null) {
				builder.append("user=");
				builder.append(getUser());
				builder.append(", ");
			}
			// Only presence is shown: the fixed asterisk string hides both the content and the
			// length of the byte arrays.
			if (passwordInitVector != null) {
				builder.append("passwordInitVector=");
				builder.append("*******************");
			}
			if (password != null) {
				builder.append("password=");
				builder.append("*******************");
			}
			builder.append("]");
			return builder.toString();
		}		
	}	
}
