/*
 * Wraps AppleVPPInterface with per-instance caches so that repeated user and license listings only
 * send the since-modified token from the previous call. getUsers keeps separate sets for
 * active-only and active-plus-retired listings, and getLicenses keeps one set per adamId. Each
 * cache stores the token returned by its last request, passes it back on the next one, and merges
 * the returned entries into the cached set. retireUser, associateLicense and disassociateLicense
 * drop the affected caches once their service call has returned, so the next listing starts with a
 * null token. Single-user lookups and registration go straight to the interface.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp;

import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.GetLicensesResult;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.GetUsersResult;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicense;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUserWithLicenses;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPGeneralException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotAssignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotFoundException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotUnassignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLoginRequiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPTokenInvalidException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserAlreadyRetiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppleVPPClient implements Serializable {
  private static final long serialVersionUID = 1059422547338822560L;

  public static final String PLACEHOLDER_VPP_INVITATION_URL = "_VPP_INVITATION_URL_";


  /**
   * Built in the constructor; every method here delegates to it.
   */
  private AppleVPPInterface vpp;

  /**
   * Probes the token by looking up a user with the fixed client id "check sToken"; general,
   * login-required and token-invalid errors return false.
   */
  public boolean isSTokenValid(final String sToken) {
    try {
      this.vpp.getUser(sToken, "check sToken");
      return true;
    } catch (final AppleVPPUserNotFoundException ex) {
      return true; // a valid token was found but the user does not exist in
                   // user database -> sToken is in valid format and by that
                   // valid
    } catch (final AppleVPPGeneralException e) {
      return false; // an error occurred
    } catch (final AppleVPPLoginRequiredException e) {
      return false;
    } catch (final AppleVPPTokenInvalidException e) {
      return false;
    }
  }

  /**
   * Returns true only if the lookup yields a non-null user; user-not-found becomes false, while
   * the other errors propagate to the caller.
   */
  public boolean isUserExistingInVPPAccount(final String sToken, final String clientUserIdStr) throws AppleVPPLoginRequiredException,
      AppleVPPGeneralException, AppleVPPTokenInvalidException {
    try {
      final VPPUserWithLicenses tmp = vpp.getUser(sToken, clientUserIdStr);
      return (tmp != null);
    } catch (final AppleVPPUserNotFoundException e) {
      return false;
    }
  }

  // previous active users (without retired ones)
  private Set<VPPUser> activeUsers = new HashSet<VPPUser>();
  /**
   * Since-modified token for activeUsers; null means no previous request or a cleared cache.
   */
  private String sinceModifiedActiveUsers;

  // previous active and retired users
  private Set<VPPUser> activeAndRetiredUsers = new HashSet<VPPUser>();
  /**
   * Since-modified token for activeAndRetiredUsers; null means no previous request or a cleared
   * cache.
   */
  private String sinceModifiedActiveAndRetiredUsers;

  // licenses for one application
  // map: key:adamId, value: licenses of application
  private Map<String, Set<VPPLicenseWithUser>> licensesForAdamId = new HashMap<String, Set<VPPLicenseWithUser>>();
  /**
   * Keyed like licensesForAdamId; a missing key yields a null token for the next request. A null
   * key is possible because HashMap accepts it.
   */
  private Map<String, String> sinceModifiedForAdamId = new HashMap<String, String>();

  /**
   * Empties every cache and forgets all tokens, so each later listing call starts again with a
   * null token and an empty set.
   */
  public synchronized void clearCache() {
    this.activeUsers.clear();
    this.sinceModifiedActiveUsers = null;

    this.activeAndRetiredUsers.clear();
    this.sinceModifiedActiveAndRetiredUsers = null;

    this.licensesForAdamId = new HashMap<String, Set<VPPLicenseWithUser>>();
    this.sinceModifiedForAdamId = new HashMap<String, String>();
  }

  /**
   * Construction fails with AppleVPPGeneralException when the interface constructor throws it.
   */
  public AppleVPPClient(final HttpConnectionFactory httpConnectionFactory, final String serviceConfigUrl) throws AppleVPPGeneralException {
    vpp = new AppleVPPInterface(httpConnectionFactory, serviceConfigUrl);
  }

  public synchronized List<VPPLicenseWithUser> getLicenses(final String sToken, final String adamId) throws AppleVPPLoginRequiredException,
      AppleVPPGeneralException, AppleVPPTokenInvalidException {
    // Sends the token saved for this adamId, or null on the first call and after a clear.
    final GetLicensesResult result = vpp.getLicenses(sToken, sinceModifiedForAdamId.get(adamId), adamId);

    Set<VPPLicenseWithUser> cachedLicenses = licensesForAdamId.get(adamId);
    if (cachedLicenses == null) {
      cachedLicenses = new HashSet<VPPLicenseWithUser>();
    }
    // HashSet.addAll keeps an existing equal element, so equal entries are removed first to let
    // the fresh objects from the result replace the cached ones; entries absent from the result
    // stay cached.
    cachedLicenses.removeAll(result.getLicenses());
    cachedLicenses.addAll(result.getLicenses());
    // Needed when the set was just created; for an existing set it stores the same object again.
    licensesForAdamId.put(adamId, cachedLicenses);

    // Example: the first call for adamId "A" sends a null token, caches every returned license and
    // stores token T1; the next call sends T1 and merges only what comes back.
    sinceModifiedForAdamId.put(adamId, result.getSinceModifiedToken());

    // Returns a copy, so callers can't change the cache and get a snapshot taken under the lock.
    return new ArrayList<VPPLicenseWithUser>(cachedLicenses);
  }

  public synchronized List<VPPUser> getUsers(final String sToken, final boolean includeRetired) throws AppleVPPLoginRequiredException,
      AppleVPPGeneralException, AppleVPPTokenInvalidException {
    // Each kind of listing keeps its own set and token, so a token is only replayed for the same
    // includeRetired value.
    if (includeRetired) {
      final GetUsersResult result = vpp.getUsers(sToken, sinceModifiedActiveAndRetiredUsers, includeRetired);
      // Same remove-then-add merge as getLicenses, so updated user objects replace equal cached
      // ones.
      this.activeAndRetiredUsers.removeAll(result.getUsers());
      this.activeAndRetiredUsers.addAll(result.getUsers());

      this.sinceModifiedActiveAndRetiredUsers = result.getSinceModifiedToken();

      return new ArrayList<VPPUser>(this.activeAndRetiredUsers);
    } else {
      final GetUsersResult result = vpp.getUsers(sToken, sinceModifiedActiveUsers, includeRetired);
      this.activeUsers.removeAll(result.getUsers());
      this.activeUsers.addAll(result.getUsers());

      this.sinceModifiedActiveUsers = result.getSinceModifiedToken();

      return new ArrayList<VPPUser>(this.activeUsers);
    }
  }

  /**
   * Neither cached nor synchronized.
   */
  public VPPUserWithLicenses getUser(final String sToken, final String clientUserIdStr) throws AppleVPPLoginRequiredException,
      AppleVPPUserNotFoundException, AppleVPPGeneralException, AppleVPPTokenInvalidException {
    return vpp.getUser(sToken, clientUserIdStr);
  }

  /**
   * Delegates directly; the user caches are left as they are.
   */
  public VPPUser registerUser(final String sToken, final String clientUserIdStr, final String email) throws AppleVPPLoginRequiredException,
      AppleVPPGeneralException, AppleVPPTokenInvalidException {
    return vpp.registerUser(sToken, clientUserIdStr, email);
  }

  public void retireUser(final String sToken, final String clientUserIdStr) throws AppleVPPLoginRequiredException, AppleVPPGeneralException,
      AppleVPPUserNotFoundException, AppleVPPTokenInvalidException, AppleVPPUserAlreadyRetiredException {
    // If this call throws, the caches stay untouched, because clearing happens only afterwards.
    this.vpp.retireUser(sToken, clientUserIdStr);

    // Drops both user caches and all license caches, so the next listings start again with null
    // tokens.
    this.clearCache();
  }

  public VPPLicenseWithUser associateLicense(final String sToken, final VPPUser user, final String adamId)
      throws AppleVPPLoginRequiredException, AppleVPPGeneralException, AppleVPPTokenInvalidException, AppleVPPUserNotFoundException,
      AppleVPPLicenseNotAssignableException, AppleVPPLicenseNotFoundException {
    final VPPLicenseWithUser lic = this.vpp.associateLicense(sToken, user, adamId);

    // Clears by the adamId on the returned license rather than by the argument; the null-key cache
    // is cleared as well.
    clearLicenseCacheForAdamId(lic.getAdamId());

    return lic;
  }

  public VPPLicense disassociateLicense(final String sToken, final String licenseId) throws AppleVPPLoginRequiredException,
      AppleVPPGeneralException, AppleVPPTokenInvalidException, AppleVPPLicenseNotFoundException, AppleVPPLicenseNotUnassignableException {
    // As in associateLicense, the cache is cleared only after the service call returns, using the
    // adamId of the returned license.
    final VPPLicense lic = this.vpp.disassociateLicense(sToken, licenseId);

    clearLicenseCacheForAdamId(lic.getAdamId());

    return lic;
  }

  /**
   * Synchronized on the same monitor as getLicenses, so a clear can't interleave with a merge.
   */
  private synchronized void clearLicenseCacheForAdamId(String adamId) {
    Set<VPPLicenseWithUser> cached = null;

    // licenses cached without an adamId
    cached = this.licensesForAdamId.get(null);
    if (cached != null) {
      // The set is emptied in place rather than removed; getLicenses later refills the same
      // object.
      cached.clear();
    }
    // Removing the token makes the next getLicenses for this key send null.
    this.sinceModifiedForAdamId.remove(null);

    // requested adamId
    cached = this.licensesForAdamId.get(adamId);
    if (cached != null) {
      cached.clear();
    }
    this.sinceModifiedForAdamId.remove(adamId);
  }

}
