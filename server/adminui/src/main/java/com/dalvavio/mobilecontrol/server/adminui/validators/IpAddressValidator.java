/*
 * Accepts a dotted IPv4 address with an optional CIDR suffix. Empty text is rejected with the
 * localized required message, and any other mismatch with a localized format message. A null value
 * is not checked at all.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Validator to check for ip address plus optional netmask in CIDR notation
 */
@FacesValidator("ipAddressValidator")
public class IpAddressValidator implements Validator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value)
			throws ValidatorException {
		String IPADDRESS_PATTERN_WITH_OPTIONAL_NETMASK = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
				"\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])(\\/(0?\\d|[12]\\d|3[0-2]))?$";

		if ((context == null) || (component == null)) {
			throw new NullPointerException();
		}
		if (value != null) {
			String stringValue = value.toString();

			// Empty input is reported as missing rather than malformed, using the same message key
			// as a required field.
			if (stringValue.isEmpty()) {
				FacesMessage fail = new FacesMessage();
				fail.setDetail(Utilities.getLocalizedMessage("javax.faces.component.UIInput.REQUIRED"));
				fail.setSummary(Utilities.getLocalizedMessage("javax.faces.component.UIInput.REQUIRED"));
				fail.setSeverity(FacesMessage.SEVERITY_ERROR);
				throw new ValidatorException(fail);
			} else {
				// The pattern is compiled anew on each call, and matches() must cover the whole
				// string.
				Pattern pattern = Pattern.compile(IPADDRESS_PATTERN_WITH_OPTIONAL_NETMASK);
				Matcher matcher = pattern.matcher(stringValue);
				if (!matcher.matches()) {
					FacesMessage fail = new FacesMessage();
					fail.setDetail(Utilities.getLocalizedMessage("user_settings_access_ipAddressFormatException"));
					fail.setSummary(Utilities.getLocalizedMessage("user_settings_access_ipAddressFormatException"));
					fail.setSeverity(FacesMessage.SEVERITY_ERROR);
					throw new ValidatorException(fail);
				}
			}
		}
	}
}
