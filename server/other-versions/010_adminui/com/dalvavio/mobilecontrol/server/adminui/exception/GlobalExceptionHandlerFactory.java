/*
 * Turns exceptions raised during a JSF request into user-facing messages and, for some exception
 * types, a redirect. The factory wraps the parent factory's handler in a new
 * GlobalExceptionHandler each time one is requested, and passes it the injected
 * FacesContextService. The handler drains the queue of unhandled exception events and unwraps each
 * one to its underlying business exception. That exception decides which message the service
 * shows, the log text and level, and whether to send a 302 back to the previous view. The wrapped
 * parent handler then runs last.
 */
package com.dalvavio.mobilecontrol.server.adminui.exception;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import javax.faces.FacesException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

/**
 * Creates exception handlers that display queued exceptions as messages and redirect to the previous view
 */
public class GlobalExceptionHandlerFactory extends ExceptionHandlerFactory {
    /**
     * Parent factory whose handler each created handler wraps and calls after its own work.
     */
    private ExceptionHandlerFactory parent;

    /**
     * Every handler this factory creates receives this same service instance.
     */
    @Inject
    FacesContextService facesContextService;

    public GlobalExceptionHandlerFactory(ExceptionHandlerFactory parent) {
        this.parent = parent;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        // A fresh handler is built on each call, always around a handler newly obtained from the
        // parent.
        return new GlobalExceptionHandler(parent.getExceptionHandler(), facesContextService);
    }

    static class GlobalExceptionHandler extends ExceptionHandlerWrapper {

        @SuppressWarnings("hiding")
        private final Logger LOGGER = Logger.getLogger(GlobalExceptionHandler.class.getCanonicalName());

        private ExceptionHandler wrapped;
        private FacesContextService facesContextService;

        GlobalExceptionHandler(ExceptionHandler exceptionHandler, FacesContextService facesContextService) {
            this.wrapped = exceptionHandler;
            this.facesContextService = facesContextService;
        }

        @Override
        public ExceptionHandler getWrapped() {
            return this.wrapped;
        }

        @Override
        public void handle() throws FacesException {
            // Removing each event through this iterator is what marks it handled, so the parent
            // handler called afterwards no longer sees it.
            final Iterator<ExceptionQueuedEvent> i = getUnhandledExceptionQueuedEvents().iterator();
            while (i.hasNext()) {
                ExceptionQueuedEvent event = i.next();
                ExceptionQueuedEventContext exceptioncontext = (ExceptionQueuedEventContext) event.getSource();
                // get the exception from context
                final Throwable throwable = exceptioncontext.getException();
                final FacesContext facesContext = exceptioncontext.getContext();
                // The unwrapped exception, not the queued one, picks the message, log text and
                // redirect below.
                Throwable smcBusinessException = resolveCausingException(throwable);
                try {
                    String message = "";
                    // The previous view is the default redirect target, and the NonUnique and
                    // ConcurrentModification branches clear it so the user stays on the current
                    // page with the message.
                    FacesContextService.ViewInfo destination = facesContextService.getPreviousView();
                    // display an business exception and define the destination of the redirect
                    if (smcBusinessException instanceof ObjectNotFoundException) {
                        message = "Could not find object: ";
                        facesContextService.displayCouldNotFindMessage();
                    } else if (smcBusinessException instanceof NonUniqueException) {
                        message = "Object already exists: ";
                        facesContextService.displayNonUnique();
                        destination = null; // do not redirect
                    } else if (smcBusinessException instanceof ConcurrentModificationException) {
                        message = "Object has been updated concurrently: ";
                        facesContextService.displayConcurrentModification();
                        destination = null;
                    } else if (smcBusinessException instanceof PersistenceOperationException) {
                        message = "A general persistence Exception occured: ";
                        facesContextService.displayErrorOccuredMessage();
                    } else {
                        // Only this fallback branch also logs the exception's own message at debug
                        // level.
                        LOGGER.log(Logger.Level.DEBUG, "A general Exception occured: " + smcBusinessException.getMessage(), smcBusinessException);
                        message = "A general Exception occured: ";
                        facesContextService.displayErrorOccuredMessage();
                    }

                    // FacesException instances are logged only at debug level, and every other
                    // type at error level with the prefix chosen above.
                    if (smcBusinessException instanceof FacesException) {
                      LOGGER.log(Logger.Level.DEBUG, "Caught a FacesException for debugging purposes", smcBusinessException);
                    }
                    else {
                      LOGGER.log(Logger.Level.ERROR, "An Unhandled Exception occured: " + message, smcBusinessException);
                    }

                    // The redirect is skipped when the target view id equals the current one. For
                    // example, previous "/list.xhtml" and current "/edit.xhtml" redirects, while
                    // two "/edit.xhtml" values do not.
                    if (destination != null && !isSameDestination(destination)) {
                        // The Location is built from the context path plus the view id, for
                        // example "/app" + "/list.xhtml" gives "/app/list.xhtml".
                        String location = ((HttpServletRequest) facesContext.getExternalContext().getRequest()).getContextPath() + destination.getView().getViewId();
                        facesContext.getExternalContext().setResponseHeader("Location", location);
                        ((HttpServletResponse) facesContext.getExternalContext().getResponse()).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                        // The saved request and view root of the destination replace the current
                        // ones, so the rest of the lifecycle uses the previous view.
                        facesContext.getExternalContext().setRequest(destination.getRequest());
                        facesContext.setViewRoot(destination.getView());
                    }
                } finally {
                    // Runs even when displaying or redirecting throws, so the event leaves the
                    // unhandled queue either way.
                    i.remove();
                }
            }
            // all queued events have been handled here, let the parent handler continue
            getWrapped().handle();
        }

        /**
         * A missing current view counts as different, which lets the redirect proceed.
         */
        private boolean isSameDestination(FacesContextService.ViewInfo destination) {
            if (facesContextService.getCurrentView() == null) {
                return false;
            }
            return destination.getView().getViewId().equals(facesContextService.getCurrentView().getView().getViewId());
        }

        // Unwrap
        private Throwable resolveCausingException(Throwable throwable) {
            Throwable smcBusinessException = null;
            // Only the direct cause is inspected. An InvocationTargetException cause yields its
            // target. Otherwise the message text is searched for the simple class names, and
            // ConcurrentModificationException is checked before NonUniqueException. A message
            // containing "NonUniqueException" becomes a new NonUniqueException carrying the
            // original stack trace.
            if (throwable.getCause() instanceof InvocationTargetException) {
                InvocationTargetException invocationTargetException = (InvocationTargetException) throwable.getCause();
                smcBusinessException = invocationTargetException.getTargetException();
            } else if (throwable.getMessage() != null) {
                if (throwable.getMessage().contains(ConcurrentModificationException.class.getSimpleName())) {
                    smcBusinessException = new ConcurrentModificationException(throwable.getMessage());
                    smcBusinessException.setStackTrace(throwable.getStackTrace());
                } else if (throwable.getMessage().contains(NonUniqueException.class.getSimpleName())) {
                    smcBusinessException = new NonUniqueException(throwable.getMessage());
                    smcBusinessException.setStackTrace(throwable.getStackTrace());
                }
            }
            // Falls back to the original throwable when nothing matched or the invocation target
            // was null.
            if (smcBusinessException == null) {
                smcBusinessException = throwable;
            }
            return smcBusinessException;
        }
    }
}
