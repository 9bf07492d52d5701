/*
 * Short status codes for each parsed import line: zero means success and every failure is
 * negative, which the comparator uses to sort failures first.
 */
package com.dalvavio.mobilecontrol.server.tools.internaluserimport;

public class InternalUserImportErrorCodes
{
   public static final short OK = 0;
   /**
    * The parser gives each new entry this code before classifying it, and overwrites it once the
    * line is handled.
    */
   public static final short UNKNOWN_ERROR = -1;
   public static final short TOKEN_COUNT_INVALID = -2;
   public static final short MANDATORY_VALUE_MISSING = -3;
   public static final short DUPLICATE_NAME_IN_IMPORT = -4;
   public static final short PHONENUMBER_INVALID = -5;
   public static final short EMAIL_INVALID = -6;
   public static final short LOGINNAME_TOO_LONG = -7;
   public static final short LASTNAME_TOO_LONG = -8;
   public static final short FIRSTNAME_TOO_LONG = -9;
   public static final short EMAIL_TOO_LONG = -10;
}
