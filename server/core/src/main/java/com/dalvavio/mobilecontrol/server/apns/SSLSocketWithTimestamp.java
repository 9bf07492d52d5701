/*
 * Passes output, timeout, state checks and close straight to the wrapped TLS socket, and keeps a
 * separate last-use time that changes only when a caller sets it.
 */
package com.dalvavio.mobilecontrol.server.apns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * A TLS connection to the push service and when it was last used (milliseconds), so that idle connections can be
 * closed.
 */
public class SSLSocketWithTimestamp {

    private final SSLSocket socket;
    /**
     * Starts at construction time, so a new connection counts as just used. Volatile makes a time
     * set by one thread visible to other threads that read it.
     */
    private volatile long lastActivity = System.currentTimeMillis();

    public SSLSocketWithTimestamp(SSLSocket socket) {
        this.socket = socket;
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    /**
     * Once connected, this stays true even after close, so use isClosed to tell whether the socket
     * is still usable.
     */
    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
