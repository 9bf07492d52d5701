/*
 * Stand-in for the Exchange ActiveSync server (the mail server the EAS proxy forwards device traffic to). It is
 * not a mail server: it answers ActiveSync requests over HTTP on this machine so that a request sent through a proxy
 * can be seen arriving and its answer coming back.
 */
package com.dalvavio.mobilecontrol.stubs.activesync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers on /Microsoft-Server-ActiveSync (and on /EWS/Exchange.asmx, the Exchange Web Services path): OPTIONS with the protocol versions and commands, POST with status 200
 * and the request body sent back as the answer, GET with a short page. Every answer carries MS-Server-ActiveSync.
 * Start it with {@code java -cp stubs.jar com.dalvavio.mobilecontrol.stubs.activesync.ActiveSyncServer [port]}.
 */
public class ActiveSyncServer {

    public static final String PATH = "/Microsoft-Server-ActiveSync";
    public static final String EWS_PATH = "/EWS/Exchange.asmx";
    public static final String SERVER_VERSION = "15.1";

    private final HttpServer server;
    private final AtomicInteger requestCount = new AtomicInteger();

    /**
     * Listens on the loopback address; port 0 picks a free port.
     */
    public ActiveSyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.createContext(EWS_PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        exchange.getResponseHeaders().set("MS-Server-ActiveSync", SERVER_VERSION);
        switch (exchange.getRequestMethod()) {
            case "OPTIONS":
                exchange.getResponseHeaders().set("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1,16.0,16.1");
                exchange.getResponseHeaders().set("MS-ASProtocolCommands",
                        "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,FolderCreate,FolderDelete,"
                                + "FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,Search,Settings,Ping,"
                                + "ItemOperations,Provision,ResolveRecipients,ValidateCert");
                body = new byte[0];
                break;
            case "POST":
                exchange.getResponseHeaders().set("Content-Type", EWS_PATH.equals(exchange.getHttpContext().getPath())
                        ? "text/xml; charset=utf-8" : "application/vnd.ms-sync.wbxml");
                break;
            default:
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                body = "<html><body>ActiveSync</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The number of requests answered so far.
     */
    public int getRequestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ActiveSyncServer server = new ActiveSyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("ActiveSync stand-in listening on 127.0.0.1:" + server.getPort() + PATH);
    }
}
