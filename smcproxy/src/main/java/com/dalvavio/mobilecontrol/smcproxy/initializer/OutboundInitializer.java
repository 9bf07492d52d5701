/*
 * Sets up each outgoing connection: HttpRequest objects written to it are encoded into bytes, and
 * an OutboundHandler is given the listener and the channel passed in at construction.
 */
package com.dalvavio.mobilecontrol.smcproxy.initializer;

import com.dalvavio.mobilecontrol.smcproxy.handler.OutboundHandler;
import com.dalvavio.mobilecontrol.smcproxy.listener.AbstractListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpRequestEncoder;

public class OutboundInitializer extends ChannelInitializer<SocketChannel> {
    private final AbstractListener listener;
    /**
     * Shared by every OutboundHandler this initializer creates.
     */
    private final Channel channel;

    public OutboundInitializer(AbstractListener listener, Channel channel) {
        this.listener = listener;
        this.channel = channel;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(new HttpRequestEncoder());
        ch.pipeline().addLast(new OutboundHandler(listener, channel));
    }
}
