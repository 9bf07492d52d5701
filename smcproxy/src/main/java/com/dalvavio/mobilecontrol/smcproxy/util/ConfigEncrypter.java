/*
 * Encrypts and decrypts the keystore password with AES in CBC mode and padding. The key is derived
 * from the installation timestamp, and the IV is fixed. Both directions rebuild the same 32-byte
 * key from the seed, so a value only decrypts with the seed it was encrypted with. The encrypted
 * form is URL-safe Base64.
 */
package com.dalvavio.mobilecontrol.smcproxy.util;

import com.dalvavio.mobilecontrol.smcproxy.exception.EncryptionException;

import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class ConfigEncrypter {

    /**
     * Encryption and decryption share this IV, so changing it makes existing stored passwords
     * undecryptable.
     */
    private static final byte[] INIT_VECTOR = {0x34, 0x65, 0x35, 0x57, 0x61, 0x37, 0x31,
            0x66, (byte) 0x59, 0x6f, 0x54, 0x37, 0x4d,
            0x46, 0x45, (byte) 0x58};

    private ConfigEncrypter() {}


    /**
     * Encrypts clear password
     *
     * @param pwd which clear password
     * @param initialSeed which is the time of installation
     * @return encrypted password
     * @throws EncryptionException when the encryption process failed
     */
    public static String encryptKeystorePwd(String pwd, long initialSeed)
            throws EncryptionException {

        // PaddedBufferedBlockCipher pads with PKCS7 by default.
        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        // The derived key is 32 bytes, which selects AES-256.
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(generateIncomingSSLCertifcatePwd(initialSeed)), INIT_VECTOR);
        aes.init(true, ivAndKey);

        try{

            // The buffer is sized for the padded output; for 8 input chars, getOutputSize gives
            // 16.
            byte[] encrypted = new byte[aes.getOutputSize(pwd.length())];
            byte[] block = new byte[aes.getOutputSize(pwd.length())];

            int processedLength = aes.processBytes(pwd.getBytes("UTF-8"), 0, pwd.length(), block, 0);
            // processBytes holds back the last block, so doFinal writes it together with the
            // padding.
            aes.doFinal(block,processedLength);

            System.arraycopy(block, 0, encrypted, 0, block.length);

            // Emits unpadded URL-safe Base64; decodeBase64 in decryptKeystorePwd accepts this
            // alphabet.
            return Base64.encodeBase64URLSafeString(encrypted);

        }catch(Exception e){
            throw new EncryptionException("could not encrypt ssl certificate password", e);
        }

    }


    /**
     * Decrypts encrypted password
     *
     * @param encryptedPwd which encrypted password
     * @param initialSeed which is the time of installation
     * @return clear password
     * @throws EncryptionException when the decryption process failed
     */
    public static char[] decryptKeystorePwd(String encryptedPwd, long initialSeed)
            throws EncryptionException {

        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(generateIncomingSSLCertifcatePwd(initialSeed)), INIT_VECTOR);
        aes.init(false, ivAndKey);

        try {

            byte[] encrypted = Base64.decodeBase64(encryptedPwd);
            // getOutputSize is an upper bound; the real length is known only after doFinal strips
            // the padding.
            byte[] block = new byte[aes.getOutputSize(encrypted.length)];

            int processedLength = aes.processBytes(encrypted, 0, encrypted.length, block, 0);
            int finalLength = aes.doFinal(block, processedLength);

            // For 16 encrypted bytes of an 8-char password, processedLength is 0 and finalLength
            // is 8, so 8 bytes are kept.
            byte[] decrypted = new byte[processedLength + finalLength];

            System.arraycopy(block, 0, decrypted, 0, decrypted.length);

            char[] decryptedChar = new char[decrypted.length];
            for (int i = 0; i < decryptedChar.length; i++) {
                // Each byte becomes one char by its value.
                decryptedChar[i] = (char) decrypted[i];
            }
            return decryptedChar;

        }catch(Exception e){
            // A wrong seed usually surfaces here as a padding failure from doFinal.
            throw new EncryptionException("could not decrypt ssl certificate password", e);
        }
    }

    /**
     * @param initialSeed which is the time of installation
     * @return pasword which is in an Array
     */
    private static byte[] generateIncomingSSLCertifcatePwd(long initialSeed){
        // The key is deterministic: the same seed always yields the same 32 bytes.
        byte[] pwd = new byte[32];
        char c;

        long seed = initialSeed;
        Random r  =	new Random(seed);
        for (int i = 0; i < pwd.length; i++) {
            c = ' ';
            while(!Character.isLetterOrDigit(c)) c = (char)(r.nextInt(80) + 48);
            pwd[i]=(byte)c;
            seed = i+seed;
            // Reseeding after each position gives cumulative seeds; for an initial seed of 1000,
            // the seeds are 1000, 1000, 1001, 1003, 1006 and so on.
            r.setSeed(seed);
        }
        return pwd;

    }

}
