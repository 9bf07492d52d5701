/*
 * Models a SCEP certificate request whose settings sit in the nested PayloadContent dictionary.
 * URL, name, subject, challenge, key size, key type and key usage live in typed fields:
 * initFromDict fills them from a parsed dictionary, and toDict writes them over a copy of the
 * stored PayloadContent, so the fields override stored keys. Retries, retry delay and the subject
 * alternative names have no fields and go through slash paths under PayloadContent, which toDict
 * keeps because it starts from the stored content.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of type com.apple.security.scep: a certificate the device requests from a SCEP server. The subject is
 * given as a distinguished name such as "CN=device,O=company" and written as the list of name parts the payload
 * takes. A comma or backslash inside a value is written as "\," or "\\".
 */
public class Scep extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.security.scep";

	protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
	protected static final String KEY_URL = "URL";
	protected static final String KEY_NAME = "Name";
	protected static final String KEY_SUBJECT = "Subject";
	protected static final String KEY_CHALLENGE = "Challenge";
	protected static final String KEY_KEYSIZE = "Keysize";
	protected static final String KEY_KEYTYPE = "Key Type";
	protected static final String KEY_KEYUSAGE = "Key Usage";

	private String url;
	private String subject;
	private String challenge;
	private Integer keySize;
	private String keyType;
	private Integer keyUsage;
	private String name;

	public Scep() {
		setPayloadDisplayName("SCEP");
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		super.initFromDict(dict);
		// A missing PayloadContent leaves every field unchanged; one that is not a dictionary
		// makes the cast throw ClassCastException.
		NSDictionary content = (NSDictionary) dict.objectForKey(KEY_PAYLOADCONTENT);
		if (content == null) {
			return;
		}
		url = string(content.objectForKey(KEY_URL));
		name = string(content.objectForKey(KEY_NAME));
		challenge = string(content.objectForKey(KEY_CHALLENGE));
		keyType = string(content.objectForKey(KEY_KEYTYPE));
		NSObject size = content.objectForKey(KEY_KEYSIZE);
		// Key size and usage are kept only when stored as numbers; any other type becomes null,
		// and toDict then drops the key.
		keySize = size instanceof NSNumber ? ((NSNumber) size).intValue() : null;
		NSObject usage = content.objectForKey(KEY_KEYUSAGE);
		keyUsage = usage instanceof NSNumber ? ((NSNumber) usage).intValue() : null;
		NSObject subjectArray = content.objectForKey(KEY_SUBJECT);
		if (subjectArray instanceof NSArray) {
			List<String> parts = new ArrayList<>();
			// Each Subject entry is an array whose first element is a type and value pair, such as
			// ((CN, device)); only that first pair is read.
			for (NSObject rdn : ((NSArray) subjectArray).getArray()) {
				NSArray pair = (NSArray) ((NSArray) rdn).objectAtIndex(0);
				// Backslashes are doubled before commas are escaped, so the backslash added for a
				// comma is not doubled again: type O with value a,b becomes O=a\,b.
				parts.add(pair.objectAtIndex(0) + "="
						+ pair.objectAtIndex(1).toString().replace("\\", "\\\\").replace(",", "\\,"));
			}
			// A Subject array with no entries gives an empty subject string, not null.
			subject = String.join(",", parts);
		}
	}

	private static String string(NSObject value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Splits at unescaped commas and undoes the two escapes: O=a\,b,CN=x gives O=a,b and CN=x. A
	 * backslash before any other character, or at the end, is kept as is; an empty string gives
	 * one empty part.
	 */
	private static List<String> splitSubject(String subject) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < subject.length(); i++) {
			char c = subject.charAt(i);
			if (c == '\\' && i + 1 < subject.length()
					&& (subject.charAt(i + 1) == '\\' || subject.charAt(i + 1) == ',')) {
				part.append(subject.charAt(++i));
			} else if (c == ',') {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString());
		return parts;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary content = new NSDictionary();
		// Starting from the stored content carries over keys without a field, such as Retries.
		// Removing the typed keys next makes a field set to null leave its key out rather than
		// keep the stored value.
		NSObject read = value(KEY_PAYLOADCONTENT);
		if (read instanceof NSDictionary) {
			content.putAll((NSDictionary) read);
		}
		for (String key : new String[] { KEY_URL, KEY_NAME, KEY_SUBJECT, KEY_CHALLENGE, KEY_KEYSIZE, KEY_KEYTYPE, KEY_KEYUSAGE }) {
			content.remove(key);
		}
		if (url != null) {
			content.put(KEY_URL, url);
		}
		if (name != null) {
			content.put(KEY_NAME, name);
		}
		if (subject != null) {
			List<NSArray> rdns = new ArrayList<>();
			for (String part : splitSubject(subject)) {
				int eq = part.indexOf('=');
				// Parts with no = or starting with one are skipped; type and value are trimmed, so
				// O = a gives O and a, and CN= gives an empty value.
				if (eq > 0) {
					rdns.add(new NSArray(new NSArray(NSObject.fromJavaObject(part.substring(0, eq).trim()),
							NSObject.fromJavaObject(part.substring(eq + 1).trim()))));
				}
			}
			content.put(KEY_SUBJECT, new NSArray(rdns.toArray(new NSObject[0])));
		}
		if (challenge != null) {
			content.put(KEY_CHALLENGE, challenge);
		}
		if (keySize != null) {
			content.put(KEY_KEYSIZE, keySize.intValue());
		}
		if (keyType != null) {
			content.put(KEY_KEYTYPE, keyType);
		}
		if (keyUsage != null) {
			content.put(KEY_KEYUSAGE, keyUsage.intValue());
		}
		// The superclass dictionary is built last, and its PayloadContent entry is replaced by the
		// merged content.
		NSDictionary dict = super.toDict();
		dict.put(KEY_PAYLOADCONTENT, content);
		return dict;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** @return the name of the certification authority, or null */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getChallenge() {
		return challenge;
	}

	public Integer getKeySize() {
		return keySize;
	}

	public void setKeySize(Integer keySize) {
		this.keySize = keySize;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public Integer getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(Integer keyUsage) {
		this.keyUsage = keyUsage;
	}

	/**
	 * These accessors bypass the fields and go straight to paths under PayloadContent, the same
	 * dictionary toDict copies as its base.
	 */
	public Integer getRetries() { return integer("PayloadContent/Retries"); }
	public void setRetries(Integer value) { put("PayloadContent/Retries", value); }
	public Integer getRetryDelay() { return integer("PayloadContent/RetryDelay"); }
	public void setRetryDelay(Integer value) { put("PayloadContent/RetryDelay", value); }
	public String getSubjectAltNameDNSName() { return string("PayloadContent/SubjectAltName/dNSName"); }
	public void setSubjectAltNameDNSName(String value) { put("PayloadContent/SubjectAltName/dNSName", value); }
	public String getSubjectAltNameNtPrincipalName() { return string("PayloadContent/SubjectAltName/ntPrincipalName"); }
	public void setSubjectAltNameNtPrincipalName(String value) { put("PayloadContent/SubjectAltName/ntPrincipalName", value); }
	public String getSubjectAltNameRfc822Name() { return string("PayloadContent/SubjectAltName/rfc822Name"); }
	public void setSubjectAltNameRfc822Name(String value) { put("PayloadContent/SubjectAltName/rfc822Name", value); }
	public String getSubjectAltNameUniformResourceIdentifier() { return string("PayloadContent/SubjectAltName/uniformResourceIdentifier"); }
	public void setSubjectAltNameUniformResourceIdentifier(String value) { put("PayloadContent/SubjectAltName/uniformResourceIdentifier", value); }
}
