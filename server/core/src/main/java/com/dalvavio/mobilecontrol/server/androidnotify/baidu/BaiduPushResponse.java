package com.dalvavio.mobilecontrol.server.androidnotify.baidu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown fields are ignored and every field is optional, so a reply carrying only error_code and
 * error_message still parses. Absent fields stay null, and a null msg_id or send_time marks a
 * failed send.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduPushResponse {

	@JsonProperty(value = "msg_id", required = false)
	private String messageId;

	@JsonProperty(value = "send_time", required = false)
	private Long sendTime;

	@JsonProperty(value = "error_message", required = false)
	private String errorMessage;

	@JsonProperty(value = "error_code", required = false)
	private Integer errorCode;

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * @return the errorCode
	 */
	public Integer getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @return the sendTime
	 */
	public Long getSendTime() {
		return sendTime;
	}
	
	/**
	 * Set message id
	 * @param messageId
	 */
	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * Set send time
	 * @param sendTime
	 */
	public void setSendTime(final Long sendTime) {
		this.sendTime = sendTime;
	}
	
	/**
	 * Set error message
	 * @param errorMessage
	 */
	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Set error code
	 * @param errorCode
	 */
	public void setErrorCode(final Integer errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Lists all four fields, including the error values, because failure log messages rely on this
	 * text.
	 */
	@Override
	public String toString() {
		return "BaiduPushResponse [messageId=" + messageId + ", sendTime=" + sendTime
				+ ", errorMessage=" + errorMessage + ", errorCode=" + errorCode + "]";
	}

}
