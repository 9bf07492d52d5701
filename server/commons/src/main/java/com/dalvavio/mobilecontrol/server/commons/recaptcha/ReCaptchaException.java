package com.dalvavio.mobilecontrol.server.commons.recaptcha;

/**
 * The answer of the reCAPTCHA service could not be obtained or is not valid for this server.
 */
public class ReCaptchaException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReCaptchaException(String message) {
        super(message);
    }

    public ReCaptchaException(String message, Throwable cause) {
        super(message, cause);
    }
}
