package com.dalvavio.mobilecontrol.server.exception;

/**
 * A client request lacks valid credentials. Carries the key of the message to show the user and the
 * language the request asked for.
 */
public class NotAuthorizedException extends Exception {
    private static final long serialVersionUID = 1761377425556835356L;

    private final String language;

    public NotAuthorizedException(String messageKey, String language) {
        super(messageKey);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
