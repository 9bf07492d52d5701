/*
 * Builds one JavaMail session from the SMTP settings in the constructor and reuses it for every
 * mail this instance sends. Plain text mails carry a single UTF-8 body, while HTML mails are a
 * "related" multipart whose first part is the HTML and whose further parts are the body parts the
 * caller passes in. The nested factory reads its provider on each create call, so every mailer it
 * returns uses the provider's values at that moment. Errors from the mail API or from encoding the
 * sender name are wrapped in MailerException, with the subject in the message.
 */
package com.dalvavio.mobilecontrol.server.mail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.enterprise.inject.Vetoed;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jboss.logging.Logger;

/**
 * Sends HTML mails through the configured SMTP server; inline parts (logo, QR code) are referenced by their Content-ID.
 * Instances come from the mailer producer or are built with the SMTP settings, so the class itself is no bean.
 */
@Vetoed
public class Mailer {

	private static final Logger LOGGER = Logger.getLogger(Mailer.class);

	/**
	 * These three fields are set only by the public constructor; the no-argument constructor
	 * leaves them null.
	 */
	private Session session;
	private String originator;
	private String personalName;

	/**
	 * For the container's client proxy of the request scoped mailer the producer makes.
	 */
	protected Mailer() {
	}

	public Mailer(String host, Integer port, String username, String password, String originator, String personalName)
			throws MailerException {
		// Host and originator are required, and an empty string counts the same as null; port,
		// username, password and personal name are optional.
		if (host == null || host.isEmpty() || originator == null || originator.isEmpty()) {
			throw new MailerException("SMTP host and originator must be configured");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// A null port falls back to 25: port null gives "25", port 587 gives "587". The value is
		// stored as a string property.
		props.put("mail.smtp.port", String.valueOf(port == null ? 25 : port));
		// STARTTLS is enabled for every port.
		props.put("mail.smtp.starttls.enable", "true");
		Authenticator authenticator = null;
		// SMTP authentication is switched on only when a username is given; the password is then
		// passed on as it is, even if null.
		if (username != null && !username.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// The credentials captured by the constructor are handed out whenever the
					// session asks for authentication.
					return new PasswordAuthentication(username, password);
				}
			};
		}
		// Session.getInstance creates a new session rather than the shared default one, so each
		// mailer keeps its own properties and authenticator.
		this.session = Session.getInstance(props, authenticator);
		this.originator = originator;
		this.personalName = personalName;
	}

	/**
	 * Sends a plain text mail, e.g. the test mail of the SMTP settings.
	 */
	public void sendTextMail(String subject, String text, String[] recipients) throws MailerException {
		try {
			MimeMessage message = new MimeMessage(session);
			// The personal name is encoded as UTF-8 in the From header; the address itself is the
			// originator.
			message.setFrom(new InternetAddress(originator, personalName, "UTF-8"));
			// Each recipient becomes its own To address, and an address that cannot be parsed
			// aborts the send before anything is transmitted.
			for (String recipient : recipients) {
				message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			message.setText(text, "UTF-8");
			Transport.send(message);
		}
		catch (MessagingException | UnsupportedEncodingException e) {
			throw new MailerException("could not send mail '" + subject + "'", e);
		}
	}

	public void sendHtmlMail(String subject, String html, String[] recipients) throws MailerException {
		// No inline parts and the configured personal name.
		sendHtmlMail(subject, html, recipients, new MimeBodyPart[0], personalName);
	}

	public void sendHtmlMail(String subject, String html, String[] recipients, MimeBodyPart[] files)
			throws MailerException {
		sendHtmlMail(subject, html, recipients, files, personalName);
	}

	/**
	 * senderName replaces the configured personal name for this mail only; the originator address
	 * stays the same.
	 */
	public void sendHtmlMail(String subject, String html, String[] recipients, MimeBodyPart[] files,
			String senderName) throws MailerException {
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(originator, senderName, "UTF-8"));
			for (String recipient : recipients) {
				message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			// The "related" subtype lets the HTML, added first as the root part, show later parts
			// through their Content-ID.
			MimeMultipart multipart = new MimeMultipart("related");
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(html, "text/html; charset=UTF-8");
			multipart.addBodyPart(htmlPart);
			// A null array is treated like an empty one.
			if (files != null) {
				for (MimeBodyPart file : files) {
					multipart.addBodyPart(file);
				}
			}
			message.setContent(multipart);
			Transport.send(message);
			// Logged only after Transport.send has returned without an exception.
			LOGGER.debug("sent mail '" + subject + "' to " + recipients.length + " recipient(s)");
		}
		catch (MessagingException | UnsupportedEncodingException e) {
			throw new MailerException("could not send mail '" + subject + "'", e);
		}
	}

	/**
	 * The SMTP settings a mailer is built with, e.g. the unsaved values of the SMTP settings form.
	 */
	public interface MailPropertiesProvider extends com.dalvavio.mobilecontrol.server.commons.mail.MailPropertiesProvider {
	}

	/**
	 * Builds mailers with the settings its provider holds at the time.
	 */
	public static class MailerFactory implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Queried again on every create call.
		 */
		private final MailPropertiesProvider provider;

		public MailerFactory(MailPropertiesProvider provider) {
			this.provider = provider;
		}

		/**
		 * Throws MailerException when the provider gives no host or no originator, through the
		 * constructor's check.
		 */
		public Mailer create() throws MailerException {
			return new Mailer(provider.getSmtpHost(), provider.getSmtpPort(), provider.getSmtpUser(),
					provider.getSmtpPassword(), provider.getSmtpEmailOriginator(), provider.getSmtpPersonalName());
		}
	}
}
