/*
 * Stores, looks up and copies Windows desktop profile entities for a stateful bean that keeps an
 * extended persistence context across calls. Methods run without a transaction unless marked
 * otherwise; save and duplicate each open a new one. save tells inserts from updates by whether an
 * id is present, bumps the revision, and records the revision through the handler bean. duplicate
 * copies the profile's fields, decrypts its stored config with the source customer's key, gives
 * every payload a new random UUID by reflection, re-encrypts the config with the target customer's
 * key, and persists the copy. The entity manager and handler bean come in through setters, and
 * destroy clears the context when the bean is removed.
 */
package com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractManagedObjectGateway;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.ProfileGatewayInterface;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Payload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class WindowsDesktopProfileGateway extends AbstractManagedObjectGateway<WindowsDesktopProfile> implements Serializable, ProfileGatewayInterface<WindowsDesktopProfile> {

  private static final long serialVersionUID = 3970383292461147214L;

  @Inject
  private Logger logger;

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  // Setter injection of an extended context keeps loaded entities managed between calls of this
  // stateful bean. The update branch of save issues no persist or merge, so its changes reach the
  // database only if the entity is managed by this context.
  @PersistenceContext(type = PersistenceContextType.EXTENDED)
  public void setEm(EntityManager em) {
    this.em = em;
  }

  @Inject
  public void setManagedObjectHandlerBean(ManagedObjectHandlerBean managedObjectHandlerBean) {
    this.managedObjectHandlerBean = managedObjectHandlerBean;
  }

  // Runs the same name-and-version named-query check that save and duplicate run first, so callers
  // can test a profile before saving it.
  public void validateUniqueness(WindowsDesktopProfile windowsDesktopProfile) {
    validateUniqueness(em, windowsDesktopProfile, WindowsDesktopProfile.class, "WindowsDesktopProfile.get_by_name_version");
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void save(WindowsDesktopProfile windowsDesktopProfile, String modifier) {
    validateUniqueness(em, windowsDesktopProfile, WindowsDesktopProfile.class, "WindowsDesktopProfile.get_by_name_version");
    if (windowsDesktopProfile.getManagedObjectId() == null) {
      logger.info("saving new " + windowsDesktopProfile);
      windowsDesktopProfile.setInsertedBy(modifier);
      windowsDesktopProfile.setRevision(0L);
      em.persist(windowsDesktopProfile);
      managedObjectHandlerBean.createPersistRevision(windowsDesktopProfile);
    } else {
      logger.info("updating " + windowsDesktopProfile);
      windowsDesktopProfile.setUpdateDate(new Date());
      windowsDesktopProfile.setUpdatedBy(modifier);
      windowsDesktopProfile.setRevision(windowsDesktopProfile.getRevision() + 1);
      managedObjectHandlerBean.createUpdateRevision(windowsDesktopProfile);
    }
  }

  // Matches on both the profile id and the customer id. getSingleResult throws when no row matches
  // and when more than one does, so callers get no null.
  public WindowsDesktopProfile find(Long managedObjectId, Long customerId) {
    TypedQuery<WindowsDesktopProfile> tq = em.createNamedQuery("WindowsDesktopProfile.get", WindowsDesktopProfile.class);
    tq.setParameter("param1", managedObjectId);
    tq.setParameter("param2", customerId);
    return tq.getSingleResult();
  }

  // Same lookup and exceptions as find, but through the named query for profiles the customer
  // owns.
  public WindowsDesktopProfile findOwnedProfile(Long managedObjectId, Long customerId) {
    TypedQuery<WindowsDesktopProfile> tq = em.createNamedQuery("WindowsDesktopProfile.get_owned", WindowsDesktopProfile.class);
    tq.setParameter("param1", managedObjectId);
    tq.setParameter("param2", customerId);
    return tq.getSingleResult();
  }

  @Remove
  @Override
  public void destroy() {
    em.clear();
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public WindowsDesktopProfile duplicate(WindowsDesktopProfile original, Long customerId, String modifier) throws NoSuchAlgorithmException, IOException, EncryptionException {
    // getReference yields a proxy for the target customer without loading its row.
    Customer customer = em.getReference(Customer.class, customerId);
    WindowsDesktopProfile duplicate = new WindowsDesktopProfile();
    duplicate.setName("Copy of " + original.getName());
    duplicate.setCustomer(customer);
    duplicate.setDescription(original.getDescription());
    duplicate.setManagedObjectType(original.getManagedObjectType());
    duplicate.setVersion(original.getVersion());
    duplicate.setInsertedBy(modifier);
    duplicate.setInsertDate(new Date());
    duplicate.setInsertedBy(modifier);
    validateUniqueness(em, duplicate, WindowsDesktopProfile.class, "WindowsDesktopProfile.get_by_name_version");
    List<Customer> customers = new ArrayList<Customer>();
    customers.add(customer);
    duplicate.setAssignedCustomers(customers);

    // The OS entities themselves are attached to the copy, not cloned.
    for (Os os : original.getOss()) {
      duplicate.addOs(os);
    }

    if (original.getManagedObjectProperties() != null) {
      Iterator<Entry<String, ManagedObjectProperty>> i = original.getManagedObjectProperties().entrySet().iterator();
      while (i.hasNext()) {
        Entry<String, ManagedObjectProperty> prop = i.next();
        // Only the string values are copied, so the copy gets its own property objects, not the
        // original's.
        duplicate.setProperty(prop.getKey(), prop.getValue().getValue());
      }
    }
    MdmFileInputStream in = null;
    ByteArrayInputStream bis = null;
    // The file is decrypted with the key of the customer that owns the original and encrypted
    // again with the target customer's key, so the copy is readable under the customer it is
    // assigned to.
    byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(original.getCustomer().getCustomerId());
    byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

    try {
      byte[] initVector = mdmSystemConfiguration.getAesInitVector();

      in = new MdmFileInputStream(original.getMdmFile(), decryptionKey, initVector);
      // Reads the whole decrypted file into memory before parsing it as UTF-8 XML.
      byte[] data = IOUtils.toByteArray(in);

      WindowsDesktopConfig config = WindowsDesktopConfig.fromXml(new String(data, "UTF-8"));
      // A new top-level UUID keeps the copy from sharing the original's payload identifier.
      config.setPayloadUUID(UUID.randomUUID().toString());

      // iterate payload object and update UUID
      Method[] methods = WindowsDesktopConfig.class.getMethods();
      // Scans every public getter of the config class. A getter returning exactly List gets each
      // Payload element renewed; one returning exactly Payload gets that object renewed. Return
      // types are compared by equality, so a getter declared as a List subtype or a Payload
      // subclass is not matched. Errors are caught per getter and logged, so one failing getter
      // does not stop the copy.
      for (Method method : methods) {
        if (method.getName().startsWith("get")) {
          try {
            Object returnType = method.getReturnType();
            Object object;
            Iterator payloads;
            if (List.class.equals(returnType)) {
              object = method.invoke(config, (Object[]) null);
              if (object != null) {
                payloads = ((List) object).iterator();
                while (payloads.hasNext()) {
                  Object payload = payloads.next();
                  if (payload instanceof Payload) {
                    this.setNewPayloadUUID(payload);
                  }
                }
              }
            } else if (Payload.class.equals(returnType)) {
              // A null result makes setNewPayloadUUID throw, which the catch below logs before
              // moving on to the next getter.
              object = method.invoke(config, (Object[]) null);
              this.setNewPayloadUUID(object);
            }
          } catch (Exception e) {
            logger.error("could not update UUID for:" + method, e);
          }
        }
      }

      byte[] profileData = WindowsDesktopConfig.toXml(config).getBytes("UTF-8");

      bis = new ByteArrayInputStream(profileData);
      // The file name follows the copy's name, for example "Copy of Office.windowsdesktopconfig",
      // and the bytes are encrypted with the target customer's key.
      MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, duplicate.getName() + ".windowsdesktopconfig", "application/xml", encryptionKey, initVector);
      mdmFile.setInsertedBy(modifier);
      duplicate.setMdmFile(mdmFile);
    } catch (Exception e) {
      logger.error("could not duplicate profile: ", e);
      throw new IOException("could not duplicate profile", e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(bis);
      // Both key arrays are overwritten with zeros after use, whether or not the copy succeeded.
      Arrays.fill(decryptionKey, (byte) 0);
      Arrays.fill(encryptionKey, (byte) 0);
    }
    duplicate.setRevision(0L);
    // The checksum is computed last, once every field and the file are set on the copy.
    duplicate.setChecksum(ManagedObjectUtils.calculateObjectChecksum(duplicate));
    em.persist(duplicate);
    managedObjectHandlerBean.createPersistRevision(duplicate, modifier);
    return duplicate;
  }

  // Looks up a public setPayloadUUID(String) on the runtime class of the object. getMethod throws
  // NoSuchMethodException when there is none, and that exception reaches the caller's catch.
  private void setNewPayloadUUID(Object obj) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    String uuid = UUID.randomUUID().toString();
    Method methodToInvoke = obj.getClass().getMethod("setPayloadUUID", String.class);
    if (methodToInvoke != null) {
      methodToInvoke.invoke(obj, uuid);
    }
  }

  /**
   * Get list of customers that reference the given profile in an SSP property.
   * 
   * @param profile profile to get the referencing customers for
   * @return List of customers
   */
  public List<Customer> getListOfSSPCustomerReferences(WindowsDesktopProfile profile) {
    // An unsaved profile has no id that a property could refer to, so an immutable empty list is
    // returned without querying.
    if (profile.getManagedObjectId() == null) {
      return Collections.emptyList();
    }
    TypedQuery<Customer> tqCustomer = em.createNamedQuery("WindowsDesktopProfile.select_all_customers_using_propkey_like", Customer.class);
    // The % wildcards match any key of the form "ssp.<x>.windesktop.profileid.<y>", and the id is
    // compared as text against the property value.
    tqCustomer.setParameter("param1", "ssp.%.windesktop.profileid.%");
    tqCustomer.setParameter("param2", String.valueOf(profile.getManagedObjectId()));
    return tqCustomer.getResultList();
  }

}
