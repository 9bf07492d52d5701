package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * Provides a Mapping MDM Status Codes to downloadable image Names to represent transition status in GUI.
 */
public class TransitionState {

    /**
     * delay the transition
     */
    public static final int STATE_DELAYED = -1;

    /**
     * indicates inactive overhead task.
     */
    public static final int STATE_NEW = 0;

    /**
     * state for a transition whose execution has been aborted and can be retried.
     */
    public static final int STATE_RETRY = 1;

    /**
     * for task bundles, state entered when task bundle is started. (state moves further during tasks.)
     */
    public static final int STATE_STARTED = 2;

    /**
     * indicates overhead task.
     */
    public static final int STATE_NOTIFIED = 6;

    /**
     * indicates overhead task.
     */
    public static final int STATE_EXPORTED = 7;

    /**
     * indicates overhead task.
     */
    public static final int STATE_RESULT_RECEIVED = 8;

    /**
     * indicates overhead task.
     */
    public static final int STATE_TASKBUNDLE_INPROGRESS = 10;

    /**
     * indicates that the Taskbundle waits for a user Interaction
     */
    public static final int STATE_WAITS_FOR_USER_INTERACTION = 11;

    /**
     * indicates that the task is not processed or the task was started while executing the taskbundle
     */
    public static final int STATE_NOT_ACTIVE = 12;

    /**
     * state for a successfully executed transition.
     */
    public static final int STATE_RESULT_SUCCESSFUL = 100;

    /**
     * state if session was requested on devices behind a smlc system
     */
    public static final int STATE_SESSION_REQUESTED = 106;

    /**
     * device is locked, transition state is kept and may be resolved later
     */
    public static final int STATE_DEVICE_IS_LOCKED = 107;

    /**
     * Stati smaller -1 are failed states
     */
    public static final int STATE_COMPLETELY_FAILED = -3;

    /**
     * Status icon file names. Several states share one icon, so the icon alone does not identify a
     * state.
     */
    private static final String PIC_YELLOW = "10_status_yellow.png";
    private static final String PIC_RED = "10_status_red.png";
    private static final String PIC_BLUE = "10_status_blue.png";
    private static final String PIC_GREEN = "10_status_green.png";
    private static final String PIC_UNKNOWN = "10_status_unknown.png";

    /**
     * Private Constructor to hide implicit one
     */
    private TransitionState() {

        super();
    }

    /**
     * filename of image that shall be used for the given status.
     *
     * @param pStatus MDM status as defined in {@link TransitionState}
     * @return image file name as String
     */
    public static final String getTransitionImageNameForStatus(Integer pStatus) {

        // Always overwritten, since the default branch covers every value not listed.
        String ret = "";

        // Switching on the Integer unboxes it, so a null status throws NullPointerException
        // instead of reaching the default icon.
        switch (pStatus) {

            // Not yet running or waiting to run again: blue.
            case STATE_NEW:
            case STATE_RETRY:
            case STATE_DELAYED:
                ret = PIC_BLUE;
                break;

            // In-flight states show yellow, as does STATE_DEVICE_IS_LOCKED below.
            case STATE_STARTED:
            case STATE_NOTIFIED:
            case STATE_EXPORTED:
            case STATE_RESULT_RECEIVED:
            case STATE_TASKBUNDLE_INPROGRESS:
            case STATE_WAITS_FOR_USER_INTERACTION:
                ret = PIC_YELLOW;
                break;

            case STATE_RESULT_SUCCESSFUL:
                ret = PIC_GREEN;
                break;

            // Only -3 maps to red; any other value below -1 gets the unknown icon.
            case STATE_COMPLETELY_FAILED:
                ret = PIC_RED;
                break;
            case STATE_DEVICE_IS_LOCKED:
                ret = PIC_YELLOW;
                break;

            // STATE_SESSION_REQUESTED and STATE_NOT_ACTIVE, which has no case of its own, both
            // show the unknown icon.
            case STATE_SESSION_REQUESTED:
            default:
                ret = PIC_UNKNOWN;
                break;
        }

        return ret;
    }
}
