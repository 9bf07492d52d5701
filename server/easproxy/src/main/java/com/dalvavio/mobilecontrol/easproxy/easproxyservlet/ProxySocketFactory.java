/*
 * Wraps another SSL socket factory: each createSocket variant delegates to it and then passes the
 * new socket through configure, which narrows the enabled protocols. Cipher suite queries go
 * straight to the wrapped factory. Sockets that are not SSL sockets, or that support neither
 * listed protocol, come back unchanged.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the connections to exchange: the sockets of the given factory, limited to TLS 1.3 and 1.2
 * where the socket supports them.
 */
public class ProxySocketFactory extends SSLSocketFactory {

	/**
	 * Used only for membership tests, so the enabled order follows the socket's supported list,
	 * not this one.
	 */
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.3", "TLSv1.2");

	private final SSLSocketFactory factory;

	public ProxySocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	/**
	 * Filters in the socket's own supported order: supported [TLSv1, TLSv1.2, TLSv1.3] gives
	 * enabled [TLSv1.2, TLSv1.3].
	 */
	private Socket configure(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> enabled = new ArrayList<>();
			for (String protocol : sslSocket.getSupportedProtocols()) {
				if (PROTOCOLS.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			// When nothing matches, the socket keeps its own defaults rather than an empty
			// protocol set.
			if (!enabled.isEmpty()) {
				sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
			}
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return configure(factory.createSocket(s, host, port, autoClose));
	}

	/**
	 * The unconnected socket is limited before any connect, so the setting still holds for its
	 * later handshake.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return configure(factory.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return configure(factory.createSocket(address, port, localAddress, localPort));
	}
}
