package com.dalvavio.mobilecontrol.server.commons.exception;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Runs a call and turns every outcome into a Response, retrying only on optimistic lock failures.
 */
public class SynchronousRetryHandler {

    /**
     * Optimistic locking exceptions are handled by retrying the operation
     * {@link OptimisticLockExceptionUtilties#MAX_OPTIMISTIC_LOCK_RETRIES}-times. If that does not work then an error completely is returned.
     * <p>
     * The following operations should be treated as failures:
     * <ul>
     * <li>If a new ClientApi Exception was thrown but it should not result in a rollback by EJB container</li>
     * <li>A definitely not recoverable exception was thrown.</li>
     * </ul>
     * By default all ClientApiException Exceptions are regarded but there might be cases where this behavior should
     * not be applied.
     * <p>
     * Optimistic locking is handled like a java.lang.Exception (=> server error 500).
     * 
     * @param actor The contract call
     * @param logger The logger for the actual context
     * @param regardClientApiOperation The behavior for Application Exceptions (if set to true then the exception response
     *      will be send to the client).
     * @param errorMessage A fallback error message that is logged if optimistic locking has reached its threshold 
     * @return The response
     */
    public static Response processAndRetryInterfaceCall(Actor actor,
                                                        Logger logger,
                                                        boolean regardClientApiOperation,
                                                        String errorMessage) {
        // With all optional hooks empty there is no special exception, and a plain 500 is returned
        // once retries run out.
        return processAndRetryInterfaceCall(actor, logger, regardClientApiOperation, errorMessage, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Optimistic locking exceptions are handled by retrying the operation
     * {@link OptimisticLockExceptionUtilties#MAX_OPTIMISTIC_LOCK_RETRIES}-times. If that does not work then an error completely is returned.
     * <p>
     * The following operations should be treated as failures:
     * <ul>
     * <li>If a new ClientApi Exception was thrown but it should not result in a rollback by EJB container</li>
     * <li>A definitely not recoverable exception was thrown.</li>
     * </ul>
     * By default all ClientApiException Exceptions are regarded but there might be cases where this behavior should
     * not be applied.
     * <p>
     * Optimistic locking is handled by specifying a special response or it is just handled like a java.lang.Exception
     * (=> server error 500).
     * 
     * @param actor The contract call
     * @param logger The logger for the actual context
     * @param regardClientApiOperation The behavior for Application Exceptions (if set to true then the exception response
     *      will be send to the client).
     * @param errorMessage A fallback error message that is logged if optimistic locking has reached its threshold
     * @param specialException An exception type that is handled separately
     * @param specialExceptionResponse The response that should be sent to the client
     * @param specialExceptionLogMessage The message that is logged 
     * @param optimisticLockResponse Special response that has to be sent due to non recoverable optimistic lock
     * @return The response
     */
    public static Response processAndRetryInterfaceCall(Actor actor,
                                                        Logger logger,
                                                        boolean regardClientApiOperation,
                                                        String errorMessage,
                                                        Optional<Class<? extends Exception>> specialException,
                                                        Optional<Response> specialExceptionResponse,
                                                        Optional<String> specialExceptionLogMessage,
                                                        Optional<Response> optimisticLockResponse) {
        // The loop ends only when requestFinal is set. Any continue that runs after it is set
        // exits without another call.
        boolean requestFinal = false;
        Response response = null;
        int attempts = 0;
        while (!requestFinal) {
            // Incremented before the call, so the retry check sees 1 on the first failure.
            attempts++;
            try {
                response = actor.process();
                requestFinal = true;
            } catch (ClientApiOperationException | ClientApiOperationNoRollbackException e) {
                // When this flag is false, these exceptions end in a 500 without any retry, even
                // if an optimistic lock caused them.
                if (regardClientApiOperation) {
                    logger.error(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, errorMessage, e.getMessage()));
                    logger.debug(ExceptionConstants.STACKTRACE_TEMPLATE, e);
                    response = ((ClientApiException) e).getResponse();
                    requestFinal = true;
                    continue;
                }
                OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, e, errorMessage);
                response = Response.serverError().build();
                requestFinal = true;
            } catch (Exception e) {
                // Checked before the optimistic lock test, so a matching exception is never
                // retried. isAssignableFrom also matches subclasses.
                if (specialException.isPresent() && specialException.get().isAssignableFrom(e.getClass())) {
                    final String message = specialExceptionLogMessage.orElse(errorMessage);
                    logger.error(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, message, e.getMessage()));
                    response = specialExceptionResponse.orElse(Response.serverError().build());
                    requestFinal = true;
                    continue;
                }
                // With a limit of 2, failures on attempts 1 and 2 retry and a failure on attempt 3
                // falls through, giving at most 3 calls.
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                    continue;
                }
                OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, e, errorMessage);
                // Any other exception also ends here, not only exhausted optimistic locks, but only
                // the latter get optimisticLockResponse when one is given.
                response = OptimisticLockExceptionUtilties.isOptimisticLockException(e)
                        ? optimisticLockResponse.orElse(Response.serverError().build())
                        : Response.serverError().build();
                requestFinal = true;
            }
        }
        return response;
    }

    /**
     * Optimistic locking exceptions are handled by retrying the operation
     * {@link OptimisticLockExceptionUtilties#MAX_OPTIMISTIC_LOCK_RETRIES}-times. If that does not work then an error completely is returned.
     *
     * @param actor The function call
     * @param logger The logger for the actual context
     * @param errorMessage A fallback error message that is logged if optimistic locking has reached its threshold 
     * @return The response (if optimistic locking handling goes wrong)
     */
    public static Optional<Response> processAndRetryVoidCall(VoidActor actor, Logger logger, String errorMessage) {
        // Uses the same retry rule as processAndRetryInterfaceCall. ClientApi exceptions get no
        // separate handling here and end in a plain 500.
        boolean requestFinal = false;
        int attempts = 0;
        while (!requestFinal) {
            attempts++;
            try {
                actor.process();
                requestFinal = true;
            } catch (Exception e) {
                if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                    continue;
                }
                OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, e, errorMessage);
                return Optional.of(Response.serverError().build());
            }
        }
        // An empty result means success; a present value is the error response to send.
        return Optional.empty();
    }

    @FunctionalInterface
    public static  interface VoidActor {
        /**
         * Declared to throw Exception so lambdas can throw checked exceptions, which the handler
         * catches.
         */
        public void process() throws Exception;
    }

    @FunctionalInterface
    public static interface Actor {
        public Response process() throws Exception;
    }

}
