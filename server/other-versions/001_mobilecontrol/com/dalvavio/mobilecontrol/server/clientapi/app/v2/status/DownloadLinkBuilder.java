/*
 * Static helpers that build HTTPS download URLs under a customer host for managed apps, app
 * manifests, app files and transition data, plus an itms-services link that wraps the manifest
 * URL. String.format inserts the arguments as given. Only the itms-services link encodes anything,
 * and it encodes the whole manifest URL once.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class DownloadLinkBuilder {
	private DownloadLinkBuilder() {}

	public static String createLinkManagedRequiredApp(
			String customerFqdn,
			Long managedAppId,
			Long deviceId,
			String deviceToken) {
		// %s prints a null id or token as the text null; only this link adds task=1.
		return String.format("https://%s/client-api/download/app/%s/managed?deviceId=%s&deviceToken=%s&task=1",
				customerFqdn,
				managedAppId,
				deviceId,
				deviceToken);
	}

	public static String createLinkToAppManifest(
			String customerFqdn,
			Long appId,
			Long deviceId,
			String securityToken) {
		return String.format("https://%s/client-api/download/app/%s/manifest?deviceId=%s&deviceToken=%s",
				customerFqdn,
				appId,
				deviceId,
				securityToken);
	}

	public static String createLinkForInstallAppManifest(
			String customerFqdn,
			Long appId,
			Long deviceId,
			String securityToken) throws UnsupportedEncodingException {
		StringBuilder linkBuilder = new StringBuilder();
		linkBuilder.append("itms-services://?action=download-manifest&url=");
		// Encoding the inner URL stops its ? and & from splitting the outer url parameter;
		// ?deviceId=5 becomes %3FdeviceId%3D5. The checked exception has to be declared even
		// though UTF-8 is always available.
		linkBuilder.append(URLEncoder.encode(createLinkToAppManifest(customerFqdn, appId, deviceId, securityToken), "UTF-8"));
		return linkBuilder.toString();
	}

	public static String createLinkForDownloadApp(
			String customerFqdn,
			Long appId,
			Long deviceId,
			String securityToken) {
		return String.format("https://%s/client-api/download/app/%s?deviceId=%s&deviceToken=%s",
				customerFqdn,
				appId,
				deviceId,
				securityToken);
	}
	
	public static String createLinkToDownloadTransitionData(String customerFqdn,
			Long transitionId,
			Long deviceId) {
		// Unlike the app links, this one carries no device token.
		return String.format("https://%s/client-api/download/transition/%s?deviceId=%s",
				customerFqdn,
				transitionId,
				deviceId);
	}
}
