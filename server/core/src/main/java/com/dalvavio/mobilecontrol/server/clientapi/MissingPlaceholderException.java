package com.dalvavio.mobilecontrol.server.clientapi;

/**
 * This exception indicates, that a placeholder could not be replaced, because no information was given in the
 * input.
 *
 */
public class MissingPlaceholderException extends Exception
{
    /**
     * serial version UID
     */
    private static final long serialVersionUID = -6115574064239412105L;

    public MissingPlaceholderException()
    {
        super();
    }

    /**
     * Passes enableSuppression and writableStackTrace through to Exception. False for
     * writableStackTrace skips capturing a stack trace.
     */
    public MissingPlaceholderException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
    {
        super( message, cause, enableSuppression, writableStackTrace );
    }

    public MissingPlaceholderException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Thrown by ProfilePersonalizer when a placeholder is present but its value is null or empty.
     */
    public MissingPlaceholderException( String message )
    {
        super( message );
    }

    public MissingPlaceholderException( Throwable cause )
    {
        super( cause );
    }
}
