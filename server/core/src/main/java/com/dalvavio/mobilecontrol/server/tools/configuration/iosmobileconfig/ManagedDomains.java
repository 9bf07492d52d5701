/*
 * Converts a managed-domains payload between Java string arrays and a plist dictionary.
 * initFromDict reads the web and email domain lists as NSArrays and turns each element into a
 * string. toDict writes the base payload properties, then each non-null list as an NSSet of
 * NSStrings. The constructor sets the required metadata and a random identifier.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;

import java.util.UUID;

public class ManagedDomains extends Payload {

	/*** static fields ***/
	public static final String PAYLOAD_TYPE = "com.apple.domains";

	protected static final String KEY_WEB_DOMAINS = "WebDomains";
    protected static final String KEY_EMAIL_DOMAINS = "EmailDomains";
    
	/*** fields ***/

    private String[] webDomains; //NSSet(string)<String>
    private String[] emailDomains; //NSSet(string)<String>

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		// The value must be an NSArray or the cast throws; each element is converted with
		// toString, so an array of two NSStrings gives a two-element String[] of their text.
		NSArray webDomains = (NSArray) dict.objectForKey(KEY_WEB_DOMAINS);
		if (webDomains != null) {
			NSObject[] dom = webDomains.getArray();
			String[] s = new String[dom.length];
			for (int i = 0; i < dom.length; i++) {
				s[i] = dom[i].toString();
			}
			// When the key is missing this setter is skipped, so the field keeps whatever it held
			// before.
			setWebDomains(s);
		}

		NSArray emailDomains = (NSArray) dict.objectForKey(KEY_EMAIL_DOMAINS);
		if (emailDomains != null) {
			NSObject[] dom = emailDomains.getArray();
			String[] s = new String[dom.length];
			for (int i = 0; i < dom.length; i++) {
				s[i] = dom[i].toString();
			}
			setEmailDomains(s);
		}
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();

		appendBasicPropsToDict(dict);

		// A null array leaves the key out, whereas an empty array writes an empty set.
		if (webDomains != null) {
			NSSet array = new NSSet();
			for (String token : webDomains) {
				array.addObject(new NSString(token));
			}
			dict.put(KEY_WEB_DOMAINS, array);
		}

		if (emailDomains != null) {
			NSSet array = new NSSet();
			for (String token : emailDomains) {
				array.addObject(new NSString(token));
			}
			dict.put(KEY_EMAIL_DOMAINS, array);
		}

		return dict;
	}

	public ManagedDomains() {
		/*** required fields ***/
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDescription("Configures managed web and email domains.");
		setPayloadOrganization("");
		setPayloadDisplayName("Managed domains");

		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	/*** getters and setters ***/

    public String[] getWebDomains() {
        // Returns the stored array itself, so changes a caller makes to it show up in the next
        // toDict.
        return webDomains;
    }

    public void setWebDomains(String[] webDomains) {
        this.webDomains = webDomains;
    }

    public String[] getEmailDomains() {
        return emailDomains;
    }

    public void setEmailDomains(String[] emailDomains) {
        this.emailDomains = emailDomains;
    }
}
