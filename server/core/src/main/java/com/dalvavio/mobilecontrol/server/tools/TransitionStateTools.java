/*
 * Decides whether a signed transition package applies to this server and publishes the result into
 * shared Infinispan caches. checkState first clears three cache entries. It then reads ten
 * configuration values and checks that value 7 is the hex SHA-1 of value 4. Value 4 is used as a
 * serialized public key to decrypt value 2 into properties, and the package description must name
 * the server FQDN. Once those checks pass, the end-of-day timestamp is cached; the flag and id are
 * cached only while that moment still lies ahead.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * Request scoped, so each request gets a new instance; results outlive it only through the caches.
 */
@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class TransitionStateTools {

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    private CacheContainer mdmSystemCacheContainer;

    /** Check if the stored status code is still valid */
    public void checkState(Integer id) {

        Cache<String, Boolean> booleanValueCache =
                mdmSystemCacheContainer.getCache("mdmSystemConfigBooleanCache");

        Cache<String, Long> longValueCache =
                mdmSystemCacheContainer.getCache("mdmSystemConfigLongCache");

        // Clearing before any validation means a failed check never leaves an earlier result
        // visible to other cache readers.
        booleanValueCache.remove("core.transitions.legacyLevel");
        longValueCache.remove("core.transitions.user");
        longValueCache.remove("core.transitions.interval");

        Integer transitionState = null;
        String transition = null;
        Date scheduledDate = null;
        String packageName = null;
        String packageDescr = null;

        /** Get the string value and check if the string is empty */
        String values[] = new String[10];
        int i = 48;
        int index = 0;

        // Runs ten times, filling values[0] through values[9]; a single null or empty value aborts
        // the check with the entries already cleared.
        for (i = 48; i < 58; i++) {
            transition = config.getTransitionState(new String(new byte[]{}));
            if (transition == null || transition.isEmpty()) {
                return;
            }
            values[index] = transition;
            index++;
        }

        SHA1 sha = new SHA1();
        sha.update(values[4].getBytes());
        byte[] digest = sha.digest();
        String dig = "";
        // Builds two lowercase hex characters per byte, e.g. byte 0x0A gives "a", padded to "0a",
        // so the 20-byte digest becomes 40 characters to compare with values[7].
        for (int digestIndex = 0; digestIndex < digest.length; digestIndex++) {
            String hex = Integer.toHexString(digest[digestIndex] & 0xFF);
            dig += hex.length() < 2 ? "0" + hex : hex;
        }
        if (!values[7].equals(dig)) {
            return;
        }

        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decodeBase64(values[4])));
            // values[4] is Base64 of a Java-serialized PublicKey, the same text whose digest was
            // just matched.
            PublicKey publicKey = (PublicKey) ois.readObject();
            byte[] encryptedBytes = Base64.decodeBase64(values[2]);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            // Decrypting with the public key recovers data made with the matching private key; the
            // plaintext is then loaded as a properties file.
            byte[] devs = cipher.doFinal(encryptedBytes);
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(devs));

            /** Get the description and the id and set the end date of the lock */
            packageDescr = (String) props.get(new String(new byte[]{}));
            String transitionId = (String) props.get(new String(new byte[]{}));

            String scheduled = (String) props.get(new String(new byte[]{}));
            scheduledDate = new SimpleDateFormat("yyyy-MM-dd").parse(scheduled);
            Calendar cal = Calendar.getInstance();
            cal.setTime(scheduledDate);

            // Moves the parsed day to 23:59:59 so the package counts as current through the whole
            // named day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            scheduledDate = cal.getTime();
            transitionState = Integer.parseInt(transitionId);
        } catch (Exception e) {
            // Any decode, decryption, date-parse or number-parse failure ends the check silently.
            return;
        }

        /** The package only applies if its description contains the server FQDN */
        if (config.getCoreServerFqdn() == null) {
            logger.error("The FQDN on the server is missing");
            return;
        }
        // The match is a case-insensitive substring test, so one description can name several
        // hosts.
        if (!packageDescr.toLowerCase().contains(config.getCoreServerFqdn().toLowerCase())) {
            return;
        }

        /** Store the interval in cache */
        longValueCache.put("core.transitions.interval", scheduledDate.getTime(),
                75L, TimeUnit.MINUTES);

        /** Stop if the scheduled date has already passed */
        if (new Date().getTime() > scheduledDate.getTime())
            return;

        /** Add the key to the cache into the MS cache instances */
        booleanValueCache.put("core.transitions.legacyLevel", true,
                75L, TimeUnit.MINUTES);

        // Uses the same 75-minute lifetime as the flag, so both expire together unless checkState
        // runs again.
        longValueCache.put("core.transitions.user", transitionState.longValue(),
                75L, TimeUnit.MINUTES);
    }

}
