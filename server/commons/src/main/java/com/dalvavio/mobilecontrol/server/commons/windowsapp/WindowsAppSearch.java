/*
 * Looks up app data for a Windows app store URL by taking the app id from the URL's last path
 * segment, calling a configured REST endpoint with it and mapping the JSON reply to
 * AppDataResultJson. The endpoint base is read from MdmSystemConfiguration once in init after
 * injection, and the HTTP connection comes from the injected HttpConnectionFactory. A null result
 * means either an empty input URL or a 404 from the endpoint; every other failure reaches the
 * caller as a WindowsAppSearchException.
 */
package com.dalvavio.mobilecontrol.server.commons.windowsapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Dependent
@Interceptors(DebugMethodCallInterceptor.class)
public class WindowsAppSearch implements Serializable {

    private static final long serialVersionUID = 631340334286200517L;

    private static final Logger LOGGER = Logger.getLogger(WindowsAppSearch.class);

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    public static final String APP_DATA = "applockerdata";

    private String windowsAppStoreApiUrl;

    /**
     * Runs once after injection and caches the base URL in the field, so configuration changes
     * made later are not seen by this instance.
     */
    @PostConstruct
    public void init() {

        windowsAppStoreApiUrl = mdmConfig.getCoreWindowsAppStoreApiUrl();
    }


    public AppDataResultJson getAppDataForAppStoreUrl(String aUrl) throws WindowsAppSearchException {

        // Null or empty input returns null without any request, which is the same result as a 404,
        // so callers cannot tell the two cases apart.
        if (StringUtils.isEmpty(aUrl)) {
            return null;
        }

        InputStream in = null;
        try {
            // The app id is the last path segment. "a/b/xyz" and "a/b/xyz/" both give "xyz",
            // because split drops trailing empty strings. A query string or fragment is removed
            // first: "a/xyz?x=1" gives "xyz". An input of only slashes gives an empty array; the
            // index error is wrapped by the catch below.
            String[] tmpSplittetUrl = StringUtils.substringBefore(
                    StringUtils.substringBefore(aUrl, "#"), "?").split("/");

            String appId = tmpSplittetUrl[tmpSplittetUrl.length - 1];

            // For a base "B" and app id "xyz" the request goes to "B/xyz/applockerdata"; no
            // slashes are trimmed from the base.
            StringBuilder apiUrl = new StringBuilder();
            apiUrl.append(windowsAppStoreApiUrl);
            apiUrl.append("/");
            apiUrl.append(appId);
            apiUrl.append("/");
            apiUrl.append(APP_DATA);

            LOGGER.debug("searching appStore with url \"" + apiUrl.toString() + "\"");
            HttpURLConnection conn = httpConnectionFactory.openHttpConnection(apiUrl.toString(), false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            //the search result
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(in, AppDataResultJson.class);
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            } else {
                // This exception is thrown inside the try, so the catch below wraps it again and
                // the response code message ends up as the cause.
                throw new WindowsAppSearchException(
                        "response code is " + conn.getResponseCode());
            }
        } catch (Exception e) {
            // Any failure, such as the index error, an I/O error or a JSON mapping error, is
            // rethrown with the original input URL in the message.
            throw new WindowsAppSearchException("could not search for app with URL " + aUrl, e);
        } finally {
            // The stream is only set after a 200 response; on other paths it is still null, which
            // closeQuietly ignores.
            IOUtils.closeQuietly(in);
        }
    }

}
