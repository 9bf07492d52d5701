/*
 * Produces random nonces of 16 ASCII letters and digits from a SecureRandom, keeping the latest
 * one for current() and currentAsBase64(). The constructor already generates a first nonce, so
 * current() never returns null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Nonce generator
 */
public class NonceGenerator implements Serializable {
	private static final long serialVersionUID = -2555599209684745576L;
	private byte[] current;
	private Random rand;
	
	public NonceGenerator() {
		rand = new SecureRandom();
		generate();
	}
	
	public NonceGenerator(long seed) {
		this();
		rand.setSeed(seed);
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
		// The 16 ASCII bytes encode to 24 Base64 characters, the last two being padding.
		return Base64.encodeBase64String(current);
	}
	
	protected void generate() {
		if (current == null || current.length != 8) {
			// CHECKSTYLE:OFF
			current = new byte[16];
			// CHECKSTYLE:ON
		}
		byte value;
		for (int i=0; i<current.length; i++) {
			do {
				// The cast turns 128–255 into negative bytes, which the test rejects. Only the 62
				// digit and letter codes pass, so each byte takes about four draws on average.
				value = (byte) rand.nextInt(256);
			}
			while ((value < '0' || value > '9') && (value < 'A' || value > 'Z') && (value < 'a'|| value > 'z'));
			current[i] = value;
		}
	}
}
