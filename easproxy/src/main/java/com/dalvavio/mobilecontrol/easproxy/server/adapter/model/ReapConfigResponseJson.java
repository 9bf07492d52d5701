/*
 * Jackson-bound configuration payload holding a resolver switch and four timing values. The id
 * cache reads each long as a number of seconds when it builds a Duration.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReapConfigResponseJson {
    private boolean resolverEnabled;
    private long maxCacheListTime;
    private long refreshListInterval;
    private long resolveCacheTime;
    private long maxResolveCacheTime;
}
