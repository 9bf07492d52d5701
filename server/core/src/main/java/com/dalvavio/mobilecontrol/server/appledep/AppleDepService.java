/*
 * Hands out a customer's Apple DEP certificate, as DER bytes or as PEM, and decrypts DEP server
 * tokens with the matching private key from the customer's CA keystore. The certificate paths
 * create and persist the certificate first when the customer has none. Every path derives a
 * customer-specific key from the system configuration, uses it to open the customer's certificate
 * or keystore, and zeroes it in a finally block. Failures are logged and rethrown wrapped in the
 * DEP exception types.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyCreationException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyReadoutException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepServerTokenDecryptionException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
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

/**
 * Stateless EJB that runs without a container transaction; its business methods pass through the
 * debug and exception interceptors.
 */
@SuppressWarnings("serial")
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppleDepService implements Serializable {

    private static final long serialVersionUID = -7152708860699236901L;

    // Used both when the JSON parse yields null and when any other decryption step fails.
    private static final String COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN = "could not decrypt or parse Apple DEP server token";
    
    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private CustomerService customerService;

    /**
     * returns the customer's Apple DEP certificate (DER encoded), creating it first if necessary.
     */
    public byte[] getAppleDEPPublicKeyAsX509Certificate(Customer customer)
            throws AppleDepPublicKeyCreationException, AppleDepPublicKeyReadoutException {
        try {
            // Persist only when a certificate was newly created, so the stored customer holds it
            // before it is read back below.
            boolean created = CustomerUtils.createAppleDEPCertificateIfNecessary(customer, mdmSystemConfiguration);
            if (created) {
                customerService.save(customer);
            }
        } catch (Exception e) {
            final String message = "could not create and save customer smc public key for Apple DEP";
            logger.error(message, e);
            throw new AppleDepPublicKeyCreationException(message, e);
        }
        // Starts as an empty array so the finally block can always run Arrays.fill, even if key
        // generation throws.
        byte[] customerKey = new byte[0];
        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            X509Certificate certificate = CustomerUtils.getCustomerAppleDEPCertificate(customer, customerKey);
            // Passing the certificate through the BouncyCastle holder returns the DER encoding of
            // its ASN.1 structure.
            X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
            return holder.toASN1Structure().getEncoded();
        } catch (Exception e) {
            final String message = "could not read out customer smc public key for Apple DEP";
            logger.error(message, e);
            throw new AppleDepPublicKeyReadoutException(message, e);
        } finally {
            // The customer key is wiped on success and on failure; the null check guards a null
            // result from key generation.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    /**
     * read, decrypt and convert a ServerToken from the inputStream.
     *
     * @param encryptedInputStream the encrypted inputStream containing the encoded server token
     * @param customer dep customer
     *
     * @return the decrypted content as entity bean
     */
    public ServerToken decryptServerToken(InputStream encryptedInputStream, Customer customer)
            throws AppleDepServerTokenDecryptionException {
        ServerToken serverToken = null;
        byte[] customerKey = new byte[0];
        char[] keyStorePwd = null;
        ByteArrayInputStream byis = null;
        try {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            KeyStore caKeystore = CustomerUtils.loadCustomerCAKeystore(customer, customerKey);
            // The keystore password is the Base64 form of the same customer key, so both secrets
            // are cleared in the finally block.
            keyStorePwd = Base64.encodeBase64String(customerKey).toCharArray();
            X509Certificate certificate = CustomerUtils.getCustomerAppleDEPCertificate(customer, customerKey);
            // The decryption key is stored under this alias and protected by the derived password.
            PrivateKey privateKey = (PrivateKey) caKeystore.getKey("smc_apple_dep", keyStorePwd);
            // The uploaded stream is read as a MIME part whose content is CMS enveloped data.
            MimeBodyPart encryptedMimeBodyPart = new MimeBodyPart(encryptedInputStream);
            CMSEnvelopedDataParser envelopedDataParser = new CMSEnvelopedDataParser(encryptedMimeBodyPart.getInputStream());

            RecipientInformationStore recipients = envelopedDataParser.getRecipientInfos();
            // Selects the recipient entry whose issuer and serial number match the customer's DEP
            // certificate.
            RecipientId recipientId = new JceKeyTransRecipientId(certificate);

            RecipientInformation recipientInfo = recipients.get(recipientId);
            String jsonPart = null;
            // If no recipient matches, jsonPart stays null; a null parse result then ends in the
            // decryption exception.
            if (recipientInfo != null) {
                JceKeyTransRecipient rec = new JceKeyTransEnvelopedRecipient(privateKey);
                // Key unwrapping and content decryption both use the provider registered as "BC",
                // which must be present.
                rec.setProvider("BC");
                rec.setContentProvider("BC");

                byte[] decryptedByteData = recipientInfo.getContent(rec);

                byis = new ByteArrayInputStream(decryptedByteData);
                // The decrypted bytes form another MIME part; non-String content fails the cast
                // and is wrapped by the catch.
                MimeBodyPart res = new MimeBodyPart(byis);
                jsonPart = (String) res.getContent();
            }

            // if the content is wrapped in delimiter lines, only the line after the first one holds the json token
            if (jsonPart != null && jsonPart.startsWith("-")) {
                // The string is split on the platform line separator. For
                // "--header⏎{json}⏎--footer", the first token is skipped and the second, "{json}",
                // is kept. With fewer than two tokens, nextToken throws and the catch wraps the
                // error.
                StringTokenizer st = new StringTokenizer(jsonPart, System.lineSeparator());
                st.nextToken();
                jsonPart = st.nextToken();
            }

            serverToken = JSONTools.fromJson(jsonPart, ServerToken.class);
            if (serverToken == null) {
                // Thrown inside the try, so the catch below logs it and wraps it again as the
                // cause.
                throw new AppleDepServerTokenDecryptionException(COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN);
            }
        } catch (Exception e) {
            final String message = COULD_NOT_DECRYPT_OR_PARSE_APPLE_DEP_SERVER_TOKEN;
            logger.error(message, e);
            throw new AppleDepServerTokenDecryptionException(message, e);
        } finally {
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, '*');
            }
            // Tolerates a null stream when no recipient matched.
            IOUtils.closeQuietly(byis);
        }
        return serverToken;
    }

    /**
     * write out the apple dep public key in the PEM file format.
     */
    public void writeAppleDepPublicKeyToOutputStreamPEMFormat(Customer customer, OutputStream outputStream)
            throws AppleDepPublicKeyCreationException, AppleDepPublicKeyReadoutException, IOException {
        PemWriter pemWriter = null;
        try {
            // The certificate is obtained, and created and saved if needed, before the writer
            // exists, so a failure writes nothing to the stream.
            byte[] pubKeyAsAsn1Strucutre = getAppleDEPPublicKeyAsX509Certificate(customer);
            pemWriter = new PemWriter(new OutputStreamWriter(outputStream, "utf-8"));
            pemWriter.writeObject(new PemObject("RSA PUBLIC KEY CERTIFICATE", pubKeyAsAsn1Strucutre));
            // Flush pushes the buffered PEM text out. Closing the writer in finally also closes
            // the caller's outputStream.
            pemWriter.flush();
        } finally {
            IOUtils.closeQuietly(pemWriter);
        }
    }
}
