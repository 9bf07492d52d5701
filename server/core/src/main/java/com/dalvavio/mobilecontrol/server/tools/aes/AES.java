package com.dalvavio.mobilecontrol.server.tools.aes;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES in CBC mode with padding, based on BouncyCastle. A simple invocation to
 * encrypt an array of bytes and encode the resulting cipher with Base64:
 *
 * byte[] key = [16 byte seed] byte[] data = [data] byte[] iv = [16 byte
 * initialization vector] byte[] enc = AES.encrypt(data, key, iv)
 * byte[] b64 = Base64.encodeBase64(enc)
 *
 * To decrypt, first the Base64 decoding:
 *
 * byte[] key = [16 byte seed] byte[] b64 = [base64 encoded cipher] byte[] iv =
 * [received initialization vector] byte[] enc = Base64.decodeBase64(b64)
 * byte[] data = AES.decrypt(enc, key, iv)
 */
public class AES {
  /**
   * Only static helpers; no instances can be made.
   */
  private AES () {}

  /**
   * Reverses encryptAndEncode; key and IV must be the same bytes used to encrypt.
   */
  public static byte[] decodeAndDecrypt (String base64Message, byte[] encSeed, byte[] iv)
      throws DecryptionException {
    byte[] encrypted = Base64.decodeBase64(base64Message);
    return decrypt(encrypted, encSeed, iv);
  }

  public static byte[] decrypt (byte[] encrypted, byte[] encSeed, byte[] iv)
      throws DecryptionException {
    final PaddedBufferedBlockCipher aes =
        new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    // Key must be 16, 24 or 32 bytes and IV 16 bytes; other lengths make init throw an unchecked
    // exception, as it runs before the try.
    final CipherParameters keyParam =
        new ParametersWithIV(new KeyParameter(encSeed), iv);
    aes.init(false, keyParam);
    byte[] result = null;
    try {
      // Only an upper bound when decrypting, since padding length is known after doFinal: 32 input
      // bytes may yield 20 of plaintext.
      byte[] data = new byte[aes.getOutputSize(encrypted.length)];
      // Calculate the length of the cleartext message
      int index1 =
          aes.processBytes(encrypted, 0, encrypted.length, data, 0);
      // Finish decryption and strip the padding
      int index2 = aes.doFinal(data, index1);
      // Store the decrypted cleartext message
      result = new byte[index1 + index2];
      // Trim to what was written, e.g. 16 from processBytes plus 4 from doFinal gives 20.
      System.arraycopy(data, 0, result, 0, result.length);
    } catch (Exception e) {
      // A wrong key or IV, or damaged input, usually surfaces here as a padding or block length
      // error.
      throw new DecryptionException(e);
    }
    return result;
  }

  public static String encryptAndEncode (byte[] data, byte[] encSeed, byte[] iv)
      throws EncryptionException {
    byte[] encrypted = encrypt(data, encSeed, iv);
    return Base64.encodeBase64String(encrypted);
  }

  public static byte[] encrypt (byte[] data, byte[] encSeed, byte[] iv)
      throws EncryptionException {
    final PaddedBufferedBlockCipher aes =
        new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    final CipherParameters keyParam =
        new ParametersWithIV(new KeyParameter(encSeed), iv);
    aes.init(true, keyParam);
    byte[] result = null;
    try {
      /*
       * Calculate the answer size, this assumes that there might be
       * room for an additional padding block
       */
      byte[] text = new byte[aes.getOutputSize(data.length)];
      // Padding always adds 1 to 16 bytes, so this size is exact: 20 bytes become 32, 16 become
      // 32, empty input becomes 16.
      byte[] cipherText = new byte[aes.getOutputSize(data.length)];
      // Calculate the length of the ciphertext
      int index1 = aes.processBytes(data, 0, data.length, text, 0);
      // Copy it down, including padding
      aes.doFinal(text, index1);
      // The buffer is exactly full after doFinal, so all of it is ciphertext.
      System.arraycopy(text, 0, cipherText, 0, cipherText.length);
      result = cipherText;
    } catch (Exception e) {
      throw new EncryptionException(e);
    }
    return result;
  }
}
