package com.dalvavio.mobilecontrol.server.errorhandling;

import java.io.Serializable;

import javax.enterprise.event.Observes;

/**
 * Receives the {@link ErrorEvent}s fired by the services.
 */
public interface ErrorHandler extends Serializable {

    void handleErrorEvent(@Observes ErrorEvent errorEvent);
}
