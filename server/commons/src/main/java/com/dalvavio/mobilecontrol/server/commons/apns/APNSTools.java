package com.dalvavio.mobilecontrol.server.commons.apns;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

public class APNSTools {

    private static final byte COMMAND_TYPE_PUSH = 0x00;
    private static final String MDM_PUSH_COMMAND = "mdm";

    private static final String APNS_CERT_REVOKED = "certificate_revoked";

    private static final String APNS_CERT_UNKNOWN = "certificate_unknown";

	private APNSTools() {
    }

	/**
	 * read the expiration date of the apple push server certificate stored for the customer
	 *
	 * @param customer       customer to check the necessary data for
	 * @param systemConfiguration system configuration for tokens
	 * @param LOGGER         logger for errors while reading the keystore
	 * @return the expiration date of the certificate, or null if no keystore is stored
	 */
	public static LocalDate getExpiryDate( Customer customer,  MdmSystemConfiguration systemConfiguration, Logger LOGGER ) {
        String keystore = customer.getPropertyValue( "APPLE_PUSHSERVER_PKCS12_KEYSTORE" );
        LocalDate apnsTokenExpiryDate = null;

		// A missing or blank keystore returns null without deriving the customer key.
		if ( StringUtils.isNotBlank( keystore ) ) {

            // The lambda receives the derived customer key, and failures are passed to the logger
            // callback instead of being thrown.
            apnsTokenExpiryDate = (LocalDate)
					UserPasswordUtils.doSaveKeyGeneration( systemConfiguration, customer.getCustomerId(),
					customerKey -> {
						APNSKeystoreTools apnsTools = new APNSKeystoreTools( customer, customerKey );
						// Converted in the JVM default time zone, so the returned date can differ
						// by one day between servers in different zones.
						return apnsTools.getValidTo().toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
                    },
                    e -> LOGGER.error( "could not read out server token and/or account information for apns", e )
            );
        }

		return apnsTokenExpiryDate;
    }

	public static byte[] createMDMPushNotificationMessage( String deviceToken, String pushMagic, Logger logger ) {

		try ( ByteArrayOutputStream message = new ByteArrayOutputStream() ) {

            message.write( COMMAND_TYPE_PUSH );

            byte[] token = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.hexStringToByteArray( deviceToken );
            int length = token.length;
            // Frame layout is command byte, two-byte token length, token bytes, two-byte payload
            // length, payload bytes.
            message.write( (byte) ( ( length & 0xFF00 ) >> 8 ) );
            message.write( (byte) ( length & 0x00FF ) );
            message.write( token );

            String tapMessageText = "{\"" + MDM_PUSH_COMMAND + "\":\"" + pushMagic + "\"}";
            // The length field counts UTF-8 bytes, not characters, so it must be taken from this
            // array and not from the string.
            byte[] payload = tapMessageText.getBytes( StandardCharsets.UTF_8 );
            length = payload.length;
            message.write( (byte) ( ( length & 0xFF00 ) >> 8 ) );
            message.write( (byte) ( length & 0x00FF ) );
            message.write( payload );

            return message.toByteArray();

        } catch ( IOException e ) {
            logger.error( "could not create MDM push notification message", e );
            // Callers get null rather than an exception and must check for it before sending.
            return null;
        }
    }



    /*
     * ----- checking methods to extract the special error messages --------------------------------------------------
     */

    /**
     * check if the given throwable is caused due revoked certificate
     *
     * @param t - the throwable
     * @return true - caused due revocation of the certificate, false - different error
     */
	public static boolean isAPNSCertificateRevokedException( Throwable t ) {

        // An unknown certificate is reported the same way as a revoked one.
        if ( t.getMessage() != null &&
                ( t.getMessage().contains( APNS_CERT_REVOKED ) || t.getMessage().contains( APNS_CERT_UNKNOWN ) ) ) {
            return true;
        }

        // Walks the cause chain so wrapped exceptions are still recognised.
        if ( t.getCause() != null ) {
            return isAPNSCertificateRevokedException( t.getCause() );
        }

        return false;
    }

    /**
     * check if the given throwable indicates a socket error usually raised when there was an error sending a
     * notification.
     *
     * @param t - the throwable
     * @return true - caused by a socket error, false - different error
     */
	public static boolean isAPNSSocketError( Throwable t ) {

        // check the error message
        if ( t.getMessage() != null && ( t.getMessage().contains( "Connection reset" ) || t.getMessage().contains(
                "Broken pipe" ) ) ) {
            return true;
        }

        // or the exception class
        if ( t instanceof SocketException ) {
            return true;
        }

        // or deeper in the hierarchy
        if ( t.getCause() != null ) {
            return isAPNSSocketError( t.getCause() );
        }

        return false;
    }
}
