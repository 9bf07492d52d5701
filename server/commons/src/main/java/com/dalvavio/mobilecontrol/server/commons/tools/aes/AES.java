package com.dalvavio.mobilecontrol.server.commons.tools.aes;

import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * Reads and writes the versioned formats "_SMC_01" (AES-CBC with a random IV) and "_SMC_02"
 * (AES-GCM with a random IV), plus data with no prefix that is decrypted with a shared legacy IV.
 * The 7-byte header is written in clear text in front of the data, and decryption picks the scheme
 * from it.
 */
public class AES {

    /**
     * Shared by every decrypt of unprefixed data. Its contents stay as they are until setLegacyIV
     * overwrites them.
     */
    private static byte[] legacyIv = new byte[16];

    private static final byte[] SMC_PREFIX = "_SMC_".getBytes(StandardCharsets.UTF_8);

    private static final int PREFIX_TOTAL_LEN = 7; // prefix len (5) + version str len (2)
    private static final byte[] SMC_01_AES_256_CBC_RANDOM_IV = Arrays.concatenate(
            SMC_PREFIX,
            "01".getBytes(StandardCharsets.UTF_8));

    private static final byte[] SMC_02_AES_256_GCM_RANDOM_IV = Arrays.concatenate(
            SMC_PREFIX,
            "02".getBytes(StandardCharsets.UTF_8));

    private AES() {}

    /**
     * @deprecated Only present to provide backward compatibility with data encrypted with the
     * initvector approach. The initvector approach stores one initvector in a
     * global variable and uses it for encrypting every data.
     * This initvector is used by {@link #legacyDecrypt(byte[], byte[], byte[])}
     * when no SMC_XX match was found.
     */
    @Deprecated
    public static synchronized void setLegacyIV(byte[] iv) {
        // Copies exactly 16 bytes. A shorter array throws ArrayIndexOutOfBoundsException, and
        // bytes past 16 are ignored.
        System.arraycopy(iv, 0, legacyIv, 0, 16);
    }

    /**
     * @param clear plain text
     * @param key   256 bit key
     * @return the cipher text, formatted as follows: Prefix[7] (_SMC_02) + IV[12] + Cyphertext
     * @throws EncryptionException
     */
    public static byte[] encrypt(byte[] clear, byte[] key) throws EncryptionException {
        return smc02Encrypt(clear, key, null);
    }

    /**
     * @param clear          plain text
     * @param key            256 bit key
     * @param associatedText Clear text that is included in the authentication
     * @return the cipher text, formatted as follows: Prefix[7] (_SMC_02) + associated text + IV[12] + Cyphertext
     * @throws EncryptionException
     */
    public static byte[] encryptWithAssociatedText(byte[] clear, byte[] key, String associatedText) throws EncryptionException {
        // Rejected because buildAssociatedText treats empty as absent, so the result would match
        // plain encrypt.
        if (StringUtils.isEmpty(associatedText)) {
            throw new IllegalArgumentException("associatedText null/empty");
        }
        return smc02Encrypt(clear, key, associatedText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param ciphertext Formatted with Prefix[7], or legacy data without prefix
     * @param key        256 bit key to decrypt
     * @return plain text
     * @throws DecryptionException
     */
    public static byte[] decrypt(byte[] ciphertext, byte[] key) throws DecryptionException {

        // Reads the first 5 bytes, so shorter input throws ArrayIndexOutOfBoundsException, not
        // DecryptionException.
        if (!hasSmcPrefix(ciphertext)) {
            // This is legacy data without SMC prefix, try decrypt with legacyIv
            return legacyDecrypt(ciphertext, key, legacyIv);
        }

        // ciphertext has a SMC prefix
        if (isSmcVersion(ciphertext, SMC_02_AES_256_GCM_RANDOM_IV)) {
            // Expects no associated text after the header. Data from encryptWithAssociatedText is
            // then read with the IV at the wrong offset and fails authentication.
            return smc02decrypt(ciphertext, key, null);
        } else if (isSmcVersion(ciphertext, SMC_01_AES_256_CBC_RANDOM_IV)) {
            return smc01decrypt(ciphertext, key);
        }

        // unknown prefix version -> error
        String prefixHeader = new String(Arrays.copyOfRange(ciphertext, 0, PREFIX_TOTAL_LEN), StandardCharsets.UTF_8);
        throw new DecryptionException("Unsupported SMC encryption scheme version: " + prefixHeader);
    }

    /**
     * @param ciphertext     cipher text with SMC_02 prefix
     * @param key            256 bit key of decryption
     * @param associatedText associated text which was previously used
     * @return decrypted text
     * @throws DecryptionException
     */
    public static byte[] decryptWithAssociatedText(byte[] ciphertext, byte[] key, byte[] associatedText) throws DecryptionException {
        // Only SMC_02 carries associated text, so legacy and SMC_01 data are refused here.
        if (!hasSmcPrefix(ciphertext)) {
            throw new IllegalArgumentException("Prefix missing");
        }

        // ciphertext has a SMC prefix
        if (isSmcVersion(ciphertext, SMC_02_AES_256_GCM_RANDOM_IV)) {
            return smc02decrypt(ciphertext, key, associatedText);
        }

        // unknown prefix version -> error
        String prefixHeader = new String(Arrays.copyOfRange(ciphertext, 0, PREFIX_TOTAL_LEN), StandardCharsets.UTF_8);
        throw new DecryptionException("Unsupported SMC encryption scheme version: " + prefixHeader);
    }

    /**
     * @param encryptedB64 base64 encoded cipher text to decrypt (and decode)
     * @param key          256 bit key
     * @return the decrypted plain text
     * @throws DecryptionException
     */
    public static byte[] decodeAndDecrypt(String encryptedB64, byte[] key) throws DecryptionException {
        return decrypt(Base64.decodeBase64(encryptedB64), key);
    }

    /**
     * @param encryptedB64   base64 encoded cipher text to decrypt
     * @param key            256 bit key to decrypt
     * @param associatedText clear text that was previously used as a parameter to guarantee the integrity of the cipher text
     * @return the decrypted plain text
     * @throws DecryptionException
     */
    public static byte[] decodeAndDecryptWithAssociatedText(String encryptedB64, byte[] key, String associatedText) throws DecryptionException {
        // A null associatedText throws NullPointerException. An empty one decrypts like plain
        // decrypt.
        return decryptWithAssociatedText(Base64.decodeBase64(encryptedB64), key, associatedText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypt a Base64 encoded ciphertext.
     * For backward compatibility, it also supports the format "<IV_Base64>:<CipherText_Base64>"
     *
     */
    public static String decodeAndDecryptAuditLog(String logDataFull, byte[] key) throws DecryptionException {

        // The Base64 alphabet has no ':', so a colon marks the older "<IV>:<ciphertext>" form.
        if (!logDataFull.contains(":")) {
            return new String(decodeAndDecrypt(logDataFull, key), StandardCharsets.UTF_8);
        }

        String[] logDataSplitted = logDataFull.split(":");
        // That form carries its own IV per entry instead of the shared legacyIv. Parts after a
        // second colon are ignored.
        byte[] tmpInitVector = Base64.decodeBase64(logDataSplitted[0]);
        return new String(
                legacyDecrypt(Base64.decodeBase64(logDataSplitted[1]), key, tmpInitVector),
                StandardCharsets.UTF_8);
    }

    /**
     * @param clear Plain text
     * @param key   256 Bit key
     * @return Base64 encoded
     * @throws EncryptionException
     */
    public static String encryptAndEncode(byte[] clear, byte[] key) throws EncryptionException {
        return Base64.encodeBase64String(encrypt(clear, key));
    }

    /**
     * @param clear          plain text
     * @param key            256 bit key
     * @param associatedText text that is included in the data integrity guarantee
     * @return base64 encoded cipher text
     * @throws EncryptionException
     */
    public static String encryptAndEncodeWithAssociatedText(byte[] clear, byte[] key, String associatedText) throws EncryptionException {
        return Base64.encodeBase64String(encryptWithAssociatedText(clear, key, associatedText));
    }

    // ----------------------
    // Internal Methods
    // ----------------------


    /**
     * @return True if the version bytes following the SMC prefix match those of the provided prefix (SMC_XX)
     */
    static boolean isSmcVersion(final byte[] ciphertext, final byte[] prefix) {
        // Checks only bytes 5 and 6, e.g. '0','2' in "_SMC_02". Callers check the 5-byte prefix
        // first with hasSmcPrefix.
        final int i = SMC_PREFIX.length;
        return (ciphertext[i] == prefix[i] && ciphertext[i + 1] == prefix[i + 1]);
    }

    /**
     * @return true if the provided data starts with the smc prefix
     */
    public static boolean hasSmcPrefix(final byte[] clear) {
        for (int i = 0; i < SMC_PREFIX.length; i++) {
            if (clear[i] != SMC_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    public static byte[] legacyDecrypt(byte[] encrypted, byte[] key, byte[] initVector) throws DecryptionException {
        final PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        final CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), initVector);

        // Runs outside the try, so a key or IV of invalid length surfaces as
        // IllegalArgumentException.
        aes.init(false, ivAndKey);
        try {
            // getOutputSize is an upper bound, and padding removal shortens the real result. For
            // example, 32 cipher bytes holding 20 plain bytes fill only 20 of the 32, so the copy
            // below trims it.
            byte[] block = new byte[aes.getOutputSize(encrypted.length)];
            final int length1 = aes.processBytes(encrypted, 0, encrypted.length, block, 0);
            final int length2 = aes.doFinal(block, length1);
            byte[] decrypted = new byte[length1 + length2];
            System.arraycopy(block, 0, decrypted, 0, decrypted.length);
            return decrypted;
        } catch (Exception e) {
            throw new DecryptionException(e);
        }
    }

    @Deprecated
    public static PaddedBufferedBlockCipher getSmc01Cipher(final byte[] key, final byte[] iv, final boolean encrypt) {
        final PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);

        aes.init(encrypt, ivAndKey);
        return aes;
    }

    @Deprecated
    static byte[] smc01Encrypt(final byte[] clear, final byte[] key) throws EncryptionException {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            final PaddedBufferedBlockCipher aes = getSmc01Cipher(key, iv, true);
            byte[] block = new byte[aes.getOutputSize(clear.length)];
            final int length1 = aes.processBytes(clear, 0, clear.length, block, 0);
            // With padding, getOutputSize for encryption is exact (20 bytes -> 32, 16 -> 32), so
            // block has no unused tail and the return value can be ignored.
            aes.doFinal(block, length1);

            // Layout: header[7] + IV[16] + ciphertext.
            return Arrays.concatenate(SMC_01_AES_256_CBC_RANDOM_IV, iv, block);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    static byte[] smc01decrypt(final byte[] headerAndIvAndCipher, final byte[] key) throws DecryptionException {
        final int prefixLength = SMC_01_AES_256_CBC_RANDOM_IV.length;

        byte[] iv = new byte[16];

        // Example: 55 bytes = 7 + 16 + 32 cipher bytes. Input under 23 bytes throws
        // NegativeArraySizeException outside the try.
        final byte[] encrypted = new byte[headerAndIvAndCipher.length - iv.length - prefixLength];
        final int cipherTextLength = encrypted.length;

        System.arraycopy(headerAndIvAndCipher, prefixLength, iv, 0, iv.length);
        System.arraycopy(headerAndIvAndCipher, prefixLength + iv.length, encrypted, 0, encrypted.length);

        try {
            final PaddedBufferedBlockCipher aes = getSmc01Cipher(key, iv, false);
            byte[] block = new byte[aes.getOutputSize(cipherTextLength)];
            final int length1 = aes.processBytes(encrypted, 0, cipherTextLength, block, 0);
            final int length2 = aes.doFinal(block, length1);
            final byte[] decrypted = new byte[length1 + length2];
            System.arraycopy(block, 0, decrypted, 0, decrypted.length);
            return decrypted;
        } catch (Exception e) {
            throw new DecryptionException(e);
        }
    }

    public static AEADBlockCipher getSmc02Cipher(final byte[] key, final byte[] iv, final byte[] associatedText, boolean encrypt) {
        final AEADBlockCipher aes = new GCMBlockCipher(new AESEngine());

        AEADParameters params = new AEADParameters(
                new KeyParameter(key),
                128,
                iv,
                associatedText);

        aes.init(encrypt, params);
        return aes;
    }

    static byte[] smc02Encrypt(final byte[] clear, final byte[] key, final byte[] associatedText) throws EncryptionException {
        try {
            // smc version and associated text
            final byte[] at = buildAssociatedText(SMC_02_AES_256_GCM_RANDOM_IV, associatedText);

            // random iv
            byte[] iv = new byte[12];
            // A fresh IV per call is required, because GCM must never reuse an IV with the same
            // key.
            new SecureRandom().nextBytes(iv);

            final AEADBlockCipher aes = getSmc02Cipher(key, iv, at, true);
            byte[] block = new byte[aes.getOutputSize(clear.length)];
            final int length1 = aes.processBytes(clear, 0, clear.length, block, 0);
            aes.doFinal(block, length1);

            // Example: 10 clear bytes with no associated text -> 7 + 12 + (10 + 16 tag) = 45
            // bytes.
            return Arrays.concatenate(at, iv, block);

        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    static byte[] smc02decrypt(final byte[] headerAndIvAndCipher, final byte[] key, final byte[] associatedText) throws DecryptionException {
        try {
            // Its length finds where the IV starts, and its content is authenticated. The caller's
            // text must be the same as the one used to encrypt.
            final byte[] at = buildAssociatedText(SMC_02_AES_256_GCM_RANDOM_IV, associatedText);

            byte[] iv = new byte[12];

            // Computed inside the try, so too-short input becomes DecryptionException.
            final byte[] encrypted = new byte[headerAndIvAndCipher.length - iv.length - at.length];

            System.arraycopy(headerAndIvAndCipher, at.length, iv, 0, iv.length);
            System.arraycopy(headerAndIvAndCipher, at.length + iv.length, encrypted, 0, encrypted.length);

            // Authenticates the expected header and the caller's associated text. A wrong associated
            // text or a wrong key makes doFinal fail the tag check.
            final AEADBlockCipher aes = getSmc02Cipher(key, iv, at, false);
            byte[] block = new byte[aes.getOutputSize(encrypted.length)];
            final int length1 = aes.processBytes(encrypted, 0, encrypted.length, block, 0);
            final int length2 = aes.doFinal(block, length1);
            final byte[] decrypted = new byte[length1 + length2];
            System.arraycopy(block, 0, decrypted, 0, decrypted.length);
            return decrypted;
        } catch (Exception e) {
            throw new DecryptionException(e);
        }
    }

    static byte[] buildAssociatedText(final byte[] prefix, final byte[] associatedText) {
        // Null and empty are treated the same. The prefix array itself is returned, so callers
        // must not modify the result.
        if (ArrayUtils.isEmpty(associatedText)) {
            return prefix;
        }
        return Arrays.concatenate(prefix, associatedText);
    }
}
