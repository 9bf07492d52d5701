package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

/**
 * Builds the pipeline of the connection to the ActiveSync server: TLS when the destination needs it, then the
 * encoder for the requests InboundHandler passes on. The answers go back to inboundChannel as they come.
 */
public class OutboundInitializer extends ChannelInitializer<SocketChannel> {

    private final TrafficEASProxyInstance instance;
    private final Channel inboundChannel;

    public OutboundInitializer(TrafficEASProxyInstance instance, Channel inboundChannel) {
        this.instance = instance;
        this.inboundChannel = inboundChannel;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        if (instance.getConfiguration().isDestinationSSLEnabled()) {
            SSLEngine engine = instance.getSslContextFactory().createClientContext().createSSLEngine(
                    instance.getConfiguration().getDestinationHost(), instance.getConfiguration().getDestinationPort());
            engine.setUseClientMode(true);
            ch.pipeline().addLast("ssl", new SslHandler(engine));
        }
        ch.pipeline().addLast(new HttpRequestEncoder());
        ch.pipeline().addLast(new OutboundHandler(instance, inboundChannel));
    }
}
