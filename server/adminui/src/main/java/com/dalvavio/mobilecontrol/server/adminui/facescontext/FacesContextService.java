/*
 * Gives the admin UI one session-wide helper on top of the injected FacesContext. It builds
 * localized messages from the messages resource bundle, filling in numbered placeholders, and
 * either queues them in the session or attaches them to a named input component. It also handles
 * redirects, ends the session, and reads typed request parameters. All message paths go through
 * getLocalizedMessage, so a missing key shows up in the page text and does not throw.
 */
package com.dalvavio.mobilecontrol.server.adminui.facescontext;

import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@SessionScoped
@Named(value = "facesContextService")
public class FacesContextService implements Serializable {

    private static final String MESSAGE_BUNDLE = "com.dalvavio.mobilecontrol.server.adminui.messages.messages";

    /**
     * Added on both sides of an unknown key. A missing key "foo" is shown as " MISSING foo MISSING
     * ".
     */
    private static final String MISSING_MESSAGE_MARKER = " MISSING "; 
    
    public static final String MSG_KEY_ERROR_OCCURRED = "error_occurred";

    public static final String MSG_KEY_COULD_NOT_FIND = "could_not_find";

    public static final String MSG_KEY_GENERAL_TASK_CREATED = "general_task_created";
    
    private static final long serialVersionUID = 2851383970872236227L;

    @Inject
    protected FacesContext context;

    /**
     * Called by the session listener when a session starts; the call creates this session's
     * instance so later requests find it ready.
     */
    public void init() {
    }

    public void navigateToPage(String page) {
        ExternalContext ec = context.getExternalContext();
        try {
            // The path gets the "/admin" prefix and the redirect flag added here, so callers pass
            // a path like "/content/index.xhtml" without either.
            ec.redirect("/admin" + page + "?faces-redirect=true");
        } catch (IOException e) {
            // A failed redirect turns into a queued error message and is not thrown to the caller.
            displayErrorOccuredMessage();
        }
    }

    public void invalidateSession() {
        context.getExternalContext().invalidateSession();
    }

    public void displayErrorOccuredMessage() {
        addGlobalMessageToContext(MSG_KEY_ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
    }

    public void displayGeneralTaskCreatedMessage() {
        addGlobalMessageToContext(MSG_KEY_GENERAL_TASK_CREATED, FacesMessage.SEVERITY_INFO);
    }

    public void displayCouldNotFindMessage() {
        addGlobalMessageToContext(MSG_KEY_COULD_NOT_FIND, FacesMessage.SEVERITY_WARN);

    }

    public void displayGeneralModificationsSavedMessage() {
        addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
    }

    public void displayObjectDeletedMessage() {
        addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);
    }

    public void addGlobalMessageToContext(String msgKey,
            FacesMessage.Severity level) {
        // An empty parameter array means the placeholder loop below does nothing.
        addGlobalMessageToContext(msgKey, new String[0], level);
    }

    @SuppressWarnings("unchecked")
    public void addGlobalMessageToContext(String msgKey,
            String[] paramValues, FacesMessage.Severity level) {
        String summary = getLocalizedMessage(msgKey);

        // Each "{i}" is swapped for paramValues[i]. The text "Could not find {0}" with {"device"}
        // becomes "Could not find device". Placeholders with no matching value stay as they are.
        for (int i = 0; i < paramValues.length; i++) {
            summary = summary.replace("{" + i + "}", paramValues[i]);
        }

        // Messages are kept in the session map and not in the FacesContext, so they outlive the
        // current request, for example across the redirect that navigateToPage sends.
        Map<String, Object> sessionMap = context.getExternalContext()
                .getSessionMap();
        Map<String, FacesMessage> messages = (Map<String, FacesMessage>) sessionMap
                .get("GLOBAL_MESSAGE_LISTENER");
        // The map is created on first use and stored once, and later calls add to the same map.
        if (messages == null) {
            messages = new HashMap<String, FacesMessage>();
            sessionMap.put("GLOBAL_MESSAGE_LISTENER", messages);
        }
        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);
        // Keyed by message key, so a second message with the same key in one session replaces the
        // first instead of showing twice.
        messages.put(msgKey, msg);
    }

    /**
     * Adds an error message to the component with the given id.
     * The message is looked up in the messages resource bundle.
     *
     * @param componentId
     * @param msgKey
     */
    public void addErrorToComponent(String componentId, String msgKey) {
        addErrorToComponent(componentId, msgKey, new String[0]);
    }

    /**
     * Adds an error message to the component with the given id.
     * The message is looked up in the messages resource bundle.
     *
     * @param componentId
     * @param msgKey
     * @param paramValues
     */
    public void addErrorToComponent(String componentId, String msgKey, String[] paramValues) {
        String summary = getLocalizedMessage(msgKey);

        for (int i = 0; i < paramValues.length; i++) {
            summary = summary.replace("{" + i + "}", paramValues[i]);
        }

        // componentId must name a UIInput in the current view. The cast is not checked, and a
        // missing component makes the next line fail.
        UIInput input = ((UIInput) context.getViewRoot().findComponent(componentId));
        input.setValid(false);

        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(FacesMessage.SEVERITY_ERROR);
        // Attached under the client id so that a message tag for this input shows it next to the
        // field.
        context.addMessage(input.getClientId(), msg);
    }

    /**
     * Marks the component with the given id as a required field left empty.
     */
    public void addRequiredErrorToComponent(String componentId) {
        addErrorToComponent(componentId, "javax.faces.component.UIInput.REQUIRED");
    }

    /**
     * Marks the component with the given id valid again and drops its submitted value, so the next
     * render shows the model value.
     */
    public void removeErrorFromComponent(String componentId) {
        UIInput input = ((UIInput) context.getViewRoot().findComponent(componentId));
        input.setValid(true);
        input.setLocalValueSet(false);
        input.setSubmittedValue(null);
    }

    public String getLocalizedMessage(String messageKey) {
        Locale locale = context.getViewRoot().getLocale();
        // The bundle is chosen by the view root's locale, so the text follows the language of the
        // current view.
        ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE,
                locale);
        String msg = "";
        try {
            msg = bundle.getObject(messageKey).toString();
        } catch (MissingResourceException e) {
            msg = MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
        }
        return msg;
    }


    public String getRequestParameter(String key) {
        HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
        return request.getParameter(key);
    }

    public Long getRequestParameterAsLong(String key) {
        try {
            // Long.valueOf throws on a missing parameter (null) and on text that is not a number,
            // so both give null here.
            return Long.valueOf(getRequestParameter(key));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean getRequestParameterAsBoolean(String key) {
        return BooleanParser.isValueTrue(getRequestParameter(key));
    }


    public FacesContext getFacesContext() {
        return context;
    }
}
