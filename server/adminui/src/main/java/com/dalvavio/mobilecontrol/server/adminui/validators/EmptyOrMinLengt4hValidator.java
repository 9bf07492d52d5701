/*
 * Rejects a submitted value whose text is shorter than four characters but lets null and empty
 * values through, so a field may stay blank, yet once filled it needs at least four characters.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.primefaces.util.MessageFactory;

/**
 * checks that the length of a field must be at least 4 characters long or empty.
 */
@FacesValidator(value = "emptyOrMinLengt4hValidator")
public class EmptyOrMinLengt4hValidator implements Validator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value)
			throws ValidatorException {
		// A null context or component breaks the validator contract and fails at once, before the
		// value is looked at.
		if ((context == null) || (component == null)) {
			throw new NullPointerException();
		}
		if (value != null) {
			String stringValue = value.toString();
			if (!stringValue.isEmpty()) {
				try {
					// Length counts the characters of toString(), so "abc" fails with the standard
					// minimum-length message filled with 4, while "abcd" passes.
					if (stringValue.length() < 4) {
						throw new ValidatorException(MessageFactory.getMessage(
								"javax.faces.validator.LengthValidator.MINIMUM", FacesMessage.SEVERITY_ERROR, new String[]{"4"}));
					}
				} catch (final NumberFormatException e) {
					throw new ValidatorException(MessageFactory.getMessage(
							"javax.faces.validator.LongRangeValidator.TYPE", FacesMessage.SEVERITY_ERROR,
							(Object[]) null));
				}
			}
		}
	}

}
