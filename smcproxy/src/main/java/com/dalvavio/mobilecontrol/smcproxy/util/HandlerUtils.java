/*
 * Closes Netty channels so that pending writes are flushed first, and builds a text tag for
 * channels in log messages. Both debug messages use that tag.
 */
package com.dalvavio.mobilecontrol.smcproxy.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class HandlerUtils {

    /**
     * Create a logging interface for this class
     */
    private static final Log LOGGER = LogFactory.getLog(HandlerUtils.class.getSimpleName());

    private HandlerUtils() {}

    /**
     * Flushes pending writes and closes the channel.
     */
    public static void closeOnFlush(final Channel ch) {

        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Closing channel " + channelIdentification(ch));
        }

        if (ch.isActive()) {
            // The empty write is queued behind pending writes, and the CLOSE listener closes the
            // channel only once that write completes.
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        } else {
            ch.close();
        }

        if (LOGGER.isDebugEnabled()) {
            // In the active case the close is asynchronous, so this message can be logged before
            // the channel has actually closed.
            LOGGER.debug("Channel " + channelIdentification(ch) + " closed");
        }
    }

    /**
     *
     * @param channel which connection
     * @return an identification for the channel
     */
    public static String channelIdentification(Channel channel) {
        // Uses the object hash code, so two channels can share an identifier.
        return channel.hashCode()+" remoteAddr: "+ channel.remoteAddress()+" localAddr: "+ channel.localAddress();
    }
}
