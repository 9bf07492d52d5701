package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import com.dalvavio.mobilecontrol.server.exception.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a Discovery Request message received over the MDM enrollment
 * interface of a Windows Phone device.
 */
public class DiscoveryRequest extends EnrollmentRequest {
	private String emailAddress;

	/**
	 * Private constructor that initializes the Discovery request object by
	 * parsing the contents.
	 * @param content
	 * contents of the request
	 * @throws ParseException
	 * failed to extract Discovery request attributes from content
	 */
	private DiscoveryRequest(final String content) throws ParseException {
		// Any failure while parsing or reading either element is rethrown as a ParseException with
		// the original cause, so callers only have to handle one exception type.
		try {
			final Document document = DOMTools.documentFromString(content);

			final Element messageIdElement = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
					                                                             "http://www.w3.org/2005/08/addressing", //$NON-NLS-1$
					                                                             "MessageID"); //$NON-NLS-1$
			messageId = DOMTools.getElementText(messageIdElement);

			// Looked up by qualified tag name with no namespace, unlike MessageID, so a prefixed
			// element such as "x:EmailAddress" does not match. The first match in document order
			// wins.
			final Element emailAddressElement = (Element) document.getElementsByTagName("EmailAddress").item(0); //$NON-NLS-1$
			emailAddress = DOMTools.getElementText(emailAddressElement);

		} catch (final Exception e) {
			throw new ParseException("Failed to extract MessageID and EmailAddress from request", e); //$NON-NLS-1$
		}
	}

	/**
	 * Extracts various fields from an XML formatted Discovery request contained
	 * in the {@code content} argument and returns a new DiscoveryRequest object
	 * built using those values.
	 * @param content
	 * contents of the request
	 * @return the DiscoveryRequest object
	 * @throws ParseException
	 * if the content cannot be parsed or does not contain mandatory fields
	 */
	public static DiscoveryRequest fromString(final String content) throws ParseException {
		return new DiscoveryRequest(content);
	}

	/**
	 * Getter method for email address.
	 * @return email address
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Includes the email address but no credentials. The message ID comes from the base class.
		builder.append("DiscoveryRequest [emailAddress="); //$NON-NLS-1$
		builder.append(emailAddress);
		builder.append(", messageId="); //$NON-NLS-1$
		builder.append(messageId);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

}
