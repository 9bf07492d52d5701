/*
 * Serves customer administration for callers logged in under the MTA customer: listing, reading,
 * creating, updating and deleting customers, and reading or setting their properties. Every
 * operation except the multipart parser first resolves LoginData from the auth token through
 * LoginBean's cache. It then passes the caller's customer id to verifyMtaCustomer, which answers
 * 404 for anyone else. Data then flows through CustomerDAO, with DeviceDAO and OsDAO where needed,
 * and returns as RSCustomerResult or RSCustomerDetailedResult. DAO exceptions become
 * WebApplicationException: not-found goes through ExceptionUtilities, and most others become 409
 * CONFLICT. Methods run with container transactions NOT_SUPPORTED, so none of them executes inside
 * a container transaction.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetTools;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionUtilities;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsDAO;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSCustomerBean {

  private static final Logger LOGGER = Logger.getLogger(RSCustomerBean.class);

  /**
   * Name of the form part that getCustomerFromMultiPartForm reads the RSCustomer JSON from; the
   * request must carry exactly one part under it.
   */
  public static final String MULTIPART_FORM_DATA_CUSTOMER = "customer";
  public static final String MULTIPART_FORM_DATA_ADMINUSER = "adminuser";

  /**
   * Message prefix; callers append the customer id, giving for example "could not find customer
   * with id 42".
   */
  private static final String COULD_NOT_FIND_CUSTOMER_WITH_ID = "could not find customer with id ";

  /**
   * Used as both name and description of the device group that createCustomer builds when MTA
   * settings are not cloned.
   */
  private static final String VALUE_DEFAULT = "Default";

  @Inject
  private CustomerDAO customerDAO;
  @Inject
  private DeviceDAO deviceDAO;
  @Inject
  private LoginBean login;
  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;
  @Inject
  private SystemProperties systemProperties;
  @Inject
  private OsDAO osDAO;

  /**
   * Gate for every customer operation. Only an id equal to Customer.MTA_CUSTOMER_ID passes; a null
   * id fails because equals never matches null. A failure is logged and answered with 404
   * NOT_FOUND.
   */
  private void verifyMtaCustomer(Long customerId) {
    if (!Customer.MTA_CUSTOMER_ID.equals(customerId)) {
      LOGGER.error(
          "Customer operations are accessible for MTA users only (customer id: " + customerId +
              ")");
      throw new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode());
    }
  }

  /**
   * Returns one RSCustomerResult per stored customer, in the order customerDAO.list gives. A
   * database error is logged and yields an empty list, so callers see the same result as when no
   * customers exist.
   */
  public List<RSCustomerResult> getList(String authToken) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);
    LOGGER.info(loginData + " get list of customers");

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    List<Customer> tmpList;
    try {
      tmpList = customerDAO.list();
    } catch (PersistenceOperationException e) {
      LOGGER.error("a database error occured while retrieving customerList", e);
      return new ArrayList<>();
    }

    List<RSCustomerResult> result = new ArrayList<>(tmpList.size());
    for (Customer customer : tmpList) {
      result.add(new RSCustomerResult(customer));
    }

    return result;
  }

  /**
   * Fetches a customer by id for the methods below and turns failures into HTTP errors. For
   * not-found, the exception built by ExceptionUtilities is thrown; any other persistence error
   * answers 409.
   */
  private Customer loadCustomer(Long customerId) {

    Customer customer;
    try {

      customer = customerDAO.getById(customerId);

    } catch (ObjectNotFoundException e) {
      throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
          COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId, LOGGER);
    } catch (PersistenceOperationException e) {
      LOGGER.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId + " - database error", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }

    return customer;
  }

  /**
   * Same gate and lookup as the other reads, but the detailed result also carries insert and
   * update dates and users.
   */
  public RSCustomerDetailedResult getDetailed(String authToken, Long customerId) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);
    LOGGER.info(loginData + " get customer with id " + customerId);

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    Customer customer = loadCustomer(customerId);

    return new RSCustomerDetailedResult(customer);
  }

  /**
   * Loads the customer through the getById overload that also takes the customerProperties
   * attribute. It converts each map value to an RSCustomerProperty; map keys are not copied
   * separately, and order follows the map's entry set.
   */
  public List<RSCustomerProperty> getCustomerPropertiesList(String authToken, Long id) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);

    LOGGER.info(loginData + " get list of customer properties");

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    Customer customer = customerDAO.getById(id, Customer_.customerProperties);

    List<RSCustomerProperty> result = new ArrayList<>(customer.getCustomerProperties().size());

    for (Entry<String, CustomerProperty> entry : customer.getCustomerProperties().entrySet()) {

      result.add(new RSCustomerProperty(entry.getValue()));
    }

    return result;
  }

  /**
   * Loads the customer with its properties, sets one key to the given value and saves it under the
   * caller's user name. Not-found during save goes through ExceptionUtilities; concurrency,
   * uniqueness and other persistence errors all answer 409.
   */
  public void setCustomerProperty(String authToken, Long id, String propKey, String propValue) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);

    LOGGER.info(loginData + " set customer property");

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    Customer customer = customerDAO.getById(id, Customer_.customerProperties);
    customer.setProperty(propKey, propValue);
    try {
      customerDAO.save(customer, loginData.getUserName());
    } catch (ObjectNotFoundException e) {
      throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
          COULD_NOT_FIND_CUSTOMER_WITH_ID + id,
          LOGGER);
    } catch (ConcurrentModificationException e1) {
      LOGGER.error("could not update customer", e1);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (NonUniqueException e) {
      LOGGER.error("could not update customer, a customer with the given identifier " + id +
          " already exists",
          e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (PersistenceOperationException e) {
      LOGGER.error("could not update customer", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }
  }

  /**
   * Deletion passes three refusals in order: the caller is not MTA (404), the id is the caller's
   * own customer (409), or the customer still has devices (409). Only then is it removed, recorded
   * under the caller's user name.
   */
  public void deleteCustomer(String authToken, Long id) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);
    LOGGER.info(loginData + " delete customer with id " + id);

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    // After verifyMtaCustomer this id is the MTA customer id, so this refuses deleting the MTA
    // customer itself.
    if (loginData.getCustomerId().equals(id)) {
      LOGGER.info("could not delete customer with id " + id + " - is working account");
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }

    try {

      Customer customerToRemove = loadCustomer(id);
      // Any nonzero count blocks deletion. For example, customer 42 with 3 devices logs "customer
      // has 3 devices assigned" and answers 409, so its devices must be removed first.
      long totaldevices = deviceDAO.countDevices(id);

      // if there are devices assigned to the customer
      if (totaldevices != 0) {

        LOGGER.info("could not delete customer with id " + id + " - customer has " + totaldevices +
            " devices assigned");
        throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
      }

      // normal delete
      customerDAO.delete(customerToRemove.getCustomerId(), loginData.getUserName());

    } catch (ObjectNotFoundException e) {
      throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
          "could not delete customer with id " + id,
          LOGGER);
    } catch (PersistenceOperationException e) {
      LOGGER.error("could not delete customer with id " + id + " - database error", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (ConcurrentModificationException e) {
      LOGGER.error("could not delete customer with id " + id + " - concurrency issue", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }
  }

  /**
   * Partial update of the customer chosen by the id argument: each RSCustomer field is applied
   * only when given, and all others keep their stored values. The whole entity is then saved under
   * the caller's user name; every DAO failure other than not-found answers 409.
   */
  public void updateCustomer(String authToken, Long id, RSCustomer rsCustomer) {

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);
    LOGGER.info(loginData + " update customer with id " + id);

    // verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    try {

      Customer customer = loadCustomer(id);

      // Empty and null strings both count as absent, so name and description cannot be cleared to
      // an empty value through this method.
      if (StringUtils.isNotEmpty(rsCustomer.getName())) {
        customer.setName(rsCustomer.getName());
      }

      if (StringUtils.isNotEmpty(rsCustomer.getDescription())) {
        customer.setDescription(rsCustomer.getDescription());
      }

      // Null keeps the stored value; any given value, false included, is applied.
      if (rsCustomer.getDisabled() != null) {
        customer.setDisabled(rsCustomer.getDisabled());
      }

      if (rsCustomer.getValidUntil() != null) {
        customer.setValidUntil(rsCustomer.getValidUntil());
      }

      if (rsCustomer.getSmcLicenses() != null) {
        customer.setSmcLicenses(rsCustomer.getSmcLicenses());
      }

      if (rsCustomer.getAdvancedLicense() != null) {
        customer.setAdvancedLicense(rsCustomer.getAdvancedLicense());
      }

      customerDAO.save(customer, loginData.getUserName());

    } catch (ObjectNotFoundException e) {
      throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
          "could not update customer with id " + id,
          LOGGER);
    } catch (PersistenceOperationException e) {
      LOGGER.error("could not update customer with id " + id + " - database error", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (ConcurrentModificationException e) {
      LOGGER.error("could not update customer with id " + id + " - concurrency issue", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (NonUniqueException e) {
      LOGGER.error("could not update customer with id " + id + " - conflicting multiple results",
          e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }
  }

  /**
   * Builds a new customer from defaults plus the request, then saves it either by cloning MTA
   * settings or with default compliance sets and a default device group. Returns the detailed
   * result built from the in-memory entity after the save.
   */
  public RSCustomerDetailedResult createCustomer(String authToken, RSCustomer rsCustomer) {

    // Declared outside the try so the result at the end can be built from it.
    Customer customer = null;

    LoginData loginData = login.retrieveLoginDataFromCache(authToken);

    LOGGER.info(loginData + " update customer");

    // Verify MTA customer
    verifyMtaCustomer(loginData.getCustomerId());

    try {
      // Load MTA customer
      Customer mtaCustomer = loadCustomer(loginData.getCustomerId());

      customer = new Customer();
      customer.setDisabled(false);
      customer.setExternalId(mtaCustomer.getExternalId());

      // A fresh map is installed before any setProperty call below, including the password policy
      // defaults of minimum length 8 and 10 failed logins.
      customer.setCustomerProperties(new HashMap<String, CustomerProperty>());
      customer.setProperty("pwdpolicy.minLength", "8");
      customer.setProperty("pwdpolicy.maxFailedLogins", "10");
      customer.setAdvancedLicense(false);
      customer.setSmcLicenses(0L);
      customer.setDescription("");

      // allow all platforms by default
      customer.setProperty("PLATFORM_ANDROID_ENABLED", BooleanParser
          .parseStringNumber(true));
      customer.setProperty("PLATFORM_IOS_ENABLED", BooleanParser
          .parseStringNumber(true));
      customer.setProperty("PLATFORM_WINDOWSPHONE_ENABLED",
          BooleanParser.parseStringNumber(true));
      customer.setProperty("PLATFORM_WINDOWSDESKTOP_ENABLED",
          BooleanParser.parseStringNumber(true));

      // allow all sspActions by default
      CustomerUtils.setDefaultSspActions(customer);

      // Name and disabled state are the only required inputs. Missing either answers 400 with the
      // message, after the defaults above were already set on the unsaved entity.
      if (StringUtils.isEmpty(rsCustomer.getName())) {
        String error = "Given customer requires a name";
        LOGGER.error(error);
        throw new WebApplicationException(error, Status.BAD_REQUEST.getStatusCode());
      }
      if (rsCustomer.getDisabled() == null) {
        String error = "Given customer requires a disabled state";
        LOGGER.error(error);
        throw new WebApplicationException(error, Status.BAD_REQUEST.getStatusCode());
      }
      customer.setName(rsCustomer.getName());
      // Replaces the false set at the start with the required request value.
      customer.setDisabled(rsCustomer.getDisabled());

      // The optional fields below override the defaults only when given; for example, no
      // smcLicenses leaves 0 and no description leaves the empty string.
      if (StringUtils.isNotEmpty(rsCustomer.getDescription())) {
        customer.setDescription(rsCustomer.getDescription());
      }

      if (rsCustomer.getValidUntil() != null) {
        customer.setValidUntil(rsCustomer.getValidUntil());
      }

      if (rsCustomer.getSmcLicenses() != null) {
        customer.setSmcLicenses(rsCustomer.getSmcLicenses());
      }

      if (rsCustomer.getAdvancedLicense() != null) {
        customer.setAdvancedLicense(rsCustomer.getAdvancedLicense());
      }

      // create customer's trust store
      CustomerUtils.createNewCustomerSSLTrustStore(customer, mdmSystemConfiguration);

      // Cloning hands the save to saveAndCloneMtaSettings and skips all of the default compliance
      // and device group setup in the else branch.
      if (rsCustomer.getCloneMtaSettings()) {
        customerDAO.saveAndCloneMtaSettings(customer, loginData.getUserName());

      } else {

        // Default, HIPAA and PCI compliance sets are each built for this customer with the
        // isCentralUI flag. createDefaultPciHipaaOss is called between them with the caller's user
        // name.
        ComplianceCriteriaSet defaultComplianceCriteriaSet =
            ComplianceCriteriaSetTools.createDefault(customer, systemProperties.isCentralUI());

        osDAO.createDefaultPciHipaaOss(loginData.getUserName());

        ComplianceCriteriaSet defaultHipaa =
            ComplianceCriteriaSetTools.createDefaultHipaa(customer, systemProperties.isCentralUI());
        ComplianceCriteriaSet defaultPci =
            ComplianceCriteriaSetTools.createDefaultPci(customer, systemProperties.isCentralUI());

        // Only the default set gets insertedBy here; the HIPAA and PCI sets keep whatever their
        // factory methods set.
        defaultComplianceCriteriaSet.setInsertedBy(loginData.getUserName());

        Set<ComplianceCriteriaSet> complianceCriteriaSets = new HashSet<>();
        complianceCriteriaSets.add(defaultComplianceCriteriaSet);
        complianceCriteriaSets.add(defaultHipaa);
        complianceCriteriaSets.add(defaultPci);

        // set default, HIPAA and PCI compliance criteria to customer
        customer.setComplianceCriteriaSets(complianceCriteriaSets);

        Set<DeviceGroup> deviceGroups = new HashSet<>();

        // create default device group
        DeviceGroup group = new DeviceGroup();
        group.setCustomer(customer);
        group.setName(VALUE_DEFAULT);
        group.setDescription(VALUE_DEFAULT);
        group.setInsertedBy(loginData.getUserName());

        // set default compliance criteria
        group.setCorporateComplianceCriteriaSet(defaultComplianceCriteriaSet);
        group.setEmployeeComplianceCriteriaSet(defaultComplianceCriteriaSet);

        deviceGroups.add(group);

        // store device group
        customer.setDeviceGroups(deviceGroups);

        // Saved only after all sets and the group are attached, so the entity is complete when the
        // DAO receives it.
        customerDAO.save(customer, loginData.getUserName());
      }

    } catch (ObjectNotFoundException e) {
      throw ExceptionUtilities.handleObjectNotFoundExceptionForWebservices(e,
          "could not create customer",
          LOGGER);
    } catch (PersistenceOperationException e) {
      LOGGER.error("could not create customer - database error", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (ConcurrentModificationException e) {
      LOGGER.error("could not create customer - concurrency issue", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (NonUniqueException e) {
      LOGGER.error("could not create customer - conflicting multiple results", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    } catch (SecurityException e) {
      LOGGER.error(
          "Customer operations are accessible for MTA users only (customer id: " +
              loginData.getCustomerId() + ")");
      throw new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode());
    } catch (WebApplicationException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("could not create customer - error occurred", e);
      throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
    }

    return new RSCustomerDetailedResult(customer);
  }

  /**
   * Extracts the RSCustomer JSON from a multipart request and checks no login itself. The form
   * must hold exactly one "customer" part: a missing part answers 400, and so does a form sending
   * the field twice, since size 2 fails the check.
   */
  public RSCustomer getCustomerFromMultiPartForm(MultipartFormDataInput input) {

    Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

    // extract customer
    List<InputPart> customerParts = uploadForm.get(MULTIPART_FORM_DATA_CUSTOMER);

    if (customerParts == null) {
      LOGGER.error("could not find " + MULTIPART_FORM_DATA_CUSTOMER +
          " parameter in multipartform data request");
      throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
    } else {
      if (customerParts.size() != 1) {
        LOGGER.error("found " + customerParts.size() + " customer parameter, but should be exactly" +
            " one");
        throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
      }
    }

    RSCustomer rsCustomer = null;

    InputStream customerIn = null;
    try {
      // Reads the part body as a raw stream and binds it with a new Jackson ObjectMapper. Any read
      // or mapping error becomes 400, and the stream is closed quietly in finally, also when
      // getBody failed and it is still null.
      customerIn = customerParts.get(0).getBody(InputStream.class, null);

      ObjectMapper om = new ObjectMapper();

      rsCustomer = om.readValue(customerIn, RSCustomer.class);
    } catch (Exception e) {
      LOGGER.error("could not read customer from request", e);
      throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
    } finally {
      IOUtils.closeQuietly(customerIn);
    }

    return rsCustomer;
  }

}
