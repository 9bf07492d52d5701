/*
 * Adds a required app identifier to the fields inherited from UserInformationBasicJSON. Its
 * toString prints the identifier as is and routes the inherited user value through a StringUtils
 * helper.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

public class UserInformationResponseJSON extends UserInformationBasicJSON {

    @JsonProperty(value = "app_identifier", required = true)
    private String appIdentifier;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(final String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("UserInformationResponseJSON [");
        // Each part is added only when non-null, so an object with neither value prints as
        // "UserInformationResponseJSON []".
        if (getAppIdentifier() != null) {
            builder.append("getAppIdentifier()=");
            builder.append(getAppIdentifier());
            builder.append(", ");
        }
        if (getUser() != null) {
            builder.append("getUser()=");
            builder.append(StringUtils.obfuscate(getUser()));
        }
        builder.append("]");
        return builder.toString();
    }

}
