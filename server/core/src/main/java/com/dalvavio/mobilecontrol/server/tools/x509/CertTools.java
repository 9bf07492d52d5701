package com.dalvavio.mobilecontrol.server.tools.x509;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Store;
import org.jboss.logging.Logger;

/**
 * <p>Handles certificates.</p>
 */
public class CertTools {

	private static final Logger logger = Logger.getLogger(CertTools.class);
	
	public static final String ALIAS_REGISTRATION_AUTHORITY = "smc_ra";
	public static final String ALIAS_CERTIFICATION_AUTHORITY = "smc_ca";
	
	/** OID "Any Application Policy" */
	public static final String OID_ANY_APPLICATION_POLICY = "1.3.6.1.4.1.311.10.12.1";
	/** OID "Auto-enroll CTL (Certificate Trust List) Usage" */
	public static final String OID_AUTO_ENROLL_CTL_USAGE = "1.3.6.1.4.1.311.20.1";
	/** OID "Microsoft - DRM" */
	public static final String OID_DRM = "1.3.6.1.4.1.311.10.5.1";
	/** OID "Directory Service Email Replication" */
	public static final String OID_DS_EMAIL_REPLICATION = "1.3.6.1.4.1.311.21.19";
	/** OID "Microsoft Encrypting File System" */
	public static final String OID_EFS_RECOVERY = "1.3.6.1.4.1.311.10.3.4.1";
	public static final String OID_EMBEDDED_NT_CRYPTO = "1.3.6.1.4.1.311.10.3.8";
	/** OID "Enrollment Agent" */
	public static final String OID_ENROLLMENT_AGENT = "1.3.6.1.4.1.311.20.2.1";
	/** OID "IP Security Intermediate Key Exchange" */
	public static final String OID_IPSEC_KP_IKE_INTERMEDIATE = "1.3.6.1.5.5.8.2.2";
	public static final String OID_KP_CA_EXCHANGE = "1.3.6.1.4.1.311.21.5";
	/** OID "Microsoft Trust List Signing" */
	public static final String OID_KP_CTL_USAGE_SIGNING = "1.3.6.1.4.1.311.10.3.1";
	/** OID "Microsoft Document Signing" */
	public static final String OID_KP_DOCUMENT_SIGNING = "1.3.6.1.4.1.311.10.3.12";
	/** OID "Microsoft Encrypting File System" */
	public static final String OID_KP_EFS = "1.3.6.1.4.1.311.10.3.4";
	/** OID "Microsoft Key Recovery" */
	public static final String OID_KP_KEY_RECOVERY = "1.3.6.1.4.1.311.10.3.11";
	/** OID "Microsoft Windows Key recovery Agent" */
	public static final String OID_KP_KEY_RECOVERY_AGENT = "1.3.6.1.4.1.311.21.6";
	/** OID "Microsoft Lifetime Signing" */
	public static final String OID_KP_LIFETIME_SIGNING = "1.3.6.1.4.1.311.10.3.1";
	public static final String OID_KP_QUALIFIED_SUBORDINATION = "1.3.6.1.4.1.311.10.3.10";
	/** OID "Microsoft Smart Card Logon" */
	public static final String OID_KP_SMARTCARD_LOGON = "1.3.6.1.4.1.311.20.2.2";
	/** OID "Microsoft Timestamp Signing" */
	public static final String OID_KP_TIME_STAMP_SIGNING = "1.3.6.1.4.1.311.10.3.2";
	public static final String OID_LICENSE_SERVER = "1.3.6.1.4.1.311.10.6.2";
	public static final String OID_LICENSES = "1.3.6.1.4.1.311.10.6.1";
	public static final String OID_NT5_CRYPTO = "1.3.6.1.4.1.311.10.3.7";
	public static final String OID_OEM_WHQL_CRYPTO = "1.3.6.1.4.1.311.10.3.7";
	/** OID "PKIX TLS WWW Client Authentication" */
	public static final String OID_PKIX_KP_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
	/** OID "PKIX Code Signing" */
	public static final String OID_PKIX_KP_CODE_SIGNING = "1.3.6.1.5.5.7.3.3";
	/** OID "PKIX Email Protection" */
	public static final String OID_PKIX_KP_EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";
	/** OID "PKIX IPSEC End System" */
	public static final String OID_PKIX_KP_IPSEC_END_SYSTEM = "1.3.6.1.5.5.7.3.5";
	/** OID "PKIX IPSEC Tunnel" */
	public static final String OID_PKIX_KP_IPSEC_TUNNEL = "1.3.6.1.5.5.7.3.6";
	/** OID "PKIX IPSEC User" */
	public static final String OID_PKIX_KP_IPSEC_USER = "1.3.6.1.5.5.7.3.7";
	/** OID "PKIX OCSP Signing" */
	public static final String OID_PKIX_KP_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";
	/** OID "PKIX TLS WWW Server Authentication" */
	public static final String OID_PKIX_KP_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	/** OID "PKIX Timestamping" */
	public static final String OID_PKIX_KP_TIMESTAMP_SIGNING = "1.3.6.1.5.5.7.3.8";
	/** OID "Microsoft Trust List Signing" */
	public static final String OID_ROOT_LIST_SIGNER = "1.3.6.1.4.1.311.10.3.9";
	public static final String OID_WHQL_CRYPTO = "1.3.6.1.4.1.311.10.3.5";
		
	/**
	 * Can not be instantiated.
	 */
	private CertTools() {
	}

	/**
	 * Creates a certificate authority.
	 * 
	 * @param issuer
	 *            Issuer of the new certificate
	 * @param subject
	 *            Subject of the new certificate
	 * @param validityDays
	 *            Validity in days of the new certificate
	 * @param keyStorePwd
	 *            password to be stored together with the new certificate
	 * @return a key store containing the new ca certificate with alias
	 *         {@value #ALIAS_CERTIFICATION_AUTHORITY}
	 * @throws CertificateException
	 *             if an error occurred
	 */
	@SuppressWarnings("deprecation")
	public static KeyStore createCertificationAuthority(String issuer,
			String subject, int validityDays, char[] keyStorePwd)
			throws CertificateException {

		logger.debug("createCertificationAuthority()");

		try {
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "BC");
			kpGen.initialize(2048, new SecureRandom());
			KeyPair rootPair = kpGen.generateKeyPair();
			PrivateKey caPrivKey = rootPair.getPrivate();
			PublicKey caPubKey = rootPair.getPublic();

			X500Name issuerName = new X500Name(issuer);
			X500Name subjectName = new X500Name(subject);
			BigInteger serialNumber = new BigInteger(32, new Random());
			Date notBefore = new Date(System.currentTimeMillis() - 1000L * 3600
					* 24);
			Date notAfter = new Date(System.currentTimeMillis() + 1000L * 3600
					* 24 * validityDays);

			SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo
					.getInstance(caPubKey.getEncoded());
			X509v3CertificateBuilder v3CertificateBuilder = new X509v3CertificateBuilder(
					issuerName, serialNumber, notBefore, notAfter,
					subjectName, publicKeyInfo);

			v3CertificateBuilder.addExtension(Extension.keyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature
							| KeyUsage.keyCertSign | KeyUsage.cRLSign));
			v3CertificateBuilder.addExtension(Extension.basicConstraints, true,
					new BasicConstraints(1));

			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
					.find("SHA512withRSA");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder()
					.find(sigAlgId);
			AsymmetricKeyParameter asymKeyParam = PrivateKeyFactory
					.createKey(caPrivKey.getEncoded());
			ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId,
					digAlgId).build(asymKeyParam);
			X509CertificateHolder holder = v3CertificateBuilder.build(sigGen);

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, keyStorePwd);
			keyStore.setKeyEntry(
					ALIAS_CERTIFICATION_AUTHORITY,
					caPrivKey,
					keyStorePwd,
					new Certificate[] { new JcaX509CertificateConverter()
							.setProvider("BC").getCertificate(holder) });

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			keyStore.store(baos, keyStorePwd);
			return keyStore;
		} catch (Exception e) {
			throw new CertificateException("could not create root certificate",
					e);
		}
	}

	/**
	 * Create a registration authority certificate using the given certification
	 * authority certificate
	 * 
	 * @param subject
	 *            the subject of the certificate as X.500 principal, e.g.
	 *            "C=DE,ST=Hamburg,L=Hamburg,O=SoftwareFirm,CN=MyCompany Certificate Authority, OU=Methoden"
	 * @param validityDays
	 *            validity of the new registration certificate in days
	 * @param caKeyStore
	 *            the keystore containing the certificate authority with alias
	 *            {@value #ALIAS_CERTIFICATION_AUTHORITY}
	 * @param keyStorePwd
	 *            password for the new registration certificate to be stored in
	 *            the final keystore
	 * @return a keystore containing the registration authority certificate with
	 *         alias {@value #ALIAS_REGISTRATION_AUTHORITY}
	 * @throws CertificateException
	 *             if an error occurred during certificate creation
	 */
	@SuppressWarnings("deprecation")
	public static KeyStore createRegistrationAuthority(String subject,
			int validityDays, KeyStore caKeyStore, char[] keyStorePwd)
			throws CertificateException {

		logger.debug("createRegistrationAuthority()");

		try {
			X509Certificate cacert = (X509Certificate) caKeyStore
					.getCertificate(ALIAS_CERTIFICATION_AUTHORITY);
			PrivateKey cakey = (PrivateKey) caKeyStore.getKey(
					ALIAS_CERTIFICATION_AUTHORITY, keyStorePwd);
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
					.find("SHA512withRSA");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder()
					.find(sigAlgId);

			X500Name issuer = new X500Name(RFC4519Style.INSTANCE, cacert
					.getSubjectX500Principal().getName());
			X500Name x500Subject = new X500Name(subject);
			BigInteger serial = new BigInteger(32, new SecureRandom());
			Date from = new Date(System.currentTimeMillis() - 1000L * 3600 * 24);
			Date to = new Date(System.currentTimeMillis() + 1000L * 3600 * 24
					* validityDays);

			KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "BC");
			kpGen.initialize(2048, new SecureRandom());
			KeyPair keyPair = kpGen.generateKeyPair();

			X509v3CertificateBuilder certgen = new X509v3CertificateBuilder(
					issuer, serial, from, to, x500Subject,
					SubjectPublicKeyInfo.getInstance(keyPair.getPublic()
							.getEncoded()));
			certgen.addExtension(Extension.basicConstraints, false,
					new BasicConstraints(1));
			certgen.addExtension(Extension.keyUsage, true, new KeyUsage(
					KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

			ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId,
					digAlgId)
					.build(PrivateKeyFactory.createKey(cakey.getEncoded()));
			X509CertificateHolder holder = certgen.build(signer);

			Certificate[] chain = new Certificate[2];
			chain[0] = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(holder);
			chain[1] = cacert;

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, keyStorePwd);
			keyStore.setKeyEntry(ALIAS_REGISTRATION_AUTHORITY,
					keyPair.getPrivate(), keyStorePwd, chain);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			keyStore.store(baos, keyStorePwd);

			return keyStore;
		} catch (Exception e) {
			throw new CertificateException(
					"could not create registration certificate", e);
		}
	}

	/**
	 * Signs a certificate using the registration authority certificate.
	 * 
	 * @param csr
	 *            the PKCS#10 certificate signing request
	 * @param validity
	 *            validity in days
	 * @param raKeyStore
	 *            key store with registration authority certificate atored with
	 *            alias {@value #ALIAS_REGISTRATION_AUTHORITY}
	 * @param keyStorePwd
	 *            password for the registration authority private key
	 * @return PKCS#7 structure containing the new signed certificate and the
	 *         registration authority certificate
	 * @throws Exception
	 *             if an error occurs
	 */
	@SuppressWarnings("deprecation")
	public static byte[] signCSR(PKCS10CertificationRequest csr, int validity,
			KeyStore raKeyStore, char[] keyStorePwd) throws Exception {
		return signCSRWithOtherSubject(csr, csr.getSubject(), validity,
				raKeyStore, keyStorePwd);
	}

	/**
	 * Signs a certificate using the registration authority certificate.
	 * 
	 * <p>
	 * Takes the public key from the PKCS#10 and puts it into a new
	 * certificate with the given subject.
	 * </p>
	 * 
	 * @param csr
	 *            the PKCS#10 request structure containing the public key and
	 *            the original subject
	 * @param subject
	 *            subject to be used in the new certificate
	 * @param validity
	 *            validity in days
	 * @param raKeyStore
	 *            key store with registration authority certificate atored with
	 *            alias {@value #ALIAS_REGISTRATION_AUTHORITY}
	 * @param keyStorePwd
	 *            password for the registration authority private key
	 * @return PKCS#7 structure containing the new signed certificate and the
	 *         registration authority certificate
	 * @throws Exception
	 *             if an error occurs
	 */
	@SuppressWarnings("deprecation")
	public static byte[] signCSRWithOtherSubject(PKCS10CertificationRequest csr, X500Name subject,
			int validity, KeyStore raKeyStore, char[] keyStorePwd)
			throws Exception {
		X509Certificate raCert = (X509Certificate) raKeyStore
				.getCertificate(ALIAS_REGISTRATION_AUTHORITY);
		PrivateKey raKey = (PrivateKey) raKeyStore.getKey(
				ALIAS_REGISTRATION_AUTHORITY, keyStorePwd);
		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder()
				.find("SHA512withRSA");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder()
				.find(sigAlgId);

		X500Name issuer = new X500Name(RFC4519Style.INSTANCE, raCert
				.getSubjectX500Principal().getName());
		BigInteger serial = new BigInteger(32, new SecureRandom());
		Date from = new Date();
		Date to = new Date(System.currentTimeMillis() + validity * 1000L * 3600
				* 24);

		logger.info("signing CSR for subject \"" + subject
				+ "\" with issuer \"" + issuer + "\", valid until " + to);

		X509v3CertificateBuilder certgen = new X509v3CertificateBuilder(
				issuer, serial, from, to, subject,
				csr.getSubjectPublicKeyInfo());
		certgen.addExtension(Extension.basicConstraints, false,
				new BasicConstraints(false));
		certgen.addExtension(
				Extension.subjectKeyIdentifier,
				false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(csr
						.getSubjectPublicKeyInfo()));
		certgen.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(new GeneralNames(new GeneralName(
						new X500Name(RFC4519Style.INSTANCE, raCert
								.getSubjectX500Principal().getName()))), raCert.getSerialNumber()));

		ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId,
				digAlgId).build(PrivateKeyFactory.createKey(raKey.getEncoded()));
		X509CertificateHolder holder = certgen.build(signer);
		byte[] certencoded = holder.toASN1Structure().getEncoded();

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		signer = new JcaContentSignerBuilder("SHA512withRSA").build(raKey);
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(signer,
				raCert));
		generator.addCertificate(new X509CertificateHolder(certencoded));
		generator.addCertificate(new X509CertificateHolder(raCert.getEncoded()));

		CMSTypedData content = new CMSProcessableByteArray(certencoded);
		CMSSignedData signeddata = generator.generate(content, true);

		return signeddata.getEncoded();

	}

	/**
	 * Parse the CMS SignedData object containing the enveloped PKCS#10
	 * certificate signing request
	 * 
	 * @param csrBytes
	 *            the CMS SignedData object
	 * @param raKeyStore
	 *            the registration authority key store
	 * @param raKeyStorePassword
	 *            the password for the registration authority private key
	 * @return the PKCS#10 certificate signing request
	 * @throws CertToolsParseException
	 *             if the csr could not be parsed
	 */
	public static PKCS10CertificationRequest parseCSR(byte[] csrBytes,
			KeyStore raKeyStore, char[] raKeyStorePassword)
			throws CertToolsParseException {
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(csrBytes);
			verifySignatures(cmsSignedData);
			CMSTypedData envelopedData = cmsSignedData.getSignedContent();
			CMSEnvelopedDataParser envelopeParser = new CMSEnvelopedDataParser(
					(byte[]) envelopedData.getContent());
			RecipientInformationStore recipientInfoStore = envelopeParser
					.getRecipientInfos();

			// we hope that there's only one entry, but who knows...
			RecipientInformation recipientInfo = null;
			for (Object r : recipientInfoStore.getRecipients()) {
				KeyTransRecipientId recId = (KeyTransRecipientId) ((RecipientInformation) r)
						.getRID();

				logger.debug("issuer from recipient info is \""
						+ recId.getIssuer() + "\"");

				recipientInfo = (RecipientInformation) r;
			}

			if (recipientInfo == null)
				throw new CertToolsParseException(
						"could not find recipient info to get issuer from pkcs#10 csr");

			Key raPrivateKey = raKeyStore.getKey(ALIAS_REGISTRATION_AUTHORITY,
					raKeyStorePassword);
			byte[] signedBytes = recipientInfo
					.getContent(new JceKeyTransEnvelopedRecipient(
							(PrivateKey) raPrivateKey).setProvider("BC"));
			return new PKCS10CertificationRequest(signedBytes);
		} catch (CertToolsParseException e) {
			throw e;
		} catch (Exception e) {
			throw new CertToolsParseException("could not parse pkcs#10 csr", e);
		}
	}

	/**
	 * Verifies every signer of the CMS SignedData object against the signer
	 * certificate contained in it.
	 */
	@SuppressWarnings("rawtypes")
	private static void verifySignatures(CMSSignedData cmsSignedData)
			throws Exception {
		Store certStore = cmsSignedData.getCertificates();
		Collection<?> signers = cmsSignedData.getSignerInfos().getSigners();
		if (signers.isEmpty())
			throw new CertToolsParseException(
					"could not find signer info in pkcs#10 csr");
		for (Object s : signers) {
			SignerInformation signer = (SignerInformation) s;
			Collection<?> matches = certStore.getMatches(signer.getSID());
			if (matches.isEmpty())
				throw new CertToolsParseException(
						"could not find signer certificate in pkcs#10 csr");
			X509CertificateHolder signerCert = (X509CertificateHolder) matches
					.iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider("BC").build(signerCert)))
				throw new CertToolsParseException(
						"could not verify signature of pkcs#10 csr");
		}
	}

	/**
	 * Gets the subject distinguished name of a certificate.
	 * 
	 * @param certificate
	 *            certificate
	 * @return the subject distinguished name of the certificate as string.
	 */
	public static String getSubjectDN(final Certificate certificate) {
		return ((X509Certificate) certificate).getSubjectDN().getName();
	}

	/**
	 * Gets the issuer distinguished name of a certificate.
	 * 
	 * @param certificate
	 *            certificate
	 * @return the issuer distinguished name of the certificate as string.
	 */
	public static String getIssuerDN(final Certificate certificate) {
		return ((X509Certificate) certificate).getIssuerDN().getName();
	}

	/**
	 * Creates a certificate from a byte array.
	 * 
	 * @param bytes
	 *            bytes encoded certificate
	 * @return the certificate
	 * @throws CertificateException
	 *             if an error occurs
	 */
	public static Certificate getCertFromByteArray(byte[] bytes)
			throws CertificateException {

		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}

		try {
			return CertificateFactory.getInstance("X.509",
					"BC").generateCertificate(new ByteArrayInputStream(bytes));
		} catch (NoSuchProviderException e) {
			throw new CertificateException("could not generate certificate", e);
		}
	}

	/**
	 * Returns the serial number of a certificate as string in hexadecimal form.
	 * 
	 * @param certificate
	 *            certificate
	 * @return serial number of certificate
	 */
	public static String getSerialNumberAsString(Certificate certificate) {
		return ((X509Certificate) certificate).getSerialNumber()
				.toString(16).toUpperCase();
	}

	/**
	 * True, if certificate is an end entity certificate for client
	 * authentication but not for server authentication.
	 * 
	 * @param x509Certificate
	 *            certificate to check
	 * @return TRUE, if the certificate is an identity certificate
	 * @throws CertificateParsingException
	 *             if the extended key usage could not be parsed
	 */

	@SuppressWarnings("deprecation")
	public static boolean isIdentityCertificate(
			X509Certificate x509Certificate) throws CertificateParsingException {
		boolean identityCert = false;

		if (x509Certificate.getBasicConstraints() == -1) {
			// it's a EE certificate
			List<String> extKeyUsage = x509Certificate.getExtendedKeyUsage();
			if (extKeyUsage != null) {

				// check, if the extended key usage contains
				// OID_PKIX_KP_CLIENT_AUTH and does not contain
				// OID_PKIX_KP_SERVER_AUTH
					identityCert = x509Certificate.getExtendedKeyUsage()
							.contains(OID_PKIX_KP_CLIENT_AUTH)
							&& !x509Certificate.getExtendedKeyUsage().contains(OID_PKIX_KP_SERVER_AUTH);
			}
		}

		return identityCert;
	}

	/**
	 * Gets the common name (CN) of the certificate subject.
	 * 
	 * @param x509Certificate
	 *            X.509 certificate
	 * @return String with the common name, or an empty string if there is none
	 * @throws IOException
	 *             if the subject could not be read
	 * @throws CertificateEncodingException
	 *             if the certificate could not be encoded
	 */
	public static String getCommonName(X509Certificate x509Certificate)
			throws IOException, CertificateEncodingException {
		String cn = "";
		X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
				.getSubject();
		RDN[] entries = x500name.getRDNs(BCStyle.CN);
		RDN cnRdn = null;
		if (entries != null && entries.length > 0) {
			cnRdn = entries[0];
			cn = IETFUtils.valueToString(cnRdn.getFirst().getValue());
		}

		return cn;
	}
	
	/**
	 * Queries the https server certificates
	 * @param host server address
	 * @param port server port
	 * @param proxy the proxy to use for hosts other than localhost
	 * @return list of server certificates
	 * @throws Exception if an error occurred
	 */
	public static List<X509Certificate> queryCertificates(String host, int port, Proxy proxy)
			throws Exception {
		logger.info("querying certificates for host \"" + host + "\" on port "
				+ port);

		// accepts any server certificate, since the certificates are to be read, not trusted
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs,
					String authType) {
			}
		} };

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new java.security.SecureRandom());

		HttpsURLConnection connection = null;
		
		if (host.equalsIgnoreCase("localhost"))
		{
			URL url = new URL("https", "127.0.0.1", port, "");
			connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
		}
		else
		{
			URL url = new URL("https", host, port, "");
			connection = (HttpsURLConnection) url.openConnection(proxy);		
		}

		connection.setConnectTimeout(5000);
		
		SSLSocketFactory sslFactory = sc.getSocketFactory();
		connection.setSSLSocketFactory(sslFactory);

		// Disabling server name verification
		connection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});

		connection.connect();

		List<X509Certificate> x509Certs = new ArrayList<X509Certificate>();

		for (Certificate cert : connection.getServerCertificates()) {
			if (cert instanceof X509Certificate) {
				x509Certs.add((X509Certificate) cert);
			}
		}
		return x509Certs;
	}

	/**
	 * Creates an RSA key pair with a certificate for signing and encryption and stores it in the key store under the
	 * alias.
	 *
	 * @return the given key store
	 */
	public static KeyStore createNewKeyPair(KeyStore keyStore, String alias, String issuer, String subject,
			int validityDays, char[] keyStorePwd) throws CertificateException {
		try {
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "BC");
			kpGen.initialize(2048, new SecureRandom());
			KeyPair keyPair = kpGen.generateKeyPair();

			Date notBefore = new Date(System.currentTimeMillis() - 1000L * 3600 * 24);
			Date notAfter = new Date(System.currentTimeMillis() + 1000L * 3600 * 24 * validityDays);
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer),
					new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject),
					SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
			builder.addExtension(Extension.keyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
			ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId)
					.build(PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));

			keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyStorePwd, new Certificate[] {
					new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(sigGen)) });
			return keyStore;
		} catch (Exception e) {
			throw new CertificateException("could not create key pair " + alias, e);
		}
	}

	/**
	 * Whether the customer's APNS certificate has expired, by the expiry time (epoch milliseconds) stored with the
	 * customer; without a stored expiry time it counts as not expired.
	 */
	public static boolean isCertExpired(Customer customer) {
		String expiryDate = customer.getPropertyValue("APNS expiry date");
		return expiryDate != null && System.currentTimeMillis() >= Long.parseLong(expiryDate);
	}

	/**
	 * Whether the customer's APNS certificate has expired, by the validity of the certificate in the customer's
	 * keystore; a keystore that can't be read counts as not expired.
	 */
	public static boolean isCertExpiredCalculated(Customer customer, MdmSystemConfiguration config) {
		byte[] key = config.generateCustomerSpecificKey(customer.getCustomerId());
		try {
			return new APNSKeystoreTools(customer, key, config.getAesInitVector()).getValidTo().before(new Date());
		} catch (Exception e) {
			logger.error("Could not calculate expiry date from keystore.", e);
		}
		return false;
	}
}
