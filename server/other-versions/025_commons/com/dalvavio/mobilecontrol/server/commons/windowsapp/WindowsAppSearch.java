/*
 * Turns a Windows Store app link into app data. The link is matched against a store URL pattern,
 * the product name and app id are taken from its groups, and the app's JSON is fetched from a
 * store API whose base URL is configured. The base URL is read once in init after injection, so
 * init must run before any lookup. The product name and id from the link are then added to the
 * parsed result.
 */
package com.dalvavio.mobilecontrol.server.commons.windowsapp;

import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.WindowsPhoneTools;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class})
public class WindowsAppSearch implements Serializable {

    private static final long serialVersionUID = 631340334286200517L;

    // Logger
    private static final Logger LOGGER = Logger.getLogger(WindowsAppSearch.class);

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    // Last path segment of every store API request, after the app id.
    public static final String APP_DATA = "applockerdata";

    // Set only by init; it stays null until the container has called it.
    private String windowsAppStoreApiUrl;

    @PostConstruct
    public void init() {
        windowsAppStoreApiUrl = mdmConfig.getCoreWindowsAppStoreApiUrl();
    }

    /**
     * Looks up the app data for a given store url.
     *
     * @param url url to a windows store app
     * @return app data, null if the url does not match the store url pattern or the app is not found
     * @throws WindowsAppSearchException if an error occurs in searching
     */
    public AppDataResultJson getAppDataForAppStoreUrl(String url) throws WindowsAppSearchException {
        // A null or empty url returns null without any network call.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        InputStream in = null;
        try {
            String appId;
            String productName;
            Matcher matcher = WindowsPhoneTools.PATTERN_WIN_STORE_URL.matcher(url);
            if (!matcher.matches()) {
                return null;
            }
            // The name comes from group 4 and the id from group 5 of the matched link.
            productName = matcher.group(4);
            appId = matcher.group(5);

            // With base B and id X, the request URL becomes B/X/applockerdata.
            StringBuilder apiUrl = new StringBuilder();
            apiUrl.append(windowsAppStoreApiUrl);
            apiUrl.append("/");
            apiUrl.append(appId);
            apiUrl.append("/");
            apiUrl.append(APP_DATA);
            LOGGER.debug("searching appStore with url \"" + apiUrl.toString() + "\"");

            final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(apiUrl.toString(), false);

            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();

                AppDataResultJson result = JSONTools.OBJECT_MAPPER.readValue(in, AppDataResultJson.class);

                // Hyphens in the name become spaces, so "my-app" turns into "my app".
                result.setProductName(StringUtils.replace(productName, "-", " "));
                result.setProductIdFromUrl(appId);

                return result;
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 means the store does not know the app, so the result is null rather than
                // an error.
                return null;
            } else {
                throw new WindowsAppSearchException("response code is " + conn.getResponseCode());
            }
        } catch (Exception e) {
            // Every exception is wrapped here, including the response-code exception thrown above.
            // Callers therefore see this message, with the original exception as its cause.
            throw new WindowsAppSearchException("could not search for app with URL " + url, e);
        } finally {
            // The stream is only opened on a 200 response. closeQuietly ignores null and swallows
            // close failures.
            IOUtils.closeQuietly(in);
        }
    }
}
