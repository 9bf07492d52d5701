/*
 * Manages a customer's APNS push credentials. createPrivateKey adds an RSA key, with a self-signed
 * holder certificate, to the customer's CA PKCS#12 keystore under a fixed alias. createCsr builds
 * a PKCS#10 request from that key, and sendCsr POSTs it as PEM to a configured signing URL. The
 * returned certificate, or an uploaded PKCS#12, is turned into a keystore that is stored in
 * customer properties as base64, with its password AES-encrypted. createPrivateKey must have
 * stored the key, and the customer must have been saved, before createCsr or the PEM import can
 * find it; each method that needs the customer-specific key derives it again and zeroes it in a
 * finally block.
 */
package com.dalvavio.mobilecontrol.server.commons.apns;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.CertificateImportException;
import com.dalvavio.mobilecontrol.server.commons.exception.CsrCreationException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.PrivateKeyNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jboss.logging.Logger;

/**
 * Stateless EJB with transactions not supported: methods change the Customer they are given but
 * never persist it, so callers must save it (createPrivateKey returns whether that is needed).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ApnsService {

    private static final Logger LOGGER = Logger.getLogger(ApnsService.class);
    /**
     * Alias of the APNS key entry inside the customer CA keystore; createPrivateKey writes it and
     * createCsr and getApnsPrivateKey read it, so changing it hides keys that already exist.
     */
    private static final String APNS_PRIVATE_KEY_ALIAS = "APNS_PRIVATE_KEY";
    /**
     * PEM armour put around the base64 DER in sendCsr; the newline after BEGIN starts the body on
     * its own line.
     */
    private static final String CERT_BEGIN = "-----BEGIN CERTIFICATE REQUEST-----\n";
    private static final String CERT_END = "-----END CERTIFICATE REQUEST-----";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int BASE64_LINE_LENGTH = 64;
    /**
     * With a line length of 64, commons-codec breaks the output into 64-character lines with CRLF
     * separators and ends the last line with one too, so CERT_END begins on a fresh line.
     */
    private static final Base64 BASE64_ENCODER = new Base64(BASE64_LINE_LENGTH);
    /**
     * Prefix an uploaded certificate's push topic must start with for validTopic to be true.
     */
    private static final String COM_APPLE_MGMT = "com.apple.mgmt.";

    /**
     * Used only as the validity window of the self-signed holder certificate; createCsr reads just
     * its public key, so this expiry does not stop a later CSR.
     */
    private static final long CSR_EXPIRY_PERIOD = 24 * 60 * 60 * 1000L; // 1 day -> 86400000 ms

    /**
     * Length of the random alphanumeric password handed back with a downloaded keystore.
     */
    private static final int NEW_PASSWORD_LENGTH = 8;

    /**
     * Length of the random password protecting the transient keystore built from an imported PEM
     * certificate.
     */
    private static final int INTERNAL_PASSWORD_LENGTH = 20;
    /**
     * Alias for the key entry in the transient import and download keystores, separate from
     * APNS_PRIVATE_KEY_ALIAS in the CA keystore.
     */
    private static final String PRIVATE_KEY_ID = "customer-mdm-apns";
    private static final String DEFAULT_SIGN_ALG = "SHA256withRSA";

    @Inject
    private HttpConnectionFactory connectionFactory;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Holds raw PKCS#12 bytes and their password by reference, not as copies, so the caller's
     * arrays are shared. destroy overwrites only the password chars with 'x' and leaves the
     * keystore bytes as they are.
     */
    public static class ApnsRawDataDTO {
        private byte[] keystorebytes;
        private char[] password;

        public ApnsRawDataDTO(byte[] keystorebytes, char[] password) {
            this.keystorebytes = keystorebytes;
            this.password = password;
        }

        public byte[] getKeystoreAsByteArray() {
            return keystorebytes;
        }

        public char[] getPassword() {
            return password;
        }

        public void destroy() {
            if (password != null) {
                Arrays.fill(password, 'x');
            }
        }
    }

    public static class ApnsKeystoreDTO {
        private boolean development;
        private String topic;
        private Date validTo;
        private boolean validTopic;
        private boolean expired;
        private boolean current;

        public ApnsKeystoreDTO(boolean development, String topic, Date validTo, boolean validTopic, boolean current) {
            this.development = development;
            this.topic = topic;
            this.validTo = validTo;
            this.validTopic = validTopic;

            // Computed once at construction from the current clock; a null validTo counts as not
            // expired.
            this.expired = validTo != null && validTo.getTime() < System.currentTimeMillis();

            this.current = current;
        }

        public boolean isDevelopment() {
            return development;
        }

        public String getTopic() {
            return topic;
        }

        public Date getValidTo() {
            return validTo;
        }

        public boolean isValidTopic() {
            return validTopic;
        }

        /**
         * True only when a non-blank earlier topic differs from this one, e.g. initial
         * "com.apple.mgmt.A" and topic "com.apple.mgmt.B" gives true; a blank or null initial
         * topic gives false.
         */
        public boolean isNewTopic(String initialTopic) {
            if (StringUtils.isBlank(initialTopic)) {
                return false;
            }

            return !initialTopic.equals(topic);
        }

        public boolean isExpired() {
            return expired;
        }

        public boolean isCurrent() {
            return current;
        }
    }

    /***
     * Creates our internal Private Key if it doesn't exist yet
     * @param customer
     *
     * If the private key is new, the corresponding object in the $customer object will be modified
     * @return true if this $customer needs to be saved in the DB
     * @throws CsrCreationException
     */
    public boolean createPrivateKey(Customer customer) throws CsrCreationException {

        byte[] customerKey = null;
        boolean saveCustomer = false;

        try {
            // A true result means the customer was already modified, so it must be saved even when
            // the APNS key exists.
            if (CustomerUtils.createPkiIfNecessary(customer, mdmSystemConfiguration)) {
                saveCustomer = true;
            }

            // The base64 form of this key is both the store password and the entry password; the
            // raw bytes are wiped in finally.
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            KeyStore keyStore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);

            // Null means the keystore loaded but has no entry under the alias, so a key is
            // generated; if the keystore is missing or unreadable, PrivateKeyNotFoundException is
            // thrown and reported below as a CSR failure.
            PrivateKey privateKey = getApnsPrivateKey(customer, customerKey);

            if (privateKey == null) {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048, new SecureRandom());
                KeyPair keypair = keyGen.generateKeyPair();
                privateKey = keypair.getPrivate();

                // KeyStore.setKeyEntry needs a certificate chain for a private key, so a
                // one-element chain holding a self-signed certificate is built; its public key is
                // what createCsr later puts in the request.
                Certificate[] certChain = new Certificate[1];
                certChain[0] = generateCertificate(keypair, customer);

                keyStore.setKeyEntry(APNS_PRIVATE_KEY_ALIAS, privateKey, Base64.encodeBase64String(customerKey).toCharArray(), certChain);

                ByteArrayOutputStream keyStoreOut = new ByteArrayOutputStream();
                // The whole keystore is stored again under the same password, so entries already
                // in the CA keystore are written out next to the new one.
                keyStore.store(keyStoreOut, Base64.encodeBase64String(customerKey).toCharArray());


                // update keystore property of the customer
                customer.setProperty("X509_CA_PKCS12", Base64.encodeBase64String(keyStoreOut.toByteArray()));

                saveCustomer = true;
            }
        } catch (GeneralSecurityException | PrivateKeyNotFoundException | OperatorCreationException | IOException e) {
            LOGGER.error("Could not create CSR", e);
            throw new CsrCreationException("Could not create CSR, due to security reasons.");
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }

        return saveCustomer;

    }

    /**
     * Builds the CSR, then sends it, and returns the signing service's text response as UTF-8
     * bytes; the two exception messages tell a creation failure apart from a transport failure.
     */
    public byte[] createApnsCertificationRequestBase64(Customer customer) throws CsrCreationException {

        PKCS10CertificationRequest csr = null;
        byte[] response = null;

        try {
            csr = createCsr(customer);
        } catch (GeneralSecurityException | OperatorCreationException | PrivateKeyNotFoundException e) {
            LOGGER.error("Could not create CSR", e);
            throw new CsrCreationException("Could not create CSR, due to security reasons.");
        }

        try {
            response = sendCsr(csr);
        } catch (IOException | HttpConnectionException e) {
            LOGGER.error("Could not create CSR", e);
            throw new CsrCreationException("Could not create CSR, because csr signing url is not reachable.");
        }

        return response;

    }

    /**
     * Sends the request as bytes begin + body + end, joined by arraycopy at offsets 0,
     * begin.length and begin.length + encoded.length.
     */
    byte[] sendCsr(PKCS10CertificationRequest csr) throws IOException, HttpConnectionException {
        StringBuilder response = new StringBuilder();

        // Encode CSR
        byte[] encoded = BASE64_ENCODER.encode(csr.getEncoded());
        byte[] begin = CERT_BEGIN.getBytes(StandardCharsets.UTF_8);
        byte[] end = CERT_END.getBytes(StandardCharsets.UTF_8);
        byte[] request = new byte[begin.length + encoded.length + end.length];
        System.arraycopy(begin, 0, request, 0, begin.length);
        System.arraycopy(encoded, 0, request, begin.length, encoded.length);
        System.arraycopy(end, 0, request, begin.length + encoded.length, end.length);

        HttpURLConnection connection = connectionFactory.openHttpConnection(mdmSystemConfiguration.getCoreDalvavioApnsCsrSigningUrl(),
                false, "csr-signer.example (csr-host01.example)", "CN=csr-signer.example");

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/plain");
        // Content-Length equals the full PEM byte count.
        connection.setRequestProperty("Content-Length", String.valueOf(request.length));
        // Identify the calling server by its FQDN and version to the signing service.
        connection.setRequestProperty("X-Dalvavio-MC-Server", mdmSystemConfiguration.getCoreServerFqdn());
        connection.setRequestProperty("X-Dalvavio-MC-Server-Version", MdmSystemConfiguration.getSmcVersion());

        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Timeouts are set before connect so they apply to this exchange; a dead endpoint fails
        // after about 10 s rather than hanging.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);

        connection.connect();

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(request);
        wr.flush();
        wr.close();

        // The status is only logged; for an error status HttpURLConnection.getInputStream throws
        // IOException, which the caller turns into a CsrCreationException.
        LOGGER.debug("Sent CSR: Response code is: " + connection.getResponseCode());

        InputStream is = connection.getInputStream();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is ended again with '\n', so CRLF line ends in the response become LF
                // and the last line always ends with a newline.
                response.append(line).append('\n');
            }
        }

        return response.toString().getBytes(StandardCharsets.UTF_8);

    }


    /**
     * Requires the entry that createPrivateKey stored: the public key comes from the first
     * certificate of the chain under APNS_PRIVATE_KEY_ALIAS. The request is signed with
     * SHA256withRSA using the matching private key and has the subject from getSubject.
     */
    PKCS10CertificationRequest createCsr(Customer customer) throws GeneralSecurityException, OperatorCreationException, PrivateKeyNotFoundException {

        byte[] customerKey = null;

        try {
            PublicKey publicKey = null;
            PrivateKey privateKey;

            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            KeyStore keyStore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);
            privateKey = getApnsPrivateKey(customer, customerKey);

            Certificate[] certChain = keyStore.getCertificateChain(APNS_PRIVATE_KEY_ALIAS);
            publicKey = certChain[0].getPublicKey();

            X500Principal subjectPrincipal = new X500Principal(getSubject(customer));
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(subjectPrincipal, publicKey);
            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(DEFAULT_SIGN_ALG);
            ContentSigner signer = contentSignerBuilder.build(privateKey);

            return p10Builder.build(signer);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    /**
     * Self-signed X.509 v1 certificate whose issuer equals its subject, built from getSubject. The
     * serial is a random non-negative 32-bit value (0 to 2^32-1), and the validity runs from now
     * to now plus one day; it is signed with the pair's own private key.
     */
    X509Certificate generateCertificate(KeyPair keyPair, Customer customer)
            throws OperatorCreationException, CertificateException {

        X500Name issuerName = new X500Name(getSubject(customer));
        X500Name subjectName = issuerName;    // same for myself
        BigInteger serial = new BigInteger(32, new SecureRandom());

        ContentSigner signer = new JcaContentSignerBuilder(DEFAULT_SIGN_ALG).build(keyPair.getPrivate());
        X509v1CertificateBuilder certBldr = new JcaX509v1CertificateBuilder(issuerName, serial,
                new Date(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() + CSR_EXPIRY_PERIOD),
                subjectName,
                keyPair.getPublic());

        return new JcaX509CertificateConverter().getCertificate(certBldr.build(signer));
    }

    /**
     *
     * @param in
     * @param customer
     * @return - ApnsRawDataDTO X509Certificate pkcs#12 keystore
     *
     */

    public ApnsRawDataDTO getPKCS12FromPemInputStream(InputStream in, Customer customer) throws CertificateImportException {

        char[] clearPw = null;
        byte[] customerKey = null;

        try {

            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            // An X.509 CertificateFactory accepts one DER or PEM-armoured certificate from the
            // stream.
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(in);

            KeyStore transientKeyStore = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty keystore; setKeyEntry below would fail on a
            // keystore that was never loaded.
            transientKeyStore.load(null, null);

            Certificate[] certificates = new Certificate[]{cert};
            // The private key made for our CSR; the signature check below must confirm that the
            // uploaded certificate carries its public half before the two are paired.
            PrivateKey privateKey = getApnsPrivateKey(customer, customerKey);

            //Validate signature of the certificate
            if (!verifyCertificateSignature((X509Certificate) certificates[0], privateKey)) {
                throw new CertificateImportException("pkcs12_couldnt_verify_signature");
            }

            // A random 20-char password protects both entry and store; it goes back to the caller
            // only inside the DTO.
            clearPw = SecureRandomStringUtils.random(INTERNAL_PASSWORD_LENGTH, true, true).toCharArray();

            transientKeyStore.setKeyEntry(PRIVATE_KEY_ID, privateKey, clearPw, certificates);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            transientKeyStore.store(byteArrayOutputStream, clearPw);

            return new ApnsRawDataDTO(byteArrayOutputStream.toByteArray(), clearPw);

        } catch (PrivateKeyNotFoundException e) {
            LOGGER.info("private key not found for customer ", e);
            throw new CertificateImportException(e);
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.error("error occured", e);
            throw new CertificateImportException("error_occurred", e);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    /**
     * Wraps the uploaded bytes and password unchanged; nothing is parsed or checked here, which
     * validateUploadedKeystore does.
     */
    public ApnsRawDataDTO getPKCS12FromP12InputStream(byte[] in, char[] password) {
        return new ApnsRawDataDTO(in, password);
    }

    /**
     * The entry password is the base64 of customerKey, matching createPrivateKey; KeyStore.getKey
     * returns null when the alias is absent, which createPrivateKey treats as "generate one".
     */
    PrivateKey getApnsPrivateKey(Customer customer, byte[] customerKey) throws PrivateKeyNotFoundException {
        try {
            KeyStore keyStore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);
            if (keyStore == null) {
                throw new PrivateKeyNotFoundException("Keystore not available");
            }
            return (PrivateKey) keyStore.getKey(APNS_PRIVATE_KEY_ALIAS, Base64.encodeBase64String(customerKey).toCharArray());
        } catch (GeneralSecurityException e) {
            LOGGER.info("private key not found for customer ", e);
            throw new PrivateKeyNotFoundException("Maybe CA keystore is not ready or private key couldn't be extracted from CA keystore", e);
        }
    }

    /**
     * Does no validation, so run validateUploadedKeystore first. The password is encoded as UTF-8
     * and AES-encrypted with the customer key; the DTO's own password array is not wiped here, so
     * that is left to its destroy.
     */
    public void setKeystoreForCustomer(ApnsRawDataDTO uploadDTO, Customer customer) throws EncryptionException {

        byte[] clearPw = null;

        byte[] customerKey = null;
        ByteBuffer byteBuffer = null;
        CharBuffer charBuffer = null;

        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            String b64 = Base64.encodeBase64String(uploadDTO.getKeystoreAsByteArray());
            // Strip line breaks so the property holds the keystore as one base64 line.
            b64 = b64.replaceAll("\n", "");
            b64 = b64.replaceAll("\r", "");
            customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", b64);

            charBuffer = CharBuffer.wrap(uploadDTO.getPassword());
            byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);

            // limit is the encoded byte count, e.g. password "ab€" gives 2 + 3 = 5 bytes.
            clearPw = new byte[byteBuffer.limit()];
            byteBuffer.get(clearPw);

            String pw = AES.encryptAndEncode(clearPw, customerKey);

            customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", pw);

        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
            if (clearPw != null) {
                Arrays.fill(clearPw, (byte) 0);
            }
            if (byteBuffer != null) {
                // clear resets the position to 0 and the limit to capacity, so the put zeroes the
                // whole backing array, including any spare capacity past the encoded bytes.
                byteBuffer.clear();
                byteBuffer.put(new byte[byteBuffer.limit()]);
                byteBuffer = null;
            }
        }
    }

    public void setKeystoreForCustomer(byte[] keystorebytes, char[] password, Customer customer) throws EncryptionException {
        setKeystoreForCustomer(new ApnsRawDataDTO(keystorebytes, password), customer);
    }

    /**
     * Opens the uploaded keystore and checks the password unlocks the key of the first alias; an
     * empty keystore (NoSuchElementException) or wrong password both become KeyStoreException.
     * current is false because this keystore is not stored yet.
     */
    public ApnsKeystoreDTO validateUploadedKeystore(ApnsRawDataDTO uploadDTO) throws KeyStoreException {

        APNSKeystoreTools apnsTools = new APNSKeystoreTools(uploadDTO.getKeystoreAsByteArray(), uploadDTO.getPassword());
        KeyStore keyStore = apnsTools.getKeystore();
        try {
            keyStore.getKey(keyStore.aliases().nextElement(), uploadDTO.getPassword());
        } catch (Exception e) {
            throw new KeyStoreException("could not get keystore", e);
        }

        return new ApnsKeystoreDTO(
                apnsTools.isDevelopmentCert(),
                apnsTools.getPushTopic(),
                apnsTools.getValidTo(),
                apnsTools.getPushTopic().startsWith(COM_APPLE_MGMT),
                false
        );

    }

    /**
     * Returns null unless both keystore properties exist; validTopic and current are fixed to true
     * because the stored keystore is the active one.
     */
    public ApnsKeystoreDTO getCurrentKeystore(Customer customer) throws KeyStoreException {
        if (customerHasKeystoreAndPassword(customer)) {
            byte[] aesKey = null;
            try {
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
                APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey);
                return new ApnsKeystoreDTO(
                        apnsTools.isDevelopmentCert(),
                        apnsTools.getPushTopic(),
                        apnsTools.getValidTo(),
                        true,
                        true
                );
            } finally {
                if (aesKey != null) {
                    Arrays.fill(aesKey, (byte) 0);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Any exception from isSigned is logged at debug level and counted as a mismatch, so this
     * returns false instead of throwing.
     */
    boolean verifyCertificateSignature(X509Certificate certificate, PrivateKey privateKey) {

        boolean validationResult = false;
        try {
            if (isSigned(privateKey, certificate)) {
                validationResult = true;
            }
        } catch (Exception e) {
            LOGGER.debug("Verification of Certificate signature failed for customer probably KeyPair mismatch", e);
        }

        return validationResult;
    }

    /**
     * Signs 256 random alphanumeric chars with the private key and verifies them with the
     * certificate's public key, so true means the two form a key pair. Any failure, including a
     * wrong key type, becomes a SignatureException.
     */
    boolean isSigned(PrivateKey privateKey, Certificate certificate) throws SignatureException {
        try {
            Signature rsa = Signature.getInstance(DEFAULT_SIGN_ALG);
            rsa.initSign(privateKey);

            byte[] testData = SecureRandomStringUtils.randomAlphanumeric(256).getBytes("UTF-8");
            rsa.update(testData);

            byte[] signature = rsa.sign();

            rsa.initVerify(certificate);
            rsa.update(testData);

            return rsa.verify(signature);
        } catch (Exception e) {
            throw new SignatureException("could not check signature", e);
        }
    }

    /**
     * Both the keystore and its encrypted password must be present; getCurrentKeystore and
     * getApnsCertForDownload are both gated on this.
     */
    boolean customerHasKeystoreAndPassword(Customer customer) {
        return customer.getProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null
                &&
                customer.getProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD") != null;
    }


    /**
     * Decrypts the stored password, opens the stored keystore and puts the key and chain of its
     * first alias into a new PKCS#12 under a fresh random 8-char password for the user. Returns
     * null when properties, key or chain are missing, or on any exception, which is only logged.
     */
    public ApnsRawDataDTO getApnsCertForDownload(Customer customer) {

        if (customerHasKeystoreAndPassword(customer)) {

            byte[] customerKey = null;
            char[] currentPassword = null;

            try {
                customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
                String tmpKeystorePwd = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
                currentPassword = new String(AES.decodeAndDecrypt(tmpKeystorePwd, customerKey), StandardCharsets.UTF_8).toCharArray();

                APNSKeystoreTools apnsKeystoreTools = new APNSKeystoreTools(customer, customerKey);
                KeyStore currentKeystore = apnsKeystoreTools.getKeystore();

                PrivateKey privateKey = null;
                Certificate[] certs = null;

                // Only the first alias is used; other entries in the stored keystore are ignored.
                String alias = currentKeystore.aliases().nextElement();
                privateKey = (PrivateKey) currentKeystore.getKey(alias, currentPassword);
                certs = currentKeystore.getCertificateChain(alias);

                if (privateKey == null || certs == null) {
                    return null;
                } else {

                    char[] passwordForDisplay = SecureRandomStringUtils.random(NEW_PASSWORD_LENGTH, true, true).toCharArray();
                    KeyStore transientKeyStore = KeyStore.getInstance("PKCS12");
                    transientKeyStore.load(null, null);

                    transientKeyStore.setKeyEntry(PRIVATE_KEY_ID, privateKey, passwordForDisplay, certs);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    transientKeyStore.store(baos, passwordForDisplay);

                    return new ApnsRawDataDTO(baos.toByteArray(), passwordForDisplay);
                }

            } catch (Exception e) {
                LOGGER.error("Could not prepare APNS certificate for download", e);
            } finally {
                // The decrypted stored password and the customer key are wiped; the new display
                // password lives on in the returned DTO.
                if (customerKey != null) {
                    Arrays.fill(customerKey, (byte) 0);
                }
                if (currentPassword != null) {
                    Arrays.fill(currentPassword, 'x');
                }
            }
        }
        return null;
    }

    /**
     * Gives "CN=<customer id>, O=<server FQDN>", e.g. id 42 and FQDN mdm.example.org give "CN=42,
     * O=mdm.example.org"; both the holder certificate and the CSR use it, so their subjects match.
     */
    String getSubject(Customer customer) {
        String subject = "CN=%s, O=%s";
        return String.format(subject, customer.getCustomerId(), mdmSystemConfiguration.getCoreServerFqdn());
    }

}
