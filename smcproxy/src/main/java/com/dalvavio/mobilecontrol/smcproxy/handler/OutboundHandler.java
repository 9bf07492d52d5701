/*
 * Backend-side handler that relays every message read from the destination to the client channel
 * it was created for. It asks for the next backend read only after each write to the client
 * succeeds. When the backend connection goes inactive, the client channel is closed through
 * HandlerUtils, and registration updates the listener's outbound channel count.
 */
package com.dalvavio.mobilecontrol.smcproxy.handler;

import com.dalvavio.mobilecontrol.smcproxy.listener.AbstractListener;
import com.dalvavio.mobilecontrol.smcproxy.util.HandlerUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutboundHandler
extends ChannelInboundHandlerAdapter {
	private static final Log LOGGER = LogFactory.getLog(OutboundHandler.class.getSimpleName());

	private final AbstractListener listener;
	private final Channel inboundChannel;

	public OutboundHandler(AbstractListener listener, Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
		this.listener = listener;
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) {
		// Requests the first read explicitly; later reads follow each successful relay.
		ctx.read();
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
		// One message at a time: the next backend read waits for this write, so a slow client
		// holds back the backend instead of its data piling up.
		this.inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(final ChannelFuture future) {
				if (future.isSuccess()) {
					ctx.channel().read();
				} else {
					// future.channel() is the client channel here, so a failed relay closes the
					// client side.
					future.channel().close();
				}
			}
		});
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) {
		if (this.inboundChannel != null) {
			HandlerUtils.closeOnFlush(this.inboundChannel);
		}
	}

	@Override
	public void channelRegistered(final ChannelHandlerContext ctx) {
		this.listener.incrementOutboundChannelCount();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Registered outbound channel " + HandlerUtils.channelIdentification(ctx.channel()) + " on "
					+ this.listener);
		}
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) {
		this.listener.decrementOutboundChannelCount();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Unregistered outbound channel " + HandlerUtils.channelIdentification(ctx.channel()) + " on "
					+ this.listener);
		}
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
		LOGGER.error("Exception on channel " + HandlerUtils.channelIdentification(ctx.channel()) + ": "
				+ cause.getMessage());
		HandlerUtils.closeOnFlush(ctx.channel());
	}

}
