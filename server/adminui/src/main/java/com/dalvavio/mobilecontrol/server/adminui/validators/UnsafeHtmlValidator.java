/*
 * Rejects a string when the shared utility returns hints about unsafe HTML. Each hint becomes one
 * error message, so all of them are shown at once.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.List;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Checks the {@link String} parameter for unsafe HTML and reports each hint found as a message.
 */
@FacesValidator("unsafeHtmlValidator")
public class UnsafeHtmlValidator implements Validator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		// The value must be a String or null for this cast to succeed.
		List<String> hints = Utilities.validateInputWithHints((String) value);

		// A null hint list means the input passed. Any non-null list raises the exception.
		if (hints != null) {
			final List<FacesMessage> messages = hints.stream().map(h -> new FacesMessage(h)).collect(Collectors.toList());

			throw new ValidatorException(messages);
		}
	}
}
