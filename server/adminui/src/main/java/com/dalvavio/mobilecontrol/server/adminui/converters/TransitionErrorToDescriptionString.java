/*
 * Translates a numeric transition error code into a localized description for display. A single
 * switch maps each known code to a message key, and Utilities.getLocalizedMessage resolves that
 * key in the current locale. Codes not in the table fall back to the unknown key. The converter
 * works one way only: getAsObject ignores its input and returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "transitionErrorToDescriptionString")
public class TransitionErrorToDescriptionString implements Converter{

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        String ret = "";

        // The value must be a non-null Integer, since the cast and the unboxing to int accept
        // nothing else. A Long or a String fails with ClassCastException, and null fails with
        // NullPointerException.
        int code = (Integer)value;

        // Zero maps to the no-error key and every other listed code is negative. The mapping is a
        // plain lookup with no ranges, so each code must be listed on its own. For example, -57
        // selects errordescr_server_iosmdm_apns_cert_expired, which is then resolved to text in
        // the current locale.
        switch (code) {
        case 0:                     ret = "errordescr_server_noerror"; 							                 		break;
        // Numbering is not contiguous: codes such as -2, -3 or -6 to -9 have no case and render
        // with the unknown key.
        case -1:                    ret = "errordescr_server_device_busy";                              break;
        case -4:                    ret = "errordescr_server_notified_timeout"; 						             	break;
        case -5:                    ret = "errordescr_server_export_timeout"; 							                  break;
        case -10:                   ret = "errordescr_server_process_transition_error";					         break;
        // Codes -13 and -27 share the internal error key, so both render the same text, while -79
        // has its own key for an internal timeout.
        case -13:                   ret = "errordescr_server_internal_error"; 				            	break;
        case -18:                   ret = "errordescr_server_illegal_export_method"; 		           	break;
        case -26:                   ret = "errordescr_server_device_resultfile_not_found"; 	            break;
        case -27:                   ret = "errordescr_server_internal_error"; 						              break;
        case -28:                   ret = "errordescr_server_command_unknown"; 						            break;
        case -34:                   ret = "errordescr_server_ldap_unavailable"; 						            break;
        case -35:                   ret = "errordescr_server_ldap_config_invalid"; 						          break;
        case -42:                   ret = "errordescr_server_export_placeholder_value_missing";      break;
        // Codes -43 to -45 and -56 to -59 select iosmdm keys for APNs and certificate state, while
        // -60 to -63 select iosapp keys; the key prefix, not the number, tells which of the two
        // groups a code belongs to.
        case -43:                   ret = "errordescr_server_iosmdm_apns_not_available"; 				  		break;
        case -44:                   ret = "errordescr_server_iosmdm_apns_notification_failed";  	   	break;
        case -45:                   ret = "errordescr_server_iosmdm_error";							                break;
        case -46:                   ret = "errordescr_server_device_claims_to_be_busy";              break;
        case -48:                   ret = "errordescr_server_task_bundle_predecessor_deleted";       break;
        case -49:                   ret = "errordescr_server_config_value_missing";                  break;
        // Push channels each have their own keys: -50, -51 and -65 select gcm keys, -53 and -72
        // windowsMobile mpns keys, and -74 to -78 wns keys.
        case -50:                   ret = "errordescr_server_gcm_notification_failed";               break;
        case -51:                   ret = "errordescr_server_gcm_data_not_available";                break;
        case -52:                   ret = "errordescr_server_email_notification_failed";             break;
        case -53:                   ret = "errordescr_server_windowsMobile_mpns_notification_failed";break;
        // Codes -54 and -55 cover enrollment state, already enrolled versus not managed, and -105
        // covers the OS not matching the enrollment transition.
        case -54:                   ret = "errordescr_server_device_already_enrolled";               break;
        case -55:                   ret = "errordescr_server_device_not_managed";                    break;
        case -56:                   ret = "errordescr_server_iosmdm_apns_no_cert";                   break;
        case -57:                   ret = "errordescr_server_iosmdm_apns_cert_expired";              break;
        case -58:                   ret = "errordescr_server_iosmdm_apns_cert_revoked";              break;
        case -59:                   ret = "errordescr_server_iosmdm_apns_connection_failed";         break;
        case -60:                   ret = "errordescr_server_iosapp_apns_token_not_available";       break;
        case -61:                   ret = "errordescr_server_iosapp_apns_udid_not_available";        break;
        case -62:                   ret = "errordescr_server_iosapp_apns_data_not_available";        break;
        case -63:                   ret = "errordescr_server_iosapp_apns_connection_failed";         break;
        case -64:                   ret = "errordescr_server_device_os_wrong";                       break;
        case -65:                   ret = "errordescr_server_gcm_notification_connection_failed";    break;
        // Codes -66, -70 and -73 each have a separate key: a user interaction timeout, a cancel by
        // the user and a client command timeout.
        case -66:                   ret = "errordescr_server_user_interaction_timeout";              break;
        case -67:                   ret = "errordescr_server_app_already_installed_unmanaged";       break;
        case -68:                   ret = "errordescr_server_out_of_memory";                         break;
        case -69:                   ret = "errordescr_server_permission_denied";                     break;
        case -70:                   ret = "errordescr_server_cancelled_by_user";                     break;
        case -71:                   ret = "errordescr_server_no_passcode_set";                       break;
        case -72:                   ret = "errordescr_server_windowsMobile_mpns_registration_missing";break;
        case -73:                   ret = "errordescr_server_timeout_client_command";                break;
        case -74:                   ret = "errordescr_server_wns_unknown";                           break;
        case -75:                   ret = "errordescr_server_wns_invalid_credentials";               break;
        case -76:                   ret = "errordescr_server_wns_channel_throttled";                 break;
        case -77:                   ret = "errordescr_server_wns_dropped";                           break;
        case -78:                   ret = "errordescr_server_wns_unregistered";                      break;
        case -79:                   ret = "errordescr_server_internal_error_timeout";                break;
        // Codes -81 to -94 form a run of general result keys such as not_found, in_use and locked.
        // Code -90 maps to errordescr_server_unknown, the same key as the default, so it renders
        // exactly like an unlisted code.
        case -80:                   ret = "errordescr_server_container_could_not_be_found_or_created";break;
        case -81:                   ret = "errordescr_server_not_found"; 							                    break;
        case -82:                   ret = "errordescr_server_general"; 								                    break;
        case -83:                   ret = "errordescr_server_cancel"; 								                    break;
        case -84:                   ret = "errordescr_server_not_supported"; 						                 break;
        case -85:                   ret = "errordescr_server_wrong_argument"; 						               break;
        case -86:                   ret = "errordescr_server_already_exist"; 						                break;
        case -87:                   ret = "errordescr_server_in_use";                          	     break;
        case -88:                   ret = "errordescr_server_completion"; 							                   break;
        case -89:                   ret = "errordescr_server_not_ready";                      	    break;
        case -90:                   ret = "errordescr_server_unknown"; 								                     break;
        case -91:                   ret = "errordescr_server_corrupt"; 						            	break;
        case -92:                   ret = "errordescr_server_access_denied"; 						            break;
        case -93:                   ret = "errordescr_server_locked";		   			            	  break;
        case -94:                   ret = "errordescr_server_write"; 						                  break;
        case -95:                   ret = "errordescr_server_command_failed_multiple_times";         break;
        case -96:                   ret = "errordescr_server_feature_not_enabled";                   break;
        case -97:                   ret = "errordescr_server_device_bypass_code_not_found";          break;
        case -98:                   ret = "errordescr_server_device_not_supervised";                 break;
        // Codes -99 to -102 select albp keys. The lowest listed code is -105, so anything below
        // it, and any positive code, reaches the default.
        case -99:                   ret = "errordescr_server_albp_bad_request";                      break;
        case -100:                  ret = "errordescr_server_albp_not_found_or_bypass_code_invalid"; break;
        case -101:                  ret = "errordescr_server_albp_internal_server_error";            break;
        case -102:                  ret = "errordescr_server_albp_connection_failed";                break;
        case -103:                  ret = "errordescr_server_related_app_unenrolled";                break;
        case -104:                  ret = "errordescr_server_related_app_already_activated";         break;
        case -105:                  ret = "errordescr_server_device_os_not_matching_with_enrollment_transition";break;
        // A new code needs its own case here; until it has one, it shows the same text as -90 and
        // every other unlisted code.
        default:                    ret = "errordescr_server_unknown";                               break;
        }

        // The lookup happens once, after the switch, so each branch only picks a key and the
        // locale is applied in one place.
        ret = Utilities.getLocalizedMessage(ret);

        return ret;
    }
}
