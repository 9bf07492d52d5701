/*
 * Checked exception signalling that an operating system entry could not be found; it holds only a
 * message and cause.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * The constructors simply delegate to Exception, and no further state is kept.
 */
public class OsNotFoundException extends Exception {
    private static final long serialVersionUID = 3343403948501857941L;

    public OsNotFoundException() {
        super();
    }

    public OsNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public OsNotFoundException(String message) {
        super(message);
    }

    public OsNotFoundException(Throwable cause) {
        super(cause);
    }

}
