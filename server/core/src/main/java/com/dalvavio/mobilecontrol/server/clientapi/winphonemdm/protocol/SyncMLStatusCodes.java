/*
 * Collects SyncML status codes as int constants whose names repeat their numbers, grouped by
 * hundreds as the group comments mark. The class has no methods or state, so callers compare
 * status values against these constants by value. They are compile-time constants, so callers
 * inline the numbers when compiled, and changing a value here needs dependent classes recompiled.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

/**
 * SyncML Status Codes
 */
// CHECKSTYLE:OFF
public class SyncMLStatusCodes {
	/** 1xx - provisional response */
	public static final int STATUS_101_IN_PROGRESS = 101;
	/** 2xx - successful response */
	public static final int STATUS_200_OK = 200;
	/**
	 * Every code from 200 to 216 shares the leading digit, so a test such as code / 100 == 2
	 * covers the whole group, e.g. 212 / 100 = 2.
	 */
	public static final int STATUS_201_ITEM_ADDED = 201;
	public static final int STATUS_202_ACCEPTED_FOR_PROCESSING = 202;
	public static final int STATUS_203_NON_AUTHORITATIVE_RESPONSE = 203;
	public static final int STATUS_204_NO_CONTENT = 204;
	public static final int STATUS_205_RESET_CONTENT = 205;
	public static final int STATUS_206_PARTIAL_CONTENT = 206;
	public static final int STATUS_207_CONFLICT_RESOLVED_WITH_MERGE = 207;
	public static final int STATUS_208_CONFLICT_RESOLVED_CLIENT_WINS = 208;
	public static final int STATUS_209_CONFLICT_RESOLVED_WITH_DUPLICATE = 209;
	public static final int STATUS_210_DELETE_WITHOUT_ARCHIVE = 210;
	public static final int STATUS_211_ITEM_NOT_DELETED = 211;
	public static final int STATUS_212_AUTHENTICATION_ACCEPTED = 212;
	public static final int STATUS_213_CHUNKED_ITEM_ACCEPTED = 213;
	public static final int STATUS_214_OPERATION_CANCELLED = 214;
	public static final int STATUS_215_NOT_EXECUTED = 215;
	public static final int STATUS_216_ATOMIC_ROLLBACK_OK = 216;
	/** 3xx - redirection */
	public static final int STATUS_300_MULTIPLE_CHOICES = 300;
	/**
	 * Codes 300 to 305 give 3 under the same division, e.g. 304 / 100 = 3.
	 */
	public static final int STATUS_301_MOVED_PERMANENTLY = 301;
	public static final int STATUS_302_FOUND = 302;
	public static final int STATUS_303_SEE_OTHER = 303;
	public static final int STATUS_304_NOT_MODIFIED = 304;
	public static final int STATUS_305_USE_PROXY = 305;
	/** 4xx - client error */
	public static final int STATUS_400_BAD_REQUEST = 400;
	/**
	 * Codes 400 to 424 give 4 under integer division by 100, e.g. 417 / 100 = 4, which separates
	 * them from the success and server groups.
	 */
	public static final int STATUS_401_INVALID_CREDENTIALS = 401;
	public static final int STATUS_402_PAYMENT_REQUIRED = 402;
	public static final int STATUS_403_FORBIDDEN = 403;
	public static final int STATUS_404_NOT_FOUND = 404;
	public static final int STATUS_405_COMMAND_NOT_ALLOWED = 405;
	public static final int STATUS_406_OPTIONAL_FEATURE_NOT_SUPPORTED = 406;
	public static final int STATUS_407_MISSING_CREDENTIALS = 407;
	public static final int STATUS_408_REQUEST_TIMEOUT = 408;
	public static final int STATUS_409_CONFLICT = 409;
	public static final int STATUS_410_GONE = 410;
	public static final int STATUS_411_SIZE_REQUIRED = 411;
	public static final int STATUS_412_INCOMPLETE_COMMAND = 412;
	public static final int STATUS_413_REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int STATUS_414_URI_TOO_LONG = 414;
	public static final int STATUS_415_UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int STATUS_416_REQUESTED_SIZE_TOO_BIG = 416;
	public static final int STATUS_417_RETRY_LATER = 417;
	public static final int STATUS_418_ALREADY_EXISTS = 418;
	public static final int STATUS_419_CONFLICT_RESOLVED_SERVER_WINS = 419;
	public static final int STATUS_420_DEVICE_FULL = 420;
	public static final int STATUS_421_UNKNOWN_SEARCH_GRAMMAR = 421;
	public static final int STATUS_422_BAD_CGI_SCRIPT = 422;
	public static final int STATUS_423_SOFT_DELETE_CONFLICT = 423;
	public static final int STATUS_424_SIZE_MISMATCH = 424;
	/** 5xx - server error */
	public static final int STATUS_500_COMMAND_FAILED = 500;
	/**
	 * Codes 500 to 516 give 5 under integer division by 100, e.g. 512 / 100 = 5.
	 */
	public static final int STATUS_501_COMMAND_NOT_IMPLEMENTED = 501;
	public static final int STATUS_502_BAD_GATEWAY = 502;
	public static final int STATUS_503_SERVICE_UNAVAILABLE = 503;
	public static final int STATUS_504_GATEWAY_TIMEOUT = 504;
	public static final int STATUS_505_DTD_VERSION_NOT_SUPPORTED = 505;
	public static final int STATUS_506_PROCESSING_ERROR = 506;
	public static final int STATUS_507_ATOMIC_FAILED = 507;
	public static final int STATUS_508_REFRESH_REQUIRED = 508;
	public static final int STATUS_509_RESERVED = 509;
	public static final int STATUS_510_DATA_STORE_FAILURE = 510;
	public static final int STATUS_511_SERVER_FAILURE = 511;
	public static final int STATUS_512_SYNCHRONIZATION_FAILED = 512;
	public static final int STATUS_513_PROTOCOL_VERSION_NOT_SUPPORTED = 513;
	public static final int STATUS_514_OPERATION_CANCELLED = 514;
	public static final int STATUS_516_ATOMIC_ROLLBACK_FAILED = 516;
	
}
// CHECKSTYLE:ON
