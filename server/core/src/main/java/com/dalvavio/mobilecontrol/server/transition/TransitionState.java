/*
 * Integer status codes for transitions, together with a mapping from a code to a status image file
 * name. TransitionUtils groups these codes into active, open and final lists. Only
 * STATE_COMPLETELY_FAILED and STATE_RESULT_SUCCESSFUL are treated there as final.
 */
package com.dalvavio.mobilecontrol.server.transition;

public class TransitionState {

  /**
   * The private constructor prevents instantiation of this holder of constants.
   */
  private TransitionState() {
    super();
  }

  // Possible Transition States

  public static final int STATE_COMPLETELY_FAILED = -3;
  /**
   * The codes are not contiguous: -2, 3 to 5 and 9 are not defined here.
   */
  public static final int STATE_DELAYED = -1;

  public static final int STATE_NEW = 0;
  public static final int STATE_RETRY = 1;
  public static final int STATE_STARTED = 2;

  public static final int STATE_NOTIFIED = 6;
  public static final int STATE_EXPORTED = 7;
  public static final int STATE_RESULT_RECEIVED = 8;

  public static final int STATE_TASKBUNDLE_INPROGRESS = 10;

  public static final int STATE_WAITS_FOR_USER_INTERACTION = 11;

  public static final int STATE_NOT_ACTIVE = 12;
  public static final int STATE_RESULT_SUCCESSFUL = 100;
  public static final int STATE_SESSION_REQUESTED = 106;

  // device is locked
  public static final int STATE_DEVICE_IS_LOCKED = 107;

  // Status images
  private static final String PIC_YELLOW = "10_status_yellow.png";
  private static final String PIC_RED = "10_status_red.png";
  private static final String PIC_BLUE = "10_status_blue.png";
  private static final String PIC_GREEN = "10_status_green.png";
  private static final String PIC_UNKNOWN = "10_status_unknown.png";

  /**
   * Switching on an Integer unboxes it, so a null status throws NullPointerException. Any code not
   * listed, such as STATE_NOT_ACTIVE (12), falls to the default and maps to the unknown image.
   */
  public static final String getTransitionImageNameForStatus(final Integer status) {
    String ret = "";
    switch (status) {
      case STATE_WAITS_FOR_USER_INTERACTION:
      case STATE_TASKBUNDLE_INPROGRESS:
      case STATE_RESULT_RECEIVED:
      case STATE_EXPORTED:
      case STATE_NOTIFIED:
      case STATE_STARTED:
      case STATE_DEVICE_IS_LOCKED:
        ret = PIC_YELLOW;
        break; // device is working
      case STATE_NEW:
      case STATE_DELAYED:
      case STATE_RETRY:
        ret = PIC_BLUE;
        break; // transition is new - device is not working jet
      case STATE_SESSION_REQUESTED:
        ret = PIC_UNKNOWN;
        break; // waits for request from device
      case STATE_COMPLETELY_FAILED:
        ret = PIC_RED;
        break; // transition failed
      case STATE_RESULT_SUCCESSFUL:
        ret = PIC_GREEN;
        break; // transition succeeded
      default:
        ret = PIC_UNKNOWN;
    }
    return ret;
  }

}
