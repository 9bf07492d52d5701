package com.dalvavio.mobilecontrol.server.tools.applevpp;

/**
 * Apple error numbers according to documentation.
 */
public class ErrorNumber {
  // Internal errors that can occur across operations
  public static final int MISSING_REQUIRED_ARGUMENT = 9600;
  /**
   * Values must match the error numbers sent by the remote service, so never renumber them; they
   * run without gaps from 9600 to 9626.
   */
  public static final int LOGIN_REQUIRED = 9601;
  public static final int INVALID_ARGUMENT = 9602;
  public static final int INTERNAL_ERROR = 9603;
  public static final int RESULT_NOT_FOUND = 9604;
  public static final int ACCOUNT_STOREFRONT_INCORRECT = 9605;
  public static final int ERROR_CONSTRUCTING_TOKEN = 9606;

  /**
   * From here codes belong to particular operations, named beside the constant where known.
   */
  public static final int LICENSE_IS_IRREVOCABLE = 9607;
  public static final int EMPTY_RESPONSE_FROM_SHAREDDATA_SERVICE = 9608; // List license
  public static final int REGISTERED_USER_NOT_FOUND = 9609; // List license, Retrieve new users
  public static final int LICENSE_NOT_FOUND = 9610; // When assigning/unassigning a license
  public static final int ADMIN_USER_NOT_FOUND = 9611; // When inviting admin user

  public static final int FAILED_TO_CREATE_CLAIM_JOB = 9612;

  public static final int FAILED_TO_CREATE_UNCLAIM_JOB = 9613;
  public static final int INVALID_DATE_FORMAT = 9614;
  public static final int ORGCOUNTRY_NOT_FOUND = 9615;

  /**
   * This error occurs if the VPP sync token is obsolete.
   * For example, after starting synchronisation successfully, assigning some licences and
   * starting synchronisation again with the old token, this error occurs.
   */
  public static final int LICENSE_ALREADY_ASSIGNED = 9616;
  public static final int URL_HAS_MOVED = 9617;
  public static final int USER_ALREADY_RETIRED = 9618;
  public static final int LICENSE_NOT_ASSOCIATED = 9619;
  public static final int USER_ALREADY_DELETED = 9620;

  // Errors thrown by the token validator
  public static final int TOKEN_EXPIRED = 9621;
  /**
   * 9621 to 9623 come from token validation rather than from a single operation.
   */
  public static final int INVALID_AUTHENTICATION_TOKEN = 9622;
  public static final int INVALID_APN_TOKEN = 9623;

  // Errors within VPP.GetAssetLicenseInfo
  public static final int LICENSE_REFUNDED_AND_INVALID = 9624;
  public static final int TOKEN_REVOKED = 9625;

  // Errors within VPP.UpdateClientUserIdRequest
  public static final int LICENSE_ASSIGNED_TO_OTHER_USER = 9626;
}
