package com.dalvavio.mobilecontrol.server.maintenance.modelmapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the model mapping service: the mappings it knows of the models asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MappingList {

	@JsonProperty("mappings")
	private List<Mapping> mappings = new ArrayList<>();

	public List<Mapping> getMappings() {
		return mappings;
	}

	public int size() {
		return mappings.size();
	}

	@Override
	public String toString() {
		return "MappingList [#mappings=" + mappings.size() + "]";
	}
}
