/*
 * Holds the JSON body of the single sign-on POST: the cloud token under the key hmr-token,
 * cloudId, the target page and an optional locale. Unknown properties are ignored, null fields are
 * left out when writing, and getters are not auto-detected, so only the annotated fields map to
 * JSON.
 */
package com.dalvavio.mobilecontrol.server.adminui.servlet;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudLoginRequestJson {

    public static final String TARGET_ID_DASHBOARD = "dashboard";
    public static final String TARGET_ID_DEVICE = "device";
    public static final String TARGET_ID_DEVICE_LIST = "devicelist";
    public static final String TARGET_ID_USER = "user";
    public static final String TARGET_ID_ENROLL = "enroll";

    /**
     * Accepted targetId values; a null target is simply not found, so isValid returns false.
     */
    private static final Set<String> VALID_TARGETS = new HashSet<>(
        Arrays.asList(
            TARGET_ID_DASHBOARD,
            TARGET_ID_DEVICE,
            TARGET_ID_DEVICE_LIST,
            TARGET_ID_USER,
            TARGET_ID_ENROLL
        )
    );

    /**
     * The servlet uses this token both to look up the cloud session and as the container login
     * password.
     */
    @JsonProperty(value="hmr-token", required=true)
    private String hmrToken;

    @JsonProperty(value="cloudId", required=true)
    private String cloudId;

    @JsonProperty(value="targetId", required=true)
    private String targetId;

    @JsonProperty(value="locale", required=false)
    private String locale;

    @JsonIgnore
    public static boolean isValid(String target){
        return VALID_TARGETS.contains(target);
    }

    public String getHmrToken () {
        return hmrToken;
    }

    public String getCloudId () {
        return cloudId;
    }

    public String getTargetId () {
        return targetId;
    }

    public String getLocale() {
        return locale;
    }
}
