/*
 * Encrypts by deriving a 32-character password from the seed with generateKeystorePwd, using its
 * characters as the bytes of an AES key with a fixed IV, and writing the ciphertext as URL-safe
 * base64 without padding; decryption runs the same steps backwards. The derived password, the key
 * and the decrypted bytes are overwritten once the cipher has been built or the text decoded. The
 * same seed must be used in both directions, as it is the only input to the key.
 */
package com.dalvavio.mobilecontrol.easproxy.server.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.EncryptionException;

/**
 * AES-CBC over values of the configuration (the PowerShell credentials). The key is the password generated from an
 * instance's seed (its creation time), which also opens the instance's REAP keystore.
 */
public final class ConfigEncrypter {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Shared by both directions; changing it makes every stored value undecryptable.
     */
    private static final byte[] INIT_VECTOR = {0x34, 0x65, 0x35, 0x57, 0x61, 0x37, 0x31,
            0x66, (byte) 0x59, 0x6f, 0x54, 0x37, 0x4d,
            0x46, 0x45, (byte) 0x58};

    private ConfigEncrypter() {
    }

    public static String encryptKeystorePwd(final String pwd, final long initialSeed) throws EncryptionException,
            NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException,
            InvalidKeyException {
        // The plain value is encoded as UTF-8 before encryption.
        byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, initialSeed).doFinal(pwd.getBytes(StandardCharsets.UTF_8));
        // URL-safe alphabet without '=' padding: a value of up to 15 UTF-8 bytes fills one 16-byte
        // block, which becomes 22 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
    }

    public static char[] decryptKeystorePwd(final String encryptedPwd, final long initialSeed)
            throws EncryptionException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException,
            BadPaddingException, InvalidKeyException {
        byte[] decrypted;
        try {
            // The URL decoder accepts the unpadded text written by encryptKeystorePwd; characters
            // outside its alphabet make decode throw IllegalArgumentException.
            decrypted = createCipher(Cipher.DECRYPT_MODE, initialSeed).doFinal(Base64.getUrlDecoder().decode(encryptedPwd));
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("encrypted value is not base64", e);
        }
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(decrypted));
        Arrays.fill(decrypted, (byte) 0);
        // The decoded buffer's array can be longer than its content, so only the first limit()
        // characters are copied out.
        return Arrays.copyOf(chars.array(), chars.limit());
    }

    /**
     * 32 letters and digits drawn from a generator seeded with the given seed, so the same seed always gives the
     * same password.
     */
    public static char[] generateKeystorePwd(final long initialSeed) {
        char[] pwd = new char[32];
        long seed = initialSeed;
        Random r = new Random(seed);
        for (int i = 0; i < pwd.length; i++) {
            // Starting at a space forces at least one draw.
            char c = ' ';
            while (!Character.isLetterOrDigit(c)) {
                // Draws lie in 48..127; anything that is not a digit or an ASCII letter (58..64,
                // 91..96, 123..127) is rejected and drawn again from the same generator.
                c = (char) (r.nextInt(80) + 48);
            }
            pwd[i] = c;
            // The generator is reseeded after every character with a seed that grows by the
            // position, so after character i it holds initialSeed + 0 + 1 + ... + i; for seed 100
            // the seeds after the first three characters are 100, 101 and 103.
            seed = i + seed;
            r.setSeed(seed);
        }
        return pwd;
    }

    private static Cipher createCipher(final int mode, final long initialSeed) throws EncryptionException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        char[] pwd = generateKeystorePwd(initialSeed);
        byte[] key = new byte[pwd.length];
        // Every character is an ASCII letter or digit, so the cast keeps its value and the 32
        // bytes make a 256-bit AES key.
        for (int i = 0; i < pwd.length; i++) {
            key[i] = (byte) pwd[i];
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(INIT_VECTOR));
            return cipher;
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("could not set up the cipher", e);
        } finally {
            // Runs after the cipher has been initialised, so clearing the local password and key
            // does not change the returned cipher.
            Arrays.fill(pwd, '*');
            Arrays.fill(key, (byte) 0);
        }
    }
}
