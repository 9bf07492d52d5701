/*
 * Checks the retry flow. RetryBuilder runs an action once and, if it fails, hands a RetryState to
 * RetryHandler.addTimer, unless a cancel condition matches the exception. RetryHandler.onTimeout
 * runs the action again and schedules a new single-action timer only while attempts remain.
 */
package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.junit.Test;

public class RetryHandlerTest {

    /**
     * An action that fails on every call, so each attempt and each retry goes through the failure
     * path.
     */
    private static final RetryHandler.RetryAction FAILING = () -> {
        throw new IllegalStateException("service not reachable");
    };

    @Test
    public void aFailedFirstAttemptIsRetriedUnlessACancelConditionMatches() {
        RetryHandler handler = mock(RetryHandler.class);

        // The mocked handler only records the call; execute runs the action itself first, and its
        // failure leads to exactly one addTimer.
        new RetryBuilder(handler).execute(FAILING);
        verify(handler, times(1)).addTimer(any(RetryState.class));

        RetryHandler cancelled = mock(RetryHandler.class);
        // The cancel condition matches the thrown IllegalStateException, so the failure is not
        // scheduled for a retry.
        new RetryBuilder(cancelled).cancelRetryOnException(e -> e instanceof IllegalStateException).execute(FAILING);
        verify(cancelled, never()).addTimer(any(RetryState.class));
    }

    @Test
    public void retriesStopAfterTheConfiguredNumberOfAttempts() throws Exception {
        RetryHandler handler = new RetryHandler();
        TimerService timerService = mock(TimerService.class);
        Field field = RetryHandler.class.getDeclaredField("timerService");
        field.setAccessible(true);
        // The timer service is set by reflection on the private field, so onTimeout schedules
        // through the mock.
        field.set(handler, timerService);

        RetryState state = new RetryState(FAILING, 2, 100, Collections.emptyList(), null);
        Timer timer = mock(Timer.class);
        // Both timeouts receive this same RetryState instance, so anything the first timeout
        // records in it is seen by the second.
        when(timer.getInfo()).thenReturn(state);

        handler.onTimeout(timer);
        handler.onTimeout(timer);

        // only the first failed retry schedules another one
        verify(timerService, times(1)).createSingleActionTimer(anyLong(), any(TimerConfig.class));
    }
}
