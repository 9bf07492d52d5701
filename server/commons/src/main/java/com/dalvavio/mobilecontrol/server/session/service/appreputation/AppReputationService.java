/*
 * Handles app reputation entries for the customer selected in the current session, passing most
 * work to the injected DAO. Listing and lookup add the session's customer id. Deleting records the
 * logged-in user name, while saving takes its modifier name from the caller. New entries are built
 * in memory by create and must be passed to save to be persisted. The reference methods combine
 * two DAO sources, general profile references and iOS network usage rules, so callers see one
 * total or one list.
 */
package com.dalvavio.mobilecontrol.server.session.service.appreputation;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppReputationService implements Serializable {

    private static final long serialVersionUID = -433327076490332736L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private AppReputationDAO appReputationDAO;

    // Filters by both the session's current customer id and the given platform.
    public List<AppReputation> listByPlatform(OsPlatform osPlatform) {
        return appReputationDAO.list(sessionInformation.getCurrentCustomerId(), osPlatform);
    }

    // The lookup is keyed by the current customer id as well as the entry id. The varargs name
    // related collections for the DAO to fetch along with the entry.
    public AppReputation get(Long appReputationId, Object... collectionsToFetch) {
        return appReputationDAO.find(appReputationId, sessionInformation.getCurrentCustomerId(), collectionsToFetch);
    }

    // The modifier name comes from the caller. Delete, by contrast, takes the name from the
    // session.
    public void save(AppReputation appRep, String modifier)
            throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException {
        appReputationDAO.save(appRep, modifier);
    }

    public void delete(AppReputation appReputation)
            throws AppReputationIsAssignedToProfileException, AppReputationIsAssignedToComplianceCriteriaSetException {
        // The two checked exceptions let the DAO refuse deletion while profiles or compliance
        // criteria sets still use the entry.
        appReputationDAO.delete(appReputation, sessionInformation.getLoggedInUserName());
    }

    // Builds an unsaved entry without calling the DAO. The current customer is both the owner and
    // the only assigned customer, and the size starts at 0.
    public AppReputation create(OsPlatform platform) {
        Customer currentCustomer = sessionInformation.getCurrentCustomer();
        AppReputation appReputation = new AppReputation();
        appReputation.setCustomer(currentCustomer);
        Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(currentCustomer);
        appReputation.setAssignedCustomers(assignedCustomers);

        appReputation.setPlatform(platform);
        appReputation.setSize(0L);
        return appReputation;
    }

    public int countProfileReferences(AppReputation appReputation) {
        // Adds the two DAO counts. For example, 2 profile references plus 1 iOS network usage rule
        // reference gives 3.
        return appReputationDAO.countProfileReferences(appReputation) + appReputationDAO.countProfileReferencesForIosNetworkUsageRules(appReputation);
    }

    public List<ManagedObject> selectProfileReferences(AppReputation appReputation) {
        // The iOS rule references are appended to the list the DAO returns, so that list must
        // accept additions.
        List<ManagedObject> tmpList = appReputationDAO.selectProfileReferences(appReputation);
        tmpList.addAll(appReputationDAO.selectProfileReferencesForIosNetworkUsageRules(appReputation));
        return tmpList;
    }

    public List<ComplianceCriteriaSet> selectComplianceCriteriaSetReferences(AppReputation appReputation) {
        // Unlike the profile methods, this uses a single DAO query with no second source.
        return appReputationDAO.selectComplianceCriteriaSetReferences(appReputation);
    }
}
