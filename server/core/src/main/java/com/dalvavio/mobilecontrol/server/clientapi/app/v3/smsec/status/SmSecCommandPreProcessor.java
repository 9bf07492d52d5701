/*
 * Turns pending SMSec transitions into commands for the Android app. SmSecBean.init collects each
 * public method tagged with TransitionPreProcessMethod under its transition type. Such a method
 * takes the transition and device and returns the command to send. Methods require an existing
 * transaction, so any transition state change made while building a command belongs to the status
 * request's transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecCommandPreProcessor extends CommandPreProcessor implements Serializable {

    private static final long serialVersionUID = -7817593863917581741L;

    @Inject
    private Logger logger;

    @Override
    @TransitionPreProcessMethod(type = TransitionType.decommission_smsec, supportedOsPlatforms = OsPlatform.android)
    public CommandJson preProcessDecommissionTransition(Transition transition, Device device) {

        return super.preProcessDecommissionTransition(transition, device);
    }

    @TransitionPreProcessMethod(type = TransitionType.trigger_smsec_scan_now, supportedOsPlatforms = OsPlatform.android)
    public CommandJson preProcessTriggerSmsecScanTransition(Transition transition, Device device) {

        // The command carries the transition's id, the scan-now command id and the name "scanNow".
        // The transition is then marked exported before the command is returned.
        CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_TRIGGER_SMSEC_SCAN_NOW,
                "scanNow");

        // set state for transition
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");

        getLogger().info("created trigger smsec scan command for " + device);

        return command;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }
}
