/*
 * Turns a raw SCEP request into a parsed CSR, then issues a certificate for it and wraps that
 * certificate in a SCEP response. The request is parsed with the RA keystore. The certificate is
 * signed with the key under alias "smc_ca", and the response is signed with the key and
 * certificate under alias "smc_ra", so both aliases must exist and both keys must open with the
 * given passwords. Callers first run createScepRequest, then pass its result to
 * createScepResponse. Failures in response creation are logged and null is returned, so callers
 * must check for null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.scep;

import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jboss.logging.Logger;

/**
 *
 * SCEP request parsing and response creation for the SMC, signing issued certificates with the customer CA.
 *
 */
public class ScepPki {

	private static final Logger logger = Logger.getLogger(ScepPki.class);

	public ScepPki() {
		super();
	}

	/**
	 * Parses the SCEP request and transforms its CSR contents into an PKCS10 object for further processing.
	 *
	 * @param raKeyStore
	 * @param raKeyStorePwd
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public ScepRequestMessage createScepRequest(KeyStore raKeyStore, char[] raKeyStorePwd, byte[] msg) throws Exception {
		// CertTools receives the RA keystore and password because it needs them to parse the
		// incoming message. The raw bytes are kept alongside the parsed CSR.
		PKCS10CertificationRequest pkcs10 = CertTools.parseCSR(msg, raKeyStore, raKeyStorePwd);
		return new ScepRequestMessage(msg, pkcs10);
	}

	/**
	 * Creates a SCEP response including the actual issued certificate. Returns null on failure.
	 *
	 */
	public ScepResponseMessage createScepResponse(ScepRequestMessage reqmsg, KeyStore raKeyStore, char[] raKeyStorePwd,
			KeyStore caKeyStore, char[] caKeyStorePwd, int issuedCertValidityDays) throws Exception {
		try {
			// The certificate is issued first; if this throws, no response object is built.
			Certificate issuedCert = signCSR(reqmsg, issuedCertValidityDays, caKeyStore, caKeyStorePwd);

			// The RA private key signs the response envelope, not the issued certificate.
			PrivateKey smc_raPriv = (PrivateKey) raKeyStore.getKey("smc_ra", raKeyStorePwd);

			// create a list with all certificates which will be appended to the responses signKeyIdentifiers
			List<Certificate> caChain = new ArrayList<Certificate>();
			// Only the RA certificate is added here, not the CA certificate.
			caChain.add(raKeyStore.getCertificate("smc_ra"));

			ScepResponseMessage ret = new ScepResponseMessage();

			// Sign-key info is attached only when the response object asks for it.
			if (ret.isRequireSignKeyInfo()) {
				ret.setSignKeyInfo(caChain, smc_raPriv);
			}
			// The request's sender nonce is echoed back as the recipient nonce, and the
			// transaction id is copied, so the client can match the reply to its request.
			if (reqmsg.getSenderNonce() != null)
				ret.setRecipientNonce(reqmsg.getSenderNonce());
			if (reqmsg.getTransactionId() != null)
				ret.setTransactionId(reqmsg.getTransactionId());

			// The response is addressed to the certificate that signed the request, when the
			// request carried one.
			if (reqmsg.getSignerCertificate() != null)
				ret.setRecipientCertificate(reqmsg.getSignerCertificate());

			// Sets a new 16-byte random sender nonce, Base64-encoded, for every response.
			byte senderNonce[] = new byte[16];
			Random randomSource = new SecureRandom();
			randomSource.nextBytes(senderNonce);
			ret.setSenderNonce(Base64.encodeBase64String(senderNonce));

			ret.setCertificate(issuedCert);
			// create() runs after all fields are set, so every field above is in place when the
			// message is built.
			ret.create();
			return ret;
		} catch (Exception e) {
			logger.error("could not create SCEP response", e);
		}
		// Any exception caught above ends here, so callers get null rather than an exception.
		return null;
	}

	/**
	 * Sign a certificate using our CA.
	 *
	 * @param reqMsg
	 */
	private Certificate signCSR(ScepRequestMessage reqMsg, int validity, KeyStore caKeyStore, char[] keyStorePwd)
			throws Exception {
		X509Certificate caCert = (X509Certificate) caKeyStore.getCertificate("smc_ca");
		PrivateKey caKey = (PrivateKey) caKeyStore.getKey("smc_ca", keyStorePwd);

		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA512withRSA");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

		// set up requisite parameters for certificate creation
		X500Name issuer = X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
		// The serial is a random non-negative 32-bit value, from 0 to 4294967295.
		BigInteger serial = new BigInteger(32, new SecureRandom());
		Date from = new Date();
		// The cast to long prevents int overflow. For example, 365 days gives 365*24*60*60*1000 =
		// 31,536,000,000 ms, which is above Integer.MAX_VALUE.
		Date to = new Date(System.currentTimeMillis() + ((long) validity * 24 * 60 * 60 * 1000));

		// create a v-3 cert
		X509v3CertificateBuilder certgen = new X509v3CertificateBuilder(issuer, serial, from, to,
				reqMsg.getSubjectDn(), reqMsg.getSubjectPublicKeyInfo());

		// Marks the issued certificate as an end entity (not a CA), with the extension
		// non-critical.
		certgen.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		certgen.addExtension(Extension.subjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(reqMsg.getSubjectPublicKeyInfo()));
		// The authority key identifier names the issuer by the CA subject name and serial number
		// rather than by a key id.
		certgen.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(
						new GeneralNames(
								new GeneralName(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()))),
						caCert.getSerialNumber()));

		// sign with the CA private key
		ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId)
				.build(PrivateKeyFactory.createKey(caKey.getEncoded()));

		// Signing uses SHA512withRSA, so the CA key must be an RSA key.
		X509CertificateHolder holder = certgen.build(signer);

		// Re-parses the encoded bytes into a JCA Certificate for the response and for the caller.
		return CertTools.getCertFromByteArray(holder.getEncoded());
	}
}
