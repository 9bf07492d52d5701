package com.dalvavio.mobilecontrol.server.clientapi.webinterface.central;

import java.util.HashMap;
import java.util.Map;

/**
 Identifiers of the public key certificates that can be requested.
 */
public enum PublicKeyIdentifier {
    MTD_SQS("mtd-sqs"),
    MTD_REST("mtd-rest");

    /**
     * string representation used for transfer
     */
    private final String transferName;

    /**
     * Keyed by toString, which is the transfer name, so lookups use "mtd-sqs" or "mtd-rest" and
     * not the constant names. Matching is case sensitive.
     */
    private static final Map<String, PublicKeyIdentifier> MAP;

    static {
        MAP = new HashMap<>();
        for (final PublicKeyIdentifier signatureIdentifier : PublicKeyIdentifier.values()) {
            PublicKeyIdentifier.MAP.put(signatureIdentifier.toString(), signatureIdentifier);
        }
    }

    /**
     Constructor used to connect the constant with its string representation
     @param transferName The string representation
     */
    PublicKeyIdentifier(final String transferName) {
        this.transferName = transferName;
    }

    /**
     Checks if the String given is a valid SignatureIdentifier
     @param transferName String to check
     @return true if the String is a valid identifier, false otherwise.
     */
    public static boolean isValid(final String transferName) {
        // A null name is always invalid.
        return transferName != null && PublicKeyIdentifier.MAP.containsKey(transferName);
    }

    /**
     Gets the corresponding SignatureIdentifier for a given String.
     @param transferName String to parse
     @return The corresponding SignatureIdentifier.
     @throws IllegalArgumentException
     */
    public static PublicKeyIdentifier fromString(final String transferName) {
        // An unknown or null name finds no entry and ends in IllegalArgumentException.
        final PublicKeyIdentifier signatureIdentifier = PublicKeyIdentifier.MAP.get(transferName);
        if (signatureIdentifier != null) {
            return signatureIdentifier;
        }
        throw new IllegalArgumentException("No matching SignatureIdentifier for " + transferName);
    }

    @Override
    public String toString() {
        return this.transferName;
    }
}
