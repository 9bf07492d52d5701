package com.dalvavio.mobilecontrol.server.commons.exception;

import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Contains logic for exception and error handling on database results for synchronous operations.
 */
public class SynchronousRetryHandler {

  @FunctionalInterface
  public interface Actor {
    Response process() throws Exception;
  };

  @FunctionalInterface
  public interface VoidActor {
    void process() throws Exception;
  };

  /**
   * Processes rest interface calls and returns the failure response to the client.
   * Needs the operation which should be executed as parameter.
   *
   * @param actor An Actor with logic returning the rest response
   * @param logger The logger of the calling class
   * @param regardClientApiOperation Flag if a {@link ClientApiOperationException} or {@link ClientApiOperationNoRollbackException} should be regarded
   * @param errorMessage The error message for logging
   * @return A response object with data
   */
  public static Response processAndRetryInterfaceCall(Actor actor, Logger logger, boolean regardClientApiOperation, String errorMessage) {
    return processAndRetryInterfaceCall(actor, logger, regardClientApiOperation, errorMessage, Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty());
  }

  /**
   * Processes rest interface calls and returns the failure response to the client. Needs the operation which should be
   * executed as parameter.
   *
   * @param actor                    An Actor with logic returning the rest response
   * @param logger                   The logger of the calling class
   * @param regardClientApiOperation Flag if a {@link ClientApiOperationException} or {@link ClientApiOperationNoRollbackException} should be regarded
   * @param errorMessage             The error message for logging
   * @param specialException         A {@link java.lang.Exception} for which a special response should be returned
   * @param specialExceptionResponse The response for the special exception
   * @param specialExceptionLogMessage The log message for the special exception
   * @param optimisticLockResponse   The response for an {@link javax.persistence.OptimisticLockException}
   * @return A response object with data
   */
  public static Response processAndRetryInterfaceCall(Actor actor, Logger logger, boolean regardClientApiOperation, String errorMessage,
      Optional<Class<? extends Exception>> specialException, Optional<Response> specialExceptionResponse, Optional<String> specialExceptionLogMessage,
      Optional<Response> optimisticLockResponse) {
    Response response = null;
    boolean requestFinal = false;
    int attempts = 0;

    while (!requestFinal) {
      attempts++;
      try {
        response = actor.process();
        requestFinal = true;
      } catch (ClientApiOperationException | ClientApiOperationNoRollbackException ex) {
        if (regardClientApiOperation) {
          String message = ex.getMessage();
          Throwable cause = ex.getCause();
          if (cause != null && cause instanceof PlaceholderReplacementException) {
            message = message.concat(" [" + cause.getMessage() + "]");
          }
          logger.error(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, errorMessage, message));
          logger.debug(ExceptionConstants.STACKTRACE_TEMPLATE, ex);
          response = ((ClientApiException) ex).getResponse();
          requestFinal = true;
        } else {
          OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, ex, errorMessage);
          response = Response.serverError().build();
          requestFinal = true;
        }
      } catch (Exception ex) {
        if (specialException.isPresent() && specialException.get().isAssignableFrom(ex.getClass())) {
          logger.error(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, specialExceptionLogMessage.orElse(errorMessage), ex.getMessage()));
          response = specialExceptionResponse.orElse(Response.serverError().build());
          requestFinal = true;
        } else if (!OptimisticLockExceptionUtilties.isOptimisticLockException(ex)
            || attempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
          OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, ex, errorMessage);
          response = OptimisticLockExceptionUtilties.isOptimisticLockException(ex)
              ? optimisticLockResponse.orElse(Response.serverError().build())
              : Response.serverError().build();
          requestFinal = true;
        }
      }
    }

    return response;
  }

  /**
   * Processes void operations and returns the failure response to the client. Needs the operation which sould be executed as
   * parameter. (Retries on Optimistic Locks)
   *
   * @param actor An Actor with logic returning the rest response
   * @param logger The logger of the calling class
   * @param errorMessage The error message for logging
   * @return Optional error response code or empty optional if the request did not cause an error
   */
  public static Optional<Response> processAndRetryVoidCall(VoidActor actor, Logger logger, String errorMessage) {
    boolean requestFinal = false;
    int attempts = 0;

    while (!requestFinal) {
      attempts++;
      try {
        actor.process();
        requestFinal = true;
      } catch (Exception ex) {
        if (!OptimisticLockExceptionUtilties.isOptimisticLockException(ex)
            || attempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue()) {
          OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(logger, ex, errorMessage);
          return Optional.of(Response.serverError().build());
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Processes any void operations. Needs the operation which should be executed as parameter. (Retries on all exceptions)
   *
   * @param actor a lambda expression which contains the logic to be executed
   * @param logger The logger of the calling class
   * @param maxRetries Number of retries after the first failed attempt (no retry if 0 is used)
   * @param exceptionHandler callback function for the last exception to handle the error case
   * @param successValue the value to return in the success case
   * @return The provided success value if processing was successful or the result of the exception handler function
   */
  public static <T> T processAndRetryGenericVoidCall(VoidActor actor, Logger logger, int maxRetries, Function<Exception, T> exceptionHandler,
      T successValue) {
    boolean requestFinal = false;
    int attempts = 0;

    while (!requestFinal) {
      attempts++;
      try {
        actor.process();
        requestFinal = true;
      } catch (Exception ex) {
        logger.debug(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, "Error on retrying void call number " + attempts, ex.getMessage()));
        logger.debug(ExceptionConstants.STACKTRACE_TEMPLATE, ex);
        if (attempts > maxRetries) {
          return exceptionHandler.apply(ex);
        }
      }
    }

    return successValue;
  }

  /**
   * Processes any void operations. Needs the operation which sould be executed as parameter. (Retries only for one exception type)
   *
   * @param actor a lambda expression which contains the logic to be executed
   * @param logger The logger of the calling class
   * @param maxRetries Maximum number of attempts (at least one attempt is always made)
   * @param toBeRetried The exception class which is retried. E.g. OptimisticLockException. For all other exception types no retry is performed.
   * @throws Exception If the exception happens too often or the thrown exception is another type than toBeRetried
   */
  public static void processAndRetryVoidCall(VoidActor actor, Logger logger, int maxRetries, Class<? extends Exception> toBeRetried)
      throws Exception {
    boolean requestFinal = false;
    int attempts = 0;

    while (!requestFinal) {
      attempts++;
      try {
        actor.process();
        requestFinal = true;
      } catch (Exception ex) {
        logger.debug(String.format(ExceptionConstants.EXCEPTION_MESSAGE_TEMPLATE, "Error on retrying void call number " + attempts, ex.getMessage()));
        logger.debug(ExceptionConstants.STACKTRACE_TEMPLATE, ex);
        if (toBeRetried.isAssignableFrom(ex.getClass()) && attempts < maxRetries) {
          // retry
        } else {
          throw ex;
        }
      }
    }
  }
}
