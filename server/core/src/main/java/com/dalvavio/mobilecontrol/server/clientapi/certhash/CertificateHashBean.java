/*
 * Serves a device's request for the core server certificate hashes: it checks the request, records
 * the request in the shared CertificateRequestCache, then sends a push to the device instead of
 * returning the hash in the response. The device's OS picks the channel, GCM for Android and APNS
 * for iOS. Each failure is raised as a ClientApiOperationException that carries a ready HTTP 200
 * response with a JSON error body. calculateCertificateHash builds the hash string from the
 * configured core server certificates.
 */
package com.dalvavio.mobilecontrol.server.clientapi.certhash;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.clientapi.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.gcm.GCMConnectionManager;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * By default no transaction is used, and the request handler asks for its own new one; both
 * interceptors wrap every business method call.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class CertificateHashBean extends BeanBase implements Serializable {

    private static final long serialVersionUID = 965700377516484180L;

    @Inject
    private Logger logger;

    @Inject
    private @MdmSystemConfiguration.MDMConfig MdmSystemConfiguration config;

    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @Inject
    private GCMConnectionManager gcmConnectionManager;

    // CertificateRequestCache is application scoped, so this per-device count is shared by all
    // pooled instances of this bean.
    @Inject
    private CertificateRequestCache requestCache;


    @Override
    protected Logger getLogger() {
        return this.logger;
    }

    // Validation runs before counting, so a request with bad input, an unknown device or a bad
    // signature is never counted. A valid request is counted even if the push after it fails or
    // the OS is unsupported.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRequestCertificateHash(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        logger.debug("handleRequestCertificateHash()");

        // check device id, device, signature, data
        final Device device = this.validateRequestAndGetDevice(deviceId, signature, data);

        // some log output
        logger.info("handle certificate hash request for " + device);

        // while handling this request, increment the request count for the given device id
        this.requestCache.incrementCertificateRequestCount(deviceId);

        // based on device os
        if (device.getOs().isAndroidPlatform()) {
            // for android -> push certificate hash notification via gcm
            return this.sendCertificateHashViaGCM(device);
        } else if (device.getOs().isIosPlatform()) {
            // for ios -> push certificate hash notification via apple apns
            return this.sendCertificateHashViaAPNS(device);
        } else {
            // for other os we return an error
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            // The request count was already incremented for this device before this error.
            throw new ClientApiOperationException("could not handle certifiacte request for " + device + ", reason: unkonw os", response);
        }
    }

    // The signature check needs the loaded device, so the input check must come first, then the
    // load, then the signature check. Any step that fails ends the request by throwing.
    protected Device validateRequestAndGetDevice(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        this.validateInput(deviceId, signature, data);
        Device device = this.loadDevice(deviceId);
        this.validateSignature(device, data, signature);
        return device;
    }

    protected Response sendCertificateHashViaAPNS(Device device) throws ClientApiOperationException {
        logger.debug("sendCertificateHashViaAPNS()");
        // The APNS result is mapped to a response: success gives an empty 200, missing data gives
        // an unauthorized error body, and any other result gives an internal server error body.
        APNSConnectionManagerForApp.AppApnsResult appApnsResult = this.apnsConnectionManagerForApp.sendCertificateHashNotification(device);
        if (APNSConnectionManagerForApp.AppApnsResult.successful.equals(appApnsResult)) {
            return Response.ok().build();
        } else if (APNSConnectionManagerForApp.AppApnsResult.noAppApnsData.equals(appApnsResult)
                || APNSConnectionManagerForApp.AppApnsResult.noDeviceAppApnsToken.equals(appApnsResult)
                || APNSConnectionManagerForApp.AppApnsResult.noDeviceUdid.equals(appApnsResult)) {
            // The three results that mean the device or app lacks APNS data are treated as
            // unauthorized and not as a server fault.
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException("could not send certificate hash via app apns for " + device + ", because device has no mpns data", response);
        } else {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
            throw new ClientApiOperationException("could not send certificate hash via app apns for " + device, response);
        }
    }

    protected Response sendCertificateHashViaGCM(Device device) throws ClientApiOperationException {
        logger.debug("sendCertificateHashViaGCM()");
        // The GCM message carries only "sync" with the value "0"; the hash itself is not in the
        // message.
        GCMConnectionManager.GCMTriggerResult gcmTriggerResult = this.gcmConnectionManager.sendGCMessage(device, "sync", String.valueOf(0));
        if (GCMConnectionManager.GCMTriggerResult.successful.equals(gcmTriggerResult)) {
            return Response.ok().build();
        } else if (GCMConnectionManager.GCMTriggerResult.noGcmData.equals(gcmTriggerResult)) {
            // Only the noGcmData result counts as unauthorized; every other result except success
            // falls through to the internal error below.
            Response response = Response.ok(ClientApiError.buildUnauthorized(), "application/json").build();
            throw new ClientApiOperationException("could not send certificate hash via gcm for " + device + ", because device has no mpns data", response);
        } else {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
            throw new ClientApiOperationException("could not send certificate hash via gcm for " + device, response);
        }
    }

    /**
     * calculate the concatenated sha-256 hashes of the core server ssl certificates,
     * encoded as url safe base64
     */
    protected String calculateCertificateHash() throws ClientApiOperationException {
        logger.debug("calculateCertificateHash()");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> certs = this.config.getCoreServerSSLCertificates();
        // A null or empty certificate list returns "" with no error.
        if (null != certs && !certs.isEmpty()) {
            try {
                for (String cert : certs) {
                    try {
                        // A certificate that cannot be read is logged and skipped, so the result
                        // covers only the readable ones. For example, if each hash is 32 bytes and
                        // one of three certificates fails, 64 bytes remain, which encode to 86
                        // characters.
                        CertInfo ci = CertInfo.readCertificate(cert);
                        out.write(ci.getSha256Hash());
                    } catch (Exception e) {
                        logger.error("could not read certificate info object", e);
                    }
                }
                // The URL-safe alphabet uses '-' and '_', and the encoder writes no '=' padding.
                // If every certificate failed, the buffer is empty and the result is "".
                return Base64.encodeBase64URLSafeString(out.toByteArray());
            } catch (Exception e) {
                Response response = Response.ok(ClientApiError.buildInternalServerError(), "application/json").build();
                throw new ClientApiOperationException("could not calculate certificate fingerprint", e, response);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        return "";
    }

}
