package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import com.dalvavio.mobilecontrol.server.exception.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parsed form of a GetPolicies request. Only the WS-Security Username is required. Password,
 * MessageID and Action stay null when their elements are absent.
 */
public class GetPoliciesRequest extends EnrollmentRequest {

	public static final String ACTION_GETPOLICIES_SUFFIX = "/IPolicy/GetPolicies"; //$NON-NLS-1$

	private String action;
	private String password;
	private String user;
	private String customerName;

	/**
	 * Extracts various fields from an XML formatted GetPolicies request
	 * contained in the {@code content} argument and returns a new
	 * GetPoliciesRequest object built using those values.
	 * @param content
	 * contents of the request
	 * @return the GetPoliciesRequest object
	 * @throws ParseException
	 * if the content cannot be parsed or does not contain mandatory fields
	 */
	public static GetPoliciesRequest fromString(final String content) throws ParseException {
		return new GetPoliciesRequest(content);
	}

	/**
	 * Private constructor that initializes the GetPolicies request object by
	 * parsing the contents.
	 * @param content
	 * contents of the request
	 * @throws ParseException
	 * failed to extract request attributes from content
	 */
	private GetPoliciesRequest(final String content) throws ParseException {
		try {
			final Document document = DOMTools.documentFromString(content);

			// get the mandatory elements
			String userName = null;
			Element element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                                      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
			                                                      "Username"); //$NON-NLS-1$
			if (element == null) {
				// The handler below catches this and wraps it again, so callers see this message
				// as the cause of the outer ParseException.
				throw new ParseException("could not parse mandatory element \"Username\""); //$NON-NLS-1$
			}
			userName = DOMTools.getElementText(element);

			// get the not mandatory elements
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
			                                               "Password"); //$NON-NLS-1$
			if (element != null) {
				password = DOMTools.getElementText(element);
			}
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://www.w3.org/2005/08/addressing", //$NON-NLS-1$
			                                               "MessageID"); //$NON-NLS-1$
			if (element != null) {
				messageId = DOMTools.getElementText(element);
			}
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://www.w3.org/2005/08/addressing", //$NON-NLS-1$
			                                               "Action"); //$NON-NLS-1$
			if (element != null) {
				action = DOMTools.getElementText(element);
			}

			if (userName.contains("\\")) { //$NON-NLS-1$
				customerName = userName.split("\\\\")[0]; //$NON-NLS-1$
				user = userName.split("\\\\")[1]; //$NON-NLS-1$
			} else {
				customerName = null;
				user = userName;
			}

		} catch (final Exception e) {
			throw new ParseException("could not extract attributes from GetPolicies request", e); //$NON-NLS-1$
		}
	}

	/**
	 * Getter method for action
	 * @return action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Getter method for password.
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Getter method for user name.
	 * @return user name
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Getter method for customer name.
	 * @return customer name
	 */
	public String getCustomerName() {
		return customerName;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("GetPoliciesRequest [action="); //$NON-NLS-1$
		builder.append(action);
		// The password is masked so that logged requests never contain it.
		builder.append(", password=******"); //$NON-NLS-1$
		builder.append(", user="); //$NON-NLS-1$
		builder.append(user);
		builder.append(", customerName="); //$NON-NLS-1$
		builder.append(customerName);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

}
