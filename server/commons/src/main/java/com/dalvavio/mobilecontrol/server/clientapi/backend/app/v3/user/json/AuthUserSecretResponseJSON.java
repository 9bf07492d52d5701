/*
 * Models a user-secret reply for Jackson with an optional raw secret and a required app
 * identifier. Its toString passes the secret's text through a StringUtils helper instead of
 * printing it directly.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Arrays;

public class AuthUserSecretResponseJSON {

    /**
     * NON_NULL leaves the "secret" key out of the JSON when the field is null; when set, Jackson
     * writes a byte array as a Base64 string.
     */
    @JsonProperty(value = "secret", required = false)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private byte[] secret;

    @JsonProperty(value = "app_identifier", required = true)
    private String appIdentifier;

    public byte[] getSecret() {
        return secret;
    }

    public void setSecret(final byte[] secret) {
        this.secret = secret;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(final String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthUserSecretResponseJSON [");
        if(secret != null) {
            builder.append("secret=");
            // Arrays.toString renders the bytes as, for example, "[1, -2, 3]" before that text
            // goes to the helper.
            builder.append(StringUtils.obfuscate(Arrays.toString(secret)));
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
