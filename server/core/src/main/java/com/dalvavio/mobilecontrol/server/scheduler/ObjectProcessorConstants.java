/*
 * Holds shared string constants for transition processing: export method names, the placeholder
 * markers looked for in text, and a comment template. The class is abstract and has only
 * constants, so it is used through its static fields, with the protected ones reachable from
 * subclasses and this package.
 */
package com.dalvavio.mobilecontrol.server.scheduler;

public abstract class ObjectProcessorConstants
{
	/**
	 * The class name is appended when the class initializes, so this is not a compile-time
	 * constant; {0} is left as a slot for the transition.
	 */
	protected static final String COMMENT_TEXT = "Created for transition \"{0}\" from class \""
			+ ObjectProcessorConstants.class.getName() + "\"";

	public static final String EXPORTMETHOD_WAP = "WAP";
	public static final String EXPORTMETHOD_SMS_HREF = "SMS_HREF";
	public static final String EXPORTMETHOD_EMAIL_HREF = "EMAIL_HREF";
	public static final String EXPORTMETHOD_OMADS = "OMADS";
	public static final String EXPORTMETHOD_OMADM = "OMADM";
	/**
	 * The stored value differs from the constant's name, so stored data carries the value, not the
	 * name.
	 */
	public static final String EXPORTMETHOD_IOS_SMS = "IPHONE_SMS";
	public static final String EXPORTMETHOD_IOS_MDM = "IOS_MDM";
	public static final String EXPORTMETHOD_MANUAL_HREF = "MANUAL_HREF";

	protected static final String PLACEHOLDER_EMAIL_ADDRESS = "%_EMAILADDRESS_%";
	protected static final String PLACEHOLDER_USERNAME = "%_USERNAME_%";
	protected static final String PLACEHOLDER_DEVPROP_START = "%_DEVPROP(";
	protected static final String PLACEHOLDER_DEVPROP_END = ")_%";

	protected static final String PLACEHOLDER_EXT_START = "%_EXT(";
	protected static final String PLACEHOLDER_EXT_END = ")_%";
	protected static final String PLACEHOLDER_EXT_DELIM = ";";

	public static final String PLACEHOLDER_EMAIL_DOWNLOAD_LINK = "_DOWNLOAD_LINK_";
	public static final String PLACEHOLDER_EMAIL_CONFIG_LINK = "_CONFIG_LINK_";
	public static final String PLACEHOLDER_EMAIL_DEVICENAME = "_DEVICENAME_";
	public static final String PLACEHOLDER_EMAIL_DEVICEDESCRIPTION = "_DEVICEDESCRIPTION_";
}
