/*
 * Adds TLS to the HTTP pipeline. After the parent adds its handlers, a server-mode SSLEngine is
 * built from the given context and limited to the listener's cipher suites and the given
 * protocols. It is then wrapped in an SslHandler at the head of the pipeline.
 */
package com.dalvavio.mobilecontrol.smcproxy.initializer;

import com.dalvavio.mobilecontrol.smcproxy.listener.HttpsListener;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class HttpsListenerInitializer extends HttpListenerInitializer {
    private SSLContext inboundSslContext;
    private String[] enabledSslProtocols;

    public HttpsListenerInitializer(HttpsListener listener, SSLContext inboundSslContext, String[] enabledSslProtocols,
                                    String enabledHttpMethods, int allIdleTimeout) {
        super(listener, enabledHttpMethods, false, allIdleTimeout, null); // redirecting to HTTPS is not valid for HTTPS listener
        this.inboundSslContext = inboundSslContext;
        // Copied so that later changes to the caller's array do not alter new connections.
        this.enabledSslProtocols = enabledSslProtocols.clone();
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        super.initChannel(ch);

        SSLEngine engine = inboundSslContext.createSSLEngine();
        engine.setUseClientMode(false);
        // The cast holds because the constructor only accepts an HttpsListener.
        engine.setEnabledCipherSuites(((HttpsListener)listener).getEnabledCipherSuites());
        engine.setEnabledProtocols(enabledSslProtocols);
        SSLParameters params = engine.getSSLParameters();
        // The server's cipher order, as filtered in HttpsListener, decides negotiation rather than
        // the client's order.
        params.setUseCipherSuitesOrder(true);
        engine.setSSLParameters(params);
        // addFirst puts TLS ahead of the idle handler and the decoder, so they only see decrypted
        // bytes.
        ch.pipeline().addFirst(new SslHandler(engine));
    }
}
