package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Observes TransitionMessage events and claims the referenced transition for this node by setting
 * its executor node.
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionMessageEventHandler implements Serializable{

    private static final long serialVersionUID = -3217000804004729302L;

    private static final Logger LOGGER = Logger.getLogger(TransitionMessageEventHandler.class);

    @Inject
    private TransitionDAO transitionDAO;

    /**
     * Handles TransitionMessages as CDI Observer. Loads the {@code Transition} object from the TransitionID
     * specified in the message and finally assigns it to this node. If the TransitionMessage could not be handled
     * because the transition could not be saved, the RuntimeException is rethrown so that the Message can be
     * redelivered and handled again. Otherwise a clean return of the method consumes the message (also when
     * the TransitionID is missing, the transition is deleted or it is already assigned).
     *
     * @param transitionMessage the received {@link TransitionMessage}
     * @throws RuntimeException if the transition could not be saved
     */
    public void handleTransitionMessageEvent(@Observes TransitionMessage transitionMessage) {
        LOGGER.debug("Handling " + transitionMessage);

        // A message without a transition id is consumed rather than failed, since there is nothing
        // to load.
        if(transitionMessage.getTransitionId() == null) {
            LOGGER.info("TransitionId is missing, consuming message without making changes");
            return;
        }

        Transition transition = transitionDAO.getById(transitionMessage.getTransitionId());
        // Only an existing transition with no executor node (null or empty) is claimed, so a
        // duplicate or redelivered message never moves a transition that already names a node.
        if(transition != null && StringUtils.isEmpty(transition.getExecutorNode())) {
            transition.setExecutorNode(SystemProperties.JBOSS_NODE_NAME);
            try {
                transitionDAO.persistOrMerge(transition, "system");
            } catch(RuntimeException e) {
                LOGGER.error("Cloud not save " + transition + ", message will be redelivered", e);
                // Rethrowing fails the observer call so the message is redelivered; the node name
                // set on the in-memory object was not saved.
                throw e;
            }
            LOGGER.info("Assigned transition \"" + transition + "\" to node " + SystemProperties.JBOSS_NODE_NAME);
        } else {
            LOGGER.debug("TransitionId "
                    + transitionMessage.getTransitionId()
                    + " deleted or already assigned. Consuming message");
        }
    }
}
