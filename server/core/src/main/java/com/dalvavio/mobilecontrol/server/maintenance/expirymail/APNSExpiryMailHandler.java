/*
 * Supplies the APNS push certificate check for the expiry-mail run. getExpiryDate reads the
 * customer's stored PKCS12 keystore and returns the date its certificate stops being valid, or
 * null when no keystore is stored. sendExpiryMail first lets the base class send the English mail
 * to the configured exception recipients. Then, when the APNS technical-contact option is on, it
 * sends a second mail in the customer's language to the customer's technical contact. The
 * remaining methods give the message keys, display name and logger that the base class uses.
 */
package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

@Named
@Dependent
public class APNSExpiryMailHandler extends AbstractExpiryMailHandler {

    @Inject
    protected Logger logger;

    @Override
    public LocalDate getExpiryDate(Customer customer)
    {
        // A missing or blank keystore property leaves the result null, which makes ExpiryMailer
        // skip this handler for the customer.
        String keystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");

        LocalDate apnsTokenExpiryDate = null;

        if(StringUtils.isNotBlank(keystore)){

            // The first lambda receives the customer key and builds the keystore reader from it
            // and the AES init vector; its return value becomes the expiry date, while the second
            // lambda only logs a failure.
            apnsTokenExpiryDate = UserPasswordUtils.doSaveKeyGeneration
                    (config, customer.getCustomerId(), (customerKey) -> {

                        APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, customerKey, config.getAesInitVector());
                        // The end of validity is converted in the server's default time zone,
                        // which is the same zone ExpiryMailer uses when it compares dates.
                        return apnsTools.getValidTo().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

                    },(e) -> {

                        logger.error("could not read out server token and/or account information for apns", e);

                    });

        }

        return apnsTokenExpiryDate;
    }

    @Override
    public void sendExpiryMail(Customer customer, Date expirationDate, long daysLeft)
    {
        // The admin mail always goes out first, whatever the technical-contact setting is; the
        // steps below only add a second mail.
        super.sendExpiryMail(customer, expirationDate, daysLeft);

        String fqdn = customer.getPropertyValue("core.ServerFqdn");
        fqdn = config.getCustomerizedServerUrl(fqdn);

        try {

            if(config.isCoreApnsExpiryMailTechContactEnabled()){
                String technicalContactEmail = customer.getPropertyValue("tc.email");
                // Falls back to English when the customer has no default mail language, so the
                // Locale is never built from null.
                String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");

                MessageUtils msgUtilsCustomer = new MessageUtils(new Locale(locale));
                // Uses the same message keys and arguments as the base class, resolved in the
                // customer's locale instead of English.
                String customerMessage = msgUtilsCustomer.getLocalizedMessage(getBodyMsg(), new String[] { expirationDate.toString() });
                String customerSubject = msgUtilsCustomer.getLocalizedMessage(getSubjectMsg(), new String[] {
                        String.valueOf(daysLeft), customer.getName(), fqdn});

                StringBuilder customerContent = new StringBuilder();
                customerContent.append(buildHeader());
                customerContent.append(customerMessage);
                customerContent.append(buildFooter());

                // A missing technical contact only logs a warning, because the admin mail has
                // already been sent.
                if( StringUtils.isBlank(technicalContactEmail) ) {
                    logger.warn("could not send apns expiry mail to " + customer
                            + ", because technical contact email is not configured");
                } else {
                    mailer.sendHtmlMail(customerSubject, customerContent.toString(), new String[]{technicalContactEmail},
                            new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))});
                }
            }

        } catch (MailerException | MessagingException e) {
            getLogger().error("could not send " + getDisplayName() + " expiration mail for " + customer);
        }
    }

    @Override
    public String getDisplayName() {
        return "APNS certificate";
    }

    @Override
    public String getBodyMsg() {
        return "maintenance_apnsExpiryMail_content";
    }

    @Override
    public String getSubjectMsg() {
        return "maintenance_apnsExpiryMail_subject";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

}
