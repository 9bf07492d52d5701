package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

/**
 * Exception which should be thrown if an error occurs while replacing the placeholder.
 */
public class PlaceholderReplacementException extends Exception {

  private static final long serialVersionUID = 1990503294953245588L;

  protected String placeholder;

  protected Device device;

  /**
   * Instantiates a new place holder replacement exception.
   */
  public PlaceholderReplacementException() {
    super();
  }

  /**
   * Instantiates a new place holder replacement exception.
   *
   * @param message            the message
   * @param cause              the cause
   * @param enableSuppression  the enable suppression
   * @param writableStackTrace the writable stack trace
   */
  public PlaceholderReplacementException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  /**
   * Instantiates a new place holder replacement exception.
   *
   * @param message the message
   * @param cause   the cause
   */
  public PlaceholderReplacementException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Instantiates a new place holder replacement exception.
   *
   * @param message the message
   */
  public PlaceholderReplacementException(String message) {
    super(message);
  }

  /**
   * Instantiates a new place holder replacement exception.
   *
   * @param cause the cause
   */
  public PlaceholderReplacementException(Throwable cause) {
    super(cause);
  }

  /**
   * Gets the placeholder.
   *
   * @return the placeholder
   */
  public String getPlaceholder() {
    return placeholder;
  }

  /**
   * Sets the placeholder.
   *
   * @param placeholder the placeholder
   * @return the place holder replacement exception
   */
  public PlaceholderReplacementException setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
    return this;
  }

  /**
   * Gets the device.
   *
   * @return the device
   */
  public Device getDevice() {
    return device;
  }

  /**
   * Sets the device.
   *
   * @param device the device
   * @return the place holder replacement exception
   */
  public PlaceholderReplacementException setDevice(Device device) {
    this.device = device;
    return this;
  }

  /**
   * Gets the exception message.
   *
   * @return the message
   */
  @Override
  public String getMessage() {
    return super.getMessage() + " (placeholder: " + placeholder + ")";
  }
}
