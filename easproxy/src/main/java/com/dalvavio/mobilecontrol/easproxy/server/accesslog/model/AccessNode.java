package com.dalvavio.mobilecontrol.easproxy.server.accesslog.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The last access decision for one device, as kept in the access log.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AccessNode {

    private String deviceId;

    private String username;

    private String lastAccess;

    private String permission;

    private String deniedMessage;

    private String errorMessage;

}
