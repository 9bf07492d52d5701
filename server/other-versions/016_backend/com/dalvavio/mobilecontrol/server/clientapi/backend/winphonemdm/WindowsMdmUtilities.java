/*
 * Reads and builds OMA-DM protocol elements for Windows devices. It builds a Get for
 * ./DevDetail/SwV under command reference 1 and reads the OS version back out of the matching
 * Results. It builds server credentials of type basic or MD5 from device properties, and it offers
 * string tests that filter node paths and compare OS version prefixes. All methods are static and
 * keep no state apart from the logger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Cred;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Data;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Get;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Item;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Meta;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Results;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Target;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class WindowsMdmUtilities {
    private static final Logger LOGGER = Logger.getLogger(WindowsMdmUtilities.class);

    /**
     * internal helper: get the OS version string from result elements
     *
     * @param resultList
     *            result list
     * @return OS version string (e.g. "10.0.1234.5678") or null if no OS
     *         version result was detected
     */
    public static String getOsVersionFromResultList(List<Results> resultList) {
        // Results with another CmdRef are skipped. The first result with CmdRef "1" is searched
        // for an item whose source is ./DevDetail/SwV, and the loop then stops whether or not such
        // an item was found. An empty list returns null. Each result needs a CmdRef, and each item
        // searched needs a source and data, because these are dereferenced directly.
        for (Results result : resultList) {
            if (!result.getCmdRef().equals(WindowsMdmConstants.COMMAND_ID_REF_OS_VERSION)) {
                continue;
            }
            List<Item> items = result.getItems();
            for (Item item : items) {
                if (item.getSource().getLocURI().equals("./DevDetail/SwV")) {
                    return item.getData().getContent();
                }
            }
            // do only the first, usually there is only one result with an item
            // that matches the node
            break;
        }
        return null;
    }

    /**
     * internal helper: get the OS version string
     *
     * @return the command
     */
    public static AbstractCommand getOsVersionCommnd() {
        // Long.valueOf("1") gives command ID 1, so the device's reply carries CmdRef "1", which
        // getOsVersionFromResultList looks for.
        Get getCmd = new Get(Long.valueOf(WindowsMdmConstants.COMMAND_ID_REF_OS_VERSION));
        Item getItem = new Item();
        getItem.setTarget(new Target("./DevDetail/SwV"));
        getCmd.addItem(getItem);
        return getCmd;
    }

    /**
     * create server cred. for server-side authentication
     *
     * @param device
     *            device
     * @param type
     *            (syncml:auth-basic) , ...
     * @return server side credentials, null if an error occurred
     */
    public static Cred createServerCred(Device device, String type) {
        try {
            LOGGER.debug("createServerCred()");

            String username = device.getPropertyValue("OmaDmServerId");
            String password = device.getPropertyValue("OmaDmServerPassword");

            // A username or password that is missing or empty gives null, just as a failure does,
            // so callers cannot tell the two apart.
            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                LOGGER.info("no server credentials stored for device \"" + device + "\"");
                return null;
            }

            String value = device.getPropertyValue("OmaDmServerNonce");

            // if syncml:auth-md5 is used, fall back to empty string instead of
            // null
            if (value == null && type.equals("syncml:auth-md5")) {
                // With an empty nonce string the decoded nonce is an empty array, so the MD5
                // response is taken over the account hash and the colon only. The basic branch
                // never uses the nonce.
                value = "";
            }

            byte[] nonce = Base64.decodeBase64(value);
            LOGGER.debug("username: " + username);
            LOGGER.debug("nonce: " + value);

            if (type.equals("syncml:auth-basic")) {
                LOGGER.debug("using authentication type: " + type);
                String content = username + ":" + password;
                // Encodes the string with the platform's default charset, while the MD5 branch
                // fixes UTF-8. Example: username "u" and password "p" give "u:p", which encodes as
                // "dTpw".
                content = Base64.encodeBase64String(content.getBytes());

                Meta meta = new Meta();
                meta.setType(type);
                meta.setFormat("b64");
                Cred cred = new Cred(meta, new Data(content));
                return cred;
            } else if (type.equals("syncml:auth-md5")) {
                LOGGER.debug("using authentication type: " + type);
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                // account specific hash = base64 (md5(username:password))
                byte[] userAndPwd = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
                // An MD5 digest is 16 bytes, which is 24 Base64 characters, so this array always
                // holds 25 bytes including the trailing ':'. digest() resets the MessageDigest, so
                // the same instance can be used again for the second hash.
                byte[] userAndPwdHashB64 = (Base64.encodeBase64String(md5.digest(userAndPwd)) + ":")
                        .getBytes(StandardCharsets.UTF_8);

                // response-hash = base64 (account specific hash) . decoded
                // nonce
                byte[] completed = new byte[userAndPwdHashB64.length + nonce.length];
                // completed holds the 25 account-hash bytes followed by the raw nonce bytes. For
                // example, a 16-byte nonce gives a 41-byte array.
                System.arraycopy(userAndPwdHashB64, 0, completed, 0, userAndPwdHashB64.length);
                System.arraycopy(nonce, 0, completed, userAndPwdHashB64.length, nonce.length);

                // The second digest is also Base64 encoded, so the credential data is always 24
                // characters long.
                String data = Base64.encodeBase64String(md5.digest(completed));

                Meta meta = new Meta();
                meta.setType(type);
                meta.setFormat("b64");
                Cred cred = new Cred(meta, new Data(data));
                return cred;
            } else {
                // Any type other than basic or MD5 gives no credentials.
                return null;
            }
        } catch (Exception ex) {
            // Catches every failure, including a null type, which throws once type.equals is
            // reached, and turns it into null after a warning log.
            LOGGER.warn("could not query server credentials from database for " + device, ex);
            return null;
        }
    }

    public static boolean isNodeToIgnore(String node, Device device) {

        // Paths are matched by substring or suffix, not parsed. The Windows 10 checks run only
        // when all earlier tests fail, and only then is the device's OS version read. Example:
        // ".../WiFi/AllowWiFiHotSpotReporting" is ignored for version "10.0.x" but not for
        // "8.1.x".
        return node.contains("/Options/ContentTypes/")
                || node.endsWith("/Password")
                || node.endsWith("/RequireDeviceEncryption")
                || node.endsWith("/WlanXml")
                || node.contains("/My/SCEP/")
                || node.endsWith("/EncodedCertificate")
                || (isWin10OrHigher(device.getOs().getVersion())
                && (node.endsWith("/AccountType")
                || node.endsWith("/WiFi/AllowWiFiHotSpotReporting")));
    }

    public static boolean isUserConfiguredItems(String uri) {
        // Returns true for a URI that ends in Schedule, MailAgeFilter or Logging, or that contains
        // ContentTypes anywhere.
        return uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_SCHEDULE)
                || uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_MAILAGEFILTER)
                || uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_LOGGING)
                || uri.contains(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_CONTENT_TYPES);
    }

    public static boolean isWinPhone81OrHigher(String osVersion) {
        // Only a version starting with "8.0" gives false, so any other string counts as 8.1 or
        // higher, "10.0.x" included.
        return !osVersion.startsWith("8.0");
    }

    public static boolean isWin10OrHigher(String osVersion) {
        // A plain prefix test: "10.0.14393" gives true and "8.1.x" gives false.
        return osVersion.startsWith("10.");
    }
}
