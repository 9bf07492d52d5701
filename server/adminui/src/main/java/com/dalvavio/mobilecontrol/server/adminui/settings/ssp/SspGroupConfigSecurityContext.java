/*
 * Answers, per request, whether the current user may browse, show, create, edit or delete SSP
 * group configurations and text templates. Every check passes the same right name and the caller's
 * methodCallByUi flag unchanged to SecurityUtilities.hasUserSufficientRights and returns its
 * answer. For a given user and flag the checks therefore differ only in their names, which lets
 * pages pick a check per action.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.ssp;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * The security context for the SSP group configuration and text template pages. They are SSP settings, so each
 * check asks for the right of the SSP settings, UPDATE_SSP_SETTINGS.
 */
@RequestScoped
@Named("sspGroupConfigSecurityContext")
public class SspGroupConfigSecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every check below uses this value, so changing it moves all ten actions to another right at
     * once.
     */
    private static final String RIGHT = "UPDATE_SSP_SETTINGS";

    /**
     * methodCallByUi is handed on untouched; what it changes is decided inside SecurityUtilities.
     */
    public boolean checkGroupConfigSettingsBrowse(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkGroupConfigSettingsShow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkGroupConfigSettingsCreate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkGroupConfigSettingsEdit(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkGroupConfigSettingsDelete(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    /**
     * Text template checks use the same right as the group configuration checks. A user who may
     * edit group configurations may therefore also delete text templates.
     */
    public boolean checkTextTemplateBrowse(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkTextTemplateShow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkTextTemplateCreate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkTextTemplateEdit(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }

    public boolean checkTextTemplateDelete(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(RIGHT, methodCallByUi);
    }
}
