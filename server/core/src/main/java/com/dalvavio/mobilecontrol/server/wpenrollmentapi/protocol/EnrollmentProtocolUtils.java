package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import java.io.ByteArrayOutputStream;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.logging.Logger;

/**
 * Utility class that contains constants and methods for the MDM Enrollment
 * protocol, such as the SOAP namespace URI and fault codes as well as the
 * creation of SOAP fault responses.
 */
public final class EnrollmentProtocolUtils {
	private static final Logger logger = Logger.getLogger(EnrollmentProtocolUtils.class);

	/** SOAP protocol version for all SOAP communication */
	private static final String SOAP_PROTOCOL_VERSION = SOAPConstants.SOAP_1_2_PROTOCOL;

	/** SOAP envelope namespace */
	private static final String XMLNS_SOAP_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope"; //$NON-NLS-1$

	/** SOAP FaultCode/Subcode for request message format errors */
	public static final QName SOAP_FAULT_MESSAGE_FORMAT = new QName(XMLNS_SOAP_ENVELOPE, "MessageFormat"); //$NON-NLS-1$

	/** SOAP FaultCode/Subcode for authentication errors */
	public static final QName SOAP_FAULT_AUTHENTICATION = new QName(XMLNS_SOAP_ENVELOPE, "Authentication"); //$NON-NLS-1$

	/** SOAP FaultCode/Subcode for internal server errors */
	public static final QName SOAP_FAULT_INTERNAL = new QName(XMLNS_SOAP_ENVELOPE, "InternalServer"); //$NON-NLS-1$

	/** SOAP FaultCode/Subcode for certificate request errors */
	public static final QName SOAP_FAULT_CERTIFICATE_REQUEST = new QName(XMLNS_SOAP_ENVELOPE, "CertificateRequest"); //$NON-NLS-1$

	/**
	 * private constructor, this class provides only static methods/constants
	 */
	private EnrollmentProtocolUtils() {
	}

	/**
	 * Creates an error response message contains a {@link SOAPFault} element
	 * with the specified {@code faultSubCode}.
	 * @param faultSubCode
	 * {@link QName} containing the fault code
	 * @param reason
	 * human-readable error message
	 * @return error response message as {@link String}, or null on failure
	 */
	public static String createFaultResponse(final QName faultSubCode, final String reason) {
		// Builds a SOAP 1.2 fault whose top-level code is always Receiver. The caller's subcode is
		// the only thing that tells message format, authentication, internal and certificate
		// errors apart.
		try {
			final MessageFactory msgFactory = MessageFactory.newInstance(SOAP_PROTOCOL_VERSION);
			final SOAPMessage message = msgFactory.createMessage();
			final SOAPPart soapPart = message.getSOAPPart();
			final SOAPEnvelope envelope = soapPart.getEnvelope();
			final SOAPBody body = envelope.getBody();
			final SOAPFault fault = body.addFault();
			fault.setFaultCode(SOAPConstants.SOAP_RECEIVER_FAULT);
			fault.setFaultString(reason);
			fault.appendFaultSubcode(faultSubCode);

			// A transformer created without a stylesheet copies the envelope element unchanged to
			// the stream. Both factories are created on every call rather than shared.
			final TransformerFactory tf = TransformerFactory.newInstance();
			final Transformer transformer = tf.newTransformer();

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			transformer.transform(new DOMSource(envelope), new StreamResult(baos));
			baos.flush();

			// UTF-8 matches the transformer's default output encoding for XML, so the bytes decode
			// back to the same text.
			final String s = new String(baos.toByteArray(), "UTF-8"); //$NON-NLS-1$

			return s;
		} catch (final Exception e) {
			// Every failure ends here: the error is logged and null is returned, so callers must
			// handle a null response body.
			logger.error("could not create SOAPFault response content", e); //$NON-NLS-1$
		}

		return null;
	}
}
