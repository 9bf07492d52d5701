package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.authenticator;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper for Basic authentication of WebDAV managed-document requests. Every rejection
 * is a ClientApiOperationException, and the caller sends back the response it carries.
 */
public class BasicAuthenticator {
	/**
	 * Checks the credentials in the request against the ones known for the device.
	 * <p>
	 * If the credentials are not provided or not matching to the known ones it will throw a {@link ClientApiOperationException} which carries a response with an error status code.
	 * <p>
	 * This method only checks the credentials for the managed documents.
	 * 
	 * @param device the device to check credentials for
	 * @param authorization the passed credentials in the form of a "Basic <base64>" string
	 * @param decyptionKey the key to decrypt the device specific managed documents password
	 * @throws ClientApiOperationException thrown if request does not hold valid credentials of a device
	 */
	public static void checkCredentials(Device device, String authorization, byte[] decyptionKey) throws ClientApiOperationException {
		Response response = null;
		if (StringUtils.isEmpty(authorization)) {
			// A missing header gets 401 with a "WWW-Authenticate: Basic" challenge, so the client
			// can retry with credentials.
			response = Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic").build();
			throw new ClientApiOperationException("no credentials found in request from device \"" + device + "\"", response);
		}
		// The scheme check is case-sensitive and needs the trailing space, so "basic abc" or a
		// bare "Basic" is rejected here.
		if (!authorization.startsWith("Basic ")) {
			response = Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic").build();
			throw new ClientApiOperationException("no credentials found in request from device \"" + device + "\"", response);
		}
		String[] tokens = null;
		try {
			// The check above puts the prefix at index 0, so only that leading prefix is removed.
			String data = authorization.replaceFirst("Basic ", "");
			String creds = new String(Base64.decodeBase64(data), StandardCharsets.UTF_8);
			// Limit 2 splits at the first colon only, so a password may contain colons: "bob:a:b"
			// gives "bob" and "a:b". Input with no colon gives one token and is rejected below.
			tokens = creds.split(":", 2);
		} catch (Exception e) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			throw new ClientApiOperationException("could not decode credentials found in request from device \"" + device + "\"", response);
		}
		// we need 2 tokens, one for user name one for the password
		if (tokens.length != 2) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			throw new ClientApiOperationException("could not decode credentials found in request from device \"" + device + "\"", response);
		}
		// The stored value is AES encrypted with decyptionKey and is decrypted only after the
		// empty check.
		String devicePwd = device.getPropertyValue("SME MCM password");
		// devices may have no credentials, if this is the case we return an unauthorized status code
		if(StringUtils.isEmpty(devicePwd)) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			throw new ClientApiOperationException(device + " has no credentials for SME managed documents", response);
		}
		try {
			devicePwd = new String(AES.decodeAndDecrypt(devicePwd, decyptionKey), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A decryption failure comes from the stored value or the key, not from the client, so
			// it answers 500 rather than 401.
			response = Response.serverError().build();
			throw new ClientApiOperationException("could not decrypt SME managed documents password for \"" + device + "\"", response);
		}
		// if credentials do not match the known ones we return an unauthorized status code
		if(!tokens[0].equals(device.getPropertyValue("SME MCM user name"))
			|| !tokens[1].equals(devicePwd)) {
			// Both values must match exactly, including case. A device without a stored user name
			// never matches.
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			throw new ClientApiOperationException("credentials are wrong for device \"" + device + "\"", response);
		}
	}	
}
