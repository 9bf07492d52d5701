package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;

import javax.enterprise.context.ApplicationScoped;

/**
 * Injectable, application-scoped wrapper around the static TransitionUtils checks. Each method
 * passes its arguments through unchanged, so results and error codes are exactly those of
 * TransitionUtils.
 */
@ApplicationScoped
public class TransitionUtilsService {

  /**
   * Checks whether a message can be sent to the device and returns an error code if it is not
   * possible.
   */
  public int determineSendMessageTransitionErrorCode(Device device) {
    return TransitionUtils.determineSendMessageTransitionErrorCode(device);
  }

  /**
   * Checks if a locate transition can be created and returns an error code if it cannot be created.
   */
  public int determineLocateDeviceTransitionErrorCode(final Device device, Customer customer, TransitionCreator creator) {
    return TransitionUtils.determineLocateDeviceTransitionErrorCode(device, customer, creator);
  }

  /**
   * Checks if a decommission transition can be created and returns an error code if it cannot be
   * created.
   */
  public int determineDecommissionDeviceTransitionErrorCode(final Device device, TransitionCreator creator) {
    // Delegates to determineDecommissionTransitionErrorCode, whose name differs from this
    // wrapper's.
    return TransitionUtils.determineDecommissionTransitionErrorCode(device, creator);
  }

  /**
   * Checks if a lock transition can be created and returns an error code if it cannot be created.
   */
  public int determineLockTransitionErrorCode(final Device device, Customer customer, TransitionCreator creator) {
    return TransitionUtils.determineLockTransitionErrorCode(device, customer, creator);
  }

  /**
   * Checks if the deletion of a device is possible.
   *
   * @param device Device to be deleted
   * @return Error code
   */
  public int determineDeleteDeviceTransitionErrorCode(final Device device, TransitionCreator creator) {
    // Delegates to determineDeleteTransitionErrorCode and also passes the creator, which the doc
    // comment above does not list.
    return TransitionUtils.determineDeleteTransitionErrorCode(device, creator);
  }

  /**
   * Checks if a wipe transition can be created and returns an error code if it cannot be created.
   */
  public int determineWipeTransitionErrorCode(final Device device, Customer customer, TransitionCreator creator) {
    return TransitionUtils.determineWipeTransitionErrorCode(device, customer, creator);
  }

  /**
   * Checks if a wipe work profile transition can be created and returns an error code if it cannot
   * be created.
   */
  public int determineWipeAfwTransitionErrorCode(final Device device, Customer customer, TransitionCreator creator) {
    return TransitionUtils.determineWipeAfwTransitionErrorCode(device, customer, creator);
  }
}
