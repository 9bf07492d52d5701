/*
 * Defines the short status codes stored on each parsed device import entry: zero marks a line that
 * parsed cleanly, and each failure has its own negative value from -1 to -16. The entry comparator
 * orders by ascending code, so any failing entry sorts before the successful ones.
 */
package com.dalvavio.mobilecontrol.server.tools.deviceimport;

public class DeviceImportErrorCodes
{
    public static final short       OK                      = 0;
    public static final short       UNKNOWN_ERROR           = (short) -1;
    /**
     * The parser sets this when a line splits into a token count other than the one its user
     * management mode requires.
     */
    public static final short       TOKEN_COUNT_INVALID     = (short) -2;

    // more specific error codes
	public static final short		MANDATORY_VALUE_MISSING	= (short) -3;
	public static final short		PLATFORM_NOT_FOUND		= (short) -4;
	public static final short		DEVICEGROUP_NOT_FOUND	= (short) -5;
	public static final short		PHONENUMBER_INVALID		= (short) -6;
	public static final short		EMAIL_INVALID			= (short) -7;
	public static final short		LICENSE_TOO_SMALL		= (short) -8;
	public static final short		OWNERSHIP_INVALID		= (short) -9;
	public static final short		LDAP_ENTRY_NOT_FOUND	= (short) -10;
	public static final short		INTERNAL_USER_NOT_FOUND	= (short) -11;

	public static final short		NAME_TOO_LONG			= (short) -12;
	public static final short		DESCRIPTION_TOO_LONG	= (short) -13;
	public static final short		GROUP_TOO_LONG			= (short) -14;
	public static final short		PHONENUMBER_TOO_LONG	= (short) -15;
	public static final short		EMAIL_TOO_LONG			= (short) -16;
}
