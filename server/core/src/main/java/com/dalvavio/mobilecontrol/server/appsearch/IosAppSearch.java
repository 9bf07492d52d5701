/*
 * Queries the iTunes store over HTTP to search apps by name and to fetch one app's record by store
 * id or by store link. init must run first, because both endpoint URLs are copied from
 * MdmSystemConfiguration there. Each request opens a GET connection through HttpConnectionFactory
 * and maps the JSON body to IosResultList with Jackson. The stream is closed in a finally block.
 * Any failure, including a non-OK status, reaches the caller as AppSearchException.
 */
package com.dalvavio.mobilecontrol.server.appsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Interceptors(DebugMethodCallInterceptor.class)
public class IosAppSearch implements Serializable
{
	private static final long serialVersionUID = -6477327518140596029L;	
	
	@SuppressWarnings("serial")
	@Inject
	private Logger logger;
	
	@SuppressWarnings("serial")
	@Inject
	private MdmSystemConfiguration mdmConfig;
	
	@SuppressWarnings("serial")
	@Inject
	private HttpConnectionFactory httpConnectionFactory;
	
	/**
	 * Each parameter starts with '&', so the configured search URL must already carry a query
	 * string.
	 */
	private static final String PARAM_ATTR_NAME = "&attribute=allTrackTerm";	
	private static final String PARAM_COUNTRY = "&country=";
	private static final String PARAM_TERM = "&term=";
	
	private String appStoreSearchUrl;
	private String appStoreLookupUrl;
	
	@PostConstruct
	public void init()
	{
		appStoreSearchUrl = mdmConfig.getCoreItunesAppSearchUrl();
		appStoreLookupUrl = mdmConfig.getCoreItunesStoreLookupUrl();
	}
	
	public List<AppSearchResult> search(String appName, String country) throws AppSearchException
	{
		if(appName == null || appName.isEmpty())
		{
			// A null or empty name returns an empty list without contacting the store.
			return new ArrayList<>();
		}
		else
		{
		
			final List<AppSearchResult> results = new ArrayList<>();
		
			InputStream in = null;
			try
			{
				final StringBuilder searchUrl = new StringBuilder();
				searchUrl.append(appStoreSearchUrl);
				searchUrl.append(PARAM_ATTR_NAME);
				searchUrl.append(PARAM_TERM);
				// Terms are URL-encoded as UTF-8; for example, "my app" becomes "my+app". A null
				// country makes the encoding throw, and that ends up as an AppSearchException.
				searchUrl.append(URLEncoder.encode(appName, "UTF-8"));
				searchUrl.append(PARAM_COUNTRY);
				searchUrl.append(URLEncoder.encode(country, "UTF-8"));

				logger.debug("searching appStore with url \"" + searchUrl.toString() + "\"");
			
				final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(searchUrl.toString(), false);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					in = conn.getInputStream();
					final ObjectMapper mapper = new ObjectMapper();
					final IosResultList resultList = mapper.readValue(in, IosResultList.class);
					// Each IosResult in the response becomes one AppSearchResult, in response
					// order.
					for(final IosResult iosResult : resultList.getResults())
					{
						results.add(new AppSearchResult(iosResult));
					}				
				}
				else
				{
					// This exception is caught by the catch below and becomes the cause of the
					// "could not search for apps" exception.
					throw new AppSearchException("response code is " + conn.getResponseCode());
				}
			}
			catch(Exception e)
			{
				throw new AppSearchException("could not search for apps", e);
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(IOException e)
					{
						logger.warn("could not close input stream", e);
					}
				}
			}
			return results;
		
		}
	}
	
	public IosResult getIosResultByAppStoreId(String appStoreId, String country) throws AppSearchException
	{
		IosResult result = null;

		InputStream in = null;
		long appStoreIdInt;
		try
		{
			// Parsing only checks that the id is numeric and within long range. The original string
			// is what goes into the URL.
			appStoreIdInt = Long.parseLong(appStoreId);
		}
		catch(NumberFormatException e)
		{
			throw new AppSearchException("could not convert id=\"" + appStoreId + "\" to Long");
		}
		
		// The id is appended directly, so the configured lookup URL must end where the id value
		// belongs.
		String lookupUrl = appStoreLookupUrl + appStoreId;
		if(country != null && !country.isEmpty())
		{
			// As in search(), the country is URL-encoded.
			try
			{
				lookupUrl += "&country=" + URLEncoder.encode(country, "UTF-8");
			}
			catch(IOException e)
			{
				throw new AppSearchException("could not encode country \"" + country + "\"", e);
			}
		}
		
		try
		{
			final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(lookupUrl, false);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{			
				in = conn.getInputStream();
				final ObjectMapper mapper = new ObjectMapper();
				final IosResultList resultList = mapper.readValue(in, IosResultList.class);
				// The result count reported in the response must be exactly one; zero or several
				// matches are rejected.
				if(resultList.getResultCount() != 1)
				{
					throw new AppSearchException("could not find one matching ios result with app store id " + appStoreIdInt);
				}
				else
				{
					result = resultList.getResults().get(0);
				}
			}
			else
			{
				throw new AppSearchException("response code is " + conn.getResponseCode());
			}
		}
		catch(Exception e)
		{
			// Also wraps the count and status exceptions thrown inside the try.
			throw new AppSearchException("could not get ios result for app store id " + appStoreIdInt, e);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					logger.warn("could not close input stream", e);
				}
			}
		}		
		return result;
	}
	
	public IosResult getIosResult(String appStoreLink) throws AppSearchException
	{
		URL url = null;
		try
		{
			url = new URL(appStoreLink);
		}
		catch(MalformedURLException e)
		{
			throw new AppSearchException("could not create URL object from link \"" + appStoreLink + "\"");
		}
		
		final String idMarker = "/id";
		// The last "/id" in the path is used, so a name segment such as "/idle" earlier in the
		// path does not affect the split. The query string is not part of getPath().
		final int beginIndexOfId = url.getPath().lastIndexOf(idMarker);
		if(beginIndexOfId < 0) 
		{
			throw new AppSearchException("could not find \"" + idMarker + "\" in link \"" + appStoreLink + "\"");
		}
		// Everything after the marker is the id. For example, the path "/us/app/foo/id42" has
		// "/id" at index 11, which gives "42"; any trailing text makes the numeric parse in the
		// lookup fail.
		final String id = url.getPath().substring(beginIndexOfId + idMarker.length());
		
		// For "/us/app/foo/id42", "/app/" starts at index 3, so the country is the substring from
		// 1 to 3, which is "us".
		final int endCountryIndex = url.getPath().indexOf("/app/");
		if(endCountryIndex < 0)
		{
			throw new AppSearchException("could not find country code in link \"" + appStoreLink + "\"");
		}		
		// links without a country segment start directly with "/app/"
		final String countryCode = endCountryIndex > 0 ? url.getPath().substring(1, endCountryIndex) : "";
		
		// An empty country code makes the id lookup leave out the country parameter.
		return this.getIosResultByAppStoreId(id, countryCode);
	}	
}
