package com.dalvavio.mobilecontrol.smcproxy.exception;

/**
 * Thrown when the keystore password cannot be encrypted or decrypted.
 */
public class EncryptionException
extends Exception {
	private static final long serialVersionUID = 2785620714305153412L;

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

}
