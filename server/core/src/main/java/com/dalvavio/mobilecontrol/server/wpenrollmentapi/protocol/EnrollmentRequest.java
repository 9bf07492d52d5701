package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

/**
 * Base of the messages received over the MDM enrollment interface of a Windows Phone device: all
 * carry the WS-Addressing MessageID that the answer refers to.
 */
public abstract class EnrollmentRequest {
	protected String messageId;

	/**
	 * Getter method for the message id.
	 * @return message id
	 */
	public String getMessageId() {
		return messageId;
	}
}
