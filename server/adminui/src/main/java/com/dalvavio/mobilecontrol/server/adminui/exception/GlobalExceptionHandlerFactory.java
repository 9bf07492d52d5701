/*
 * Installs a JSF exception handler that turns known persistence-layer exceptions into localized
 * user messages and keeps them from the default handling. Each call to getExceptionHandler returns
 * a new GlobalExceptionHandler wrapped around the parent factory's handler. handle walks the
 * queued unhandled exceptions and unwraps or rebuilds the business exception behind each one. It
 * then stores a message in a session map under GLOBAL_MESSAGE_LISTENER, logs the exception, and
 * removes recognised ones from the queue. Finally it delegates whatever remains to the wrapped
 * handler. Message text comes from a resource bundle in the view's locale.
 */
package com.dalvavio.mobilecontrol.server.adminui.exception;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;

import org.jboss.logging.Logger;

public class GlobalExceptionHandlerFactory extends ExceptionHandlerFactory
{
    static final String MSG_KEY_COULD_NOT_FIND = "could_not_find";

    static final String MESSAGE_BUNDLE = "com.dalvavio.mobilecontrol.server.adminui.messages.messages";

    /**
     * Surrounds a message key when no text is found for it, so could_not_find becomes " MISSING
     * could_not_find " and the gap shows on the page.
     */
    static final String MISSING_MESSAGE_MARKER = " MISSING ";
    
    static final String MSG_KEY_ERROR_OCCURRED = "error_occurred";

    static final String OBJECT_ALREADY_EXISTS = "object_already_exists";

    /**
     * Key used for concurrent modification failures.
     */
    static final String COULD_NOT_SAVE = "could_not_save";

    /**
     * The parent factory from the JSF factory chain. Its handler becomes the delegate for every
     * event this handler leaves in the queue.
     */
    private ExceptionHandlerFactory parent;

    public GlobalExceptionHandlerFactory(ExceptionHandlerFactory parent)
    {
        this.parent = parent;
    }

    @Override
    public ExceptionHandler getExceptionHandler()
    {
        return new GlobalExceptionHandler(parent.getExceptionHandler());
    }

    static class GlobalExceptionHandler extends ExceptionHandlerWrapper
    {
        private static final Logger LOGGER = Logger.getLogger(GlobalExceptionHandler.class.getCanonicalName());

        private ExceptionHandler wrapped;

        GlobalExceptionHandler(ExceptionHandler exceptionHandler)
        {
            this.wrapped = exceptionHandler;
        }

        @Override
        public ExceptionHandler getWrapped()
        {
            return this.wrapped;
        }

        @Override
        public void handle()
        {
            // An explicit Iterator is needed so handled events can be removed from the queue with
            // i.remove() during the loop.
            final Iterator<ExceptionQueuedEvent> i = getUnhandledExceptionQueuedEvents().iterator();
            while (i.hasNext())
            {
                ExceptionQueuedEvent event = i.next();
                ExceptionQueuedEventContext exceptioncontext = (ExceptionQueuedEventContext) event.getSource();

                Throwable throwable = exceptioncontext.getException();
                FacesContext facesContext = exceptioncontext.getContext();

                // The type checks below run on the resolved exception rather than the queued one,
                // so a business exception hidden under a reflective call still matches.
                final Throwable smcBusinessException = resolveCausingException(throwable);
                boolean removeFromQueue = false;
                try
                {
                    String message = "";
                    // Each recognised type sets removeFromQueue, so the wrapped handler never sees
                    // it. Anything else stays queued and reaches getWrapped().handle() after the
                    // loop.
                    if (smcBusinessException instanceof ObjectNotFoundException)
                    {
                        message = "Could not find object: ";
                        removeFromQueue = true;
                        displayCouldNotFindMessage(facesContext);

                    }
                    else if (smcBusinessException instanceof NonUniqueException)
                    {
                        message = "Object already exists: ";
                        removeFromQueue = true;
                        displayNonUnique(facesContext);

                    }
                    else if (smcBusinessException instanceof ConcurrentModificationException)
                    {
                        message = "Object has been updated concurrently: ";
                        removeFromQueue = true;
                        displayConcurrentModification(facesContext);
                    }
                    else if (smcBusinessException instanceof PersistenceOperationException)
                    {
                        message = "A general persistence Exception occured: ";
                        removeFromQueue = true;
                        displayErrorOccuredMessage(facesContext);
                    }
                    else
                    {
                        // Unrecognised exceptions produce a visible message only when debug
                        // logging is enabled. Otherwise this handler shows the user nothing for
                        // them.
                        message = "A general Exception occured: ";
                        if (LOGGER.isDebugEnabled())
                        {
                            displayDebugGrowlMessage(facesContext);
                        }
                    }
                    // FacesExceptions are logged at DEBUG. Every other resolved exception is
                    // logged at ERROR, including the ones just turned into messages.
                    if (smcBusinessException instanceof FacesException)
                    {
                        LOGGER.log(Logger.Level.DEBUG, "Caught a FacesException for debugging purposes",
                                smcBusinessException);
                    }
                    else
                    {
                        LOGGER.log(Logger.Level.ERROR, "An Unhandled Exception occured: " + message,
                                smcBusinessException);
                    }

                }
                finally
                {
                    // Removal sits in finally, so a recognised event leaves the queue even if
                    // building its message or logging throws.
                    if (removeFromQueue)
                    {
                        i.remove();
                    }
                }
            }
            // Delegating after the loop lets the default handler process whatever was left
            // unhandled.
            getWrapped().handle();
        }

        private Throwable resolveCausingException(Throwable throwable)
        {
            Throwable smcBusinessException = null;
            // A cause of type InvocationTargetException wraps an exception thrown by a
            // reflectively invoked method, and its target is taken as the real exception.
            if (throwable.getCause() instanceof InvocationTargetException)
            {
                InvocationTargetException invocationTargetException = (InvocationTargetException) throwable.getCause();
                smcBusinessException = invocationTargetException.getTargetException();
            }
            else
            {
                // Otherwise the message is searched for the simple names of the two business
                // exceptions, with the concurrent one checked first. A match is rebuilt as that
                // type with the original message and stack trace, so the instanceof checks in
                // handle can recognise it.
                if (throwable.getMessage() != null)
                {
                    if (throwable.getMessage().contains(ConcurrentModificationException.class.getSimpleName()))
                    {
                        smcBusinessException = new ConcurrentModificationException(throwable.getMessage());
                        smcBusinessException.setStackTrace(throwable.getStackTrace());
                    }
                    else if (throwable.getMessage().contains(NonUniqueException.class.getSimpleName()))
                    {
                        smcBusinessException = new NonUniqueException(throwable.getMessage());
                        smcBusinessException.setStackTrace(throwable.getStackTrace());
                    }
                }
            }
            // With no match, or with a null target, the original throwable is returned unchanged.
            return smcBusinessException != null ? smcBusinessException : throwable;
        }

        public void displayDebugGrowlMessage(FacesContext context)
        {
            java.util.Map<java.lang.String,Object> sessionMap = context.getExternalContext().getSessionMap();
            // Messages are kept in a session-scoped map under a fixed name. The map is created on
            // first use, and later calls add to the same map.
            Map<String, FacesMessage> messages = (Map<String, FacesMessage>) sessionMap.get("GLOBAL_MESSAGE_LISTENER");

            if (messages == null)
            {
                messages = new HashMap<String, FacesMessage>();
                sessionMap.put("GLOBAL_MESSAGE_LISTENER", messages);
            }
            FacesMessage msg = new FacesMessage();
            msg.setSummary("DEBUG MESSAGE - unhandled exception occurred - this message is not shown in production, please check logs");
            msg.setDetail("DEBUG MESSAGE - unhandled exception occurred - this message is not shown in production, please check logs");
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            // Because the key is fixed, repeated unknown exceptions leave a single debug message
            // in the map.
            messages.put("debug_error_growl", msg);
        }

        public void displayErrorOccuredMessage(FacesContext context)
        {
            addGlobalMessageToContext(context, MSG_KEY_ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
        }

        private void displayCouldNotFindMessage(FacesContext context)
        {
            addGlobalMessageToContext(context, MSG_KEY_COULD_NOT_FIND, FacesMessage.SEVERITY_WARN);
        }

        private void addGlobalMessageToContext(FacesContext context, String msgKey,
            FacesMessage.Severity level)
        {
           // Delegates with an empty placeholder array, so the looked-up text is used as is.
           addGlobalMessageToContext(context, msgKey, new String[]
           {}, level);
        }
        
        public void displayNonUnique(FacesContext context)
        {
            addGlobalMessageToContext(context, OBJECT_ALREADY_EXISTS, FacesMessage.SEVERITY_ERROR);
        }

        public void displayConcurrentModification(FacesContext context)
        {
            addGlobalMessageToContext(context, COULD_NOT_SAVE, FacesMessage.SEVERITY_ERROR);
        }

        private void addGlobalMessageToContext(FacesContext context, String msgKey, String[] paramValues,
            FacesMessage.Severity level)
        {
            String summary = getLocalizedMessage(context, msgKey);
            // Replaces {0}, {1} and so on in order. For example, the text Cannot save {0} with
            // values [device] becomes Cannot save device. Every caller in this class passes an
            // empty array, so no replacement happens.
            for (int i = 0; i < paramValues.length; i++)
            {
                summary = summary.replace("{" + i + "}", paramValues[i]);
            }

            java.util.Map<java.lang.String,Object> sessionMap = context.getExternalContext().getSessionMap();
            Map<String, FacesMessage> messages = (Map<String, FacesMessage>) sessionMap.get("GLOBAL_MESSAGE_LISTENER");

            if (messages == null)
            {
                messages = new HashMap<String, FacesMessage>();
                sessionMap.put("GLOBAL_MESSAGE_LISTENER", messages);
            }
            FacesMessage msg = new FacesMessage();
            msg.setSummary(summary);
            msg.setDetail(summary);
            msg.setSeverity(level);
            // The map is keyed by message key, so the same kind of error raised twice keeps only
            // one entry, holding the latest message.
            messages.put(msgKey, msg);
        }

        private String getLocalizedMessage(FacesContext context, String messageKey)
        {
            // Without a context or view root there is no locale to look up, so the marker-wrapped
            // key is returned.
            if (context != null && context.getViewRoot() != null)
            {
                Locale locale = context.getViewRoot().getLocale();
                ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);

                try
                {
                    // A key that is absent from the bundle also falls back to the marker-wrapped
                    // key instead of failing.
                    return bundle.getObject(messageKey).toString();
                }
                catch (MissingResourceException e)
                {
                    return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
                }
            }
            return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
        }
    }
}
