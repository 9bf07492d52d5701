package com.dalvavio.mobilecontrol.server.exception;

import java.util.Collections;
import java.util.Map;

/**
 * Exception indicating that an entered password is too weak. The resulting {@link Map Map&lt;Integer, Integer&gt;}
 * contains the broken restrictions together with the required values that should be reached. The restriction
 * identifiers are:
 * <ul>
 * <li>Minimum length / {@link PasswordTooWeakException#MIN_LENGTH MIN_LENGTH}</li>
 * <li>Minimum lower case characters / {@link PasswordTooWeakException#MIN_LOWERCASE MIN_LOWERCASE}</li>
 * <li>Minimum upper case characters / {@link PasswordTooWeakException#MIN_UPPERCASE MIN_UPPERCASE}</li>
 * <li>Minimum digits / {@link PasswordTooWeakException#MIN_DIGITS MIN_DIGITS}</li>
 * <li>Minimum symbols / {@link PasswordTooWeakException#MIN_SYMBOLS MIN_SYMBOLS}</li>
 * <li>Password history length / {@link PasswordTooWeakException#HISTORY HISTORY}</li>
 * </ul>
 */
public class PasswordTooWeakException extends Exception {

    /**
     * the serial version UID of this exception class
     */
    private static final long serialVersionUID = 1081982938789624940L;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the password length
     */
    public static final Integer MIN_LENGTH = 0;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the minimum lower case characters
     * that should be used in a password
     */
    public static final Integer MIN_LOWERCASE = 1;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the minimum upper case characters
     * that should be used in a password
     */
    public static final Integer MIN_UPPERCASE = 2;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the minimum digits that should be
     * used in a password
     */
    public static final Integer MIN_DIGITS = 3;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the minimum symbols that should be
     * used in a password
     */
    public static final Integer MIN_SYMBOLS = 4;
    /**
     * the restriction identifier in the map of violated restrictions that indicates the password history length
     */
    public static final Integer HISTORY = 5;

    /**
     * a map of violated restrictions along with the values of this restrictions which must/should be fulfilled
     */
    private final Map<Integer, Integer> violatedRestrictions;

    /**
     * Creates an instance of this exception class with a given map of violated restrictions included.
     *
     * @param violatedRestrictions the containing map
     * @see Map
     */
    public PasswordTooWeakException(final Map<Integer, Integer> violatedRestrictions) {
        // The map is wrapped, not copied, so later changes to the caller's map show through. A
        // null map throws NullPointerException. Keys are MIN_LENGTH through HISTORY (0 to 5), and
        // each value is the required amount. Example: {MIN_LENGTH=8, MIN_DIGITS=2} means at least
        // 8 characters and 2 digits are needed.
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    /**
     * Creates an instance of this exception class with a given message that describes what the problem is that lead to
     * this exception to be thrown and a given map of violated restrictions along with their corresponding value that is
     * required.
     *
     * @param message              the message describing the cause of this exception
     * @param cause                the cause of this exception
     * @param violatedRestrictions the map containing the violated restrictions and their values which should be
     *                             reached
     * @see Map
     */
    public PasswordTooWeakException(final String message, final Throwable cause,
            final Map<Integer, Integer> violatedRestrictions) {
        // The map is wrapped the same way, so it must not be null.
        super(message, cause);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    /**
     * Creates an instance of this exception class with a given message that describes what the problem is that lead to
     * this exception to be thrown and a given map of violated restrictions along with their corresponding value that is
     * required.
     *
     * @param message              the message describing the cause of this exception
     * @param violatedRestrictions the map containing the violated restrictions and their values which should be
     *                             reached
     * @see Map
     */
    public PasswordTooWeakException(final String message, final Map<Integer, Integer> violatedRestrictions) {
        // The map is wrapped as in the other constructors, so a null map fails here too.
        super(message);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    /**
     * Creates an instance of this exception class with a given cause that describes the position in the stacktrace to
     * where this exception is thrown exactly.
     *
     * @param cause                the cause of this exception
     * @param violatedRestrictions the map containing the violated restrictions and their values which should be
     *                             reached
     * @see Map
     */
    public PasswordTooWeakException(final Throwable cause, final Map<Integer, Integer> violatedRestrictions) {
        // With only a cause, the message becomes cause.toString(). The map rules are the same as
        // in the other constructors.
        super(cause);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    /**
     * Returns the map of violated password restrictions.
     *
     * @return the map of violated password restrictions
     */
    public Map<Integer, Integer> getViolatedRestrictions() {
        // The returned view is read-only: put or remove throws UnsupportedOperationException. It
        // still reflects any changes the creator makes to the backing map.
        return violatedRestrictions;
    }
}
