/*
 * Checks every request to the admin UI servlet against a fixed table of page prefixes, each paired
 * with the one role a user must hold to open that page. doFilter builds the request path and runs
 * it through isAllowed once per prefix-and-role pair, in order. The first pair whose prefix
 * matches, where the user lacks the role, ends the request with HTTP 403 and an info log entry. A
 * path that matches no prefix, or whose role is held, goes on down the chain unchanged.
 */
package com.dalvavio.mobilecontrol.server.adminui.filter;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

/**
 * The filter is bound both to the named Faces servlet and to the "*" URL pattern.
 */
@WebFilter(servletNames = {"ADMINUI Faces Servlet"}, filterName = "RoleRightSecurityFilter", urlPatterns = "*")
public class RoleRightSecurityFilter implements Filter {

    @Inject
    private Logger logger;

    // Nothing to prepare; the only state is the injected logger.
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest req = (HttpServletRequest) request;
        boolean error = false;
        // Appending the path info covers servlets mapped by prefix, where the page part sits in
        // getPathInfo. With servlet path "/content/news/news.xhtml" and null path info, path is
        // that string unchanged.
        final String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        // isAllowed returns true for any non-matching prefix, so only a matching pair can fail,
        // and the else-if chain stops at the first failure. A page gets no role check here unless
        // it has its own entry. Pages that share a role, such as taskview.xhtml and
        // showArchive.xhtml with TRANSITION_BROWSE, each still need a separate pair.
        if (!isAllowed(path, "/content/reports/listReports.xhtml", "REPORTS_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/taskview/taskview.xhtml", "TRANSITION_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/taskview/showArchive.xhtml", "TRANSITION_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/taskview/showHistory.xhtml", "TRANSITIONHISTORY_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/devices/listDevices.xhtml", "DEVICE_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/devicegroups/listDeviceGroups.xhtml", "DEVICEGROUP_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/internalusers/listInternalUsers.xhtml", "INTERNAL_USER_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/internalusers/importInternalUsers.xhtml", "INTERNAL_USER_IMPORT",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/internalusers/listInternalGroups.xhtml", "INTERNAL_USER_BROWSE",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/externalusers/listExternalUsers.xhtml", "EXTERNAL_USER_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/android/listProfiles.xhtml", "ANDROID_PROFILE_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/android/uninstallProfile.xhtml", "ANDROID_PROFILE_UNINSTALL",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/android/transferProfile.xhtml", "ANDROID_PROFILE_TRANSFER",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/ios/listProfiles.xhtml", "IPHONE_PROFILE_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/ios/uninstallProfile.xhtml", "IPHONE_PROFILE_UNINSTALL",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/ios/transferProfile.xhtml", "IPHONE_PROFILE_TRANSFER",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/winphone/listProfiles.xhtml", "WINDOWS_PHONE_PROFILE_BROWSE",
                req)) {
            error = true;
        } else if (!isAllowed(path, "/content/profiles/winphone/transferProfile.xhtml",
                "WINDOWS_PHONE_PROFILE_TRANSFER", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/taskbundle/listTaskBundles.xhtml", "TASKBUNDLE_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/appmanagement/listApplications.xhtml", "SOFTWARE_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/appmanagement/installApp.xhtml", "SOFTWARE_INSTALL", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/appmanagement/uninstallApp.xhtml", "SOFTWARE_UNINSTALL", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/manageddocuments/listManagedDocuments.xhtml",
                "MANAGED_DOCUMENTS_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/compliance/listComplianceCriteriaSets.xhtml",
                "COMPLIANCECRITERIASET_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/adminusers/listAdminUsers.xhtml", "USER_BROWSE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/settings/ssp/showSettings.xhtml", "UPDATE_SSP_SETTINGS", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/settings/system_setup/showSettings.xhtml", "SYSTEM_SETUP_USAGE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/health/showHealth.xhtml", "HEALTH_USAGE", req)) {
            error = true;
        } else if (!isAllowed(path, "/content/news/news.xhtml", "NEWS_BROWSE", req)) {
            error = true;
        }

        // Returning right after sendError keeps chain.doFilter from running. Without it, the
        // servlet would still render the page onto a response that has already been committed.
        if (error) {
            // The log uses the full request URL, including scheme and host, rather than the path
            // that was compared.
            final String url = ((HttpServletRequest) request).getRequestURL().toString();
            logger.info("rejecting attempt to access \"" + url + "\" from, user has insufficient rights");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // proceed with the next filter (or the servlet)
        chain.doFilter(request, response);

    }

    // Denies only when path starts with pagePath and the user is not in userRole; every other path
    // yields true, whatever the user's roles. For example, path "/content/health/showHealth.xhtml"
    // without HEALTH_USAGE gives false. "/content/news/news.xhtml" tested against the health
    // prefix gives true. Because the match is startsWith, any longer path beginning with pagePath
    // is also covered.
    private boolean isAllowed(final String path, final String pagePath, final String userRole, final HttpServletRequest req) {
        boolean allowed = true;
        if (path.startsWith(pagePath) && (!req.isUserInRole(userRole))) {
            allowed = false;
        }
        return allowed;
    }

}
