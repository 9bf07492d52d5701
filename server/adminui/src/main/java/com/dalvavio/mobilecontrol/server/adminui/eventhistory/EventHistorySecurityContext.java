package com.dalvavio.mobilecontrol.server.adminui.eventhistory;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.SecurityContext;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * The security context for the eventHistory pages.
 * 
 * 
 */
@RequestScoped
@Named("eventHistorySecurityContext")
public class EventHistorySecurityContext extends SecurityContext {

    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 6365259567328235046L;

    /**
     * Checks, if the session belongs to a user having the right to view the
     * eventHistorys.
     * 
     * @return Has the session belongs to a user having the right to view the
     * eventHistorys.
     */
    public boolean hasEventHistoryBrowseRight() {
        // Each check passes a fixed right name to the inherited hasUserSufficientRights. Because
        // the bean is request scoped, rights are evaluated again on every request.
        return hasUserSufficientRights("EVENTHISTORY_BROWSE");
    }

    /**
     * Checks, if the session belongs to a user having the right to export the
     * eventHistorys.
     * 
     * @return If session belongs to a user having the right to export the
     * eventHistorys.
     */
    public boolean hasEventHistoryExportRight() {
        return hasUserSufficientRights("EVENTHISTORY_EXPORT");
    }
    
    /**
     * Checks whether the session user holds EVENTHISTORY_ACKNOWLEDGE. EventHistoryListManager
     * requires this right before acknowledging events or enabling the acknowledge buttons.
     */
    public boolean hasEventHistoryAcknowledgeRight() {
    	return hasUserSufficientRights("EVENTHISTORY_ACKNOWLEDGE");
    }
    
    /**
     * Checks, if the session belongs to a user having the right to update the
     * eventHistory email settings.
     * 
     * @return If the session belongs to a user having the right to update the
     * eventHistory email settings.
     */
    public boolean hasEventHistoryEmailSettingsUpdateRight() {
        return hasUserSufficientRights("EVENTHISTORY_EMAIL_SETTINGS_UPDATE");
    }
    
}
