package com.dalvavio.mobilecontrol.server.ssp.util;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;

/**
 * This is the Utilities class.
 */
public class Utilities {

    private static final Logger LOGGER = Logger.getLogger(Utilities.class);

    private static final String MESSAGE_BUNDLE = "com.dalvavio.mobilecontrol.server.ssp.messages.messages";
    /**
     * Wraps an unknown key so it shows up on the page, e.g. " MISSING foo MISSING ".
     */
    private static final String MISSING_MESSAGE_MARKER = " MISSING ";
    /**
     * Private Constructor
     */
    private Utilities() {

    }

    /**
     * This method holds the logic to retrieve the localized message from the property files.
     *
     * @param messageKey             the message key
     * @return the localized message based on the message key param.
     */
    public static String getLocalizedMessage(String messageKey){
        FacesContext context = FacesContext.getCurrentInstance();
        // Returns null outside a JSF request or before a view root exists. The bundle follows the
        // view's locale, not the browser's.
        if(context != null && context.getViewRoot() != null){
            Locale locale = context.getViewRoot().getLocale();
            ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);
            try{
                return bundle.getObject(messageKey).toString();
            }catch(MissingResourceException e){
                // A missing key is logged and returned marked instead of thrown, so the page still
                // renders.
                LOGGER.error(e);
                return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
            }
        }
        return null;
    }

    /**
     * This method holds the logic to retrieve the localized message from the property files and then 
     * replace placeholders using the given values array
     *
     * @param textKey
     * @param values
     * @return  the localized message based on the message key param with replaced placeholders.
     */
    public static String getLocalizedMessage(String textKey, String... values) {
        String message = Utilities.getLocalizedMessage(textKey);
        if(message == null){
            return null;
        }
        // Plain positional text replacement without MessageFormat rules, e.g. "Device {0} of {1}"
        // with ["2","5"] gives "Device 2 of 5". Every occurrence of a placeholder is replaced.
        for(int i = 0; i < values.length; i++){
            message = message.replace("{"+i+"}", values[i]);
        }
        return message;
    }
    
    /**
     * Adds a message to the context if not already present.
     * 
     * @param targetId
     * @param textKey
     * @param detailKey
     * @param level
     */
    @SuppressWarnings("unused")
    public static void addMessageToContext(String targetId, String textKey, String detailKey, FacesMessage.Severity level){
        FacesContext context = FacesContext.getCurrentInstance();
        String summary = getLocalizedMessage(textKey);
        Iterator<?> iter = context.getMessages();
        while (iter.hasNext()) {
            FacesMessage currMsg = (FacesMessage) iter.next();
            // Both fields are compared to the summary because messages added here carry the same
            // text in each.
            if (currMsg.getDetail().equals(summary)
                    && currMsg.getSummary().equals(summary)) {
                //message already exists, do not add an additional
                return;
            }
        }
        FacesMessage msg = new FacesMessage();
        msg.setSummary(summary);
        msg.setDetail(summary);
        msg.setSeverity(level);
        context.addMessage(targetId, msg);
        
    }

    /**
     * Add a message to a context.
     *
     * @param targetId Identifier of a component to add the message to.
     * @param textKey Key in properties file.
     * @param level Message level.
     */
    public static void addMessageToContext(String targetId, String textKey, FacesMessage.Severity level) {
        addMessageToContext(targetId, textKey, null, level);
    }

    /**
     * Returns the given device model name or return a message to indicate
     * that the model is not set.
     *
     * @param device - The device the model name should be returned for
     * @return The device's model name
     */
    public static String getDeviceModelName(Device device) {
        String returner = "";

        // A null or empty model name falls back to a localized placeholder for the device's
        // platform.
        if (device.getModelName() != null && !device.getModelName().isEmpty()) {
            returner = device.getModelName();
        } else {
            returner = getPlatformPlaceholderForUnsetModelName(device);
        }
        return returner;
    }

    /**
     * Retuns a localized message to indicate that the model is not set 
     * based on the device's platform.
     *
     * @param device - The device the model name should be returned for
     * @return The localized message for the model not set 
     */
    public static String getPlatformPlaceholderForUnsetModelName(Device device) {
        // The Android text is also the fallback when no known platform matches.
        String key = "inv_devices_model_android_not_set";

        if (device.getOs().isAndroidPlatform()) {
            key = "inv_devices_model_android_not_set";
        } else if (device.getOs().isIosPlatform()) {
            key = "inv_devices_model_ios_not_set";
        } else if (device.getOs().isWinPhonePlatform()) {
            key = "inv_devices_model_windowsphone_not_set";
        } else if (device.getOs().isWinDesktopPlatform()) {
            key = "inv_devices_model_windowsdesktop_not_set";
        }

        return getLocalizedMessage(key);
    }    
}
