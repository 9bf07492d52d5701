package com.dalvavio.mobilecontrol.server.appsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the app store search and lookup service: the number of results and the results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IosResultList
{
	@JsonProperty("resultCount")
	private int resultCount;

	@JsonProperty("results")
	private List<IosResult> results = new ArrayList<>();

	public int getResultCount()
	{
		return resultCount;
	}

	public List<IosResult> getResults()
	{
		return results;
	}
}
