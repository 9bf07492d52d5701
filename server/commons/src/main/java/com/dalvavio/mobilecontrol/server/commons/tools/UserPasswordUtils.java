/*
 * Applies a customer's password policy and derives keys from passwords. Hashing, verification,
 * initial passwords and reset tokens are passed on to the server tools class of the same name.
 * checkPasswordComplexity reads the pwdpolicy.* properties, counts character classes and gathers
 * every unmet limit into one PasswordTooWeakException. Its history check asks lastUsed, which
 * tests each stored hash with the legacy SSHA1 or the PBKDF2 verifier. doSaveKeyGeneration hands a
 * customer key to a callback and zeroes the key afterwards.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password handling for the commons packages. Hashing, verification and token generation are those of
 * {@link com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils}; the customer policy checks read
 * {@link Customer}.
 */
public final class UserPasswordUtils {

    /**
     * Splitting on this gives lastUsed one stored hash per array slot, kept in the order given.
     */
    private static final String PREVIOUS_PASSWORD_DELIM = ",";

    private static final String PBKDF2_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

    /**
     * Key length requested from PBEKeySpec, so calculatePBKDF2Hash returns 32 bytes.
     */
    private static final int PBKDF2_KEY_LENGTH_BITS = 256;

    private UserPasswordUtils() {
    }

    public static String hashPasswordPBKDF2(final String password) throws NoSuchAlgorithmException {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.hashPasswordPBKDF2(password);
    }

    public static boolean verifyPasswordPBKDF2(final String enteredClear, final String expectedHash) {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.verifyPasswordPBKDF2(enteredClear, expectedHash);
    }

    public static boolean verifyPasswordPBKDF2(final char[] enteredClear, final String expectedHash) {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.verifyPasswordPBKDF2(enteredClear, expectedHash);
    }

    public static String generateInitialPassword() {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.generateInitialPassword();
    }

    public static String generateResetToken() {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.generateResetToken();
    }

    public static String generateResetPasswordLink(final String resetToken, final Long userId, final String serverFqdn,
        final Long customerId, final String type) {
        return com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.generateResetPasswordLink(resetToken, userId,
            serverFqdn, customerId, type);
    }

    /**
     * Derives a 256 bit key from a password (PBKDF2 with HMAC-SHA256), e.g. to encrypt an export with.
     */
    public static byte[] calculatePBKDF2Hash(final char[] password, final byte[] salt, final int iterations) {
        // A null or empty salt, or a non-positive iteration count, fails here before the try, so
        // those exceptions reach the caller unwrapped. The spec keeps its own copy of the
        // password, and the finally block clears only that copy.
        final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, PBKDF2_KEY_LENGTH_BITS);
        try {
            return SecretKeyFactory.getInstance(PBKDF2_KEY_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("could not derive key from password", e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Checks the given password against the password policy of the customer (properties "pwdpolicy.*").
     *
     * @param previousPasswordsString the hashes of the previous passwords, comma separated, newest first
     * @param checkHistory whether the password must not be one of the last "pwdpolicy.historyLength" passwords
     * @throws PasswordTooWeakException with every violated restriction and its limit
     */
    public static void checkPasswordComplexity(final String password, final Customer customer,
        final String previousPasswordsString, final boolean checkHistory) throws PasswordTooWeakException {

        // Maps each violated restriction code to its configured limit, so a single exception
        // reports every failure.
        final Map<Integer, Integer> violatedRestrictions = new HashMap<>();

        // A limit whose parse result is null leaves that rule unchecked below.
        final Integer minLength = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minLength"));
        final Integer minLowerCase = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minLowerCase"));
        final Integer minUpperCase = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minUpperCase"));
        final Integer minDigits = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minDigits"));
        final Integer minSymbols = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.minSymbols"));
        final Integer historyLength = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.historyLength"));

        int lowerCase = 0;
        int upperCase = 0;
        int digits = 0;
        int symbols = 0;
        // Each char counts in at most one class. For example, "aB3!" gives one lowercase letter,
        // one uppercase letter, one digit and one symbol.
        for (int i = 0; i < password.length(); i++) {
            final char c = password.charAt(i);
            if (Character.isLowerCase(c)) {
                lowerCase++;
            }
            if (Character.isUpperCase(c)) {
                upperCase++;
            }
            if (Character.isDigit(c)) {
                digits++;
            }
            // Spaces count as symbols, and so does each half of a surrogate pair.
            if (!Character.isLetterOrDigit(c)) {
                symbols++;
            }
        }

        if (minLength != null && password.length() < minLength) {
            violatedRestrictions.put(PasswordTooWeakException.MIN_LENGTH, minLength);
        }
        if (minLowerCase != null && lowerCase < minLowerCase) {
            violatedRestrictions.put(PasswordTooWeakException.MIN_LOWERCASE, minLowerCase);
        }
        if (minUpperCase != null && upperCase < minUpperCase) {
            violatedRestrictions.put(PasswordTooWeakException.MIN_UPPERCASE, minUpperCase);
        }
        if (minDigits != null && digits < minDigits) {
            violatedRestrictions.put(PasswordTooWeakException.MIN_DIGITS, minDigits);
        }
        if (minSymbols != null && symbols < minSymbols) {
            violatedRestrictions.put(PasswordTooWeakException.MIN_SYMBOLS, minSymbols);
        }
        // History applies only with checkHistory, a configured length and a hash string. With
        // historyLength 3, a match at position 0, 1 or 2 is rejected, while a match at position 3
        // or no match passes.
        if (checkHistory && historyLength != null && previousPasswordsString != null
            && lastUsed(password, previousPasswordsString.split(PREVIOUS_PASSWORD_DELIM)) < historyLength) {
            violatedRestrictions.put(PasswordTooWeakException.HISTORY, historyLength);
        }

        if (!violatedRestrictions.isEmpty()) {
            throw new PasswordTooWeakException("password does not satisfy the password policy of customer \""
                + customer + "\"", violatedRestrictions);
        }
    }

    /**
     * @return the position of the password in the previous passwords (0 = the last one), or Integer.MAX_VALUE
     */
    private static int lastUsed(final String clear, final String[] previousPasswords) {
        for (int pos = 0; pos < previousPasswords.length; pos++) {
            final String previous = previousPasswords[pos];
            // SSHA1-format entries are checked only with the legacy verifier, and other entries
            // are checked only if they are in PBKDF2 format. An entry in neither format never
            // matches.
            if (com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.isSSHA1Hash(previous)
                ? com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.legacySSHA1Verification(clear, previous)
                : com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils.isPBKDF2Hash(previous)
                    && verifyPasswordPBKDF2(clear, previous)) {
                return pos;
            }
        }
        // No int historyLength exceeds MAX_VALUE, so an unmatched password passes the history
        // rule.
        return Integer.MAX_VALUE;
    }

    /**
     * @return true if the customer's "pwdpolicy.changeIntervalDays" (if positive) have passed since the last change
     */
    public static boolean isPasswordExpired(final Customer customer, final Date lastChange) {
        // A missing interval or one below 1 turns expiry off.
        final Integer changeInterval = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.changeIntervalDays"));
        if (changeInterval == null || changeInterval < 1) {
            return false;
        }
        // With no recorded change, the age is counted from the epoch, so the password is expired
        // unless the interval exceeds the days since 1970.
        final long timestamp = lastChange == null ? 0 : lastChange.getTime();
        // Integer division drops partial days, and the comparison is strict. With a 90-day
        // interval, a change 90.9 days ago gives an age of 90, which is not expired, and expiry
        // starts at 91 full days.
        final long ageInDays = (System.currentTimeMillis() - timestamp) / (1000L * 60 * 60 * 24);
        return ageInDays > changeInterval;
    }

    /**
     * Runs the action with the customer specific key and wipes the key afterwards.
     *
     * @return the result of the success action, or null after the error action handled an error
     */
    public static Object doSaveKeyGeneration(final MdmSystemConfiguration config, final long customerId,
        final SuccessAction successAction, final ErrorAction errorAction) {
        // Declared outside the try so that the finally block can reach it. It stays null if key
        // generation throws.
        byte[] customerKey = null;
        try {
            customerKey = config.generateCustomerSpecificKey(customerId);
            return successAction.perform(customerKey);
        } catch (Exception e) {
            // Failures from key generation and from the success action both end here. The method
            // then returns null, the same result as a success action that returns null.
            errorAction.perform(e);
            return null;
        } finally {
            // The array is wiped after the action returns or throws, and also if the error action
            // throws. The success action must therefore copy anything it needs beyond its own
            // call.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    public interface SuccessAction {
        Object perform(byte[] key) throws Exception;
    }

    public interface ErrorAction {
        void perform(Exception e);
    }
}
