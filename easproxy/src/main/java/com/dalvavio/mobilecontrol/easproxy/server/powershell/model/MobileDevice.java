/*
 * Jackson-bound record of a mobile device reported by PowerShell. Its access state goes through
 * DeviceAccessState's lenient deserializer, and a helper pulls one segment out of the identity
 * path.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class MobileDevice {

    @JsonProperty("DeviceId")
    private String activeSyncId;

    @JsonProperty("DeviceAccessState")
    private DeviceAccessState accessState;

    @JsonProperty("DeviceOS")
    private String deviceOs;

    @JsonProperty("DeviceType")
    private String deviceType;

    @JsonProperty("Identity")
    protected String identity;

    /**
     * Splits identity on forward slashes if any are present, otherwise on backslashes, and returns
     * the third segment from the end, so "a/b/c/d" gives "b". String.split drops trailing empty
     * segments, so "a/b/" has only two parts and is rejected.
     */
    public String getStrippedUsername() {
        String[] splitArr;

        if (identity.contains("/")) {
            splitArr = identity.split("/");
        } else if (identity.contains("\\")) {
            splitArr = identity.split("\\\\");
        } else {
            throw new IllegalArgumentException("Identity is in invalid format: " + identity);
        }

        if (splitArr.length < 3) {
            throw new IllegalArgumentException("Identity is in invalid format: " + identity);
        }

        return splitArr[splitArr.length - 3];
    }

}
