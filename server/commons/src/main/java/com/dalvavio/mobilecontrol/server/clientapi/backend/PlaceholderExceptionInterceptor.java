/*
 * Wraps an intercepted call, and when it fails with a missing-placeholder-value or
 * placeholder-format exception, fires a placeholder event carrying that exception's placeholder
 * and device, then rethrows the same exception. Any other exception passes through unchanged, and
 * a normal result is returned as is. Callers therefore see the same outcome as without the
 * interceptor, plus the event.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;

import java.io.Serializable;

import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.lang3.StringUtils;

/**
 * This interceptor catches exceptions that occur during processing of placeholders,
 * fires an event for the affected placeholder and rethrows the exception.
 */
public class PlaceholderExceptionInterceptor implements Serializable {

    private static final long serialVersionUID = 3868257265528616262L;
    
    /**
     * Event channel qualified as both on-prem and central; fireEvent is its only user here.
     */
    @Inject @OnPremEvent @CentralEvent
    protected Event<EventData> eventDataEvents;

    @AroundInvoke
    protected Object handleExceptions(final InvocationContext ic) throws Exception {
        
        Object returner = null;

        try {
            returner = ic.proceed();
        } catch(final MissingPlaceholderValueException e) {
            // Fire event for missing placeholder value
            fireEvent(e.getPlaceholder(), e.getDevice());
            throw e;
        } catch(final PlaceholderFormatException e) {
            // Fire event for placeholder with invalid format
            fireEvent(e.getPlaceholder(), e.getDevice());
            throw e;
        } catch(final Exception e) {
            throw e;
        }

        return returner;
    }
    
    protected void fireEvent(String placeholder, Device device) {
    	// No event fires when the placeholder is null, empty or whitespace, or when the exception
    	// carries no device; the caller still rethrows either way.
    	if (StringUtils.isNotBlank(placeholder) && device != null) {
            eventDataEvents.fire(EventGenerator.generatePlaceholderMissingEventData(device, placeholder));
    	}
    }

}
