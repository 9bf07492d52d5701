package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvavio.mobilecontrol.easproxy.server.AbstractEASProxyInstance;
import com.dalvavio.mobilecontrol.easproxy.server.EASProxyService;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapterException;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.ResilientREAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.PowerShellEXOTemplates;
import com.dalvavio.mobilecontrol.easproxy.server.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.stubs.activesync.ActiveSyncServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the proxy as EASProxyService starts it, between the ActiveSync stand-in and a REAP endpoint on this machine
 * that knows one allowed and one blocked device.
 */
public class TrafficEASProxyInstanceTest {

    /**
     * Used both for the keystore password and as the instance's creationTimestamp; the instance
     * derives its keystore password from that seed, so the two must match or startup fails.
     */
    private static final long SEED = 1700000000000L;
    /**
     * Answer to the config command; every other command gets REAP_LIST.
     */
    private static final String REAP_CONFIG = "{\"resolverEnabled\":false,\"maxCacheListTime\":3600,"
            + "\"refreshListInterval\":300,\"resolveCacheTime\":60,\"maxResolveCacheTime\":300}";
    /**
     * UNKNOWNDEVICE is in neither list.
     */
    private static final String REAP_LIST = "{\"allowed\":[\"ALLOWEDDEVICE\"],\"denied\":[\"BLOCKEDDEVICE\"]}";

    private static ActiveSyncServer activeSync;
    private static HttpServer reap;
    private static List<AbstractEASProxyInstance> instances;
    private static int proxyPort;

    @BeforeClass
    public static void startProxy() throws Exception {
        File dir = Files.createTempDirectory("easproxy").toFile();
        activeSync = new ActiveSyncServer(0);
        // Port 0 lets the system pick a free port, read back later through getAddress().
        reap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reap.createContext("/reap", TrafficEASProxyInstanceTest::answerReap);
        reap.start();

        File keyStore = new File(dir, "reap.p12");
        // Runs the JDK's keytool to create a PKCS12 store with an RSA key pair, protected by the
        // password generated from SEED.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "easpx", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EASPX", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(ConfigEncrypter.generateKeystorePwd(SEED)))
                .inheritIO().start();
        // A non-zero exit of keytool fails the setup before any proxy is started.
        assertEquals(0, keytool.waitFor());

        // Binds a free port only to learn its number; the socket is closed again so the proxy can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        // One instance with plain HTTP on both sides, the ActiveSync path as the only allowed
        // request path, verification on so that REAP decides, and 403 for denied devices.
        String config = "{\"serviceConfiguration\":{\"bindSSLEnabled\":\"false\",\"maxHttpBodySize\":1048576,"
                + "\"requestUriWhitelist\":[\"/Microsoft-Server-ActiveSync\"]},\"instanceList\":[{\"instanceId\":1,"
                + "\"instanceName\":\"test\",\"accessLogFile\":\"" + new File(dir, "access.json").getPath() + "\","
                + "\"accessLogCommitInterval\":1,\"bindHost\":\"127.0.0.1\",\"bindPort\":" + proxyPort + ","
                + "\"destinationHost\":\"127.0.0.1\",\"destinationPort\":" + activeSync.getPort() + ","
                + "\"responseCodeAccessDenied\":403,\"responseCodeInternalError\":500,\"verificationEnabled\":\"true\","
                + "\"remoteEasServletUrl\":\"http://127.0.0.1:" + reap.getAddress().getPort() + "/reap\","
                + "\"remoteEasServletCertPath\":\"" + keyStore.getPath() + "\",\"creationTimestamp\":" + SEED + "}]}";
        File configFile = new File(dir, "easproxy.json");
        Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));

        // Throws if the instance cannot start, which fails every test in the class.
        instances = EASProxyService.start(configFile);
    }

    @AfterClass
    public static void stopProxy() {
        EASProxyService.stop(instances);
        reap.stop(0);
        activeSync.stop();
    }

    /**
     * Answers the signed requests of the REAP adapter by their command.
     */
    private static void answerReap(HttpExchange exchange) throws IOException {
        // Unwraps the request in this order: base64 body, CMS signed data, base64 signed content,
        // then JSON with a cmd field.
        try {
            CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes()));
            byte[] json = Base64.getDecoder().decode((byte[]) signed.getSignedContent().getContent());
            String cmd = new ObjectMapper().readTree(json).get("cmd").asText();
            // The answer is base64-encoded JSON text.
            byte[] answer = Base64.getEncoder().encode(
                    ("config".equals(cmd) ? REAP_CONFIG : REAP_LIST).getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            // Any failure while reading the request is answered with 500 and, through -1, no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /**
     * Sends to the proxy's port; the device ID goes in the query string along with the command,
     * user and device type.
     */
    private static HttpURLConnection post(String deviceId, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort
                + "/Microsoft-Server-ActiveSync?Cmd=Sync&User=alice&DeviceId=" + deviceId + "&DeviceType=iPhone")
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    @Test
    public void requestOfAllowedDeviceReachesActiveSyncServerAndAnswerComesBack() throws IOException {
        byte[] body = {0x03, 0x01, 0x6a, 0x00, 0x45, 0x5c, 0x4f};
        HttpURLConnection connection = post("ALLOWEDDEVICE", body);

        assertEquals(200, connection.getResponseCode());
        assertEquals(ActiveSyncServer.SERVER_VERSION, connection.getHeaderField("MS-Server-ActiveSync"));
        assertArrayEquals(body, connection.getInputStream().readAllBytes());
    }

    @Test
    public void blockedAndUnknownDevicesAreDeniedWithoutReachingActiveSyncServer() throws IOException {
        // Counted first, since other tests in the class may already have sent requests.
        int before = activeSync.getRequestCount();

        assertEquals(403, post("BLOCKEDDEVICE", new byte[] {1}).getResponseCode());
        assertEquals(403, post("UNKNOWNDEVICE", new byte[] {1}).getResponseCode());
        // An unchanged count shows both denials were answered by the proxy itself.
        assertEquals(before, activeSync.getRequestCount());
    }

    @Test
    public void exchangeOnlineAccessCommandPassesTheDeviceListsAsParameters() {
        // Builds the command directly; no session or proxy is involved.
        String command = new PowerShellEXOTemplates().getMailboxAccessControlCommand("alice",
                Arrays.asList("ALLOWEDDEVICE").iterator(), Arrays.asList("BLOCKEDDEVICE").iterator());

        assertTrue(command, command.contains(" -ActiveSyncAllowedDeviceIDs: @{add="));
        assertTrue(command, command.contains(" -ActiveSyncBlockedDeviceIDs: @{add="));
    }

    @Test
    public void aFailedConfigQueryCountsOnceInTheCircuitBreaker() throws Exception {
        // The test expects nothing to listen on port 1 of the loopback address, so the query fails
        // to connect; no keystore and an empty password are passed.
        ResilientREAPAdapter adapter = new ResilientREAPAdapter("http://127.0.0.1:1/reap", null, new char[0], null,
                1000, 1000, Proxy.NO_PROXY);
        try {
            adapter.queryConfig();
            fail();
        } catch (REAPAdapterException expected) {
        }

        // The breaker is a private field read by reflection, so renaming it breaks this test.
        Field field = ResilientREAPAdapter.class.getDeclaredField("circuitBreaker");
        field.setAccessible(true);
        // Exactly one failed call: the failing query is recorded once in the breaker.
        assertEquals(1, ((CircuitBreaker) field.get(adapter)).getMetrics().getNumberOfFailedCalls());
    }
}
