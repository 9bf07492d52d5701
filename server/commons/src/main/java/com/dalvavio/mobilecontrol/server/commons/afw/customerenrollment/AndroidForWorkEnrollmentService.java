/*
 * Registers a customer with a remote Android work-profile enrollment service, or removes that
 * registration, by sending it signed JSON POST requests. Both flows derive a customer-specific
 * key, serialize a request, sign those bytes with the customer's signature certificate and post
 * them with the signature in a header via openHttpConnection. The reply must have HTTP 200 and a
 * status of OKAY before any customer data is changed. Enrollment then stores the account data as
 * internal customer properties, and unenrollment deletes them. In every case the key is zeroed and
 * the connection is closed in a finally block.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Allows to enroll an customer to administrate their work-profiles by the SMC server
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AndroidForWorkEnrollmentService
{
   protected static final org.jboss.logging.Logger LOGGER = org.jboss.logging.Logger.getLogger(
            AndroidForWorkEnrollmentService.class);

   // Only the connect phase gets this limit; openHttpConnection sets no read timeout, so reading
   // the reply uses the connection's default.
   public static final int CONNECT_TIMEOUT_MS = 5000;
   // Carries the Base64 form of the signature over the exact JSON bytes in the request body.
   public static final String HEADER_PARAM_SIGNATURE = "x-mdm-signature";

   // The values from here to OKAY are compared with the status field of the service's JSON reply;
   // only OKAY, DOMAIN_ALREADY_ENROLLED and GIVEN_DATA_INCORRECT are tested by name below.
   public static final int SIGNATURE_FAILED = -1;
   /** Check whether smc is a replay attack failed (signature timestamp not near to current time) */
   public static final int REPLAY_ATTACK_CHECK_FAILED = -2;
   public static final int DOMAIN_ALREADY_ENROLLED = -3;
   /** Initialization data (json) not consistent */
   public static final int GIVEN_DATA_INCORRECT = -4;
   public static final int INTERNAL_SERVER_ERROR = -5;
   public static final int OKAY = 0;

   // Supplies the customer-specific key, the service base URL and the core server FQDN sent in
   // every request.
   @Inject protected MdmSystemConfiguration config;
   @Inject protected HttpConnectionFactory httpConnFactory;
   @Inject protected CustomerDAO customerDAO;
   // Used only by unenrollment, to strip the Google account properties from the customer's users.
   @Inject protected UserDAO userDAO;
   @Inject protected ApprovedAfwAppDAO approvedAfwAppDAO;

   /**
    * Enrolls the customer to administrate their work-profiles
    *
    * @param customerId
    * @param domain
    * @param email
    * @param serviceAccount
    * @param projectId
    * @param privKeyId
    * @param privKeyPem
    * @param clientId
    * @param enrollmentToken
    */
   @TransactionAttribute (TransactionAttributeType.REQUIRES_NEW)
   public void enrollCustomer(final Long customerId, final String domain, final String email,
         final String serviceAccount, final String projectId, final String privKeyId, final String privKeyPem,
         final String clientId, final String enrollmentToken)
         throws AFWOperationFailedException, AFWDomainAlreadyEnrolledException, AFWIncorrectDataException
   {
      LOGGER.debug("enrollCustomer()");

      // Loads the customer together with its customerProperties, which this method reads and
      // writes.
      final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

      final ObjectMapper om = new ObjectMapper();

      // The same key is used to read the signature certificate, to sign the request and to encrypt
      // the stored private key; it is zeroed in the finally block.
      byte[] encryptionKey = config.generateCustomerSpecificKey(customerId);
      HttpURLConnection connection = null;
      try
      {
         // Runs before the certificate is read below, so a customer without a signature
         // certificate gets one first.
         CustomerUtils.createSignatureCertificateIfNecessary(customer, config);

         final EnrollCustomerRequestJson requestJson = new EnrollCustomerRequestJson();

         // Parsing the PEM here means an unusable key aborts the call before anything is sent to
         // the service.
         final PrivateKey privKey = CertTools.privateKeyFromPkcs8(privKeyPem);
         // These bytes are encrypted and stored only after the service has confirmed enrollment.
         final byte[] privKeyAsBytes = privKey.getEncoded();

         final X509Certificate signatureCert = CustomerUtils.getCustomerSignatureCertificate(customer, encryptionKey);

         requestJson.setEnrollmentToken(enrollmentToken);
         // The whole encoded certificate goes into the public key field, not just the bare key.
         requestJson.setPublicKey(signatureCert.getEncoded());
         requestJson.setServiceAccount(serviceAccount);
         requestJson.setDomain(domain);
         // The service checks this time against its own clock; a reply of
         // REPLAY_ATTACK_CHECK_FAILED means it was too far off.
         requestJson.setTimestamp(System.currentTimeMillis());
         requestJson.setCustomerId(customerId);
         requestJson.setCustomerName(customer.getName());
         requestJson.setServerFqdn(config.getCoreServerFqdn());

         // Serialized once so that the bytes that are signed and the bytes that are sent are the
         // same; serializing twice could break the signature match.
         final byte[] jsonAsBytes = om.writeValueAsBytes(requestJson);
         final byte[] signedData = SignatureTools.signData("smc_signature", jsonAsBytes, customer, encryptionKey);

         // The operation is chosen by path; unenrollment uses the same base URL with "/unenroll".
         final String url = config.getAFWServiceUrl() + "/enroll";
         connection = openHttpConnection(url);
         // The header must be set before the body is written, because HttpURLConnection rejects
         // request properties once it has connected.
         connection.setRequestProperty(HEADER_PARAM_SIGNATURE, Base64.encodeBase64String(signedData));

         // Getting the output stream opens the connection, and getResponseCode then completes the
         // request.
         connection.getOutputStream().write(jsonAsBytes);

         final int statusCode = connection.getResponseCode();
         // Any code other than 200, including other 2xx codes, counts as failure.
         if (statusCode != HttpURLConnection.HTTP_OK)
         {
            throw new AFWOperationFailedException("Http connection failed. Response code is " + statusCode);
         }

         final EnrollCustomerResponseJson responseJson =
               om.readValue(connection.getInputStream(), EnrollCustomerResponseJson.class);
         // Status mapping, for example: -3 gives AFWDomainAlreadyEnrolledException, -4 gives
         // AFWIncorrectDataException, and -1, -2, -5 or any other nonzero value gives
         // AFWOperationFailedException with the service's error message.
         if (responseJson.getStatus() != OKAY)
         {
            if (responseJson.getStatus() == DOMAIN_ALREADY_ENROLLED)
            {
               throw new AFWDomainAlreadyEnrolledException("Domain already enrolled");
            }
            else if (responseJson.getStatus() == GIVEN_DATA_INCORRECT)
            {
               throw new AFWIncorrectDataException("Given data is incorrect");
            }
            else
            {
               throw new AFWOperationFailedException(
                     "Enroll customer operation failed. Status code: " + responseJson.getStatus()
                           + ". Error message is \"" + responseJson.getErrorMessage() + "\"");
            }
         }

         // finally the operation is done. Thus store all relevant data.
         final String encryptedAccountData = AES.encryptAndEncode(privKeyAsBytes, encryptionKey);

         // All properties are set as internal and only after remote success, so a failed call
         // leaves the customer unchanged.
         customer.setProperty("android.afw.domain", domain, CustomerPropertyType.internal);
         customer.setProperty("android.afw.serviceAccount", serviceAccount, CustomerPropertyType.internal);
         customer.setProperty("android.afw.enterpriseId", responseJson.getEnterpriseId(), CustomerPropertyType.internal);
         customer.setProperty("android.afw.email", email, CustomerPropertyType.internal);
         customer.setProperty("android.afw.projectId", projectId, CustomerPropertyType.internal);
         customer.setProperty("android.afw.privateKeyId", privKeyId, CustomerPropertyType.internal);
         // The private key is kept only in encrypted form, under the same customer-specific key.
         customer.setProperty("android.afw.privateKey", encryptedAccountData, CustomerPropertyType.internal);
         customer.setProperty("android.afw.clientId", clientId, CustomerPropertyType.internal);
      }
      catch (AFWDomainAlreadyEnrolledException | AFWIncorrectDataException | AFWOperationFailedException e1)
      {
         // Rethrown unchanged so that the catch-all below does not wrap these typed failures into
         // a generic one; the order of the catch blocks matters.
         throw e1;
      }
      catch (JsonProcessingException e2)
      {
         // Covers serializing the request and parsing the reply.
         throw new AFWOperationFailedException("error occured while processing json", e2);
      }
      catch (GeneralSecurityException e3)
      {
         // Covers key parsing, certificate encoding and signing failures.
         throw new AFWOperationFailedException("error occured while operating with the signature data", e3);
      }
      catch (EncryptionException e4)
      {
         throw new AFWOperationFailedException("error occured while encrypting data for afw", e4);
      }
      catch (Exception e5)
      {
         // Catches everything left, such as connection errors from openHttpConnection, I/O errors
         // and runtime exceptions, so callers only see the three declared exception types.
         throw new AFWOperationFailedException("error occured", e5);
      }
      finally
      {
         if (encryptionKey != null)
         {
            // Clears the key on both success and failure so it does not stay in memory.
            Arrays.fill(encryptionKey, (byte) 0);
         }
         if (connection != null)
         {
            // Releases the connection even when the request failed.
            connection.disconnect();
         }
      }
   }

   /**
    * Deletes android-for-work data from a customer and unenrolls the customer for credential management from api side
    *
    * @param customerId
    * @throws AFWOperationFailedException
    */
   @TransactionAttribute (TransactionAttributeType.REQUIRES_NEW)
   public void unenrollCustomer(final Long customerId) throws AFWOperationFailedException
   {
      // Loads the customer in a new transaction and delegates, so the property deletions run and
      // commit inside it.
      final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
      unenrollCustomer(customer);
   }

   /**
    * Deletes android-for-work data from a customer and unenrolls the customer for credential management from api side
    *
    * @param customer
    * @throws AFWOperationFailedException
    */
   @TransactionAttribute (TransactionAttributeType.REQUIRED)
   public void unenrollCustomer(final Customer customer) throws AFWOperationFailedException
   {
      final ObjectMapper om = new ObjectMapper();

      // Needed only for signing here; it is zeroed in the finally block.
      byte[] encryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
      HttpURLConnection connection = null;
      try
      {
         final UnenrollCustomerRequestJson requestJson = new UnenrollCustomerRequestJson();
         // Enterprise id and domain come from the properties written by enrollCustomer, which
         // identify the registration to remove.
         requestJson.setEnterpriseId(customer.getPropertyValue("android.afw.enterpriseId"));
         requestJson.setDomain(customer.getPropertyValue("android.afw.domain"));
         requestJson.setTimestamp(System.currentTimeMillis());
         requestJson.setCustomerId(customer.getCustomerId());
         requestJson.setCustomerName(customer.getName());
         requestJson.setServerFqdn(config.getCoreServerFqdn());

         final byte[] jsonAsBytes = om.writeValueAsBytes(requestJson);
         // Signs the same serialized bytes that are sent below, just as enrollment does.
         final byte[] signedData = SignatureTools.signData("smc_signature", jsonAsBytes, customer, encryptionKey);

         final String url = config.getAFWServiceUrl() + "/unenroll";
         connection = openHttpConnection(url);
         connection.setRequestProperty(HEADER_PARAM_SIGNATURE, Base64.encodeBase64String(signedData));

         connection.getOutputStream().write(jsonAsBytes);

         final int statusCode = connection.getResponseCode();
         // Same rule as enrollment: only HTTP 200 continues.
         if (statusCode != HttpURLConnection.HTTP_OK)
         {
            throw new AFWOperationFailedException("Http connection failed. Response code is " + statusCode);
         }

         final UnenrollCustomerResponseJson responseJson =
               om.readValue(connection.getInputStream(), UnenrollCustomerResponseJson.class);
         if (responseJson.getStatus() != OKAY)
         {
            // Unlike enrollment, any nonzero status here gives the same generic exception, with no
            // special cases.
            throw new AFWOperationFailedException(
                  "Enroll customer operation failed. Status code: " + responseJson.getStatus()
                        + ". Error message is \"" + responseJson.getErrorMessage() + "\"");
         }

         // finally the operation is done. Thus remove all afw relevant data from customer
         customer.deleteProperty("android.afw.domain");
         customer.deleteProperty("android.afw.serviceAccount");
         customer.deleteProperty("android.afw.enterpriseId");
         customer.deleteProperty("android.afw.email");
         customer.deleteProperty("android.afw.projectId");
         customer.deleteProperty("android.afw.privateKey");
         customer.deleteProperty("android.afw.privateKeyId");
         customer.deleteProperty("android.afw.clientId");
         // Besides the keys written by enrollCustomer, the pageid keys are removed too, so no
         // work-profile data is left on the customer.
         customer.deleteProperty("android.afw.pageid.enterprise");
         customer.deleteProperty("android.afw.pageid.business");
         customer.deleteProperty("android.afw.pageid.travel");
         customer.deleteProperty("android.afw.pageid.productivity");
         customer.deleteProperty("android.afw.pageid.communication");
         customer.deleteProperty("android.afw.pageid.financial");
         customer.deleteProperty("android.afw.pageid.media");
         customer.deleteProperty("android.afw.pageid.social");
         customer.deleteProperty("android.afw.pageid.education");
         customer.deleteProperty("android.afw.pageid.utilities");
         customer.deleteProperty("android.afw.pageid.other");

         // remove the google account properties of the customer's users
         userDAO.deleteUserProperties(customer.getCustomerId(), Arrays
               .asList("google_user_id", "google_user_account_identifier",
                     "google_user_primary_email"));

         // remove all customer app distribution information
         approvedAfwAppDAO.deleteAllForCustomer(customer.getCustomerId(), "system");
      }
      catch (AFWOperationFailedException e)
      {
         // Keeps the service's own failures from being wrapped again by the catch-all below.
         throw e;
      }
      catch (JsonProcessingException e1)
      {
         throw new AFWOperationFailedException("error occured while processing json", e1);
      }
      catch (GeneralSecurityException e2)
      {
         throw new AFWOperationFailedException("error occured while operating with the signature data", e2);
      }
      catch (Exception e3)
      {
         // Also covers failures from the user and app cleanup steps, which then surface as
         // AFWOperationFailedException.
         throw new AFWOperationFailedException("error occured", e3);
      }
      finally
      {
         if (encryptionKey != null)
         {
            // Key cleanup runs whatever the outcome.
            Arrays.fill(encryptionKey, (byte) 0);
         }
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   /**
    * Connects to afw customer enrollment service via http
    *
    * @param url
    * @return
    * @throws HttpConnectionException
    */
   protected HttpURLConnection openHttpConnection(final String url) throws HttpConnectionException
   {
      try
      {
         // The factory is given a vendor certificate authority label and a CN for the service's
         // certificate, along with the false flag.
         final HttpURLConnection connection =
               httpConnFactory.openHttpConnection(url, false, "smc.vendor.example (vendor certificate authority)",
                     "CN=smc.vendor.example");
         connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
         // Both caching flags are turned off so replies to these one-time signed requests are
         // never served from a cache.
         connection.setUseCaches(false);
         connection.setDefaultUseCaches(false);
         // Required before getOutputStream can be used to write the JSON body.
         connection.setDoOutput(true);

         connection.setRequestProperty("Content-Type", "application/json");

         // Both service endpoints are called with POST.
         connection.setRequestMethod("POST");
         return connection;
      }
      catch (final Exception e)
      {
         // Any setup failure, including one from setRequestMethod, is reported as a single
         // HttpConnectionException with the cause attached.
         throw new HttpConnectionException("could not open http connection to afw customer enrollment service", e);
      }
   }
}
