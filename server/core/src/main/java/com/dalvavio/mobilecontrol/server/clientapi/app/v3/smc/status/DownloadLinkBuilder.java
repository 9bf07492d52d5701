package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static helpers only; the private constructor stops instantiation.
 */
public final class DownloadLinkBuilder
{
    private DownloadLinkBuilder()
    {
    }

    /**
     * Create download link for a required managed application.
     *
     * @param customerFqdn
     *            required
     * @param managedObjectId
     *            required
     * @param deviceId
     *            required
     * @param deviceToken
     *            required
     * @return url
     */
    public static String createLinkManagedRequiredApp(
            final String customerFqdn,
            final Long managedObjectId,
            final Long deviceId,
            final String deviceToken)
    {
        return String.format("https://%s/client-api/download/app/%s/managed?deviceId=%s&deviceToken=%s&task=1",
                customerFqdn, managedObjectId, deviceId, deviceToken);
    }

    /**
     * Create download-link to application-manifest needed for installing iOS-apps.
     *
     * @param customerFqdn
     *            required
     * @param managedObjectId
     *            required
     * @param deviceId
     *            required
     * @param securityToken
     *            required
     * @return url
     */
    public static String createLinkToAppManifest(final String customerFqdn,
            final Long managedObjectId,
            final Long deviceId,
            final String securityToken)
    {
        // This URL is also embedded in createLinkForInstallAppManifest, so changing it changes the
        // install link as well.
        return String.format("https://%s/client-api/download/app/%s/manifest?deviceId=%s&deviceToken=%s",
                customerFqdn, managedObjectId, deviceId, securityToken);
    }

    /**
     * Create link to download application-manifest for iOS-apps.
     *
     * @param customerFqdn
     *            required
     * @param managedObjectId
     *            required
     * @param deviceId
     *            required
     * @param securityToken
     *            required
     * @return url
     * @throws UnsupportedEncodingException
     *             exception
     */
    public static String createLinkForInstallAppManifest(final String customerFqdn,
            final Long managedObjectId,
            final Long deviceId,
            final String securityToken) throws UnsupportedEncodingException
    {
        return "itms-services://?action=download-manifest&url="
                + URLEncoder.encode(createLinkToAppManifest(customerFqdn, managedObjectId, deviceId, securityToken),
                        "UTF-8");
    }

    /**
     * Create link to download an app.
     *
     * @param customerFqdn
     *            required
     * @param managedObjectId
     *            required
     * @param deviceId
     *            required
     * @param securityToken
     *            required
     * @return url
     */
    public static String createLinkForDownloadApp(final String customerFqdn,
            final Long managedObjectId,
            final Long deviceId,
            final String securityToken)
    {
        // Same path as the managed link but without the "/managed" suffix or the task parameter.
        return String.format("https://%s/client-api/download/app/%s?deviceId=%s&deviceToken=%s",
                customerFqdn, managedObjectId, deviceId, securityToken);
    }

    /**
     * Create link to download transition data (no device token).
     *
     * @param customerFqdn
     *            required
     * @param transitionId
     *            required
     * @param deviceId
     *            required
     * @return link
     */
    public static String createLinkToDownloadTransitionData(final String customerFqdn,
            final Long transitionId,
            final Long deviceId)
    {
        // Only deviceId is sent; no device token is added to this URL.
        return String.format("https://%s/client-api/download/transition/%s?deviceId=%s",
                customerFqdn, transitionId, deviceId);
    }

}
