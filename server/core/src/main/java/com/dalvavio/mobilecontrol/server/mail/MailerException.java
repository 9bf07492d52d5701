/*
 * Checked exception for failures building a mailer or sending a mail, with an optional message and
 * cause.
 */
package com.dalvavio.mobilecontrol.server.mail;

public class MailerException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailerException(String message) {
		super(message);
	}

	public MailerException(String message, Throwable cause) {
		super(message, cause);
	}

	public MailerException(Throwable cause) {
		super(cause);
	}
}
