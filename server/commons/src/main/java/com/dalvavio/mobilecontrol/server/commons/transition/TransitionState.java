/*
 * Defines the integer codes of a transition's life cycle, sorts them into five lists by phase
 * (scheduled, in progress, successful, skipped, failed) and maps a code to a status picture name.
 * Each of the fifteen codes belongs to exactly one list. The members are used with no instance,
 * since the private constructor blocks instantiation.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import java.util.Arrays;
import java.util.List;

public class TransitionState {

  private TransitionState() {
    // INTENTIONALLY BLANK
  }

  /**
   * The lists can name constants declared further down because those are compile-time int
   * constants. Arrays.asList gives fixed-size lists, so add or remove throws
   * UnsupportedOperationException.
   */
  public static final List<Integer> STATES_SCHEDULED = Arrays.asList(TransitionState.STATE_NEW,
          TransitionState.STATE_RETRY, TransitionState.STATE_DELAYED,
          TransitionState.STATE_NOT_ACTIVE);
  public static final List<Integer> STATES_INPROGRESS = Arrays.asList(
          TransitionState.STATE_DEVICE_IS_LOCKED, TransitionState.STATE_EXPORTED,
          TransitionState.STATE_NOTIFIED, TransitionState.STATE_RESULT_RECEIVED,
          TransitionState.STATE_STARTED, TransitionState.STATE_TASKBUNDLE_INPROGRESS,
          TransitionState.STATE_WAITS_FOR_USER_INTERACTION,
          TransitionState.STATE_WAITS_FOR_EXECUTION);
  public static final List<Integer> STATES_SUCCESSFUL = Arrays.asList(
          TransitionState.STATE_RESULT_SUCCESSFUL);
  public static final List<Integer> STATES_SKIPPED = Arrays.asList(TransitionState.STATE_SKIPPED);
  public static final List<Integer> STATES_FAILED = Arrays.asList(
          TransitionState.STATE_COMPLETELY_FAILED);

  public static final int STATE_COMPLETELY_FAILED = -3;

  public static final int STATE_DELAYED = -1;

  public static final int STATE_NEW = 0;

  public static final int STATE_RETRY = 1;

  /**
   * Transition is started (result not yet received)
   */
  public static final int STATE_STARTED = 2;

  public static final int STATE_NOTIFIED = 6;

  public static final int STATE_EXPORTED = 7;

  public static final int STATE_RESULT_RECEIVED = 8;

  public static final int STATE_TASKBUNDLE_INPROGRESS = 10;

  /**
   * Parts of the transition task have been finished, but user interaction is necessary
   */
  public static final int STATE_WAITS_FOR_USER_INTERACTION = 11;

  /**
   * Tasks of a task bundle that are not active yet
   */
  /** The states of an active transition (the same list as TransitionUtils'). */
  public static final List<Integer> ACTIVE_TRANSITION_STATES = TransitionUtils.ACTIVE_TRANSITION_STATES;

  /**
   * Later tasks of a task bundle wait in this state. TransitionStateHandler moves the first such
   * task to STATE_NEW when the one before it reaches a final state.
   */
  public static final int STATE_NOT_ACTIVE = 12;

  public static final int STATE_WAITS_FOR_EXECUTION = 13;

  public static final int STATE_RESULT_SUCCESSFUL = 100;

  public static final int STATE_SKIPPED = 101;

  public static final int STATE_DEVICE_IS_LOCKED = 107;

  private static final String PIC_YELLOW = "10_status_yellow.png";

  private static final String PIC_RED = "10_status_red.png";

  private static final String PIC_BLUE = "10_status_blue.png";

  private static final String PIC_GREEN = "10_status_green.png";

  private static final String PIC_UNKNOWN = "10_status_unknown.png";

  /**
   * The switch unboxes status, so a null argument throws NullPointerException. Yellow covers every
   * in-progress code, blue the scheduled ones, green success and red complete failure, while
   * skipped and any unlisted value share the unknown picture. Example: 12 (STATE_NOT_ACTIVE) is in
   * STATES_SCHEDULED but has no case, so it falls to default and returns PIC_UNKNOWN, not
   * PIC_BLUE.
   */
  public static final String getTransitionImageNameForStatus(Integer status) {
    String ret = "";
    switch (status) {
      case STATE_RESULT_SUCCESSFUL:
        ret = PIC_GREEN;
        break;
      case STATE_SKIPPED:
        ret = PIC_UNKNOWN;
        break;
      case STATE_COMPLETELY_FAILED:
        ret = PIC_RED;
        break;
      case STATE_DEVICE_IS_LOCKED:
      case STATE_NOTIFIED:
      case STATE_STARTED:
      case STATE_EXPORTED:
      case STATE_RESULT_RECEIVED:
      case STATE_TASKBUNDLE_INPROGRESS:
      case STATE_WAITS_FOR_USER_INTERACTION:
      case STATE_WAITS_FOR_EXECUTION:
        ret = PIC_YELLOW;
        break;
      case STATE_NEW:
      case STATE_RETRY:
      case STATE_DELAYED:
        ret = PIC_BLUE;
        break;
      default:
        ret = PIC_UNKNOWN;
    }
    return ret;
  }
}
