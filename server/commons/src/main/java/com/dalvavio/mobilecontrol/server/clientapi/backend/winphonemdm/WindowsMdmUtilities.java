package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Get;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Target;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Helper class.
 */
public class WindowsMdmUtilities {
    private static final Logger LOGGER = Logger.getLogger(WindowsMdmUtilities.class);

    /**
     * Returns a server cred from a device and the nonce.
     *
     * @param device
     *            a device.
     * @param serverAuthType
     *            the auth type of the server.
     * @return a server cred.
     */
    public static Cred createServerCred(final Device device, final String serverAuthType) {
        // Every exception is logged and turned into a null return. This includes a missing MD5
        // algorithm and a null device or auth type.
        try {
            LOGGER.debug("createServerCred()");

            String username = device.getPropertyValue("OmaDmServerId");
            String password = device.getPropertyValue("OmaDmServerPassword");
            // Both the server id and the password must be non-empty, otherwise no cred is built.
            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                LOGGER.info("no server credentials stored for device \"" + device + "\"");
                return null;
            }
            String snonce = device.getPropertyValue("OmaDmServerNonce");
            // Only the MD5 path needs a nonce, so it gets an empty one when none is stored. The
            // basic path never reads the nonce.
            if (snonce == null && serverAuthType.equals("syncml:auth-md5")) {
                // no stored nonce: an empty one is used
                snonce = "";
            }
            // The nonce is stored Base64 encoded. Its decoded raw bytes, not its text, go into the
            // digest.
            byte[] serverNonce = Base64.decodeBase64(snonce);

            LOGGER.debug("username: " + username);
            LOGGER.debug("password: ****");
            LOGGER.debug("nonce: " + snonce);

            // For basic auth the cred is Base64 of UTF-8 "username:password". For example, "a:b"
            // becomes "YTpi".
            if (serverAuthType.equals("syncml:auth-basic")) {
                LOGGER.debug("using authentication type: " + serverAuthType);
                String data = username + ":" + password;
                data = Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
                Meta meta = new Meta();
                meta.setType(serverAuthType);
                meta.setFormat("b64");
                return new Cred(meta, new Data(data));
            } else if (serverAuthType.equals("syncml:auth-md5")) {
                LOGGER.debug("using authentication type: " + serverAuthType);
                // digest = B64(MD5(B64(MD5(username:password)):nonce))
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // digest() resets the MessageDigest, so the same instance can serve both rounds
                // without carrying over state.
                byte[] cleartext = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
                // A 16-byte MD5 encodes to 24 Base64 characters. With the ':' appended, part1 is
                // always 25 bytes.
                byte[] part1     = (Base64.encodeBase64String(md5.digest(cleartext)) + ":")
                        .getBytes(StandardCharsets.UTF_8);
                // The order is part1 followed by the nonce bytes. A 16-byte nonce gives a 41-byte
                // buffer for the outer MD5.
                byte[] combined = new byte[part1.length + serverNonce.length];
                System.arraycopy(part1, 0, combined, 0, part1.length);
                System.arraycopy(serverNonce, 0, combined, part1.length, serverNonce.length);
                String data = Base64.encodeBase64String(md5.digest(combined));
                Meta meta = new Meta();
                meta.setType(serverAuthType);
                meta.setFormat("b64");
                return new Cred(meta, new Data(data));
            }
        } catch (final Exception e) {
            LOGGER.warn("could not query server credentials from database for " + device, e);
        }
        // Reached for any auth type other than basic or MD5, and after any caught exception.
        return null;
    }

    /**
     * Windows Mobile often reports nodes that are not possible to be set again. Those items get ignored.
     *
     * @param node
     *            the oma dm node.
     * @param device
     *            the device reporting the node.
     * @return true if this node shall be ignored.
     */
    public static boolean isNodeToIgnore(final String node, final Device device) {
        // The checks run left to right and stop at the first match. device.getOs() is only read
        // when none of the earlier checks has matched. AccountType and AllowWiFiHotSpotReporting
        // are skipped only on Windows 10 or higher. "%7D" is a percent-encoded "}", so the last
        // four checks match leaves that follow a closing brace.
        return
                node.contains("/Options/ContentTypes/")
                        || node.endsWith("/Password")
                        || node.endsWith("/RequireDeviceEncryption")
                        || node.endsWith("/WlanXml")
                        || node.contains("/My/SCEP/")
                        || node.endsWith("/EncodedCertificate")
                        || (isWin10OrHigher(device.getOs().getVersion())
                            && (node.endsWith("/AccountType") || node.endsWith("/WiFi/AllowWiFiHotSpotReporting")))
                        || node.endsWith("%7D/AUTHSECRET")
                        || node.endsWith("%7D/NAME")
                        || node.endsWith("%7D/ACCOUNTTYPE")
                        || node.endsWith("%7D/SYNCINGCONTENTTYPES");
    }

    /**
     * Returns true if uri addresses an eas user configured item.
     *
     * @param uri the oma dm node uri.
     * @return true if uri addresses an eas user configured item.
     */
    public static boolean isUserConfiguredItems(final String uri) {
        // The first three are matched as a suffix. ContentTypes is matched by contains, so nodes
        // below it count too.
        return uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_SCHEDULE)
                || uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_MAILAGEFILTER)
                || uri.endsWith(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_LOGGING)
                || uri.contains(WindowsMdmConstants.EAS_USER_CONFIGURED_NODE_CONTENT_TYPES);
    }

    /**
     * Finds the OS Version in the response.
     *
     * @param resultList the results reported by the device.
     * @return the os version, or null if not found.
     */
    public static String getOsVersionFromResultList(final List<Results> resultList) {
        // Only the first Results whose CmdRef is the OS version id is searched. If it has no
        // ./DevDetail/SwV item, the loop breaks and null is returned even if later Results exist.
        for (final Results result : resultList) {
            if (result.getCmdRef().equals(WindowsMdmConstants.COMMAND_ID_REF_OS_VERSION)) {
                final List<Item> items = result.getItems();
                for (final Item item : items) {
                    if (item.getSource().getLocURI().equals("./DevDetail/SwV")) {
                        return item.getData().getContent();
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Returns the request that will get the os version.
     *
     * @return the request that will get the os version.
     */
    public static AbstractCommand getOsVersionCommnd() {
        // The command id comes from the string constant, so the reply's CmdRef matches
        // COMMAND_ID_REF_OS_VERSION in getOsVersionFromResultList.
        final Get getCmd = new Get(Long.valueOf(WindowsMdmConstants.COMMAND_ID_REF_OS_VERSION));
        final Item getItem = new Item();
        getItem.setTarget(new Target("./DevDetail/SwV"));
        getCmd.addItem(getItem);
        return getCmd;
    }

    /**
     * Checks the os version.
     *
     * @param osVersion to check.
     * @return true if windows phone 8.1 or higher.
     */
    public static boolean isWinPhone81OrHigher(final String osVersion) {
        // Every version that does not start with "8.0" counts as 8.1 or higher. For example,
        // "8.10.14219" gives true and "8.0.10211" gives false. A null version throws.
        return !osVersion.startsWith("8.0");
    }

    /**
     * Checks the os version.
     *
     * @param osVersion to check.
     * @return true if windows 10 or higher.
     */
    public static boolean isWin10OrHigher(final String osVersion) {
        // Every version that does not start with "8." or "9." counts as Windows 10 or higher. For
        // example, "10.0.10586" gives true and "8.10.14219" gives false.
        return !osVersion.startsWith("8.") && !osVersion.startsWith("9.");
    }
}
