/*
 * Sends HTML mail through one SMTP server whose settings are fixed when the object is built. The
 * constructor turns host, port and credentials into a JavaMail Session with STARTTLS enabled, and
 * stores it with the default From address and personal name in final fields. The three shorter
 * sendHtmlMail overloads fill in an empty attachment array, a null sender or both, then delegate
 * to the five-argument version, which builds and sends the message. refreshMailer changes no
 * settings on this object; it returns a new instance built from the provider's values.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.mailer;

import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException.MailerExceptionType;
import com.dalvavio.mobilecontrol.server.commons.mail.MailPropertiesProvider;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;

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
 * Sends HTML mails through the SMTP server it is built with; inline parts (logo, QR code) are
 * referenced by their Content-ID. Built by the MailerProducer, so the class itself is no bean.
 */
@Vetoed
public class MailerImpl implements Mailer {

	private static final Logger LOGGER = Logger.getLogger(MailerImpl.class);

	private final Session session;
	private final String originator;
	private final String personalName;

	public MailerImpl(String host, Integer port, String username, String password, String originator,
			String personalName) {
		Properties props = new Properties();
		// Properties is a Hashtable and rejects null values, so a null host is stored as an empty
		// string and a null port falls back to 25.
		props.put("mail.smtp.host", host == null ? "" : host);
		props.put("mail.smtp.port", String.valueOf(port == null ? 25 : port));
		props.put("mail.smtp.starttls.enable", "true");
		Authenticator authenticator = null;
		// Authentication is switched on only for a non-empty username; otherwise mail.smtp.auth
		// stays unset and the session has no authenticator.
		if (username != null && !username.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			};
		}
		// Session.getInstance creates a separate session rather than the shared default one, so
		// each mailer keeps its own SMTP settings.
		this.session = Session.getInstance(props, authenticator);
		this.originator = originator;
		this.personalName = personalName;
	}

	@Override
	public void sendHtmlMail(String thema, String nachricht, String[] recipients) throws MailerException {
		sendHtmlMail(thema, nachricht, recipients, new MimeBodyPart[0], null);
	}

	@Override
	public void sendHtmlMail(String thema, String nachricht, String[] recipients, String sender) throws MailerException {
		sendHtmlMail(thema, nachricht, recipients, new MimeBodyPart[0], sender);
	}

	@Override
	public void sendHtmlMail(String thema, String nachricht, String[] recipients, MimeBodyPart[] files)
			throws MailerException {
		sendHtmlMail(thema, nachricht, recipients, files, null);
	}

	/**
	 * The mail comes from sender if one is given, else from the configured originator and
	 * personal name.
	 */
	@Override
	public void sendHtmlMail(String thema, String nachricht, String[] recipients, MimeBodyPart[] files, String sender)
			throws MailerException {
		// Null or empty content is rejected before any message is built.
		if (nachricht == null || nachricht.isEmpty()) {
			throw new MailerException("mail '" + thema + "' has no content", MailerExceptionType.CONTENT_IS_EMPTY);
		}
		try {
			MimeMessage message = new MimeMessage(session);
			// An empty sender string is treated like null, so the configured originator is used.
			if (sender != null && !sender.isEmpty()) {
				message.setFrom(new InternetAddress(sender));
			} else {
				// Encoding the personal name in UTF-8 can raise UnsupportedEncodingException,
				// which is mapped to UNSUPPORTED_ENCODING below.
				message.setFrom(new InternetAddress(originator, personalName, "UTF-8"));
			}
			for (String recipient : recipients) {
				message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(thema, "UTF-8");
			message.setSentDate(new Date());
			// A "related" multipart lets the HTML, added first as the root part, refer to the
			// inline parts that follow by Content-ID.
			MimeMultipart multipart = new MimeMultipart("related");
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(nachricht, "text/html; charset=UTF-8");
			multipart.addBodyPart(htmlPart);
			// A null files array is allowed and adds nothing.
			if (files != null) {
				for (MimeBodyPart file : files) {
					multipart.addBodyPart(file);
				}
			}
			message.setContent(multipart);
			Transport.send(message);
			LOGGER.debug("sent mail '" + thema + "' to " + recipients.length + " recipient(s)");
		} catch (UnsupportedEncodingException e) {
			throw new MailerException("could not send mail '" + thema + "'", e, MailerExceptionType.UNSUPPORTED_ENCODING);
		} catch (MessagingException e) {
			throw new MailerException("could not send mail '" + thema + "'", e, MailerExceptionType.COULD_NOT_CONNECT);
		}
	}

	@Override
	public Mailer refreshMailer(MailPropertiesProvider mailerProps) throws MailerException {
		return new MailerImpl(mailerProps.getSmtpHost(), mailerProps.getSmtpPort(), mailerProps.getSmtpUser(),
				mailerProps.getSmtpPassword(), mailerProps.getSmtpEmailOriginator(), mailerProps.getSmtpPersonalName());
	}
}
