/*
 * Builds a self-signed RSA certificate, stores it on a device as the app certificate property, and
 * signs a JSON body the way the app does. SignatureService must then accept the body through its
 * input check, its signature check and its Chrome-extension check. The same signature on a
 * different body must fail with "unauthorized", and a missing signature must fail the input check
 * with "bad authentication parameter". Both failures surface as a ClientApiOperationException
 * whose response entity is a ClientApiError.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiError;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * The signature every app request of the client API carries (status, results, unenrolment, upload): the SHA-256
 * hash of the body, encrypted with the key of the certificate the app was enrolled with.
 */
public class SignatureServiceTest {

    @Test
    public void bodySignedWithTheAppsKeyPassesAndAChangedBodyIsUnauthorized() throws Exception {
        // Registers Bouncy Castle so the certificate builder and content signer below find their
        // provider.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The certificate is valid from now for one day (86400000 ms) and is signed with its own
        // private key; only its DER bytes are kept.
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=com.dalvavio.smc.client.1"), BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=com.dalvavio.smc.client.1"),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        Device device = new Device();
        // The service reads the certificate from this device property as Base64 text, so the
        // property name must match exactly.
        device.setProperty("Client SMC App certificate", Base64.getEncoder().encodeToString(cert), DevicePropertyType.device);
        byte[] body = "{\"app_identifier\":\"smc\"}".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypting with the private key under PKCS#1 padding gives bytes that the public key in
        // the certificate decrypts back to the digest.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // The signature is the Base64 of the encrypted SHA-256 digest of the raw body bytes, so
        // changing any byte of the body changes the digest.
        String signature = Base64.getEncoder().encodeToString(cipher.doFinal(MessageDigest.getInstance("SHA-256").digest(body)));

        SignatureService service = new SignatureService();
        // With a signature and a body present, the input check passes; the null case below fails
        // it.
        service.validateInput(1L, signature, body);
        service.validateSignature(device, body, signature);
        service.validateChromeExtensionSignature(device, body, signature);

        try {
            // Only the app identifier differs, yet the digest of this body no longer matches what
            // the signature decrypts to.
            service.validateSignature(device, "{\"app_identifier\":\"sse\"}".getBytes(StandardCharsets.UTF_8), signature);
            fail("a changed body passed");
        } catch (ClientApiOperationException e) {
            assertEquals("unauthorized", ((ClientApiError) e.getResponse().getEntity()).getMessage());
        }
        try {
            service.validateInput(1L, null, body);
            fail("a request without signature passed");
        } catch (ClientApiOperationException e) {
            assertEquals("bad authentication parameter", ((ClientApiError) e.getResponse().getEntity()).getMessage());
        }
    }
}
