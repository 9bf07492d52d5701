package com.dalvavio.mobilecontrol.server.adminui.validators;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcEmail;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;
import javax.mail.internet.AddressException;

import org.jboss.logging.Logger;

@FacesValidator(value = "emailValidator")
public class EmailValidator implements Validator {

    public EmailValidator() {
    }

    /* (non-Javadoc)
     * @see javax.faces.validator.Validator#validate(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.lang.Object)
     */
    @Override
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        try {
            // A null value throws NullPointerException instead of producing a validation message.
            SmcEmail.EmailValidator.validate(value.toString());
        } catch (AddressException | IllegalArgumentException e) {
            // if the mail is not valid do:
            String msgText = Utilities.getLocalizedMessage("org.apache.myfaces.Email.INVALID");
            FacesMessage msg = new FacesMessage(msgText);
            msg.setSeverity(FacesMessage.SEVERITY_ERROR);
            throw new ValidatorException(msg, e);
        }
    }

    /**
     * Concatenate and validate a list of mail recipients.
     * 
     * @param sb the {@link StringBuilder} to append to.
     * @param recipients List of mail recipients to validate and append.
     * @param logger {@link Logger} for exceptions thrown while parsing the given recipients.
     * @return <code>true</code> if and only if all recipients are valid.
     */
    public static boolean buildRecipientsAndValidate(final StringBuilder sb,
            final List<String> recipients, final Logger logger) {
        
        boolean recipientsValid = true;
        // A null list counts as valid, appends nothing and adds no message.
        if (recipients != null) {
            for (final String recipient : recipients) {
                // A recipient that loses characters under the strict policy is marked invalid even
                // if the address parses. Checking continues for the remaining recipients.
                final int discarded = Utilities.countStrictPolicyDiscarded(recipient);
                if (discarded > 0) {
                    recipientsValid = false;
                }
                try {
                    SmcEmail.EmailValidator.validate(recipient);
                } catch (AddressException | IllegalArgumentException e) {
                    ExceptionConstants.handleKnownException(logger, e, "Invalid mail address: " + recipient);
                    recipientsValid = false;
                } finally {
                    // Runs in finally, so every recipient is appended whether valid or not, each
                    // followed by ';'. For example, ["a@x", "b@y"] gives "a@x;b@y;" with a
                    // trailing separator, even when false is returned.
                    sb.append(recipient).append(';');
                }
            }
        }
        if (!recipientsValid) {
            // Only one global message is added per call, however many recipients failed.
            Utilities.addGlobalMessageToContext("general_email_recipients_invalid",
                    FacesMessage.SEVERITY_ERROR);
        }
        return recipientsValid;
    }
}
