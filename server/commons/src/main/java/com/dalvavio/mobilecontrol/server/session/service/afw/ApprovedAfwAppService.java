package com.dalvavio.mobilecontrol.server.session.service.afw;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWAppLicenseInformation;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppDAO;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Approved Android for Work apps of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class ApprovedAfwAppService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private ApprovedAfwAppDAO approvedAfwAppDAO;

    @Inject
    private AndroidForWorkConnectionManager connectionManager;

    public List<ApprovedAfwApp> list() {
        return approvedAfwAppDAO.listByCustomer(sessionInformation.getCurrentCustomerId());
    }

    /** The app with the given id, if it belongs to the current customer. */
    public ApprovedAfwApp get(Long managedObjectId, Object... collectionsToFetch)
            throws PersistenceOperationException, ObjectNotFoundException {
        return approvedAfwAppDAO.getByIdWithOwnerCheck(managedObjectId, sessionInformation.getCurrentCustomerId(),
                collectionsToFetch);
    }

    public ApprovedAfwApp save(ApprovedAfwApp app, String modifier) {
        return approvedAfwAppDAO.save(app, modifier);
    }

    public List<String> listApprovedAfwAppCategorySuggestions(String query) {
        return approvedAfwAppDAO.listApprovedAfwAppCategorySuggestions(sessionInformation.getCurrentCustomerId(), query);
    }

    /** Starts reloading the approved apps from Google, unless the last run is too recent. */
    public void synchronizeApprovedApps() {
        connectionManager.refreshApprovedAfwApps(sessionInformation.getCurrentCustomerId());
    }

    /** Starts rebuilding the Play Store layout, unless the last run is too recent. */
    public void updatePlaystoreLayout() {
        connectionManager.updateStoreLayout(sessionInformation.getCurrentCustomerId());
    }

    public void changeAppLicenseAssignment(String productId, List<String> userIdsToUnassign,
            List<String> userIdsToAssign) throws IOException {
        connectionManager.changeAppLicenseAssignment(sessionInformation.getCurrentCustomerId(), productId,
                userIdsToUnassign, userIdsToAssign);
    }

    /** The app's licenses and the users they are assigned to, as Google reports them. */
    public AFWAppLicenseInformation getAfwAppLicenseInformation(String productId) throws IOException {
        return connectionManager.getAfwAppLicenseInformation(sessionInformation.getCurrentCustomerId(), productId);
    }
}
