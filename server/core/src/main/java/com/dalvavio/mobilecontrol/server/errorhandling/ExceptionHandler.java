/*
 * Turns runtime exceptions caught in service and gateway code into the project's own unchecked
 * exceptions, logs each one under a random id and fires an ErrorEvent carrying that id. Both
 * static entry points follow the same path: render the call arguments into text while picking out
 * a Device, a Customer name and a User display name, classify the exception, log at the level that
 * class maps to, fire the event through getErrorEvents, then return either the replacement or the
 * original exception. The result is returned rather than thrown, so the caller decides what to
 * throw; the only throw is in the gateway path.
 */
package com.dalvavio.mobilecontrol.server.errorhandling;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJBTransactionRolledbackException;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Event;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.QueryTimeoutException;
import javax.persistence.TransactionRequiredException;
import javax.transaction.RollbackException;

import org.jboss.logging.Logger;

/**
 * <p>This class is providing some methods to handle exceptions gracefully. It creates a custom exception from the given
 * one and returns that custom exception instead.</p>
 * <p>currently only jpa related exceptions are handled</p>
 */
public class ExceptionHandler {
    /**
     * Used only to report JNDI failures in getErrorEvents; everything else is logged through the
     * logger the caller passes in.
     */
    private static final Logger EXCEPTION_HANDLER_LOGGER = Logger.getLogger(ExceptionHandler.class);

    /**
     * The class is static and cannot be instantiated, so nothing can be injected into it; the
     * Event bean is resolved by hand through the BeanManager looked up in JNDI. This runs on every
     * handled exception.
     */
    private static Event<ErrorEvent> getErrorEvents() {
        try {
            InitialContext initialContext = new InitialContext();
            BeanManager beanManager;
            try {
                beanManager = (BeanManager) initialContext.lookup("java:comp/BeanManager");
            } finally {
                // Closed in finally so the naming context is released even when the lookup throws.
                initialContext.close();
            }
            Set<Bean<?>> eventBeans = beanManager.getBeans(Event.class);
            Bean<?> bean = beanManager.resolve(eventBeans);
            CreationalContext<?> creationalContext = beanManager.createCreationalContext(bean);
            // Event.class carries no type argument, so the ErrorEvent type exists only through
            // this unchecked cast.
            @SuppressWarnings("unchecked")
            Event<ErrorEvent> event = (Event<ErrorEvent>) beanManager.getReference(bean, Event.class,
                creationalContext);
            return event;
        } catch (NamingException e) {
            EXCEPTION_HANDLER_LOGGER.error(e);
            return null;
        }
    }

    /**
     * Private, so the class is only ever used through its static methods.
     */
    private ExceptionHandler() {
    }

    /**
     * <p>This method is called when a service throws an exception.</p>
     * <p>This method generates a random ID for the Exception. There is no order of the IDs!</p>
     * <p>An error event is fired for every handled exception.</p>
     *
     * @param e           The exception to be handled.
     * @param logger      Logger of the service
     * @param className   class name of the service were the exception was caught
     * @param methodName  method name of the service were the exception was caught
     * @param parameters  parameters passed to the service method
     *
     * @return a custom {@link RuntimeException} if the exception was handled, otherwise the original exception.
     */
    public static RuntimeException handleServiceExceptions(RuntimeException e, Logger logger, String className,
        String methodName, Object[] parameters) {
        // if handled, these will be set gracefully
        RuntimeException warningToBeThrown = null;
        // Defaults used when the arguments hold no matching object: the names fall back to "-" and
        // the device stays null in the event.
        String msg = "";
        StringBuilder parameterString = new StringBuilder();
        Device deviceForMailer = null;
        String customerNameForMailer = "-";
        String userNameForMailer = "-";

        // Each non-null argument adds "Parameter <fully qualified class>: <toString>. ", and null
        // arguments add nothing. With two Device arguments the later one is the one reported,
        // because each match overwrites the field.
        if (parameters != null) {
            for (Object o : parameters) {
                if (o != null) {
                    parameterString.append("Parameter " + o.getClass().getName() + ": " + o.toString() + ". ");
                    if (o instanceof Device) {
                        deviceForMailer = (Device) o;
                    } else if (o instanceof Customer) {
                        customerNameForMailer = ((Customer) o).getName();
                    } else if (o instanceof User) {
                        userNameForMailer = ((User) o).getDisplayName();
                    }
                }

            }
        }

        // Only an EJB rollback whose causes run RollbackException and then OptimisticLockException
        // is converted. Any other exception is returned unchanged, with no log line and no event.
        if ((e instanceof EJBTransactionRolledbackException)
            && (e.getCause() instanceof RollbackException)
            && (e.getCause().getCause() instanceof OptimisticLockException)) {
            msg = className + "." + methodName
                + " failed. Entity modified by an other transaction. "
                + parameterString;
            // The original exception is kept as the cause, so its stack trace travels with the
            // replacement.
            warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException(
                msg, e);

        }

        if (warningToBeThrown != null) {
            // A random UUID, not a sequence. The same id appears in the log prefix and in the
            // event, which lets a log line be matched to its event.
            String errid = UUID.randomUUID().toString();
            logger.warn("[id=" + errid + "] " + msg + e.getMessage());
            // store stacktrace only in debug level
            logger.debug(e);

            // Delivered to every method that observes ErrorEvent, such as an ErrorHandler
            // implementation.
            getErrorEvents().fire(
                new ErrorEvent(e,
                                 new Date(),
                                 customerNameForMailer,
                                 userNameForMailer,
                                 deviceForMailer,
                                 ErrorEvent.Severity.MEDIUM,
                                 msg,
                                 ErrorEvent.ErrorCategory.JPA,
                                 errid
                )
            );

            return warningToBeThrown;
        }
        else {
            // Unrecognised exceptions come back as the same instance.
            return e;
        }
    }

  /**
   * It works in the same manner as the handleServiceExceptions but will handle JPA related Exceptions.
   */
    public static RuntimeException handleGatewayExceptions(RuntimeException e, Logger logger, String className,
        String methodName, Object[] parameters) {
        // if handled, these will be set gracefully
        String msg = "";
        // Uses the simple class name, so gateway messages are shorter than service messages, which
        // use the fully qualified name.
        StringBuilder parameterString = new StringBuilder();
        Device deviceForMailer = null;
        String customerNameForMailer = "-";
        String userNameForMailer = "-";
        // Each classification branch below sets at most one of these three. The slot that gets set
        // picks the log level and the event severity: error becomes HIGH, info LOW and warning
        // MEDIUM.
        RuntimeException errorToBeThrown = null;
        RuntimeException warningToBeThrown = null;
        RuntimeException infoToBeThrown = null;

        if (parameters != null) {
            for (Object o : parameters) {
                if (o != null) {
                    parameterString.append("Parameter " + o.getClass().getSimpleName() + ": " + o.toString() + ". ");
                    if (o instanceof Device) {
                        deviceForMailer = (Device) o;
                    } else if (o instanceof Customer) {
                        customerNameForMailer = ((Customer) o).getName();
                    } else if (o instanceof User) {
                        userNameForMailer = ((User) o).getDisplayName();
                    }
                }

            }
        }

        // The specific JPA subclasses of PersistenceException have to be tested before the general
        // PersistenceException case at the end. If that case came first, every one of them would
        // be reported as "Database error".
        if (e instanceof EntityExistsException) {
            msg = className + "." + methodName + " failed. Entity already exists. " + parameterString;
            warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.NonUniqueException(msg, e);
        }
        else if (e instanceof EntityNotFoundException) {
            msg = className + "." + methodName + " failed. Entity not found. " + parameterString;
            // This replacement carries no cause. The underlying message is appended to its text
            // instead, so the original stack trace is only logged at debug level.
            infoToBeThrown = new com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException(msg
                + e.getMessage());
        }
        else if (e instanceof NoResultException) {
            msg = className + "." + methodName + " failed. Entity not found. " + parameterString;
            infoToBeThrown = new com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException(msg
                + e.getMessage());
        }
        else if (e instanceof NonUniqueResultException) {
            msg = className + "." + methodName + " failed. Entity not found. " + parameterString;
            warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.NonUniqueException(msg, e);
        }
        else if (e instanceof com.dalvavio.mobilecontrol.server.exception.NonUniqueException) {
            // An exception that is already a NonUniqueException is wrapped again, with this
            // method's context as the message and the original as the cause.
            msg = className + "." + methodName + " failed. Entity already exists. " + parameterString;
            warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.NonUniqueException(msg, e);
        }
        else if (e instanceof OptimisticLockException) {
            msg = className + "." + methodName + " failed. Entity modified by an other transaction. "
                + parameterString;
            warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException(
                msg, e);
        }
        else if (e instanceof IllegalArgumentException) {
            // This catches any IllegalArgumentException, not only one raised by JPA, because it is
            // tested before the non-persistence branch.
            msg = className + "." + methodName + " failed. Instance is not an entity. " + parameterString;
            errorToBeThrown = new com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException(msg,
                e);
        }
        else if (e instanceof TransactionRequiredException) {
            msg = className + "." + methodName + " failed. No valid transaction. " + parameterString;
            errorToBeThrown = new com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException(msg,
                e);
        }
        else if (!(e instanceof PersistenceException) && !(e instanceof QueryTimeoutException)) {
            if (e instanceof com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException) {
                // A PersistenceOperationException is rethrown at once. It skips id generation,
                // logging and the event, so it is not wrapped a second time.
                throw e;
            }
            else if ((e instanceof EJBTransactionRolledbackException)
                && (e.getCause() instanceof RollbackException)
                && (e.getCause().getCause() instanceof OptimisticLockException)) {
                // This is the same rollback chain that handleServiceExceptions recognises. If it
                // does not match, no slot is set, msg stays empty and the exception falls through
                // to the unhandled branch.
                msg = className + "." + methodName
                    + " failed. Entity modified by an other transaction. "
                    + parameterString;
                warningToBeThrown = new com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException(
                    msg, e);

            }
            /*
             * Any other exception is unhandled and falls through to the default branch below.
             */
        }
        else {
            // Every remaining PersistenceException ends here, including QueryTimeoutException.
            msg = className + "." + methodName + " failed. Database error. " + parameterString;
            errorToBeThrown = new com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException(msg, e);
        }

        // Generated for every path that reaches this point, including the unhandled one.
        String errid = UUID.randomUUID().toString();
        String pref = "[id=" + errid + "] ";
        // Errors log the full stack trace at error level. Info and warning cases write only the
        // message at their own level and leave the trace for debug.
        if (errorToBeThrown != null) {
            // store stacktrace only in error level
            logger.error(pref + msg, e);
            getErrorEvents().fire(
                new ErrorEvent(
                    e,
                    new Date(),
                    customerNameForMailer,
                    userNameForMailer,
                    deviceForMailer,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.JPA,
                    errid
                )
            );
            return errorToBeThrown;
        }
        else if (infoToBeThrown != null) {
            logger.info(pref + msg + e.getMessage());
            // store stacktrace only in debug level
            logger.debug(e);
            getErrorEvents().fire(
                new ErrorEvent(
                    e,
                    new Date(),
                    customerNameForMailer,
                    userNameForMailer,
                    deviceForMailer,
                    ErrorEvent.Severity.LOW,
                    msg,
                    ErrorEvent.ErrorCategory.JPA,
                    errid
                )
            );
            return infoToBeThrown;
        }
        else if (warningToBeThrown != null) {
            logger.warn(pref + msg + e.getMessage());
            // store stacktrace only in debug level
            logger.debug(e);
            getErrorEvents().fire(
                new ErrorEvent(
                    e,
                    new Date(),
                    customerNameForMailer,
                    userNameForMailer,
                    deviceForMailer,
                    ErrorEvent.Severity.MEDIUM,
                    msg,
                    ErrorEvent.ErrorCategory.JPA,
                    errid
                )
            );
            return warningToBeThrown;
        }
        else {
            // Unclassified exceptions are still logged with their trace and raise a HIGH event.
            // The original instance is returned unchanged.
            logger.error(pref + msg + " This error is unhandled in the ExceptionHandler.", e);
            getErrorEvents().fire(
                new ErrorEvent(
                    e,
                    new Date(),
                    customerNameForMailer,
                    userNameForMailer,
                    deviceForMailer,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.JPA,
                    errid
                )
            );
            return e;
        }
    }
}
