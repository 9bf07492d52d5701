package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.IDN;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.CompositionType;
import org.hibernate.validator.constraints.ConstraintComposition;
import org.jboss.logging.Logger;

/**
 * Validator for an email address.
 * <p>
 * This validator first checks, if there are forbidden character sequences. Then it tries, to create a InternetAddress
 * which throws an AddressException, if this address is invalid.
 * <p>
 * See {@link InternetAddress} for the requirements to an email adress.
 */
@ConstraintComposition(CompositionType.AND)
@Size(max = 255)
@ReportAsSingleViolation
@Target( { ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmcEmail.EmailValidator.class)
@Documented
public @interface SmcEmail
{

    /**
     * The message, which will be used, if validation fails.
     * @return the message template
     */
    String message() default "{email_invalid}";

    /**
     * Defines groups, in which this constraint will be checked.
     * @return the groups, where this constraint will be checked
     */
    Class<?>[] groups() default {};

    /**
     * Additional clues for this constraint.
     * @return the additional information for this constraint
     */
    Class<? extends Payload>[] payload() default {};

    /**
     * If for an parameter null and the empty string should be valid just like the email adress itself.
     * False by default.
     *
     * @return if the empty string is valid
     */
    boolean emptyAllowed() default false;

    /**
     * Validator for an email address.
     * <p>
     * This validator first checks, if there are forbidden character sequences.
     * Then it tries, to create a InternetAddress, which throws an AddressException, if this address is invalid.
     * @see SmcEmail
     */
    class EmailValidator implements ConstraintValidator<SmcEmail, String>
    {
        private static final Logger LOGGER = Logger.getLogger(EmailValidator.class);
        public static final String MESSAGE = "email_invalid"; //$NON-NLS-1$
        public static final boolean DEFAULT_EMPTY_ALLOWED = false;

        /**
         * Stays false until initialize copies the annotation value; instances created directly
         * keep the default.
         */
        private boolean emptyAllowed = DEFAULT_EMPTY_ALLOWED;

        /**
         * Validate the given emailAdress.
         * If the adress is invalid, an AddressException with a descriptive message will be thrown.
         * Call this method, if you need additional information.
         * Otherwise use {@link #validateSilent(String)}.
         *
         * @param emailAdress to validate
         * @throws AddressException if the email address parse failed
         */
        public static void validate(final String emailAdress) throws AddressException
        {
            // null is always invalid here. Only validateSilent and isValid can let it pass, and
            // only when emptyAllowed is true.
            if (emailAdress == null) {
                throw new AddressException("given email adress is null"); //$NON-NLS-1$
            }

            // forbidden char sequences
            final int discardedCount = StringUtils.countStrictPolicyDiscarded(emailAdress);

            // A count above zero rejects the address before InternetAddress ever parses it.
            if (discardedCount > 0) {
                throw new AddressException("given email adress \"" + emailAdress //$NON-NLS-1$
                                               + "\" contains a forbidden character sequence"); //$NON-NLS-1$
            }

            // turn IDN into ASCII before parsing
            final String asciiAdress;
            try {
                asciiAdress = IDN.toASCII(emailAdress);
            } catch (final IllegalArgumentException e) {
                throw new AddressException("given email adress \"" + emailAdress //$NON-NLS-1$
                                               + "\" is not a valid IDN: " + e.getMessage()); //$NON-NLS-1$
            }
            new InternetAddress(asciiAdress, true);
        }

        /**
         * Validate the given emailAdress.
         * Returns true for a valid email adress.
         * Logs any errors to level debug.
         * Does not allow the empty string
         *
         * @param emailAdress to validate
         * @return true, if valid.
         */
        public static boolean validateSilent(final String emailAdress)
        {
            return validateSilent(emailAdress, DEFAULT_EMPTY_ALLOWED);
        }

        /**
         * Validate the given emailAdress.
         * Returns true for a valid email adress.
         * Logs any errors to level debug.
         *
         * @param emailAdress to validate
         * @return true, if valid.
         */
        public static boolean validateSilent(final String emailAdress, final boolean emptyAllowed)
        {
            // Empty means null or "" here. A blank string such as " " still goes through full
            // validation.
            if (emptyAllowed && org.apache.commons.lang3.StringUtils.isEmpty(emailAdress)) {
                return true;
            }

            try {
                validate(emailAdress);
            } catch (final AddressException | IllegalArgumentException e) {
                // Parse details are logged only at debug level; callers see just false.
                LOGGER.debug(e.getMessage());

                return false;
            }

            return true;
        }

        @Override
        public void initialize(final SmcEmail constraintAnnotation)
        {
            // Copies emptyAllowed from the annotation being applied, so each annotated field keeps
            // its own setting.
            this.emptyAllowed = constraintAnnotation.emptyAllowed();
        }

        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context)
        {
            // With emptyAllowed, null and "" pass here, and @Size still caps the length at 255.
            if (this.emptyAllowed && org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                return true;
            }

            // Calls the overload with the default of false; the empty case was already handled
            // above.
            return validateSilent(value);
        }
    }
}
