package com.dalvavio.mobilecontrol.server.appsearch;

import java.io.Serializable;

/**
 * An app found in the app store, as the app search shows it: its store id, name, genre and store link.
 */
public class AppSearchResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String appId;
	private final String name;
	private final String genre;
	private final String storeLink;

	public AppSearchResult(IosResult iosResult)
	{
		this.appId = String.valueOf(iosResult.getTrackId());
		this.name = iosResult.getTrackName();
		this.genre = iosResult.getPrimaryGenreName();
		this.storeLink = iosResult.getTrackViewUrl();
	}

	public String getAppId()
	{
		return appId;
	}

	public String getName()
	{
		return name;
	}

	public String getGenre()
	{
		return genre;
	}

	public String getStoreLink()
	{
		return storeLink;
	}
}
