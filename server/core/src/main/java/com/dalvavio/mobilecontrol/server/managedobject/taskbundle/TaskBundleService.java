/*
 * CDI facade that ties task bundle operations to the current session. Reads pass the session's
 * customer id; delete and duplicate pass the session user name. Persistence goes to
 * TaskBundleGateway or TaskBundleList. create only builds an unsaved bundle in memory, save stores
 * it through the gateway, and destroy clears the gateway's persistence context when this bean is
 * disposed.
 */
package com.dalvavio.mobilecontrol.server.managedobject.taskbundle;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Dependent scope gives each injection point its own instance, whose PreDestroy runs when the
 * owning bean is destroyed.
 */
@Dependent
@Default
@TaskBundleServiceQualifier
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class TaskBundleService implements Serializable {

    private static final long serialVersionUID = -5357676965392423845L;

    @Inject
    private SessionInformation sessionInformation;

    @EJB
    private TaskBundleGateway taskBundleGateway;

    @Inject
    private TaskBundleList taskBundleList;

    public List<TaskBundle> list() throws PersistenceOperationException, ConcurrentModificationException {
        return taskBundleList.list(sessionInformation.getCustomerId());
    }

    public List<TaskBundle> list(OsPlatform platform)
            throws PersistenceOperationException, ConcurrentModificationException {
        return taskBundleList.list(sessionInformation.getCustomerId(), platform);
    }

    public List<TaskBundle> listForCompliance(OsPlatform platform, Boolean usableAsComplianceAction)
            throws PersistenceOperationException, ConcurrentModificationException {
        return taskBundleList.listForCompliance(sessionInformation.getCustomerId(), platform,
                usableAsComplianceAction);
    }

    public TaskBundle get(Long id) throws ObjectNotFoundException, PersistenceOperationException,
            ConcurrentModificationException, NonUniqueException {
        // The customer id comes from the session, not the caller. The gateway's find throws rather
        // than returning null when no single row matches.
        return taskBundleGateway.find(id, sessionInformation.getCustomerId());
    }

    public void delete(TaskBundle taskBundle)
            throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException,
            ManagedObjectPartOfTaskBundleException, ManagedObjectHasAssignedObjectsException {
        taskBundleGateway.delete(taskBundle, sessionInformation.getUserName());
    }

    public List<ComplianceCriteriaSet> getListOfComplianceCriteriaSetReferences(TaskBundle taskBundle) {
        return taskBundleGateway.getListOfComplianceCriteriaSetReferences(taskBundle);
    }

    public List<Customer> getListOfSSPCustomerReferences(TaskBundle taskBundle) {
        return taskBundleGateway.getListOfSSPCustomerReferences(taskBundle);
    }

    // ChecksumCalculatorInterceptor wraps this call. Uniqueness is checked once here, outside a
    // transaction, and again inside the gateway's REQUIRES_NEW save. Unlike delete and duplicate,
    // the modifier comes from the caller rather than the session.
    @Interceptors({ ChecksumCalculatorInterceptor.class })
    public void save(TaskBundle taskBundle, String modifier) throws ConcurrentModificationException,
            NonUniqueException, PersistenceOperationException, NoSuchAlgorithmException {

        taskBundleGateway.validateUniqueness(taskBundle);

        taskBundleGateway.save(taskBundle, modifier);
    }

    @PreDestroy
    public void destroy() {
        taskBundleGateway.destroy();
    }

    // A new bundle starts owned by and assigned to the session customer, with an empty Os list. At
    // least one Os must be added before save, because the uniqueness query reads the first one.
    public TaskBundle create() {
        TaskBundle taskBundle = new TaskBundle();
        taskBundle.setCustomer(sessionInformation.getCurrentCustomer());
        List<Customer> assignedCustomers = new ArrayList<Customer>();
        assignedCustomers.add(sessionInformation.getCurrentCustomer());
        taskBundle.setAssignedCustomers(assignedCustomers);
        taskBundle.setOss(new ArrayList<>());

        return taskBundle;
    }

    // The copy goes to the session customer, who may differ from the original's owner, and is
    // stamped with the session user name.
    public TaskBundle duplicate(TaskBundle original)
            throws NoSuchAlgorithmException, NonUniqueException, IOException, EncryptionException,
            PersistenceOperationException, ConcurrentModificationException {
        return taskBundleGateway.duplicate(original, sessionInformation.getCustomerId(),
                sessionInformation.getUserName());
    }
}
