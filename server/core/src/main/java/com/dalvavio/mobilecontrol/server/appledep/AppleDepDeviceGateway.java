/*
 * Stores Apple DEP device records and related customer data through a container-managed
 * EntityManager, and each method's transaction attribute decides whether it joins, starts or
 * avoids a transaction, with NOT_SUPPORTED as the class default. Reads use whatever transaction
 * the caller has, while save, delete and profile assignment need one. save queries for the serial
 * number to choose between insert and update and sets the matching audit fields.
 * assignProfileToDevices resolves a profile by UUID and rewrites the profile fields of every
 * matching device, and removeProfileFromDevices reuses it with a null UUID.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Gateway used by the {@link AppleDepDeviceService} to open transactions
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class AppleDepDeviceGateway implements Serializable {

  private static final long serialVersionUID = -1543347858841761884L;

  // Container-injected persistence context shared by all methods; entities it returns stay managed
  // only while a transaction is active.
  @PersistenceContext
  private EntityManager em;

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public AppleDepDevice findBySerialNumber(String serialNumber) {
    // A null serial number returns null without touching the database, because EntityManager.find
    // rejects a null primary key.
    if (serialNumber != null) {
      // Looked up by primary key, so the serial number is the entity's id.
      return em.find(AppleDepDevice.class, serialNumber);
    } else {
      return null;
    }
  }

  public List<AppleDepDevice> list(Long customerId) throws PersistenceOperationException, ConcurrentModificationException {
    TypedQuery<AppleDepDevice> tq = em.createNamedQuery("AppleDepDevice.selectAllByCustomerId", AppleDepDevice.class);
    tq.setParameter("param1", customerId);
    return tq.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void save(AppleDepDevice appleDepDevice, String modifier) {
    // New versus existing is decided by a query, not by em.contains, so a freshly built entity
    // whose serial number already exists is merged instead of inserted.
    if (this.isNewEntity(appleDepDevice.getSerialNumber())) {
      appleDepDevice.setInsertedBy(modifier);
      appleDepDevice.setInsertDate(new Date());
      // merge returns a managed copy that is not kept, so after an update the argument itself
      // stays unmanaged.
      em.persist(appleDepDevice);
    } else {
      appleDepDevice.setUpdatedBy(modifier);
      appleDepDevice.setUpdateDate(new Date());
      em.merge(appleDepDevice);
    }
  }

  // save calls this through this, not through the container, so the attribute is not applied and
  // the query runs in save's transaction.
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  protected boolean isNewEntity(String serialNumber) {
    TypedQuery<AppleDepDevice> tq = em.createNamedQuery("AppleDepDevice.getBySerialNumber", AppleDepDevice.class);
    tq.setParameter("param1", serialNumber);
    // True only when no row carries this serial number.
    return tq.getResultList().isEmpty();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  protected List<AppleDepDevice> listBySerialNumbers(List<String> serialNumbers) {
    TypedQuery<AppleDepDevice> tq = em.createNamedQuery("AppleDepDevice.selectAllBySerialNumbers", AppleDepDevice.class);
    tq.setParameter("param1", serialNumbers);
    return tq.getResultList();
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void delete(AppleDepDevice appleDepDevice, String modifier) {
    // refresh needs a managed instance and reloads its state from the database, so callers must
    // pass an entity managed in the current transaction, such as one from findBySerialNumber
    // inside that transaction.
    em.refresh(appleDepDevice);
    appleDepDevice.setUpdatedBy(modifier);
    appleDepDevice.setUpdateDate(new Date());
    em.remove(appleDepDevice);
  }

  // Bulk JPQL delete in its own transaction that commits independently of the caller; it bypasses
  // the persistence context and returns the number of rows removed.
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public int deleteAllForCustomer(Customer customer) {
    Query query = em.createNamedQuery("AppleDepDevice.deleteAllByCustomerId");
    query.setParameter("param1", customer.getCustomerId());
    return query.executeUpdate();
  }

  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public Customer loadCustomer(Long customerId) {
    // Within the caller's transaction the returned Customer is managed, so changes made to it are
    // written at commit; the service stores its cursors this way.
    return em.find(Customer.class, customerId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void assignProfileToDevices(String depProfileUuid, List<String> serialNumbersDepDevices, String modifier) {
    AppleDepProfile appleDepProfile = null;
    // A null or unknown UUID leaves the profile null, which clears the profile link on every
    // listed device; if several profiles match, the first is used.
    if (depProfileUuid != null) {
      TypedQuery<AppleDepProfile> tq = em.createNamedQuery("AppleDepProfile.getByUUID", AppleDepProfile.class);
      tq.setParameter("param1", depProfileUuid);
      List<AppleDepProfile> resultList = tq.getResultList();
      if (!resultList.isEmpty()) {
        appleDepProfile = resultList.get(0);
      }
    }
    for (AppleDepDevice depDevice : this.listBySerialNumbers(serialNumbersDepDevices)) {
      depDevice.setDepProfile(appleDepProfile);
      // With a profile found, status becomes "assigned" and the assign time becomes now; with
      // none, status becomes "removed" and the assign time null; the push time is reset in both
      // cases.
      String profileStatus = appleDepProfile == null ? "removed" : "assigned";
      Date profileAssignTime = appleDepProfile == null ? null : new Date();
      depDevice.setProfileStatus(profileStatus);
      depDevice.setProfileAssignTime(profileAssignTime);
      depDevice.setProfilePushTime(null);
      depDevice.setUpdatedBy(modifier);
      depDevice.setUpdateDate(new Date());
      em.merge(depDevice);
    }
  }

  // The inner call goes through this, so assignProfileToDevices' REQUIRED attribute is not applied
  // and all updates run in this new transaction.
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void removeProfileFromDevices(List<String> serialNumbersDepDevices, String modifier) {
    this.assignProfileToDevices(null, serialNumbersDepDevices, modifier);
  }

  // Upsert keyed by customer id and property key: an existing property gets only its value
  // replaced and keeps its type.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void setCustomerProperty(Long customerId, String propKey, String propValue) {
    CustomerPropertyPK id = new CustomerPropertyPK();
    id.setCustomerId(customerId);
    id.setPropertyKey(propKey);
    CustomerProperty prop = em.find(CustomerProperty.class, id);
    if (prop == null) {
      prop = new CustomerProperty();
      // getReference sets the foreign key without loading the customer, so an unknown customer id
      // only fails when the row is flushed.
      prop.setCustomer(em.getReference(Customer.class, customerId));
      prop.setValue(propValue);
      prop.setPropertyKey(propKey);
      prop.setType(CustomerPropertyType.internal);
      em.persist(prop);
    } else {
      prop.setValue(propValue);
      em.merge(prop);
    }
  }
}
