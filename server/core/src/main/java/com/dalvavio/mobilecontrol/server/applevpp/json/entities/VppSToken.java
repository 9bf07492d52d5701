/*
 * Reads an sToken file: the text is Base64 decoded and the resulting bytes are parsed as JSON into
 * this object. Only the expiry date and organization name have getters.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;

/**
 * The content of a VPP sToken file: a Base64 encoded JSON object naming the organization and the expiry date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VppSToken {

    /**
     * Bound from the JSON but never read through a getter.
     */
    @JsonProperty("token")
    private String token;

    /**
     * The Z in the pattern expects a numeric offset such as +0000 after the seconds.
     */
    @JsonProperty("expDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date expiryDate;

    @JsonProperty("orgName")
    private String organizationName;

    public static VppSToken fromJsonStringB64(String sTokenB64) throws IOException {
        // trim drops surrounding whitespace, and the MIME decoder ignores line breaks inside, so a
        // wrapped file still decodes. Malformed JSON throws IOException, bad Base64 padding throws
        // IllegalArgumentException, and a null argument fails at trim.
        return new ObjectMapper().readValue(Base64.getMimeDecoder().decode(sTokenB64.trim()), VppSToken.class);
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
