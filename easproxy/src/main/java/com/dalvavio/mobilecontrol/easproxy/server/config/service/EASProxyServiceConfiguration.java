/*
 * Top-level bean pairing the list of instance definitions with the shared service-level settings.
 */
package com.dalvavio.mobilecontrol.easproxy.server.config.service;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EASProxyServiceConfiguration {

    private List<InstanceDefinition> instanceList;

    private ServiceConfiguration serviceConfiguration;

}
