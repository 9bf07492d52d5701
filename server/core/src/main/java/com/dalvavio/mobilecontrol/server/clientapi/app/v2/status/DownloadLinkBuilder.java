/*
 * Builds client-API download URLs for app files, app manifests and transition data from a customer
 * host name and ids, plus an itms-services link that embeds the manifest URL. Every method is
 * static and passes its arguments to String.format as given, so a null id appears as the text
 * null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Factory methods for download links.
 */
public final class DownloadLinkBuilder
{
    /**
     * Private so the class is used only through its static factory methods and is never
     * instantiated.
     */
    private DownloadLinkBuilder()
    {
        // do nothing
    }

    public static String createLinkManagedRequiredApp(String customerFqdn, Long managedObjectId, Long deviceId,
            String deviceToken)
    {
        // Same path as createLinkForDownloadApp with /managed appended and a fixed task=1 query
        // value.
        return String.format("https://%s/client-api/download/app/%s/managed?deviceId=%s&deviceToken=%s&task=1", //$NON-NLS-1$
                customerFqdn, managedObjectId, deviceId, deviceToken);
    }

    public static String createLinkToAppManifest(String customerFqdn, Long managedObjectId, Long deviceId,
            String securityToken)
    {
        return String.format("https://%s/client-api/download/app/%s/manifest?deviceId=%s&deviceToken=%s", customerFqdn, //$NON-NLS-1$
                managedObjectId, deviceId, securityToken);
    }

    public static String createLinkForInstallAppManifest(String customerFqdn, Long managedObjectId, Long deviceId,
            String securityToken) throws UnsupportedEncodingException
    {
        // Puts the whole link from createLinkToAppManifest into the url query value, URL-encoded
        // as UTF-8 so its :, /, ?, & and = become %3A, %2F, %3F, %26 and %3D and do not split the
        // outer query.
        return "itms-services://?action=download-manifest&url=" //$NON-NLS-1$
                + URLEncoder.encode(createLinkToAppManifest(customerFqdn, managedObjectId, deviceId, securityToken),
                        "UTF-8"); //$NON-NLS-1$
    }

    public static String createLinkForDownloadApp(String customerFqdn, Long managedObjectId, Long deviceId,
            String securityToken)
    {
        return String.format("https://%s/client-api/download/app/%s?deviceId=%s&deviceToken=%s", customerFqdn, 
                managedObjectId, deviceId, securityToken); //$NON-NLS-1$
    }

    public static String createLinkToDownloadTransitionData(String customerFqdn, Long transitionId, Long deviceId)
    {
        // Unlike the app links, this one carries no device token, only the transition id in the
        // path and the device id in the query.
        return String.format("https://%s/client-api/download/transition/%s?deviceId=%s", customerFqdn, transitionId,
                deviceId);
    }
}
