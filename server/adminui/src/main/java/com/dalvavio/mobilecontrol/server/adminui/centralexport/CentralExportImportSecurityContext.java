package com.dalvavio.mobilecontrol.server.adminui.centralexport;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.SecurityContext;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * The security context for the pages that export a customer to Dalvavio Central and import it
 * there.
 */
@RequestScoped
@Named("centralExportImportSecurityContext")
public class CentralExportImportSecurityContext extends SecurityContext {

    private static final long serialVersionUID = -2186360921489150475L;

    public boolean hasExportRight() {
        return hasUserSufficientRights("CENTRAL_MIGRATION_EXPORT");
    }

    public boolean hasImportRight() {
        return hasUserSufficientRights("CENTRAL_MIGRATION_IMPORT");
    }
}
