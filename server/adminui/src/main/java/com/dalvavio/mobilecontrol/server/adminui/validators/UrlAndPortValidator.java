/*
 * Validates this field together with a proxy server URL field. When a URL has been submitted, this
 * field must be non-empty as well, or the localized required message is raised. With no URL
 * submitted, any value here passes.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Checks the submitted proxy server url of proxy config.
 */
@FacesValidator("urlAndPortValidator")
public class UrlAndPortValidator implements Validator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {

		boolean valid = false;

		// The URL field is handed over as the component attribute pProxyServerUrl, and its raw
		// submitted text from this request is read.
		UIInput proxyServerComponent = (UIInput) component.getAttributes().get("pProxyServerUrl");
		String url = (String) proxyServerComponent.getSubmittedValue();

		// Example: a URL of "" makes the field valid whatever the value is, while a non-empty URL
		// with a null or "" value makes it invalid.
		valid = checkProxyInputs(url) || (value != null && !value.toString().isEmpty());

		if (!valid) {

			final Locale locale = context.getViewRoot().getLocale();
			// The message text comes from the application's message bundle, in the locale of the
			// current view.
			final ResourceBundle bundle = ResourceBundle.getBundle(
					context.getApplication().getMessageBundle(), locale);

			FacesMessage message = new FacesMessage();
			message.setSummary((String) bundle.getObject("javax.faces.component.UIInput.REQUIRED"));
			message.setDetail((String) bundle.getObject("javax.faces.component.UIInput.REQUIRED"));
			message.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(message);
		}
	}

	/**
	 * Returns true only when the URL is null or empty, meaning no proxy is set and this field is
	 * not required.
	 */
	private boolean checkProxyInputs(String url) {
		boolean valid = true;

		if (url != null && !url.isEmpty()) {
			valid = false;
		}
		return valid;
	}
}
