/*
 * Helpers for Netty handlers: closing a channel once its pending writes are out, and a short label
 * for channels in log lines.
 */
package com.dalvavio.mobilecontrol.easproxy.server.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import org.apache.logging.log4j.Logger;

public final class NettyHandlerUtils {

    private NettyHandlerUtils() {
    }

    /**
     * Closes the channel once everything queued on it is written.
     */
    public static void closeOnFlush(final Logger logger, final Channel channel) {
        logger.debug("closing channel {}", channelIdentification(channel));
        // An inactive channel is left as it is.
        if (channel.isActive()) {
            // The empty write flushes what is queued, and the CLOSE listener closes the channel
            // when that write completes, successfully or not.
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    public static String channelIdentification(final Channel channel) {
        return String.format("%s (%s -> %s)", channel.id().asShortText(), channel.remoteAddress(),
                channel.localAddress());
    }
}
