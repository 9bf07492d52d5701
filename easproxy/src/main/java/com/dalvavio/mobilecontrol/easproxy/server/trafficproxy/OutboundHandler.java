/*
 * Relays data read from an outbound connection back to the client's inbound channel, one read at a
 * time. Each chunk is written to the inbound channel, and the next read is requested only after
 * that write succeeds, so a slow client throttles the outbound side instead of letting data pile
 * up. When the outbound connection goes inactive, the inbound channel is flushed and closed.
 * Registration events keep the instance's outbound connection count current.
 */
package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;
import com.dalvavio.mobilecontrol.easproxy.server.util.NettyHandlerUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.Logger;

public class OutboundHandler extends ChannelInboundHandlerAdapter {

    private Logger logger = null;

    private final TrafficEASProxyInstance instance;
    private final Channel inboundChannel;

    public OutboundHandler(TrafficEASProxyInstance instance, Channel inboundChannel) {
        this.logger = LogUtil.createLogger(instance, getClass());
        this.inboundChannel = inboundChannel;
        this.instance = instance;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Requests the first read explicitly; every later read is triggered only from
        // channelRead's write listener.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    // was able to flush out data, start to read the next chunk
                    ctx.channel().read();
                } else {
                    // future.channel() is the inbound channel, so a failed write closes the client
                    // connection, and no further read is requested.
                    future.channel().close();
                }
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (inboundChannel != null) {
            NettyHandlerUtils.closeOnFlush(logger, inboundChannel);
        }
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        // Paired with the decrement in channelUnregistered, so the count that logStatistics
        // reports tracks the outbound channels currently registered.
        instance.incrementOutboundChannelCount();

        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Registered outbound channel {} on {}",
                    NettyHandlerUtils.channelIdentification(ctx.channel()),
                    NettyHandlerUtils.channelIdentification(ctx.channel())
            );
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        instance.decrementOutboundChannelCount();

        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Unregistered outbound channel {} on {}",
                    NettyHandlerUtils.channelIdentification(ctx.channel()),
                    NettyHandlerUtils.channelIdentification(ctx.channel())
            );
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error(
                "Exception on channel {}: {}",
                NettyHandlerUtils.channelIdentification(ctx.channel()),
                cause.getMessage()
        );
        // Only the exception message is logged, not the stack trace; the outbound channel is then
        // flushed and closed.
        NettyHandlerUtils.closeOnFlush(logger, ctx.channel());
    }

}
