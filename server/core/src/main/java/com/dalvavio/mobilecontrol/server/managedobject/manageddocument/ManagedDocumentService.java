/*
 * Fronts the document gateway and list for the current session, taking the customer id and user
 * name from SessionInformation so callers pass only the document. Collection reads go to
 * ManagedDocumentList and single lookups to the gateway. Writes also go to the gateway, and save
 * first passes through ChecksumCalculatorInterceptor. create builds an unsaved document owned by
 * and assigned to the session's customer. destroy shuts down the base service and then the
 * gateway's persistence context.
 */
package com.dalvavio.mobilecontrol.server.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.ChecksumCalculatorInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;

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
 * <p>ManagedDocumentService class.</p>
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class ManagedDocumentService extends AbstractProfileService<ManagedDocument> implements Serializable {

    private static final long serialVersionUID = 7836566357295074293L;

    @Inject
    private SessionInformation sessionInformation;

    @EJB
    private ManagedDocumentGateway managedDocumentGateway;

    @Inject
    private ManagedDocumentList managedDocumentList;

    /** {@inheritDoc} */
    @Override
    public List<ManagedDocument> list() throws PersistenceOperationException, ConcurrentModificationException {
        // Scoped to the session's customer, so callers cannot list another customer's documents
        // through this method.
        return managedDocumentList.list(sessionInformation.getCustomerId());
    }
    
    /**
     * <p>listCategoriesByCustomer.</p>
     *
     * @return a {@link java.util.List} object.
     * @throws com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException if any.
     * @throws com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException if any.
     */
    public List<String> listCategoriesByCustomer() throws PersistenceOperationException, ConcurrentModificationException {
        // Uses the same session customer id as list, so the categories match the documents that
        // list returns.
        return managedDocumentList.listCategoriesByCustomer(sessionInformation.getCustomerId());
    }

    /** {@inheritDoc} */
    @Override
    public ManagedDocument get(final Long id) throws ObjectNotFoundException, PersistenceOperationException, ConcurrentModificationException, NonUniqueException {
        // The session's customer id is passed as the second query parameter, so the lookup depends
        // on both the id and the current customer.
        return managedDocumentGateway.find(id, sessionInformation.getCustomerId());
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final ManagedDocument document) throws ConcurrentModificationException, PersistenceOperationException, NonUniqueException,
            ManagedObjectHasAssignedObjectsException, ManagedObjectPartOfTaskBundleException {
        // The modifier comes from the session user name here, while save takes it from the caller.
        managedDocumentGateway.delete(document, sessionInformation.getUserName());
    }

    /** {@inheritDoc} */
    @Interceptors({ ChecksumCalculatorInterceptor.class })
    @Override
    public void save(final ManagedDocument document, final String modifier) throws ConcurrentModificationException, PersistenceOperationException,
            NoSuchAlgorithmException, NonUniqueException {
        // Runs after the checksum interceptor declared above, then in the gateway's own new
        // transaction.
        managedDocumentGateway.save(document, modifier);
    }
    
    /**
     * <p>create.</p>
     *
     * @return a new document for the current customer.
     */
    public ManagedDocument create() {
    	ManagedDocument document = new ManagedDocument();
    	
        // The owning customer is the session's current customer; the revision entity maps this
        // relation as not updatable after insert.
        document.setCustomer(sessionInformation.getCurrentCustomer());
        
        // A fresh mutable list holding only the current customer, so the document starts out
        // assigned to its owner.
        final List<Customer> assignedCustomers = new ArrayList<Customer>();
        assignedCustomers.add(sessionInformation.getCurrentCustomer());
        document.setAssignedCustomers(assignedCustomers);
  
        // An empty list rather than null, because the revision constructor copies the OS list with
        // new ArrayList, which throws on null.
        document.setOss(new ArrayList<>());
        
        // No id or revision is set, so the gateway's save takes its insert branch and starts this
        // document at revision 0.
        document.setManagedObjectType(ManagedObjectType.managedDocument);

        return document;
    }

    /** {@inheritDoc} */
    @PreDestroy
    @Override
    public void destroy() {
        // Base cleanup runs first; the gateway call comes last because its @Remove method ends
        // that stateful bean.
        super.destroy();
        managedDocumentGateway.destroy();
    }
}
