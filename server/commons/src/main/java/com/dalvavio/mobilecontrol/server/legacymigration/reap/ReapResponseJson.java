package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer to a remote EAS proxy in protocol version 2: the resolver and cache settings (times in
 * seconds) and the allowed and denied ActiveSync ids.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapResponseJson {

    private Boolean resolverEnabled;
    private Long maxCacheListTime;
    private Long maxResolveCacheTime;
    private Long refreshListInterval;
    private Long resolveCacheTime;

    private Set<String> allowed;
    private Set<String> denied;
}
