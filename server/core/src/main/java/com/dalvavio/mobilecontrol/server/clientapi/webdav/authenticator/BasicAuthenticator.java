/*
 * Checks an HTTP Basic Authorization header against a device's stored user name and AES-encrypted
 * password, and reports every failure as a ClientApiOperationException carrying a ready-made
 * JAX-RS response. The checks run in a fixed order: header present, "Basic " prefix, Base64 decode
 * and split, stored password present, decryption with the caller's key and IV, then comparison.
 * Returning normally means the credentials were accepted.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav.authenticator;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

public class BasicAuthenticator {

    /**
     * @param authorization contains the value of the authorization header of the request
     */
    public static void checkCredentials(Device device, String authorization,
            byte[] decyptionKey, byte[] initVector) throws ClientApiOperationException {

        // Stays null only on paths that throw, so the later tokens checks always see a decoded
        // result.
        String[] tokens = null;

        // Missing and non-Basic headers both get 401 with "WWW-Authenticate: Basic", the challenge
        // that asks a client to send credentials; later failures get a bare 401 without it.
        if (authorization == null || authorization.isEmpty()) {
            Response response = Response.status(Response.Status.UNAUTHORIZED)
                    .header("WWW-Authenticate", "Basic").build();
            throw new ClientApiOperationException(
                    "no credentials found in request from device \"" + device + "\"",
                    response);
        }

        if (!authorization.startsWith("Basic ")) {
            Response response = Response.status(Response.Status.UNAUTHORIZED)
                    .header("WWW-Authenticate", "Basic").build();
            throw new ClientApiOperationException(
                    "no credentials found in request from device \"" + device + "\"",
                    response);
        }

        try {
            // The startsWith check above guarantees the first match is the prefix itself, so only
            // the scheme word is stripped.
            String data = authorization.replaceFirst("Basic ", "");
            // The String constructor with a charset name declares a checked encoding exception,
            // which the catch turns into a 401 like any other decode failure.
            String creds = new String(Base64.decodeBase64(data), "UTF-8");
            tokens = creds.split(":", 2);
        } catch (Exception e) {
            Response response = Response.status(Response.Status.UNAUTHORIZED).build();
            throw new ClientApiOperationException(
                    "could not decode credentials found in request from device \"" + device + "\"",
                    response);
        }

        // split(":", 2) splits at the first colon only, so a password may contain colons; credentials
        // without any colon give 1 token and are rejected.
        if (tokens.length != 2) {
            Response response = Response.status(Response.Status.UNAUTHORIZED).build();
            throw new ClientApiOperationException(
                    "could not decode credentials found in request from device \"" + device + "\"",
                    response);
        }

        // The stored password is read only after the header parses, so a malformed header never
        // reaches decryption.
        String devicePwd = device.getPropertyValue("SME MCM password");
        if (devicePwd == null || devicePwd.isEmpty()) {
            Response response = Response.status(Response.Status.UNAUTHORIZED).build();
            throw new ClientApiOperationException(device + " has no credentials for SME managed documents", response);
        }

        // Failing to decrypt the stored value is a server-side problem, so it answers 500 rather
        // than 401.
        try {
            devicePwd = new String(AES.decodeAndDecrypt(devicePwd, decyptionKey, initVector), "UTF-8");
        } catch (Exception e) {
            Response response = Response.serverError().build();
            throw new ClientApiOperationException(
                    "could not decrypt SME managed documents password for \"" + device + "\"",
                    response);
        }

        // If the device has no user name property, equals(null) is false and the request gets 401
        // instead of a NullPointerException.
        if (!tokens[0].equals(device.getPropertyValue("SME MCM user name")) || !tokens[1].equals(devicePwd)) {
            Response response = Response.status(Response.Status.UNAUTHORIZED).build();
            throw new ClientApiOperationException("credentials are wrong for device \"" + device + "\"", response);
        }

    }

}
