/*
 * Defines a fixed set of cache names as string constants and builds a set from them once, at class
 * load, so a name can be checked and all names listed. The class cannot be instantiated.
 */
package com.dalvavio.mobilecontrol.server.commons.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CacheNames {
    private CacheNames() {
    }

    /**
     * The constant values are the keys caches are looked up by. A new constant must also be added
     * to the set below, or isValid rejects it and getAllCacheNames leaves it out.
     */
    public final static String STRING_VALUE_CACHE = "mdmSystemConfigStringCache";
    public final static String BOOLEAN_VALUE_CACHE = "mdmSystemConfigBooleanCache";
    public final static String LONG_VALUE_CACHE = "mdmSystemConfigLongCache";
    public final static String ENCRYPTED_VALUE_CACHE = "mdmSystemConfigEncryptedCache";
    public final static String TRAFFIC_PERMISSION_CACHE = "trafficPermission";
    public final static String UDID_TO_DEVICE_ID_CACHE = "udidToDeviceIdCache";
    public final static String UDID_MDM_REDIRECT_URL_CACHE = "udidMdmRedirectUrlCache";
    public final static String UDID_CHECKIN_REDIRECT_URL_CACHE = "udidCheckinRedirectUrlCache";
    public final static String LEGACY_WINPHONE_MDM_REDIRECT_URL_CACHE = "legacyWinPhoneMdmRedirectUrlCache";
    public final static String NAC_AUTHORIZATION_VALUE_CACHE = "nacAuthorizationCache";
    public final static String RS_WS_LOGIN_CACHE = "RsWsLoginCache";
    public final static String WINDOWS_MDM_STATE_CACHE = "windowsMdmStateCache";
    public final static String ADMIN_AUTH_TOKEN_CACHE = "adminAuthTokenCache";
    public final static String UPDATE_ENDPOINT_CACHE = "updateEndpointCache";
    public final static String AFW_MANAGED_DOMAIN_EMAIL_GOOGLE_USER_ID_CACHE = "afwManagedDomainEmailGoogleUserIdCache";

    private final static Set<String> VALID_CACHES;

    static {
        // Copying the fifteen names into a HashSet gives constant-time lookups, and the set is not
        // modified after this block.
        HashSet<String> temp = new HashSet<>(Arrays.<String>asList(
                STRING_VALUE_CACHE,
                BOOLEAN_VALUE_CACHE,
                LONG_VALUE_CACHE,
                ENCRYPTED_VALUE_CACHE,
                TRAFFIC_PERMISSION_CACHE,
                UDID_TO_DEVICE_ID_CACHE,
                UDID_MDM_REDIRECT_URL_CACHE,
                UDID_CHECKIN_REDIRECT_URL_CACHE,
                LEGACY_WINPHONE_MDM_REDIRECT_URL_CACHE,
                NAC_AUTHORIZATION_VALUE_CACHE,
                RS_WS_LOGIN_CACHE,
                WINDOWS_MDM_STATE_CACHE,
                ADMIN_AUTH_TOKEN_CACHE,
                UPDATE_ENDPOINT_CACHE,
                AFW_MANAGED_DOMAIN_EMAIL_GOOGLE_USER_ID_CACHE));
        VALID_CACHES = temp;
    }

    /**
     * Check if the given cache name is valid.
     * 
     * @param cacheName The cache name to validate.
     * @return True if the cache name is valid, false otherwise.
     */
    public static boolean isValid(final String cacheName) {
        // Matching is exact and case-sensitive, so "RsWsLoginCache" passes and "rswslogincache"
        // fails; a null name returns false.
        return VALID_CACHES.contains(cacheName);
    }

    /**
     * @return a new list of all available caches
     */
    public static List<String> getAllCacheNames() {
        // Returns a fresh copy so callers cannot change the valid set. The order follows hash
        // iteration, not declaration order.
        return new ArrayList<>(VALID_CACHES);
    }
}
