package com.dalvavio.mobilecontrol.server.device.installedcertificate;

/**
 * The <code>CertificateType</code> enum is a helper class for {@link InstalledCertificate}
 * in order to provide a simple switch between the different types of certificates.
 * 
 *
 */
public enum CertificateType
{
	/** A simple root certificate that can be used to establish the trust chain. */
	root, 
	/** A identity certificate that is used to authenticate the user against a server. */
	identity, ;
}
