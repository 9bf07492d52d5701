/*
 * Builds the pipeline for each accepted plain HTTP connection. Inbound data passes through an idle
 * timer, an HTTP request decoder, a chunk aggregator and response compression, and ends at the
 * HttpHandler. Each handler sees the output of the one before it. All settings are captured once
 * at construction and shared by every channel this initializer sets up.
 */
package com.dalvavio.mobilecontrol.smcproxy.initializer;

import com.dalvavio.mobilecontrol.smcproxy.handler.CustomHttpChunkAggregator;
import com.dalvavio.mobilecontrol.smcproxy.handler.HttpHandler;
import com.dalvavio.mobilecontrol.smcproxy.listener.AbstractListener;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.timeout.IdleStateHandler;

public class HttpListenerInitializer extends ChannelInitializer<SocketChannel> {

    protected AbstractListener listener;
    protected String enabledHttpMethods;
    protected boolean redirectToHttps;
    protected String forwardedHost;
    protected int allIdleTimeout;

    /**
     * Pipeline name of the aggregator, so the handler can be found by name later.
     */
    public static final String OBJECT_AGGREGATOR_NAME = "objectAggregator";

    public HttpListenerInitializer(AbstractListener listener, String enabledHttpMethods, boolean redirectToHttps,
                                   int allIdleTimeout,String forwardedHost) {
        this.allIdleTimeout = allIdleTimeout;
        this.enabledHttpMethods = enabledHttpMethods;
        this.listener = listener;
        this.redirectToHttps = redirectToHttps;
        this.forwardedHost = forwardedHost;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // The all-idle timeout is in seconds. Reader and writer idle checks are off (0), and an
        // allIdleTimeout of 0 switches this check off too.
        ch.pipeline().addLast(new IdleStateHandler(0, 0, allIdleTimeout));
        // Caps the request line, the header block and each content chunk at 8192 bytes.
        ch.pipeline().addLast(new HttpRequestDecoder(8192, 8192, 8192));

        ch.pipeline().addLast(OBJECT_AGGREGATOR_NAME, new CustomHttpChunkAggregator());

        // Remove the following line if you don't want automatic content compression.
        ch.pipeline().addLast(new HttpContentCompressor());

        // Gets the listener and the same method, redirect and forwarded-host settings for every
        // connection.
        ch.pipeline().addLast(new HttpHandler(listener, enabledHttpMethods, redirectToHttps,forwardedHost));
    }
}
