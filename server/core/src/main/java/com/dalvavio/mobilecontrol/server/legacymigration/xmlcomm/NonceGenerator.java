package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Produces random nonces (number only used once), optionally pseudo-random based on a given seed. 
 * Does not actually check if a nonce is really only used once.
 * Values are in the range of [0-9a-zA-Z] (characters '0'-'9', 'a'-'z' and 'A'-'Z'). 
 *
 */
public class NonceGenerator {

	private byte[] current;

	private Random rand;

	public NonceGenerator() {
		rand = new SecureRandom();
		generate();
	}

	public NonceGenerator(long seed) {
		rand = new Random(seed);
		generate();
	}

	public byte[] next() {
		generate();
		return current;
	}

	public String nextAsBase64() {
		next();
		return currentAsBase64();
	}


	public byte[] current() {
		return current;
	}

	
	public String currentAsBase64() {
		return Base64.encodeBase64String(current);
	}

	

	protected void generate() {
		if (current == null || current.length != 8) {
			current = new byte[16];
		}

		// value range is [0-9a-zA-Z] ([0-9]=0x30..0x39, [A-Z]=0x41..0x5A, [a-z]=0x61..0x7A)
		for (int i = 0; i < current.length; i++) {
			byte bt;
			do {
				bt = (byte) rand.nextInt(256);
			} while (!((bt >= 0x30 && bt <= 0x39) || (bt >= 0x41 && bt <= 0x5A) || (bt >= 0x61 && bt <= 0x7A)));
			current[i] = bt;
		}


	}

}
