package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.dalvavio.mobilecontrol.server.commons.exception.TeamViewerServiceException;

import org.jboss.logging.Logger;

/**
 * Repeats a TeamViewer request that failed with a given cause, after running an action that may remove the cause
 * (e.g. refreshing an expired access token).
 */
public final class TeamViewerRetryHandler {

    /**
     * A request taking a parameter of type P and returning a result of type R.
     */
    @FunctionalInterface
    public interface ActorMultiTypes<R, P> {
        R act(P parameter) throws TeamViewerServiceException;
    }

    /**
     * An action that takes a parameter and returns its replacement, e.g. the customer saved with a new token.
     */
    @FunctionalInterface
    public interface Actor<P> {
        P act(P parameter) throws TeamViewerServiceException;
    }

    private TeamViewerRetryHandler() {
    }

    /**
     * Runs methodInvocation; when it fails with retryCause, runs preRetryAction on the parameter and repeats the
     * request with its result, at most maxRetries times. Any other failure, or the last one, is thrown.
     *
     * @return the result of the successful request
     */
    public static <R, P> R retry(final ActorMultiTypes<R, P> methodInvocation, final Actor<P> preRetryAction, final P parameter,
            final Logger logger, final TeamViewerErrorCause retryCause, final int maxRetries) throws TeamViewerServiceException {
        return run(methodInvocation, preRetryAction, parameter, logger, retryCause, maxRetries).result;
    }

    /**
     * Like {@link #retry}, but returns the parameter the successful request was run with (the one returned by the
     * last preRetryAction, or the given one).
     */
    public static <R, P> P retryAndReturnParameter(final ActorMultiTypes<R, P> methodInvocation, final Actor<P> preRetryAction,
            final P parameter, final Logger logger, final TeamViewerErrorCause retryCause, final int maxRetries)
            throws TeamViewerServiceException {
        return run(methodInvocation, preRetryAction, parameter, logger, retryCause, maxRetries).parameter;
    }

    private static <R, P> Outcome<R, P> run(final ActorMultiTypes<R, P> methodInvocation, final Actor<P> preRetryAction, final P parameter,
            final Logger logger, final TeamViewerErrorCause retryCause, final int maxRetries) throws TeamViewerServiceException {
        P current = parameter;
        int retries = 0;
        while (true) {
            try {
                return new Outcome<>(methodInvocation.act(current), current);
            } catch (final TeamViewerServiceException e) {
                if (!retryCause.equals(e.getErrorCause()) || retries >= maxRetries) {
                    throw e;
                }
                retries++;
                logger.debug("TeamViewer request failed with " + retryCause + ", retry " + retries + " of " + maxRetries);
                current = preRetryAction.act(current);
            }
        }
    }

    private static final class Outcome<R, P> {
        private final R result;
        private final P parameter;

        private Outcome(final R result, final P parameter) {
            this.result = result;
            this.parameter = parameter;
        }
    }
}
