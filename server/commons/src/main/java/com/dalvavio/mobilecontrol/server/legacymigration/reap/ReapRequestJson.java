package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of a remote EAS proxy in protocol version 2 (base64 encoded JSON): the command (list or
 * resolve), the time it was sent (ISO zoned date time), and for resolve the user and ActiveSync id.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapRequestJson {

    private String cmd;
    private String timestamp;

    private String username;
    private String activeSyncId;

    private boolean supportTraveler;
}
