/*
 * Serves customer administration calls for the REST layer. Each operation except the multipart
 * parser first resolves the caller's LoginData from the auth token through the login bean, then
 * rejects any caller whose customer id is not the MTA customer id with a 404. It then reads or
 * writes customers through the gateway, or through the list for listing and device counts.
 * Customers are loaded by a shared helper that maps persistence exceptions to status codes: not
 * found becomes 404, and database, concurrency or non-unique errors become 409. Every write is
 * recorded with the logged-in user name. getCustomerFromMultiPartForm turns a multipart request
 * into an RSCustomer that create and update calls can then receive.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.customer.CustomerList;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Customer REST Resource
 * 
 * All operations in this resource class are only allowed for MTA users.
 */

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSCustomerBean {

    /**
     * Name of the form part that must carry the customer as JSON; getCustomerFromMultiPartForm
     * looks up exactly this key.
     */
    public static final String MULTIPART_FORM_DATA_CUSTOMER = "customer";

    public static final String MULTIPART_FORM_DATA_ADMINUSER = "adminuser";

    /**
     * Log prefix that is always followed by the customer id being looked up or saved.
     */
    private static final String COULD_NOT_FIND_CUSTOMER_WITH_ID = "could not find customer with id ";

    /**
     * Finds, saves and deletes single customers; its destroy is called when this bean is torn
     * down.
     */
    @EJB
    private CustomerGateway customerGateway;

    /**
     * Lists all customers and counts the devices of one customer, which deleteCustomer uses as a
     * guard.
     */
    @Inject
    private CustomerList customerList;

    @Inject
    private Logger logger;

    /**
     * Maps an auth token to cached LoginData, whose customer id drives the MTA check and whose
     * user name is passed to every save and delete.
     */
    @Inject
    private LoginBean login;

    @PostConstruct
    private void init() {
        logger.debug("init()");
    }

    /**
     * Called by the container before the bean is discarded; it releases the gateway first and then
     * the list.
     */
    @PreDestroy
    private void destroy() {
        logger.debug("destroy()");
        customerGateway.destroy();
        customerList.destroy();
    }

    /**
     * Throws 404 for any id other than the MTA customer id. A null id is also refused, because
     * equals is called on the constant and returns false for null.
     */
    private void verifyMtaCustomer(final Long customerId) {
        if (!Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            logger.error("Customer operations are accessible for MTA users only (customer id: "
                    + customerId + ")");
            throw new WebApplicationException(404);
        }
    }

    /**
     * Database and concurrency errors while listing are only logged. An empty list is returned
     * instead of an error status, so a failed read looks the same as having no customers.
     */
    public List<RSCustomerResult> getList(final String authToken) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of customers");
        verifyMtaCustomer(loginData.getCustomerId());
        List<Customer> tmpList;

        try {
            tmpList = customerList.list();
        } catch (final PersistenceOperationException e) {
            logger.error("a database error occured while retrieving customerList");
            return new ArrayList<>();
        } catch (final ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving customerList");
            return new ArrayList<>();
        }

        // Pre-sized to the source list, with one RSCustomerResult per Customer in the same order.
        final List<RSCustomerResult> result = new ArrayList<>(tmpList.size());
        for (final Customer customer : tmpList) {
            result.add(new RSCustomerResult(customer));
        }
        return result;
    }

    /**
     * Each failure is logged with the id and rethrown as a WebApplicationException. Callers' own
     * catch blocks do not match that type, so the status set here reaches the client unchanged.
     */
    private Customer loadCustomer(final Long customerId) {
        try {
            return customerGateway.find(customerId);
        } catch (final ObjectNotFoundException e) {
            logger.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId, e);
            throw new WebApplicationException(404);
        } catch (final PersistenceOperationException e) {
            logger.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId
                    + " - database error", e);
            throw new WebApplicationException(409);
        } catch (final ConcurrentModificationException e) {
            logger.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId
                    + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (final NonUniqueException e) {
            logger.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + customerId
                    + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Returns the full detail view of any customer by id; the caller must be MTA, but the target
     * customer can be anyone.
     */
    public RSCustomerDetailedResult getDetailed(final String authToken,
            final Long customerId) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get customer with id " + customerId);
        verifyMtaCustomer(loginData.getCustomerId());

        final Customer customer = loadCustomer(customerId);

        return new RSCustomerDetailedResult(customer);
    }

    /**
     * Builds one RSCustomerProperty per value in the customer's property map. Map keys are
     * dropped, and the order follows the map's iteration order.
     */
    public List<RSCustomerProperty> getCustomerPropertiesList(
            final String authToken, final Long id) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of customer properties");
        verifyMtaCustomer(loginData.getCustomerId());
        final Customer customer = loadCustomer(id);

        // create list of rs customer properties
        final List<RSCustomerProperty> result = new ArrayList<>(
                customer.getCustomerProperties().size());

        // create list of rest service properties
        for (final Map.Entry<String, CustomerProperty> obj : customer
                .getCustomerProperties().entrySet()) {
            result.add(new RSCustomerProperty(obj.getValue()));
        }
        return result;
    }

    public void setCustomerProperty(final String authToken, final Long id,
            final String propKey, final String propValue) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        logger.info(loginData + " set customer property");

        verifyMtaCustomer(loginData.getCustomerId());

        final Customer customer = loadCustomer(id);

        // The property is changed only on the in-memory Customer and persists only through the
        // save below; key and value are passed on as received.
        customer.setProperty(propKey, propValue);

        try {
            customerGateway.save(customer, loginData.getUserName());
        } catch (final ObjectNotFoundException e) {
            logger.error(COULD_NOT_FIND_CUSTOMER_WITH_ID + id, e);
            throw new WebApplicationException(404);
        } catch (final ConcurrentModificationException e) {
            logger.error("could not update customer", e);
            throw new WebApplicationException(409);
        } catch (final NonUniqueException e) {
            logger.error("could not update customer, a customer with the given identifier "
                    + id + " already exists", e);
            throw new WebApplicationException(409);
        } catch (final PersistenceOperationException e) {
            logger.error("could not update customer", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Deletion requires three things in order: the caller is MTA, the target is not the caller's
     * own customer, and the target has no devices. Any failed step stops the call before the
     * gateway's delete runs.
     */
    public void deleteCustomer(final String authToken, final Long id) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " delete customer with id " + id);
        verifyMtaCustomer(loginData.getCustomerId());

        // verifyMtaCustomer has already passed, so the caller's id is the MTA id. This check
        // therefore blocks deleting the MTA customer itself; for example, an id equal to
        // MTA_CUSTOMER_ID gets 409.
        if (loginData.getCustomerId().equals(id)) {
            logger.info("could not delete customer with id " + id
                    + " - is working account");
            throw new WebApplicationException(409);
        }

        try {

            final Customer customerToRemove = loadCustomer(id);

            // Any non-zero count blocks deletion; for example, 3 assigned devices gives 409 and
            // nothing is removed. The exception thrown here is not matched by the catches below
            // and reaches the client as is.
            final long totaldevices = customerList.countDevices(id);

            if (totaldevices != 0) {
                logger.info("could not delete customer with id " + id
                        + " - customer has " + totaldevices
                        + " devices assigned");
                throw new WebApplicationException(409);
            }

            customerGateway.delete(customerToRemove, loginData.getUserName());
        } catch (final ObjectNotFoundException e) {
            logger.error("could not delete customer with id " + id, e);
            throw new WebApplicationException(404);
        } catch (final PersistenceOperationException e) {
            logger.error("could not delete customer with id " + id
                    + " - database error", e);
            throw new WebApplicationException(409);
        } catch (final ConcurrentModificationException e) {
            logger.error("could not delete customer with id " + id
                    + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (final NonUniqueException e) {
            logger.error("could not delete customer with id " + id
                    + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Applies a partial update: null fields leave the stored value alone. Name and description are
     * also skipped when empty, so neither can be set to "" through this call.
     */
    public void updateCustomer(final String authToken, final Long id,
            final RSCustomer rsCustomer) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update customer with id " + id);
        verifyMtaCustomer(loginData.getCustomerId());

        try {

            final Customer customer = loadCustomer(id);
            if (rsCustomer.getName() != null && !rsCustomer.getName().isEmpty()) {
                customer.setName(rsCustomer.getName());
            }
            if (rsCustomer.getDescription() != null
                    && !rsCustomer.getDescription().isEmpty()) {
                customer.setDescription(rsCustomer.getDescription());
            }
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

            // A single save writes every field changed above, attributed to the caller's user
            // name.
            customerGateway.save(customer, loginData.getUserName());

        } catch (final ObjectNotFoundException e) {
            logger.error("could not update customer with id " + id, e);
            throw new WebApplicationException(404);
        } catch (final PersistenceOperationException e) {
            logger.error("could not update customer with id " + id
                    + " - database error", e);
            throw new WebApplicationException(409);
        } catch (final ConcurrentModificationException e) {
            logger.error("could not update customer with id " + id
                    + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (final NonUniqueException e) {
            logger.error("could not update customer with id " + id
                    + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Builds a new customer with defaults, then validates and overlays the request fields, then
     * saves. Defaults: enabled, no advanced license, 0 SMC licenses, empty description, password
     * minimum length 8, 10 failed logins allowed, and all four platform flags set from
     * BooleanParser.parseStringNumber(true).
     */
    public RSCustomerDetailedResult createCustomer(final String authToken,
            final RSCustomer rsCustomer) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update customer");
        verifyMtaCustomer(loginData.getCustomerId());

        Customer customer = null;
        try {
            // The caller's id is the MTA id at this point, so the new customer inherits the MTA
            // customer's external id.
            final Customer mtaCustomer = loadCustomer(loginData.getCustomerId());
            customer = new Customer();
            customer.setDisabled(false);
            customer.setExternalId(mtaCustomer.getExternalId());
            // A fresh map must be in place before the setProperty calls below, which add their
            // entries to it.
            customer.setCustomerProperties(new HashMap<String, CustomerProperty>());
            customer.setProperty("pwdpolicy.minLength", "8");
            customer.setProperty("pwdpolicy.maxFailedLogins", "10");
            customer.setAdvancedLicense(false);
            customer.setSmcLicenses(0L);
            customer.setDescription("");
            customer.setProperty("PLATFORM_ANDROID_ENABLED", BooleanParser
                    .parseStringNumber(true));
            customer.setProperty("PLATFORM_IOS_ENABLED", BooleanParser
                    .parseStringNumber(true));
            customer.setProperty("PLATFORM_WINDOWSPHONE_ENABLED",
                    BooleanParser.parseStringNumber(true));
            customer.setProperty("PLATFORM_WINDOWSDESKTOP_ENABLED",
                    BooleanParser.parseStringNumber(true));
            

            // Validation runs after the defaults are built but before any save, so a 400 for a
            // missing name or disabled state leaves nothing persisted.
            if (rsCustomer.getName() == null || rsCustomer.getName().isEmpty()) {
                final String error = "Given customer requires a name";
                logger.error(error);
                throw new WebApplicationException(error, 400);
            }
            if (rsCustomer.getDisabled() == null) {
                final String error = "Given customer requires a disabled state";
                logger.error(error);
                throw new WebApplicationException(error, 400);
            }

            customer.setName(rsCustomer.getName());
            // The disabled value from the request replaces the false default set earlier; the
            // other optional fields below replace their defaults only when present.
            customer.setDisabled(rsCustomer.getDisabled());

            if (rsCustomer.getDescription() != null
                    && !rsCustomer.getDescription().isEmpty()) {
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
            // When cloning is requested, the customer is saved together with a copy of the MTA
            // settings, and the MTA customer's properties are then re-encrypted for it. The save
            // must come first so the customer is stored before re-encryption.
            if (rsCustomer.getCloneMtaSettings()) {
                customerGateway.saveAndCloneMtaSettings(customer,
                        loginData.getUserName());
                customerGateway.reEncryptMtaCustomerPropertiesForNewCustomer(customer);
            } else {
                customerGateway.save(customer, loginData.getUserName());
            }
        } catch (final ObjectNotFoundException e) {
            logger.error("could not create customer", e);
            throw new WebApplicationException(404);
        } catch (final PersistenceOperationException e) {
            logger.error("could not create customer - database error", e);
            throw new WebApplicationException(409);
        } catch (final ConcurrentModificationException e) {
            logger.error("could not create customer - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (final NonUniqueException e) {
            logger.error("could not create customer - conflicting multiple results",
                    e);
            throw new WebApplicationException(409);
        } catch (final SecurityException e) {
            logger.error("Customer operations are accessible for MTA users only (customer id: "
                    + loginData.getCustomerId() + ")");
            throw new WebApplicationException(404);
        }

        // The result is built from the same local Customer object that was handed to the gateway.
        return new RSCustomerDetailedResult(customer);
    }

    /**
     * Requires exactly one "customer" part in the form: a missing part, or 0 or 2+ entries, gives
     * 400. The part body is read as a stream and parsed as JSON into RSCustomer. No auth check is
     * done here.
     */
    public RSCustomer getCustomerFromMultiPartForm(
            final MultipartFormDataInput input) {

        final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

        // get customer object
        final List<InputPart> customerParts = uploadForm
                .get(MULTIPART_FORM_DATA_CUSTOMER);

        if (customerParts == null) {
            logger.error("could not find customer parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        if (customerParts.size() != 1) {
            logger.error("found " + customerParts.size()
                    + " customer parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        RSCustomer rsCustomer = null;
        InputStream customerIn = null;

        try {
            customerIn = customerParts.get(0).getBody(InputStream.class, null);

            // A new default ObjectMapper is built for each request.
            final ObjectMapper om = new ObjectMapper();

            rsCustomer = om.readValue(customerIn, RSCustomer.class);

        } catch (final Exception e) {
            logger.error("could not read customer from request", e);
            throw new WebApplicationException(400);
        } finally {
            // Runs on success and on failure; closeQuietly accepts the null stream left when
            // getBody fails.
            IOUtils.closeQuietly(customerIn);
        }

        return rsCustomer;
    }

}
