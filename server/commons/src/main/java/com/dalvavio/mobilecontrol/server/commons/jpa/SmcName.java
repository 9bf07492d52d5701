package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Validation of names: a name must not contain character sequences that the strict policy discards (markup).
 * null is left to the other constraints of the field.
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmcName.NameValidator.class)
@Documented
public @interface SmcName {

    String message() default "{name_invalid}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Validator for {@link SmcName}.
     */
    class NameValidator implements ConstraintValidator<SmcName, String> {

        @Override
        public void initialize(final SmcName constraintAnnotation) {
            // nothing to configure
        }

        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context) {
            return value == null || StringUtils.countStrictPolicyDiscarded(value) == 0;
        }
    }
}
