/*
 * Jackson-bound view of a mailbox that keeps only its display name and primary SMTP address as
 * strings, ignoring all other properties.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
public class Mailbox {

    @JsonProperty("Name")
    private String mailboxName;

    @JsonProperty("PrimarySmtpAddress")
    private String primarySmtpAddress;

}
