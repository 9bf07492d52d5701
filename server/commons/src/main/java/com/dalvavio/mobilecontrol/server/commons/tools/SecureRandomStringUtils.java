/*
 * Builds random strings by passing every call to RandomStringUtils together with the random source
 * from ManagedSecureRandom. Characters come either from a set the caller gives or from the letters
 * and digits that the boolean overload selects, and the two named helpers are shortcuts for that
 * overload.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Random strings for passwords, tokens and identifiers, drawn from a {@link java.security.SecureRandom} (the
 * plain RandomStringUtils methods use a predictable random).
 */
public final class SecureRandomStringUtils {

    private SecureRandomStringUtils() {
    }

    public static String random(final int count, final String chars) {
        // Start and end of 0 together with an array make every character come from that array. An
        // empty string makes RandomStringUtils throw IllegalArgumentException, and a null string
        // fails on toCharArray.
        return RandomStringUtils.random(count, 0, 0, false, false, chars.toCharArray(), ManagedSecureRandom.getInstance());
    }

    public static String random(final int count, final char[] chars) {
        return RandomStringUtils.random(count, 0, 0, false, false, chars, ManagedSecureRandom.getInstance());
    }

    public static String random(final int count, final boolean letters, final boolean numbers) {
        return RandomStringUtils.random(count, 0, 0, letters, numbers, null, ManagedSecureRandom.getInstance());
    }

    public static String randomAlphanumeric(final int count) {
        return random(count, true, true);
    }

    public static String randomNumeric(final int count) {
        return random(count, false, true);
    }
}
