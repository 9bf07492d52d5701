package com.dalvavio.mobilecontrol.server.commons.jpa;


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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.CompositionType;
import org.hibernate.validator.constraints.ConstraintComposition;
import org.jboss.logging.Logger;

/**
 * Annotation für die Validierung von Emailadressen. Einige Sonderzeichen sind nicht erlaubt.
 */
@ConstraintComposition(CompositionType.AND)
@Size(max = 255)
@ReportAsSingleViolation
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmcEmail.EmailValidator.class)
@Documented
public @interface SmcEmail {

   /**
    * Wenn true wird keine Validierung vorgenommen, wenn der Inhalt ein null oder leerer String ist
    */
   boolean emptyAllowed() default  SmcEmail.EmailValidator.DEFAULT_EMPTY_ALLOWED;

   // A message key resolved from the validation bundle, matching MESSAGE.
   String message() default "{email_invalid}";

   Class<?>[] groups() default {};

   Class<? extends Payload>[] payload() default {};

   /**
    * Eigentlicher Validator
    */
   class EmailValidator implements ConstraintValidator<SmcEmail, String> {

      private final static Logger LOGGER = Logger.getLogger(SmcEmail.EmailValidator.class);

      public final static String MESSAGE = "email_invalid";

      /**
       * Wenn true wird keine Validierung vorgenommen, wenn der Inhalt ein null oder leerer String ist
       */
      public final static boolean DEFAULT_EMPTY_ALLOWED = false;

      private boolean emptyAllowed = DEFAULT_EMPTY_ALLOWED;

      /**
       * Validiert die angegebene Emailadresse nach RFC-822 Regeln, d.h. eine ungültige Emailadresse führt zu einer AddressException.
       * Bei der Validerungs werden bestimmte Strings auf ungültig gesetzt, siehe {@link com.dalvavio.mobilecontrol.server.commons.tools.StringUtils#countStrictPolicyDiscarded(String)}
       *
       * @param emailAdress
       * @throws AddressException wenn die Emailadresse ungültig ist
       * @throws IllegalArgumentException wenn offensichtlich ungültige Zeichen enthalten sind
       */
      public static void validate(final String emailAdress) throws AddressException {
         // Null is reported as an AddressException, so the silent variants return false for it.
         if (emailAdress == null) {
            throw new AddressException("given email adress is null");
         }

         // count the occurrence of characters we discard as invalid by policy
         final int discardedCount = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.countStrictPolicyDiscarded(emailAdress);

         if (discardedCount > 0) {
            throw new AddressException("given email adress \"" + emailAdress + "\" contains a forbidden character" + " sequence");
         }

         // IDN.toASCII turns internationalised domain labels into ASCII form first, so
         // InternetAddress can parse them. The strict flag applies full address syntax rules.
         new InternetAddress(IDN.toASCII(emailAdress), true);
      }

      /**
       * Validiert die angegebene Emailadresse nach RFC-822 Regeln, d.h. eine ungültige Emailadresse sorgt für ein false
       * Bei der Validerungs werden bestimmte Strings auf ungültig gesetzt, siehe {@link com.dalvavio.mobilecontrol.server.commons.tools.StringUtils#countStrictPolicyDiscarded(String)}
       *
       * @param emailAdress
       * @return true wenn die Email adresse valid ist, false wenn nicht oder wenn sie leer ist
       */
      public static boolean validateSilent(final String emailAdress) {
         return validateSilent(emailAdress, false);
      }

      /**
       * Validiert die angegebene Emailadresse nach RFC-822 Regeln, d.h. eine ungültige Emailadresse sorgt für ein false
       * Bei der Validerungs werden bestimmte Strings auf ungültig gesetzt, siehe {@link com.dalvavio.mobilecontrol.server.commons.tools.StringUtils#countStrictPolicyDiscarded(String)}
       *
       * @param emailAdress
       * @param isEmptyAllowed true dann wird nicht validiert wenn emailAdress leer ist
       * @return true wenn die Email adresse valid ist, false wenn nicht. ist emailAdress leer wird true zurückgegeben, wenn isEmptyAllowed auf true gesetzt ist
       */
      public static boolean validateSilent(final String emailAdress, final boolean isEmptyAllowed) {

         // isEmpty is true for both null and "".
         if (isEmptyAllowed && StringUtils.isEmpty(emailAdress)) {
            return true;
         }

         try {
            validate(emailAdress);
         } catch (AddressException | IllegalArgumentException e) {
            // Only the message is logged, and it contains the rejected address.
            LOGGER.debug(e.getMessage());
            return false;
         }

         return true;
      }

      /**
       * Initialisierung
       */
      @Override
      public void initialize(SmcEmail constraintAnnotation) {
         this.emptyAllowed = constraintAnnotation.emptyAllowed();
      }

      /**
       * Eigentliche Validierung
       */
      @Override
      public boolean isValid(String value, ConstraintValidatorContext context) {
         // The same empty rule as validateSilent(value, emptyAllowed), decided from the
         // annotation's setting.
         if (this.emptyAllowed && StringUtils.isEmpty(value)) {
            return true;
         }
         return validateSilent(value);
      }
   }
}
