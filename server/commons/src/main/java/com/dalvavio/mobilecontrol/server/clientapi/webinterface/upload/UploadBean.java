package com.dalvavio.mobilecontrol.server.clientapi.webinterface.upload;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.LogFileEmailContent;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.transitions.TransitionPerformanceEvent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * EJB implementation to handle upload file requests on our client api interface.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class UploadBean extends AppBean {
    private static final Logger LOGGER = Logger.getLogger(UploadBean.class);
    /**
     * Name of the multipart form field that must carry exactly one log file part.
     */
    private static final String LOG_FILE_FORM_PARAM = "logfile";

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private Mailer mailer;

    @Inject
    private CustomerDAO customerDAO;

    /**
     * Handed to every transition state update in sendMail.
     */
    @Inject
    private Event<TransitionPerformanceEvent> transitionPerformanceEvents;


    /**
     * Handles the upload file request
     *
     * @param deviceId    id of the device that is doing the upload request
     * @param uploadToken token to authenticate the upload request
     * @param signature   signature of the file upload to validate its authenticity
     * @param input       the request containing the file upload
     * @return response to the upload request
     * @throws ClientApiOperationException will be thrown, if some error appears during the processing
     * of the file upload request
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response uploadFile(Long deviceId, String uploadToken, String signature, MultipartFormDataInput input)
            throws ClientApiOperationException {
        // Runs in a new transaction of its own, while the class default is NOT_SUPPORTED.
        LOGGER.debug("uploadFile()");
        // Input checks come before the transition lookup and before the body is read.
        validateInput(deviceId, signature);

        // The transition must match both the token and the device id. The device used from here on
        // comes from this transition.
        Transition transition = loadTransition(uploadToken, deviceId);
        Device device = transition.getDevice();

        // The body is read only after an active transition was found. The whole log file is held
        // in memory as one array.
        byte[] data = readLogFileFromInput(input);
        LOGGER.debug("upload file request contains data with following length: " + data.length);

        // The signature is checked over the raw log file bytes, not the whole multipart body. Mail
        // is sent only after this check passes.
        validateSignature(device, data, signature);
        LOGGER.debug("validated and read upload file request of " + device);

        // Mail failures are caught in sendMail and recorded on the transition, so the client still
        // gets 200 OK when the mail could not be sent.
        sendMail(data, transition.getPropertyValue("collectLogFilesEmail"), device, transition);

        return Response.ok().build();
    }


    /**
     * Prepares the Mimebodyparts for Mailer and receives the log file upload transition's customer to get its message ultils for the mail-language.
     * Finally, it sends an e-mail with the create template instances and the log file to the Mailer-interface.
     * Afterwards, the log file upload transition will be set to successful and its transition's handler gets invoked.
     * Various errors could appear, for example if a file is too big or the e-mail could not be sent or the image for the e-mail could not be loaded.
     * By given error the log file upload transition will be set to error and its transition's handler gets invoked.
     *
     * @param data        The log file's content as a byte array. It has to be prepared for the sending of the e-mail as a log file.
     * @param email       The recipient's e-mail address
     * @param device      The device for which the log file was uploaded
     * @param transition    The log file upload transition associated with the logfile to send
     * */
    protected void sendMail(byte[] data, String email, Device device, Transition transition) {
        // The customer is reloaded with its properties, because the personal name and the mail
        // language are read from them below.
        Customer customer =  customerDAO.getById(device.getDeviceGroup().getCustomer().getCustomerId(), Customer_.customerProperties);
        MimeBodyPart prodLogoPart = null;
        MimeBodyPart logFilePart = null;
        LogFileEmailContent logfileMailContent = null;
        String tmpPersonalName = "";
        try {
            // Building the logo and log file parts can throw MessagingException. That is handled
            // like a send failure below.
            prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(
                    commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            logFilePart = MailerUtils.getLogFileAsMimeBodyPart(data);
            MessageUtils msgUtils = loadMessageUtils(customer);
            logfileMailContent = new LogFileEmailContent(msgUtils, new String[0], new String[]{device.getName()});
            tmpPersonalName = customer.getPropertyValue("email.personalName");
            sendHtmlMail(email, prodLogoPart, logFilePart, logfileMailContent, tmpPersonalName);

            // The success state is set only after the mailer returned without an exception.
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system", transitionPerformanceEvents);
            transitionStateHandler.handleTransitionState(transition);
            LOGGER.info("log file mail successfully sent to " + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(email));
        } catch (MessagingException | MailerException e) {
            final String message = "could not send log file via email for email \"" + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(email) + "\" and device \"" + device + "\": " + e.getMessage();
            LOGGER.warn(message);
            // Content too large gets its own first value (-3), so it can be told apart from other
            // send failures (1). Both use -52. Exceptions other than these two types leave the
            // transition unchanged and propagate.
            if (e instanceof MailerException && MailerException.MailerExceptionType.CONTENT_TOO_LARGE.equals(((MailerException) e).getExceptionType())) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -52, "system", transitionPerformanceEvents);
                transitionStateHandler.handleTransitionState(transition);
            } else {
                transition.updateTransitionState(TransitionState.STATE_RETRY, -52, "system", transitionPerformanceEvents);
                transitionStateHandler.handleTransitionState(transition);
            }
        }
    }

    /**
     * Sends an e-mail either with or without personal name based on the in customer-module saved customer's property "email.personalName".
     *
     * @param email             The e-mail-address of the receiver
     * @param prodLogoPart      The MimeBodyPart of the product logo. The product logo will be loaded in {@link #sendMail(byte[], String, Device, Transition)}
     * @param logFilePart       The MimeBodyPart of the log file. The log-file as byte-array will be prepared with the Method {@link MailerUtils#getLogFileAsMimeBodyPart(byte[])} in {@link #sendMail(byte[], String, Device, Transition)}
     * @param logfileMailContent The content to send to receiver
     * @param tmpPersonalName   If a personal name exists and the string does not empty or null, this e-mail will be send with the personal name
     * @throws MailerException Exception that shows the type of error occurred
     * */
    protected void sendHtmlMail(String email, MimeBodyPart prodLogoPart, MimeBodyPart logFilePart, LogFileEmailContent logfileMailContent, String tmpPersonalName) throws MailerException {
        // A null or empty personal name sends the mail without one. The logo always comes before
        // the log file in the parts.
        if (StringUtils.isNotEmpty(tmpPersonalName)) {
            mailer.sendHtmlMail(logfileMailContent.buildEmailSubject(), logfileMailContent.buildEmailContent(), new String[]{email}, new MimeBodyPart[]{prodLogoPart, logFilePart}, tmpPersonalName);
        } else {
            mailer.sendHtmlMail(logfileMailContent.buildEmailSubject(), logfileMailContent.buildEmailContent(), new String[]{email}, new MimeBodyPart[]{prodLogoPart, logFilePart});
        }
    }

    /**
     * Returns the entity's message ultils for the mail-language.
     * This structure makes the class more independent in unit- and integrationtests.
     *
     * @param customer The customer whose configured mail language is used
     * @return MessageUtils with language given in Customer and otherwise english
     * */
    protected MessageUtils loadMessageUtils(Customer customer) {
        // Falls back to "en" when the customer has no email.default.language.
        String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");

        return new MessageUtils(locale);
    }

    /**
     * Reads the upload-file transition from the database
     *
     * @param uploadToken token to identify the upload transition
     * @param deviceId    id of the device that is requesting a file upload
     * @return the loaded upload-file transition
     * @throws ClientApiOperationException will be thrown, if the upload-file transition could not be loaded
     */
    protected Transition loadTransition(String uploadToken, Long deviceId) throws ClientApiOperationException {
        // Token and device id are matched together, so a token issued for another device does not
        // load.
        final TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectUploadTransition", Transition.class);
        tq.setParameter("paramToken", uploadToken);
        tq.setParameter("paramDeviceId", deviceId);

        Transition transition;
        try {
            transition = tq.getSingleResult();
        } catch (NoResultException e) {
            transition = null;
        }

        if (transition == null) {
            final String message = "could not find upload transition with token \"" + uploadToken + "\" and device \"" + deviceId + "\"";
            LOGGER.warn(message);
            throw new ClientApiOperationException(message, Response.status(Response.Status.NOT_FOUND).build());
        }

        // A transition that exists but is not active gets the same 404 as a missing one.
        if (!TransitionState.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
            final String message = "could not handle enrollment request because " + transition + " is not active";
            LOGGER.warn(message);
            throw new ClientApiOperationException(message, Response.status(Response.Status.NOT_FOUND).build());
        }

        return transition;
    }

    /**
     * Reads the log file from the given form data input parameter
     *
     * @param input the multipartform data request input to extract the log file from
     * @return the contents of the read log file as a byte array
     * @throws ClientApiOperationException will be thrown, if there is no log file present in the multipartform data input,
     * if there is more than one log file in the input or if there is some other error while reading the log file
     */
    protected byte[] readLogFileFromInput(MultipartFormDataInput input) throws ClientApiOperationException {
        final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

        final List<InputPart> inputParts = uploadForm.get(LOG_FILE_FORM_PARAM);

        // Answered with 200 OK and a ClientApiError body rather than an HTTP error status. The
        // other read failures below do the same.
        if (inputParts == null) {
            final String message = "could not find log file parameter in multipartform data request";
            LOGGER.warn(message);
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(message, response);
        }

        // An empty list is rejected as well. For example, two logfile parts give "found 2 log file
        // parameter, but should be exactly one".
        if (inputParts.size() != 1) {
            final String message = "found " + inputParts.size() + " log file parameter, but should be exactly one";
            LOGGER.warn(message);
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(message, response);
        }

        // The part stream is closed on success and on failure. Any exception, runtime ones
        // included, becomes a bad-body-parameter error.
        try (final InputStream logfileStream = inputParts.get(0).getBody(InputStream.class, null)) {
            return IOUtils.toByteArray(logfileStream);
        } catch (Exception e) {
            final String message = "could not read log file from request";
            LOGGER.warn(message, e);
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException(message, e, response);
        }
    }

    /**
     * Chrome security devices use the Chrome extension signature check, and every other management
     * type uses the regular one.
     */
    public void validateSignature(Device device, byte[] data, String signature) throws ClientApiOperationException {
        if (ManagementType.CHROME_SECURITY.equals(device.getManagementType())) {
            signatureService.validateChromeExtensionSignature(device, data, signature);
        } else {
            signatureService.validateSignature(device, data, signature);
        }
    }


    protected Logger getLogger() {
        return LOGGER;
    }
}
