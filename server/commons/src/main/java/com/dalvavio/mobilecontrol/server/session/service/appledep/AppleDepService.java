/*
 * Manages a per-customer certificate and key pair for Apple DEP. It ensures the certificate
 * exists, saving the customer when one is created, and exports it either as encoded bytes or as
 * PEM text. It also decrypts an uploaded CMS-enveloped server token into a ServerToken.
 * MdmSystemConfiguration derives a customer-specific key that unlocks the stored certificate and
 * CA keystore, and each method zeroes that key in its finally block. The PEM export goes through
 * the byte export, so it may create a certificate, while token decryption only reads the existing
 * certificate and keystore.
 */
package com.dalvavio.mobilecontrol.server.session.service.appledep;

import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyCreationException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyReadoutException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepServerTokenDecryptionException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.jboss.logging.Logger;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppleDepService implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(AppleDepService.class);
    private static final long serialVersionUID = -7152708860699236901L;
    // Shared by the null-result check and the catch block, so both failure paths log and report
    // the same text.
    private static final String COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN = "could not decrypt or parse Apple DEP server token";

    // Derives the customer key that unlocks the customer's stored certificate and CA keystore;
    // both public-key export and token decryption use it.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    // Used only to persist the customer after a new certificate has been attached to it.
    @Inject
    private CustomerService customerService;

    /**
     * provide the Apple DEP SMC public key as X509 Certificate in der format
     *
     * @throws AppleDepPublicKeyCreationException
     * @throws AppleDepPublicKeyReadoutException
     */
    public byte[] getAppleDEPPublicKeyAsX509Certificate(final Customer customer)
            throws AppleDepPublicKeyCreationException,
            AppleDepPublicKeyReadoutException {
        // first: load pub key or create if necessary
        try {
            // This step may change the customer in memory, and the save persists that only when a
            // certificate was just created, so repeated calls for an existing customer write
            // nothing; any failure here, including in the save, becomes
            // AppleDepPublicKeyCreationException.
            boolean created = CustomerUtils.createAppleDEPCertificateIfNecessary(customer, mdmSystemConfiguration);
            if (created) {
                // just created new certificate for Apple DEP SMC pub key -> save this to customer
                customerService.save(customer);
            }
        } catch (final Exception e) {
            final String message = "could not create and save customer smc public key for Apple DEP";
            LOGGER.error(message, e);
            throw new AppleDepPublicKeyCreationException(message, e);
        }

        // second: now read out our pub key
        byte[] customerKey = new byte[0];
        // customerKey starts as an empty array so the finally block can always wipe whatever key
        // was obtained, even if key generation throws before assignment.
        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            X509Certificate certificate = CustomerUtils.getCustomerAppleDEPCertificate(customer, customerKey);
            // Re-encoding through BouncyCastle's holder yields the ASN.1 certificate structure
            // bytes that the PEM writer below embeds unchanged.
            final X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
            return holder.toASN1Structure().getEncoded();
        } catch (final Exception e) {
            final String message = "could not read out customer smc public key for Apple DEP";
            LOGGER.error(message, e);
            throw new AppleDepPublicKeyReadoutException(message, e);
        } finally {
            // The derived key is overwritten with zeros whether readout succeeded or failed, so it
            // does not linger after the call.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    // Reads the stream as a MIME part whose body is CMS enveloped data, decrypts the entry
    // addressed to the customer's DEP certificate with the private key from the customer CA
    // keystore, and parses the decrypted part's text as JSON; null arguments raise
    // IllegalArgumentException before any key is derived, and every later failure surfaces as
    // AppleDepServerTokenDecryptionException.
    public ServerToken decryptServerToken(final InputStream encryptedInputStream, final Customer customer) throws AppleDepServerTokenDecryptionException {
        if (encryptedInputStream == null) {
            throw new IllegalArgumentException("Inputstream must not be null");
        }

        if (customer == null) {
            throw new IllegalArgumentException("Customer must not be null");
        }

        ServerToken serverToken = null;
        byte[] decryptedByteData = null;

        byte[] customerKey = new byte[0];
        char[] keyStorePwd = null;

        ByteArrayInputStream byis = null;

        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);

            // The key entry password is the Base64 text of the same customer key that loaded the
            // keystore; held as a char array it can be overwritten in finally, which a String
            // cannot.
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
            X509Certificate certificate = CustomerUtils.getCustomerAppleDEPCertificate(customer, customerKey);
            // The private key under this alias must pair with the certificate loaded above, since
            // the recipient below is looked up from that certificate.
            PrivateKey privateKey = (PrivateKey) caKeystore.getKey("smc_apple_dep", keyStorePwd);

            MimeBodyPart encryptedMimeBodyPart = new MimeBodyPart(encryptedInputStream);

            CMSEnvelopedDataParser envelopedDataParser = new CMSEnvelopedDataParser(encryptedMimeBodyPart.getInputStream());
            RecipientInformationStore recipients = envelopedDataParser.getRecipientInfos();

            RecipientId recipientId = new JceKeyTransRecipientId(certificate);
            // Null when the envelope was not addressed to this customer's certificate; then
            // nothing is decrypted and jsonPart stays null.
            RecipientInformation recipientInfo = recipients.get(recipientId);

            String jsonPart = null;
            if (recipientInfo != null) {
                JceKeyTransRecipient rec = new JceKeyTransEnvelopedRecipient(privateKey);
                // Both calls select the JCA provider by name, so a provider registered as "BC"
                // must be present or decryption throws.
                rec.setProvider("BC");
                rec.setContentProvider("BC");

                decryptedByteData = recipientInfo.getContent(rec);

                // try to parse mime part from decrypted data in order to receive json part
                byis = new ByteArrayInputStream(decryptedByteData);
                MimeBodyPart res = new MimeBodyPart(byis);
                // The cast expects text content in the decrypted MIME part; any other content
                // fails with ClassCastException, which the catch below wraps.
                jsonPart = (String) res.getContent();
            }

            // remove potential PEM
            if (jsonPart != null && jsonPart.startsWith("-")) {
                // StringTokenizer treats each character of the platform line separator as a
                // delimiter and skips empty tokens, so for text beginning with "-" the first token
                // is that header line and the second non-empty line becomes the JSON; any later
                // lines are dropped.
                StringTokenizer st = new StringTokenizer(jsonPart, System.lineSeparator());
                st.nextToken(); // skip begin cert
                jsonPart = st.nextToken();
            }

            // If no recipient matched, jsonPart is still null here and is passed on anyway; a null
            // result from the parser is turned into the decryption exception below.
            serverToken = JSONTools.fromJson(jsonPart, ServerToken.class);
            if (serverToken == null) {
                // Thrown inside the try, so the catch below wraps it once more and callers receive
                // a decryption exception whose cause is this one.
                throw new AppleDepServerTokenDecryptionException(COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN);
            }
        } catch (final Exception e) {
            final String message = COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN;
            LOGGER.error(message, e);
            throw new AppleDepServerTokenDecryptionException(message, e);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }

            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, '*');
            }
            // byis is still null when decryption never reached the MIME parsing; closeQuietly
            // accepts that and suppresses close errors.
            IOUtils.closeQuietly(byis);
        }

        return serverToken;
    }

    /**
     * write the public key in PEM format to an output stream
     *
     * @param customer       the customer for which we determine its pub key
     * @param outputStream   must not be null, is written to and closed afterwards
     * @throws AppleDepPublicKeyCreationException    a new pub key must be created, but failed
     * @throws AppleDepPublicKeyReadoutException     a pub key already exists, but could not be read out
     * @throws IOException I/O error
     */
    public void writeAppleDepPublicKeyToOutputStreamPEMFormat(Customer customer, final OutputStream outputStream)
            throws AppleDepPublicKeyCreationException,
            AppleDepPublicKeyReadoutException,
            IOException {

        PemWriter pemWriter = null;
        try {
            // May create and save a certificate for the customer first; its exceptions propagate
            // unchanged, and because pemWriter is still null then, the caller's stream is left
            // open.
            final byte[] pubKeyAsAsn1Strucutre = getAppleDEPPublicKeyAsX509Certificate(customer);

            // Wraps the caller's stream as UTF-8 text; the label below is written into the BEGIN
            // and END lines around the Base64 of the certificate bytes.
            pemWriter = new PemWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            pemWriter.writeObject(new PemObject("RSA PUBLIC KEY CERTIFICATE", pubKeyAsAsn1Strucutre));
            // Flushes explicitly because closeQuietly below would swallow any write error raised
            // while closing.
            pemWriter.flush();
        } finally {
            // Closing the PEM writer also closes the wrapped writer and thus the caller's output
            // stream.
            IOUtils.closeQuietly(pemWriter);
        }

    }
}
