package com.dalvavio.mobilecontrol.server.ssp.util;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;

public class Utilities {

	private static final Logger LOGGER = Logger.getLogger(Utilities.class);
	private static final String MESSAGE_BUNDLE = "com.dalvavio.mobilecontrol.server.ssp.messages.messages";
	private static final String MISSING_MESSAGE_MARKER = " MISSING ";

	private Utilities() { }

	/**
	 * Get the localized message for the given key.
	 *
	 * @param messageKey Key in properties file.
	 * @return A localized message, or null if there is no faces context or view root
	 */
	public static String getLocalizedMessage(String messageKey) {

		FacesContext context = FacesContext.getCurrentInstance();
		if(context == null || context.getViewRoot() == null) {
			return null;
		}
		Locale locale = context.getViewRoot().getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale );

		try {
			// The bundle is chosen by the view root's locale, falling back through the standard
			// ResourceBundle lookup.
			return bundle.getObject(messageKey).toString();
		} catch(MissingResourceException e) {
			LOGGER.error(e);
			// A missing key yields a visible marker instead of an exception, e.g. key "k" gives "
			// MISSING k MISSING ", so the page still renders.
			return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
		}

	}

	/**
	 * Get the localized message for the given key and filled placeholders with given values.
	 *
	 * @param textKey Key in properties file.
	 * @param values Values to fill into placeholders.
	 * @return A localized message
	 */
	public static String getLocalizedMessage(String textKey, String[] values) {

        String text = getLocalizedMessage(textKey);
        if(text == null) {
            return null;
        }

        //we only support {0} {1} and so on
        for(int i=0; i<values.length; i++) {
            // Each placeholder is replaced literally at every occurrence, e.g. "{0} of {1}" with
            // ["2", "5"] gives "2 of 5". The array and its entries must not be null.
            text = text.replace("{"+i+"}", values[i]);
        }
           
        return text;

    }

	/**
	 * Add a message to a context.
	 *
	 * @param targetId Identifier of a component to add the message to.
	 * @param textKey Key in properties file.
	 * @param level Message level.
	 */
	public static void addMessageToContext(String targetId, String textKey, FacesMessage.Severity level) {

		// Requires an active faces request: context is used without a null check.
		FacesContext context = FacesContext.getCurrentInstance();

		// message summary and message itself will be the same
		String summary = getLocalizedMessage(textKey);

		// Iterate over all known faces messages to avoid duplicates
		Iterator<?> iter = context.getMessages();
		while (iter.hasNext()) {
			FacesMessage currMsg = (FacesMessage) iter.next();
			// Summary and detail are both the localized text, so adding the same key twice shows
			// the message only once.
			if(currMsg.getDetail().equals(summary) && currMsg.getSummary().equals(summary)) {
				//then do nothing
				return;
			}
		}
		
		FacesMessage msg = new FacesMessage();
		msg.setSummary(summary);
		msg.setDetail(summary);
		msg.setSeverity(level);
		context.addMessage(targetId,msg);
	}

	/**
	 * Get the display value of the device model info.
	 *
	 * If the device has no model name, a localized placeholder for its
	 * platform is returned instead.
	 *
	 * @param device The device to normalize its info
	 * @return the device model name.
	 */
	public static String getDeviceModelName(Device device) {
		String returner = "";
		// A null or empty model name falls back to the platform placeholder.
		if(device.getModelName()!= null && !device.getModelName().isEmpty()) {
			returner = device.getModelName();
		} else {
			returner = getPlatformPlaceholderForUnsetModelName(device);
		 }
		return returner;
	}

	/**
	 * Get a localized placeholder for a device whose model name is not set,
	 * chosen by the device's platform (Android if none matches).
	 *
	 * @param device The device to determine which message shall be printed.
	 * @return returner a localized string to tell the admin why the information is missing.
	 */
	public static String getPlatformPlaceholderForUnsetModelName(Device device) {
		String returner = "";
		// The Android text is the default, so a platform matching none of the checks below also
		// gets it.
		String key = "inv_devices_model_android_not_set";
		// The checks run in order and the first match wins.
		if(device.getOs().isAndroidPlatform()) {
			key = "inv_devices_model_android_not_set";
		} else if(device.getOs().isIosPlatform()) {
			key = "inv_devices_model_ios_not_set";
		} else if(device.getOs().isWinPhonePlatform()) {
			key = "inv_devices_model_windowsphone_not_set";
		} else if(device.getOs().isWinDesktopPlatform()) {
			key = "inv_devices_model_windowsdesktop_not_set";
		}
		returner = getLocalizedMessage(key);
		return returner;
	}

}
