package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * State definition for transitions
 */
public class TransitionState {

    /**
     * Absolutely initial transition status. Transition is not ready, i.e. it will not be processed by the notifier.
     * Valid for every TransitionType
     */
    public static final int STATE_DELAYED = -1;

    /**
     * Initial transition status, immediately ready for processing. Valid for every TransitionType<br>
     * StartTransition: onPreProcess, onPostProcess<br>
     * AssignTransition|UnassignTransition|RuleChangeTransition
     */
    public static final int STATE_NEW = 0;

    /**
     * If the status of a transition is set to 1, it is started to retry the deployment. Valid for every TransitionType
     * (In DeployRetryManager)
     */
    public static final int STATE_RETRY = 1;

    /**
     * Instruction sent to client<br>
     * Valid for every TransitionType<br>
     */
    public static final int STATE_STARTED = 2;

    /**
     * Instruction delivanded to client<br>
     * Valid for every TransitionType
     */
    public static final int STATE_NOTIFIED = 6;

    /**
     * Instruction sent by client<br>
     * Valid for every TransitionType
     */
    public static final int STATE_EXPORTED = 7;

    /*
     * *************************************************************************************************************
     * FINALE STATES HAVE TO BE HANDLED ACCORDING TO THE FACT THAT NOT ALL THESE STATES MEAN A FINAL ERROR, THERE
     * MIGHT BE SUCCESSFUL FINAL STATES
     * *************************************************************************************************************
     */
    /**
     * Complete end of current try. Valid for every TransitionType. Error code may indicate if further immediate tries
     * are useless (e.g. +STATE_SUCCESFULLYE) Case cpTaskBundleTransitionCallback: onProcessTransition: checked for
     * transitions which are finished already and set subsitions to skipped state<br>
     * as substitution of a transitions existing<br>
     * AssignTransition|StartTransition:<br>
     * - used in RetryManager for transition to be skipped intentionally<br>
     * onProcessTransition<br>
     * <br>
     * In onProcess should be mapped to nothing but the bottomline is, that such kind of transitions should be tried by
     * another try methods<br>
     * StartTransition - onPreProcess, onPostProcess<br>
     * FinalizeTransition - onFinalizeTransition, onRespectCatalog, onFinalizeOSRemoveTransition
     */
    public static final int STATE_COMPLETELY_FAILED = -3;

    /**
     * After taskbundle transition tasks are created this status has to be changed immediateln. Valid for every
     * TransitionType Should be mapped to nothing!<br>
     * Case cpTaskBundleTransitionCallback: onProcessTransition: Started all subtransition (create on each subtransition
     * an instruction)<br>
     *
     *
     */
    public static final int STATE_TASKBUNDLE_INPROGRESS = 10;

    /**
     * When the command result is returned, but the outcome depends on a user interaction, such as installation of an
     * app where the user has to confirm that certain permissions should be granted. Valid for every TransitionType.<br>
     * Should be mapped to in progress<br>
     * WinPhone: Transition is in that state while waiting for user beeing enrolled<br>
     * This state is set by the winphone enrollment, at other places this tate shouldn't be checked, because the
     * enrollment is handled as special case: * TransitionEntity.cpStartEnrollmentTransitionCallback.onPreProcess
     *
     *
     */
    public static final int STATE_WAITS_FOR_USER_INTERACTION = 11;

    /**
     * All following transactions assigned to the specific device are skipped with this transaction in case of
     * asEnrollmentTransitions that needs to be started on a special client or if an exclusive transaction that isn't
     * finished yet.<br>
     * <br>
     * <br>
     * Started as first transaction would indicate that there is another transition running.<br>
     * Case TransitionType.asEnrollmentTransition: In case of android transition is set to this state if it will lock
     * all following asEnrollment transiton. If another asEnrollmentTransition is running at android, at ios through
     * configuration<br>
     * In onProcess should be mapped to nothing but the bottomline is, that such kind of transitions should be tried by
     * another try methods<br>
     * StartTransition - onPreProcess, onPostProcess<br>
     * FinalizeTransition - onFinalizeTransition, onRespectCatalog, onFinalizeOSRemoveTransition
     */
    public static final int STATE_NOT_ACTIVE = 12;

    /**
     * Success complete at all intermediates. Not available in nested transactions (state is taskbundle in progress;
     * instead) only the parent transition is set to a successful finished state.
     */
    public static final int STATE_RESULT_SUCCESSFUL = 100;

    /**
     * 101 is a final state, listed with 100 and -3 in the archive states of TransitionDAO. Numeric
     * order does not follow the lifecycle: the final states are -3, 100 and 101, while 107 is not
     * among them. Do not test finality by comparing numbers.
     */
    public static final int STATE_SKIPPED = 101;

    /**
     * Problem: Fobidden when a device is already locked to a passcode. Original SOK this happens only with Android pre
     * 5.0 devices. As a solution DEVICE_IS_LOCKED proterty is added to ClientInfo structure (set at clients to 1 if
     * device is locked) and then on server side transition will be suspended and set to DEVICE_IS_LOCKED state as wel.
     *
     * At the headunlock process it veritified that all devices are not locked. If this is the case the state will be
     * changed back to STATE_STARTED step by step for all pending devices.
     *
     */
    public static final int STATE_DEVICE_IS_LOCKED = 107;

    private TransitionState() {
        // Prevent instantiation. This is a class with static members only!
    }

    // *****************************************************************
    // * state related images
    // *****************************************************************

    /*
     * small images (visible in transitions table)
     */
    private static final String PIC_YELLOW = "10_status_yellow.png";
    private static final String PIC_RED = "10_status_red.png";
    private static final String PIC_BLUE = "10_status_blue.png";
    private static final String PIC_GREEN = "10_status_green.png";
    private static final String PIC_UNKNOWN = "10_status_unknown.png";

    /**
     * Maps a state to its image for the transitions table. Blue is for new, retry and delayed,
     * yellow for in-progress states, green for success and red for complete failure. Skipped and
     * any unlisted value get the unknown image, so a new state shows that image until a case is
     * added. A null status throws NullPointerException on unboxing.
     */
    public static final String getTransitionImageNameForStatus(Integer status) {
        String ret = "";
        switch (status) {
        case STATE_NEW:
            ret = TransitionState.PIC_BLUE;
            break;
        case STATE_STARTED:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_RETRY:
            ret = TransitionState.PIC_BLUE;
            break;
        case STATE_DELAYED:
            ret = TransitionState.PIC_BLUE;
            break;
        case STATE_RESULT_SUCCESSFUL:
            ret = TransitionState.PIC_GREEN;
            break;
        case STATE_NOTIFIED:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_EXPORTED:
            ret = TransitionState.PIC_YELLOW;
            break;
        // STATE_RESULT_RECEIVED is declared below this method. As a compile-time constant it is
        // still valid as a case label here.
        case STATE_RESULT_RECEIVED:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_COMPLETELY_FAILED:
            ret = TransitionState.PIC_RED;
            break;
        case STATE_TASKBUNDLE_INPROGRESS:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_WAITS_FOR_USER_INTERACTION:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_DEVICE_IS_LOCKED:
            ret = TransitionState.PIC_YELLOW;
            break;
        case STATE_SKIPPED:
            ret = TransitionState.PIC_UNKNOWN;
            break;
        default:
            ret = TransitionState.PIC_UNKNOWN;
            break;
        }
        return ret;
    }

    /**
     * Status: Result received for this transition. The error code has to be overwritten. This happen from Signtransition
     * but it has to be used in new versions.
     */
    public static final int STATE_RESULT_RECEIVED = 8;

}
