package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Signs, encrypts, decrypts and verifies messaging payloads with the configured PKCS12 keystore
 * and an AES key from the configuration. The first keystore alias supplies both the signing key
 * and the verifying certificate.
 */
public abstract class AbstractMessageCryptography {

  private static final Logger LOGGER = Logger.getLogger(AbstractMessageCryptography.class);

  private static final int HOUR_GAP = 1;

  @Inject
  private MdmSystemConfiguration config;


  /**
   * Throws an IllegalStateException, after logging, when decoding or loading fails. Callers read aliases from the
   * result without a null check.
   */
  KeyStore loadKeystore(char[] keyStorePwd) {
    KeyStore keystore = null;

    try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(config.getCoreMessagingKeyStore()))) {
      keystore = KeyStore.getInstance("PKCS12");
      keystore.load(in, keyStorePwd);
    } catch (Exception e) {
      ExceptionConstants.handleKnownException(LOGGER, e, "Initializing messaging keystore failed");
      throw new IllegalStateException("Initializing messaging keystore failed", e);
    }

    return keystore;
  }

  /**
   * Create the message JSON
   *
   * @param b64Json base64 encoded json to be signed
   * @return the encrypted and base64 encoded json
   * @throws Exception during encryption or signing
   */
  protected String createEncryptedMessageWithSignature(String b64Json) throws Exception {
    MessageWithSignature message = new MessageWithSignature();
    message.setMessage(b64Json);
    // ISO_INSTANT writes UTC such as "2020-01-01T10:00:00Z". ZonedDateTime.parse in verifyMessage
    // reads it back.
    message.setTimestamp(ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));
    // The signature covers message plus timestamp concatenated. verifyMessage must build the same
    // string in the same order.
    message.setSignature(signMessage(message.getMessage() + message.getTimestamp()));
    // Layers: the JSON of the signed message is base64-encoded, then AES-encrypted and encoded.
    // decryptAndVerifyMessage undoes them in reverse order.
    return encryptAndEncodeMessage(Base64.encodeBase64(JSONTools.toJsonAsByteArray(message)));
  }

  /**
   * Signs the given message
   *
   * @param toBeSigned the message to be signed
   * @return the base64 encoded signature
   * @throws Exception during signature operation
   */
  private String signMessage(String toBeSigned) throws Exception {
    // Starts as an empty array so the fill in finally works even if fetching the password throws.
    char[] keyStorePwd = new char[0];

    try {
      keyStorePwd = config.getCoreMessagingKeyStorePassword();
      KeyStore keystore = loadKeystore(keyStorePwd);
      PrivateKey caPrivateKey = (PrivateKey) keystore.getKey(keystore.aliases().nextElement(),
          keyStorePwd);
      return Base64.encodeBase64String(SignatureTools.signData(toBeSigned.getBytes(StandardCharsets.UTF_8), caPrivateKey));
    } finally {
      // Wipes the password characters once signing is done or has failed.
      Arrays.fill(keyStorePwd, '\0');
    }
  }

  /**
   * Encrypts and encodes the given message.
   *
   * @param message to be encrypted
   * @return the encrypted and base64 encoded message
   * @throws Exception during encryption
   */
  private String encryptAndEncodeMessage(byte[] message) throws Exception {
    // Starts as an empty array so the fill in finally works even if key generation throws.
    byte[] key = new byte[0];

    try {
      key = config.generateMessagingAesKey();
      return AES.encryptAndEncode(message, key);
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  /**
   * Verifies the given message
   *
   * @param message with signature to be checked
   * @throws Exception during verification
   */
  private void verifyMessage(MessageWithSignature message) throws Exception {
    char[] keyStorePwd = new char[0];
    KeyStore keystore;
    try {
      keyStorePwd = config.getCoreMessagingKeyStorePassword();
      keystore = loadKeystore(keyStorePwd);
    } finally {
      // The password is wiped right after loading. The certificate lookup below needs only the
      // loaded keystore.
      Arrays.fill(keyStorePwd, '\0');
    }
    SignatureTools.verify(
        (message.getMessage() + message.getTimestamp()).getBytes(StandardCharsets.UTF_8),
        message.getSignature().getBytes(StandardCharsets.UTF_8),
        (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement()));

    // toHours truncates, so a timestamp 1h59m old yields 1, which is not above HOUR_GAP and is
    // accepted. A message 2h old is rejected. This check runs only after the signature call
    // returns.
    ZonedDateTime past = ZonedDateTime.parse(message.getTimestamp());
    if (Duration.between(past, ZonedDateTime.now()).toHours() > HOUR_GAP) {
      throw new RuntimeException("Time difference too large. Rejecting message");
    }
  }

  /**
   * Decrypts the given message and verifies the contained content
   *
   * @param message to be processed
   * @return the decrypted and verified JSON
   * @throws Exception during decryption and verification
   */
  public String decryptAndVerifyMessage(String message) throws Exception {
    byte[] key = new byte[0];

    try {
      key = config.generateMessagingAesKey();
      MessageWithSignature messageWithSignature
          = JSONTools.fromJson(Base64.decodeBase64(AES.decodeAndDecrypt(message, key)), MessageWithSignature.class);
      verifyMessage(messageWithSignature);
      // Returns the inner payload as signed, still in the base64 form that was passed to
      // createEncryptedMessageWithSignature.
      return messageWithSignature.getMessage();
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }
}
