package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml10;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.logging.Logger;

/**
 * Builds the provisioning document a Windows Phone device receives at the end of its enrollment:
 * the CA and RA certificates as trusted roots, its own client certificate, and the OMA-DM account
 * (server address and the client and server credentials stored on the device).
 */
public class WinPhoneSecurityTokenFactory {

	private static final Logger LOGGER = Logger.getLogger(WinPhoneSecurityTokenFactory.class);

	/** path of the Windows device management interface below the server address */
	private static final String WINPHONE_MDM_CONTEXT_PART = "/client-api/winphone-mdm/"; //$NON-NLS-1$

	private final Device device;
	private final Certificate clientCert;
	private final Certificate raCert;
	private final Certificate caCert;
	private final MdmSystemConfiguration config;
	private final String applicationVersion;

	public WinPhoneSecurityTokenFactory(final Device device, final Certificate clientCert, final Certificate raCert,
			final Certificate caCert, final MdmSystemConfiguration config, final String applicationVersion) {
		this.device = device;
		this.clientCert = clientCert;
		this.raCert = raCert;
		this.caCert = caCert;
		this.config = config;
		this.applicationVersion = applicationVersion;
	}

	/**
	 * @return the wap-provisioningdoc as XML text
	 * @throws Exception if a certificate cannot be encoded
	 */
	public String createSecurityToken() throws Exception {
		LOGGER.debug("creating provisioning document for " + device + ", application version " + applicationVersion); //$NON-NLS-1$ //$NON-NLS-2$

		final String serverId = device.getPropertyValue("OmaDmServerId"); //$NON-NLS-1$
		final String address = "https://" //$NON-NLS-1$
				+ config.getCustomerizedServerUrl(device.getDeviceGroup().getCustomer()) + WINPHONE_MDM_CONTEXT_PART
				+ device.getDeviceId();
		final String subject = ((X509Certificate) clientCert).getSubjectX500Principal().getName();
		final String searchCriteria = "Subject=" + URLEncoder.encode(subject, "UTF-8") + "&Stores=MY%5CUser"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final StringBuilder sb = new StringBuilder();
		sb.append("<wap-provisioningdoc version=\"1.1\">"); //$NON-NLS-1$
		sb.append("<characteristic type=\"CertificateStore\">"); //$NON-NLS-1$
		sb.append("<characteristic type=\"Root\"><characteristic type=\"System\">"); //$NON-NLS-1$
		appendCertificate(sb, caCert);
		appendCertificate(sb, raCert);
		sb.append("</characteristic></characteristic>"); //$NON-NLS-1$
		sb.append("<characteristic type=\"My\"><characteristic type=\"User\">"); //$NON-NLS-1$
		appendCertificate(sb, clientCert);
		sb.append("</characteristic></characteristic>"); //$NON-NLS-1$
		sb.append("</characteristic>"); //$NON-NLS-1$

		sb.append("<characteristic type=\"APPLICATION\">"); //$NON-NLS-1$
		appendParm(sb, "APPID", "w7"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "PROVIDER-ID", serverId); //$NON-NLS-1$
		appendParm(sb, "NAME", serverId); //$NON-NLS-1$
		appendParm(sb, "ADDR", address); //$NON-NLS-1$
		appendParm(sb, "CONNRETRYFREQ", "6"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "INITIALBACKOFFTIME", "30000"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "MAXBACKOFFTIME", "120000"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<parm name=\"BACKCOMPATRETRYDISABLED\"/>"); //$NON-NLS-1$
		appendParm(sb, "DEFAULTENCODING", "application/vnd.syncml.dm+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "SSLCLIENTCERTSEARCHCRITERIA", searchCriteria); //$NON-NLS-1$
		// the device authenticates at the server with the client credentials ...
		appendAuth(sb, "CLIENT", device.getPropertyValue("OmaDmClientUsername"), //$NON-NLS-1$ //$NON-NLS-2$
				device.getPropertyValue("OmaDmClientPassword"), device.getPropertyValue("OmaDmClientNonce")); //$NON-NLS-1$ //$NON-NLS-2$
		// ... and the server at the device with the server credentials
		appendAuth(sb, "APPSRV", serverId, device.getPropertyValue("OmaDmServerPassword"), //$NON-NLS-1$ //$NON-NLS-2$
				device.getPropertyValue("OmaDmServerNonce")); //$NON-NLS-1$
		sb.append("</characteristic>"); //$NON-NLS-1$
		sb.append("</wap-provisioningdoc>"); //$NON-NLS-1$
		return sb.toString();
	}

	private static void appendCertificate(final StringBuilder sb, final Certificate cert) throws Exception {
		final byte[] encoded = cert.getEncoded();
		sb.append("<characteristic type=\"").append(DigestUtils.sha1Hex(encoded).toUpperCase()).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "EncodedCertificate", Base64.encodeBase64String(encoded)); //$NON-NLS-1$
		sb.append("</characteristic>"); //$NON-NLS-1$
	}

	private static void appendAuth(final StringBuilder sb, final String level, final String name, final String secret,
			final String nonce) {
		sb.append("<characteristic type=\"APPAUTH\">"); //$NON-NLS-1$
		appendParm(sb, "AAUTHLEVEL", level); //$NON-NLS-1$
		appendParm(sb, "AAUTHTYPE", "DIGEST"); //$NON-NLS-1$ //$NON-NLS-2$
		appendParm(sb, "AAUTHNAME", name); //$NON-NLS-1$
		appendParm(sb, "AAUTHSECRET", secret); //$NON-NLS-1$
		appendParm(sb, "AAUTHDATA", nonce); //$NON-NLS-1$
		sb.append("</characteristic>"); //$NON-NLS-1$
	}

	private static void appendParm(final StringBuilder sb, final String name, final String value) {
		sb.append("<parm name=\"").append(name).append("\" value=\"").append(escapeXml10(value)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
