package com.dalvavio.mobilecontrol.server.clientapi;

/**
 * This exception indicates, that an error occurred, while replacing all placeholders within a profile or when
 * replacing the user properties placeholders.
 *
 */
public class FillPlaceholdersException extends Exception
{
    /**
     * serial version UID
     */
    private static final long serialVersionUID = 6372126953901034283L;

    public FillPlaceholdersException()
    {
        super();
    }

    /**
     * Passes enableSuppression and writableStackTrace through to Exception. False for
     * writableStackTrace skips capturing a stack trace.
     */
    public FillPlaceholdersException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
    {
        super( message, cause, enableSuppression, writableStackTrace );
    }

    public FillPlaceholdersException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Thrown by ProfilePersonalizer when a property placeholder has no end tag or no name.
     */
    public FillPlaceholdersException( String message )
    {
        super( message );
    }

    public FillPlaceholdersException( Throwable cause )
    {
        super( cause );
    }
}
