/*
 * Reports a rejected password as a map from restriction code to an Integer value, using the codes
 * 0 to 5 defined as constants here. Every constructor wraps the given map in an unmodifiable view,
 * so code holding the exception cannot change it through getViolatedRestrictions.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import java.util.Collections;
import java.util.Map;

/**
 * Thrown when a password violates one or more restrictions, keyed by the restriction constants below.
 *
 */
public class PasswordTooWeakException extends Exception {
    /**
     * Keys are boxed Integers, and map lookups use equals, so
     * getViolatedRestrictions().get(MIN_DIGITS) matches any key equal to 3.
     */
    public static final Integer MIN_LENGTH = Integer.valueOf(0);
    public static final Integer MIN_LOWERCASE = Integer.valueOf(1);
    public static final Integer MIN_UPPERCASE = Integer.valueOf(2);
    public static final Integer MIN_DIGITS = Integer.valueOf(3);
    public static final Integer MIN_SYMBOLS = Integer.valueOf(4);
    public static final Integer HISTORY = Integer.valueOf(5);

    private static final long serialVersionUID = 1081982938789624940L;
    private final Map<Integer, Integer> violatedRestrictions;

    public PasswordTooWeakException(Map<Integer, Integer> violatedRestrictions) {
        super();
        // A view, not a copy: later changes the caller makes to its own map still show through,
        // and a null map throws NullPointerException here.
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    public PasswordTooWeakException(String message, Throwable cause, Map<Integer, Integer> violatedRestrictions) {
        super(message, cause);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    public PasswordTooWeakException(String message, Map<Integer, Integer> violatedRestrictions) {
        super(message);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    public PasswordTooWeakException(Throwable cause, Map<Integer, Integer> violatedRestrictions) {
        super(cause);
        this.violatedRestrictions = Collections.unmodifiableMap(violatedRestrictions);
    }

    public Map<Integer, Integer> getViolatedRestrictions() {
        return violatedRestrictions;
    }

}
