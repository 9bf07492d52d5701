package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public abstract class AbstractMessageCryptography {

    private static final Logger LOGGER = Logger.getLogger(AbstractMessageCryptography.class);
    private static final int HOUR_GAP = 1;

    @Inject
    private MdmSystemConfiguration config;

    KeyStore loadKeystore(char[] keyStorePwd) {
        try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(config.getCoreMessagingKeyStore()))) {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, keyStorePwd);
            return keystore;
        } catch (Exception e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "Initializing messaging keystore failed");
            throw new IllegalStateException("Initializing messaging keystore failed", e);
        }
    }

    /**
     * encrypted message containing message and signature
     *
     * @param b64Json base64 encoded JSON containing message to be send
     * @return encrypted JSON containing message to be send
     * @throws SignatureException  on signing error
     * @throws EncryptionException on encryption error
     */
    protected String createEncryptedMessageWithSignature(String b64Json) throws SignatureException, EncryptionException {
        final MessageWithSignature message = new MessageWithSignature();
        message.setMessage(b64Json);
        message.setTimestamp(ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));
        message.setSignature(signMessage(message.getMessage() + message.getTimestamp()));

        return encryptAndEncodeMessage(Base64.encodeBase64(JSONTools.toJsonAsByteArray(message)));
    }

    /**
     * signs a message using the private key contained
     * in the keystore
     *
     * @param toBeSigned message to be signed
     * @return signature base64 encoded
     * @throws SignatureException on error signing the message
     */
    private String signMessage(String toBeSigned) throws SignatureException {
        char[] keyStorePwd = new char[0];
        try {
            keyStorePwd = this.config.getCoreMessagingKeyStorePassword();
            KeyStore keystore = loadKeystore(keyStorePwd);
            PrivateKey caPrivateKey = (PrivateKey) keystore.getKey(keystore.aliases().nextElement(), keyStorePwd);

            return Base64.encodeBase64String(SignatureTools.signData(toBeSigned.getBytes(StandardCharsets.UTF_8),
                    caPrivateKey)
            );
        } catch (Exception e) {
            throw new SignatureException("could not sign message", e);
        } finally {
            Arrays.fill(keyStorePwd, '\u0000');
        }
    }

    /**
     * generates an AES key and encrypts the message using this key
     *
     * @param message the message to be encrypted
     * @return AES encrypted and encoded message
     * @throws EncryptionException on error encrypting the server response
     */
    private String encryptAndEncodeMessage(byte[] message) throws EncryptionException {
        byte[] key = new byte[0];
        try {
            key = config.generateMessagingAesKey();

            return AES.encryptAndEncode(
                    message,
                    key
            );
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * checks the signature of an message
     *
     * @param message message with signature to be verified
     * @throws SignatureException signature could not be verified
     * @throws KeyStoreException  error reading the keystore
     */
    private void verifyMessage(MessageWithSignature message) throws SignatureException, KeyStoreException {
        char[] keyStorePwd = new char[0];
        KeyStore keystore;
        try {
            keyStorePwd = this.config.getCoreMessagingKeyStorePassword();
            keystore = loadKeystore(keyStorePwd);
        } finally {
            Arrays.fill(keyStorePwd, '\u0000');
        }

        SignatureTools.verify((message.getMessage() + message.getTimestamp()).getBytes(StandardCharsets.UTF_8),
                message.getSignature().getBytes(StandardCharsets.UTF_8),
                (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement()));

        final ZonedDateTime past = ZonedDateTime.parse(message.getTimestamp());

        if (Duration.between(past, ZonedDateTime.now()).toHours() > HOUR_GAP) {
            throw new IllegalArgumentException("Time difference too large. Rejecting message");
        }
    }

    /**
     * decrypt and verifies an incoming message
     *
     * @param message encoded and encrypted incoming message
     * @return decoded and decrypted message
     * @throws SignatureException signature could not be verified
     * @throws KeyStoreException  error reading the keystore
     * @throws DecryptionException on decryption errors
     */
    public String decryptAndVerifyMessage(String message) throws SignatureException, KeyStoreException, DecryptionException {

        byte[] key = new byte[0];
        try {
            key = config.generateMessagingAesKey();
            final MessageWithSignature messageWithSignature = JSONTools.fromJson(
                    Base64.decodeBase64(
                            AES.decodeAndDecrypt(
                                    message,
                                    key
                            )
                    ), MessageWithSignature.class);

            verifyMessage(messageWithSignature);

            return messageWithSignature.getMessage();
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

}
