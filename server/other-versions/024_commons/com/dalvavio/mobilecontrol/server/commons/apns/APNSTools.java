/*
 * Static helpers for Apple push notification handling: reading the expiry date of a customer's
 * push keystore, building the binary frame for an MDM push, and classifying exceptions by their
 * messages. The frame is command byte 0, a two-byte big-endian token length, the token bytes, a
 * two-byte big-endian payload length, then the JSON payload. The exception checks walk the whole
 * cause chain.
 */
package com.dalvavio.mobilecontrol.server.commons.apns;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * This class offers some tools for the handling with APNS.
 */
public class APNSTools {

    private APNSTools() {
        // hide the public constructor of the utility class
    }

    /**
     * Returns null when the keystore property is blank or whitespace-only; otherwise returns what
     * doSaveKeyGeneration yields from the first callback, which reads the keystore with the
     * customer key.
     */
    public static LocalDate getExpiryDate(Customer customer, MdmSystemConfiguration config, final Logger LOGGER) {
        String keystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        LocalDate apnsTokenExpiryDate = null;
        if (StringUtils.isNotBlank(keystore)) {
            apnsTokenExpiryDate = UserPasswordUtils.doSaveKeyGeneration(
                    config,
                    customer.getCustomerId(),
                    customerKey -> {
                        APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, customerKey);
                        // The validity end is converted in the JVM's default time zone, so the
                        // resulting calendar day depends on the server's zone.
                        return apnsTools.getValidTo().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    },
                    e -> {
                        // The failure callback only logs the error.
                        LOGGER.error("could not read out server token and/or account information for apns", e);
                    });
        }
        return apnsTokenExpiryDate;
    }

    /**
     * Example: a 64-character hex token gives 32 bytes, written as length bytes 0x00 0x20; magic
     * value "abc" gives payload {"mdm":"abc"} of 13 bytes, written as 0x00 0x0D. Lengths above
     * 65535 keep only their low 16 bits.
     */
    public static byte[] createMDMPushNotificationMessage(String token, String magicValue, final Logger LOGGER) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.hexStringToByteArray(token);
            int tokenLength = tokenBytes.length;
            // write MSB and LSB
            byteStream.write((byte) ((tokenLength & 0xFF00) >> 8));
            byteStream.write((byte) (tokenLength & 0xFF));
            // write token itself
            byteStream.write(tokenBytes);

            // write mdm push command:
            String pushMessage = "{\"mdm\":\"" + magicValue + "\"}";
            // The length is counted in UTF-8 bytes, not characters, so non-ASCII magic values get
            // the correct prefix.
            byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
            int pushMessageLength = pushMessageBytes.length;
            // write MSB and LSB
            byteStream.write((byte) ((pushMessageLength & 0xFF00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xFF));
            // write mdm push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();
        } catch (IOException e) {
            LOGGER.error("could not create MDM push notification message", e);
            // Callers receive null instead of an exception when writing fails.
            return null;
        } finally {
            IOUtils.closeQuietly(byteStream);
        }
    }

    private static final byte COMMAND_TYPE_PUSH = 0;
    private static final String MDM_PUSH_COMMAND = "mdm";
    private static final String APNS_CERT_REVOKED = "certificate_revoked";
    private static final String APNS_CERT_UNKNOWN = "certificate_unknown";


    /**
     * True if the message of this throwable or of any cause contains either marker string; a null
     * message is skipped and the search moves on to the cause.
     */
    public static boolean isAPNSCertificateRevokedException(Throwable t) {
        if (t.getMessage() != null && (t.getMessage().contains(APNS_CERT_REVOKED) || t.getMessage()
                .contains(APNS_CERT_UNKNOWN))) {
            return true;
        }
        if (t.getCause() != null) {
            return isAPNSCertificateRevokedException(t.getCause());
        }
        return false;
    }

    /**
     * Uses the same cause-chain walk, matching "Connection reset" in any message.
     */
    public static boolean isAPNSSocketError(Throwable t) {
        if (t.getMessage() != null && t.getMessage().contains("Connection reset")) {
            return true;
        }
        if (t.getCause() != null) {
            return isAPNSSocketError(t.getCause());
        }
        return false;
    }
}
