package com.dalvavio.mobilecontrol.server.tools.appreputationimport;

/**
 * Failure codes are negative and OK is 0; the entry comparator lists failures first only while new
 * codes stay below 0.
 */
public class AppReputationImportErrorCodes
{

    /**
     * the data set could not be imported for an unknown reason
     */
    public static final short UNKNOWN_ERROR = -1;

    /**
     * format of data set line not valid (e.g. wrong number of tokens)
     */
    public static final short TOKEN_COUNT_INVALID = -2;

    /**
     * at least one mandatory field (name, identifier or URL) is missing
     */
    public static final short MANDATORY_VALUE_MISSING = -3;

    /**
     * name is a duplicate within the import data
     */
    public static final short DUPLICATE_NAME_IN_IMPORT = -4;

    /**
     * URL syntax is invalid
     */
    public static final short URL_NOT_VAILD = -5;

    /**
     * all fine
     */
    public static final short OK = 0;
}
