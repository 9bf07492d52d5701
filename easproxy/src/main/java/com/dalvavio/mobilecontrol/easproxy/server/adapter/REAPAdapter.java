/*
 * Client for a remote REAP endpoint that answers three commands: resolve an ActiveSync id, list
 * ids, and fetch configuration. Each call builds a ReapRequestJson and serializes it as base64
 * JSON. It wraps that in a CMS signature made with a key chosen from a PKCS12 keystore,
 * base64-encodes the result and POSTs it. A 200 response body is base64 JSON, which is decoded
 * into the matching response type. The keystore password is kept in a SecretsCache under a key
 * unique to the instance; it is fetched for each call, and the fetched array is overwritten
 * afterwards. Status 400 and 403 raise REAPUnauthorizedException, and other exceptions are wrapped
 * in REAPAdapterException.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter;

import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdListResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdResolveResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapConfigResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapRequestJson;
import com.dalvavio.mobilecontrol.easproxy.server.util.JsonTools;
import com.dalvavio.mobilecontrol.easproxy.server.util.SecretsCache;
import com.dalvavio.mobilecontrol.easproxy.server.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

@Log4j2
public class REAPAdapter {
    /**
     * Prefix matched against the issuer name of keystore certificates to choose the signing alias.
     */
    private static final String REAP_CERTIFICATE_ISSUER = "EASPX";
    /**
     * Header that carries the protocol version, sent with the value REAP_PROTO_VERSION on every
     * request.
     */
    private static final String HEADER_PROTO_VERSION = "mdm-proto-version";
    private static final String REAP_PROTO_VERSION = "3";
    /**
     * Suffix of the SecretsCache key under which the keystore password is stored. It is not a
     * password itself.
     */
    private static final String REAP_KEYSTORE_PWD = "keystorePwd";
    private URL reapAdapterURL;
    private KeyStore keyStore;
    private String matchingAlias;
    private SSLContext sslContext;
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * Random UUID for each instance. It keeps cache keys distinct and, in ResilientREAPAdapter,
     * forms part of the circuit breaker name.
     */
    protected final String id;

    private Proxy proxy;
    private SecretsCache secretsCache;

    public REAPAdapter(final String reapAdapterURL, final InputStream keyStoreIn, final char[] keystorePwd, final SSLContext sslContext,
                       int connectTimeout, int readTimeout, Proxy proxy) {
        try {
            this.id = UUID.randomUUID().toString();
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.proxy = proxy;
            this.secretsCache = new SecretsCache();

            this.keyStore = KeyStore.getInstance("PKCS12");
            // load reads the whole stream with the given password. A wrong password or a malformed
            // store fails here and is rethrown below as REAPAdapterException.
            this.keyStore.load(keyStoreIn, keystorePwd);

            // The first alias whose issuer name has a first attribute value starting with the
            // issuer prefix wins. If none match,
            // the last alias listed is kept. An empty keystore leaves matchingAlias null.
            Enumeration<String> aliases = this.keyStore.aliases();
            String alias = null;
            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
                final X509Certificate cert = (X509Certificate) this.keyStore.getCertificate(alias);
                final String issuer = cert.getIssuerX500Principal().getName();
                // For an issuer such as CN=EASPX Signing,O=Org, the text after the first '=' is
                // "EASPX Signing,O=Org". It starts with the prefix, so this alias is chosen. Every
                // certificate must be an X.509 certificate, or the cast makes the constructor
                // fail.
                if (issuer.substring(issuer.indexOf('=') + 1).startsWith(REAP_CERTIFICATE_ISSUER)) {
                    this.matchingAlias = alias;
                    break;
                }
                this.matchingAlias = alias;
            }

            // URI.create rejects malformed syntax, and toURL rejects relative URIs and unknown
            // schemes. Both cases end in REAPAdapterException.
            this.reapAdapterURL = URI.create(reapAdapterURL).toURL();
            this.sslContext = sslContext;

            // signAndEncodeData later uses the same password to unlock the private key, so the key
            // entry must share the keystore password.
            secretsCache.put(getSessionStoreKey(REAP_KEYSTORE_PWD), keystorePwd);
        } catch (final Exception e) {
            throw new REAPAdapterException("could not initialize REAPAdapter", e);
        }
    }

    /**
     * Sends a resolve request that carries the device and user details; isOffice365 is sent as the
     * powershell flag. On status 200 it returns the decoded response.
     */
    public ReapActiveSyncIdResolveResponseJson resolveActiveSyncId(final String activeSyncId, final String username,
                                                                   final String deviceType, final String deviceOs,
                                                                   final boolean supportTraveler, boolean isOffice365) {
        log.debug("resolveActiveSyncId()");
        HttpURLConnection connection = null;
        try {
            final ReapRequestJson requestJson = new ReapRequestJson();
            char[] privateKeyPwd = null;
            try {
                privateKeyPwd = secretsCache.get(getSessionStoreKey(REAP_KEYSTORE_PWD));

                requestJson.setActiveSyncId(activeSyncId);
                requestJson.setCmd("resolve");
                requestJson.setSupportTraveler(supportTraveler);
                requestJson.setUsername(username);
                // ISO_INSTANT prints the current moment in UTC with a trailing Z, whatever the
                // system time zone is.
                requestJson.setTimestamp(ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));
                requestJson.setDeviceType(deviceType);
                requestJson.setDeviceOs(deviceOs);
                requestJson.setPowershell(isOffice365);

                connection = openConnection();
                // Request headers must be set before connect, because HttpURLConnection rejects
                // them afterwards with IllegalStateException.
                connection.addRequestProperty(HEADER_PROTO_VERSION, REAP_PROTO_VERSION);
                connection.connect();

                try (final OutputStream out = connection.getOutputStream()) {
                    // The body is the base64 text of the signed CMS structure, sent as UTF-8
                    // bytes. The stream is closed before the status is read, which completes the
                    // request.
                    out.write(signAndEncodeData(JsonTools.toJsonByteB64(requestJson), privateKeyPwd).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }

                // getResponseCode reads the response status. Calling it again for the messages
                // returns the cached value.
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try (final InputStream in = connection.getInputStream()) {
                            return readResponse(in, ReapActiveSyncIdResolveResponseJson.class);
                        }
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new REAPUnauthorizedException(String.format("connection to remote eas servlet for resolveActiveSyncId failed with status code %d",
                                connection.getResponseCode()));
                    default:
                        throw new REAPAdapterException(String.format("could resolve active sync id; servlet failed with status code %s", connection.getResponseCode()));
                }
            } catch (REAPUnauthorizedException e){
                throw e;
            } catch (final Exception e) {
                throw new REAPAdapterException("could resolve active sync id", e);
            } finally {
                // Runs after success and after failure, overwriting the fetched password
                // characters once the request is done.
                if (privateKeyPwd != null) {
                    Arrays.fill(privateKeyPwd, '*');
                }
            }
        } finally {
            // connection is still null when openConnection failed. Otherwise disconnect closes it
            // once the response has been read or the call has failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a list command with only cmd and timestamp set. Signing, status handling and cleanup
     * are the same as in resolveActiveSyncId.
     */
    public ReapActiveSyncIdListResponseJson listActiveSyncIds() {
        log.debug("listActiveSyncIds()");
        HttpURLConnection connection = null;
        try {
            final ReapRequestJson requestJson = new ReapRequestJson();
            char[] privateKeyPwd = null;
            try {
                privateKeyPwd = secretsCache.get(getSessionStoreKey(REAP_KEYSTORE_PWD));

                requestJson.setCmd("list");
                requestJson.setTimestamp(ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));

                connection = openConnection();
                connection.addRequestProperty(HEADER_PROTO_VERSION, REAP_PROTO_VERSION);
                connection.connect();

                try (final OutputStream out = connection.getOutputStream()) {
                    out.write(signAndEncodeData(JsonTools.toJsonByteB64(requestJson), privateKeyPwd).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }

                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try (final InputStream in = connection.getInputStream()) {
                            return readResponse(in, ReapActiveSyncIdListResponseJson.class);
                        }
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new REAPUnauthorizedException(String.format("connection to remote eas servlet for listActiveSyncIds failed with status code %d",
                                connection.getResponseCode()));
                    default:
                        throw new REAPAdapterException(String.format("could resolve active sync id; servlet failed with status code %s", connection.getResponseCode()));
                }
            } catch (REAPUnauthorizedException e){
                throw e;
            } catch (final Exception e) {
                throw new REAPAdapterException("could not list active sync id", e);
            } finally {
                if (privateKeyPwd != null) {
                    Arrays.fill(privateKeyPwd, '*');
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a config command that also carries the proxy's own version, the same version placed in
     * the User-Agent header.
     */
    public ReapConfigResponseJson queryConfig() {
        log.debug("queryConfig()");
        HttpURLConnection connection = null;
        try {
            final ReapRequestJson requestJson = new ReapRequestJson();
            char[] privateKeyPwd = null;
            try {
                privateKeyPwd = secretsCache.get(getSessionStoreKey(REAP_KEYSTORE_PWD));

                requestJson.setCmd("config");
                requestJson.setVersion(Version.getEasProxyVersion());
                requestJson.setTimestamp(ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));

                connection = openConnection();
                connection.addRequestProperty(HEADER_PROTO_VERSION, REAP_PROTO_VERSION);
                connection.connect();

                try (final OutputStream out = connection.getOutputStream()) {
                    out.write(signAndEncodeData(JsonTools.toJsonByteB64(requestJson), privateKeyPwd).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }

                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try (final InputStream in = connection.getInputStream()) {
                            // Decodes the base64 JSON body here directly, with the same effect as
                            // readResponse.
                            return JsonTools.fromJsonB64(in.readAllBytes(), ReapConfigResponseJson.class);
                        }
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new REAPUnauthorizedException(String.format("connection to remote eas servlet for queryConfig failed with status code %d",
                                connection.getResponseCode()));
                    default:
                        throw new REAPAdapterException("query config failed with status code " + connection.getResponseCode());
                }
            } catch (REAPUnauthorizedException e){
                throw e;
            } catch (final Exception e) {
                throw new REAPAdapterException("could not query config", e);
            } finally {
                if (privateKeyPwd != null) {
                    Arrays.fill(privateKeyPwd, '*');
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole body into memory, then decodes it from base64 JSON into clazz.
     */
    private <T> T readResponse(final InputStream in, final Class<T> clazz) throws IOException {
        log.debug("readResponse()");
        return JsonTools.fromJsonB64(in.readAllBytes(), clazz);
    }

    /**
     * Opens a new connection for each request. The constructor's proxy must not be null, because
     * URL.openConnection(Proxy) rejects null; Proxy.NO_PROXY connects directly.
     */
    private HttpURLConnection openConnection() {
        log.debug("openConnection()");
        try {
            HttpURLConnection reapConnection = null;
            if (reapAdapterURL.toString().toLowerCase().startsWith("https")) {
                reapConnection = (HttpsURLConnection) reapAdapterURL.openConnection(proxy);
                if(this.sslContext != null) {
                    ((HttpsURLConnection) reapConnection).setSSLSocketFactory((this.sslContext.getSocketFactory()));
                } else {
                    log.debug("using ssl connection, but no ssl context is given. Try to use the default ssl context.");
                    ((HttpsURLConnection) reapConnection).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
                }
            } else {
                reapConnection = (HttpURLConnection) reapAdapterURL.openConnection(proxy);
            }

            reapConnection.setRequestMethod("POST");
            reapConnection.setRequestProperty("Content-Type", "text/plain");
            reapConnection.setDoOutput(true);
            reapConnection.setDoInput(true);
            reapConnection.setUseCaches(false);
            reapConnection.setRequestProperty("accept", "*/*");
            // Both timeouts are in milliseconds, and zero means wait without limit.
            reapConnection.setConnectTimeout(this.connectTimeout);
            reapConnection.setReadTimeout(this.readTimeout);
            reapConnection.setRequestProperty("User-Agent", "EAS Proxy/" + Version.getEasProxyVersion());
            return reapConnection;
        } catch (final Exception e) {
            throw new REAPAdapterException("could not open http connection", e);
        }
    }

    /**
     * Produces an attached CMS SignedData. The content is embedded in the output and signed with
     * SHA256withRSA, using the private key and chain stored under matchingAlias. The whole DER
     * encoding is then base64-encoded. The Bouncy Castle provider must be registered under the
     * name BC.
     */
    private String signAndEncodeData(final byte[] content, final char[] privateKeyPwd) {
        log.debug("signAndEncodeData()");
        try {
            PrivateKey key = (PrivateKey) this.keyStore.getKey(matchingAlias, privateKeyPwd);
            Certificate[] chain = this.keyStore.getCertificateChain(matchingAlias);

            // create the certificate store of type Collection
            Store<?> certsAndCRLs = new JcaCertStore(Arrays.asList(chain));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);

            // The first chain entry is the certificate of the signing key itself, and it
            // identifies the signer in the SignerInfo.
            X509Certificate cert = (X509Certificate) chain[0];
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(sha256Signer, cert));

            // Putting the whole chain in the message lets a verifier build the certificate path
            // from the message alone.
            gen.addCertificates(certsAndCRLs);

            CMSTypedData data = new CMSProcessableByteArray(content);
            // true encapsulates the content, so the request carries the signed payload rather than
            // a detached signature.
            CMSSignedData signed = gen.generate(data, true);
            return Base64.getEncoder().encodeToString(signed.getEncoded());
        } catch (final Exception e) {
            throw new REAPAdapterException("could not sign data", e);
        }
    }

    /**
     * Puts the instance id in front of the name, so REAP_KEYSTORE_PWD becomes the UUID followed by
     * keystorePwd and keys stay distinct for each instance.
     */
    private String getSessionStoreKey(String key) {
        return id + key;
    }
}
