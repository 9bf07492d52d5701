/*
 * Accepts null, empty text, or a whole number from 0 to 65535, which is the range of a TCP or UDP
 * port.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.primefaces.util.MessageFactory;

@FacesValidator(value = "portOrEmptyValidator")
public class PortOrEmptyValidator implements Validator {

	@Override
	public void validate(final FacesContext context, final UIComponent component, final Object value) throws ValidatorException {
		if ((context == null) || (component == null)) {
			throw new NullPointerException();
		}
		if (value != null) {
			String stringValue = value.toString();

			if (!stringValue.isEmpty()) {
				try {
					// "70000" parses but fails the range check, giving the not-in-range message
					// with both bounds. "80a" or "1.5" throws NumberFormatException and gives the
					// type message instead.
					int parsedValue = Integer.parseInt(stringValue);
					if (parsedValue < 0 || parsedValue > 65535) {
						throw new ValidatorException(MessageFactory.getMessage(
								"javax.faces.validator.LongRangeValidator.NOT_IN_RANGE", FacesMessage.SEVERITY_ERROR,
								new String[]{"0", "65535"}));
					}
				} catch (final NumberFormatException e) {
					// Only parse failures land here. The range ValidatorException thrown above is
					// not a NumberFormatException, so it passes through unchanged.
					throw new ValidatorException(MessageFactory.getMessage(
							"javax.faces.validator.LongRangeValidator.TYPE", FacesMessage.SEVERITY_ERROR, (Object[]) null));
				}
			}
		}
	}
}
