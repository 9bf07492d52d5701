/*
 * Encrypts a keystore password with a numeric seed and checks that the same seed restores it. A
 * seed one higher must either give other text or throw EncryptionException, and the test passes in
 * both cases.
 */
package com.dalvavio.mobilecontrol.smcproxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.dalvavio.mobilecontrol.smcproxy.exception.EncryptionException;

public class ConfigEncrypterTest {

	@Test
	public void decryptsWhatItEncryptedWithTheSameSeedOnly() throws Exception {
		String encrypted = ConfigEncrypter.encryptKeystorePwd("keystore secret", 1700000000000L);

		assertNotEquals("keystore secret", encrypted);
		assertEquals("keystore secret", new String(ConfigEncrypter.decryptKeystorePwd(encrypted, 1700000000000L)));
		try {
			assertNotEquals("keystore secret", new String(ConfigEncrypter.decryptKeystorePwd(encrypted, 1700000000001L)));
		} catch (EncryptionException e) {
			// a wrong key mostly shows as bad padding
		}
	}

}
