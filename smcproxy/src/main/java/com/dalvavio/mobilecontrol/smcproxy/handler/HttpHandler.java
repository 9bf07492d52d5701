/*
 * Handles one client connection of the proxy. When the client connects, it opens a matching
 * connection to the listener's remote host, then screens each HTTP request. A rejected request
 * gets a fixed status, written through a temporarily added encoder, and the connection is closed;
 * an accepted request gets forwarded headers set and is written to the outbound channel. Client
 * reads are requested explicitly: after the connect succeeds, after each read batch and after each
 * successful forward. Registration keeps the listener's inbound channel count in step.
 */
package com.dalvavio.mobilecontrol.smcproxy.handler;

import com.dalvavio.mobilecontrol.smcproxy.SmcProxyService;
import com.dalvavio.mobilecontrol.smcproxy.initializer.OutboundInitializer;
import com.dalvavio.mobilecontrol.smcproxy.listener.AbstractListener;
import com.dalvavio.mobilecontrol.smcproxy.listener.HttpListener;
import com.dalvavio.mobilecontrol.smcproxy.util.HandlerUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.bouncycastle.util.IPAddress;

public class HttpHandler
extends ChannelInboundHandlerAdapter {
	private static final Log LOGGER = LogFactory.getLog(HttpHandler.class.getSimpleName());

	/**
	 * Access lines go to a separate log4j logger named ACCESS_LOG.
	 */
	private static final Logger LOGGER_ACCESS = Logger.getLogger("ACCESS_LOG");

	private static final String USER_AGENT = "User-Agent";
	private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_RESPONSE_ENCODER_NAME = "temp-http-response-encoder";

	private static final String HTTP_HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";
	private static final String HTTP_HEADER_X_FORWARDED_FOR = "X-Forwarded-For";

	private static final String HTTP_HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";

	private final AbstractListener listener;
	private final Set<String> enabledHttpMethods;
	private final boolean redirectToHttps;
	private final String forwardedProto;
	/**
	 * Assigned in channelActive when the connect starts, before it has completed, so it can be
	 * non-null but not yet active.
	 */
	private volatile Channel outboundChannel;
	/**
	 * Last message seen by channelRead, of any type. It is stored before the type check so
	 * channelInactive can release leftover content.
	 */
	private Object currentMessage;
	private String forwardedHost;

	/**
	 * Splits the method list on commas or semicolons, trimming and upper-casing each token, so '
	 * get, Post' gives {GET, POST}. An empty list leaves the set empty, and every request is then
	 * refused with 405.
	 */
	public HttpHandler(AbstractListener listener, String enabledHttpMethods, boolean redirectToHttps,
			String forwardedHost) {
		this.listener = listener;
		this.enabledHttpMethods = new HashSet<>();
		this.redirectToHttps = redirectToHttps;
		this.forwardedHost = forwardedHost;

		StringTokenizer st = new StringTokenizer(enabledHttpMethods, ",;");
		while (st.hasMoreTokens()) {
			this.enabledHttpMethods.add(st.nextToken().trim().toUpperCase());
		}
		this.forwardedProto = listener.getForwardedProtocol();
	}

	private boolean checkHttpMethodAllowed(final Object msg) {
		HttpRequest req = (HttpRequest) msg;
		return this.enabledHttpMethods.contains(req.getMethod().toString().toUpperCase());
	}

	/**
	 * Matches case-insensitively anywhere in the URI, query string included, so /meta-inf/x and
	 * /a?p=web-inf both match.
	 */
	private boolean checkDisallowedUri(final Object msg) {
		HttpRequest req = (HttpRequest) msg;
		String uri = req.getUri().toUpperCase();
		return uri.contains("META-INF") || uri.contains("WEB-INF");
	}

	/**
	 * A missing or empty header passes. Otherwise each comma-separated entry must reduce to a
	 * literal IPv4 or IPv6 address that is neither loopback nor the any-local address; one bad
	 * entry fails the whole header.
	 */
	private boolean checkXFFHeader(final Object msg) {
		HttpRequest request = (HttpRequest) msg;
		String xffHeaderValue = request.headers().get(HTTP_HEADER_X_FORWARDED_FOR);
		if (xffHeaderValue == null || xffHeaderValue.isEmpty()) {
			return true;
		} else {
			List<String> addresses = new ArrayList<>();
			if (xffHeaderValue.contains(",")) {
				StringTokenizer st = new StringTokenizer(xffHeaderValue, ",");
				while (st.hasMoreTokens()) {
					addresses.add(st.nextToken().trim());
				}
			} else {
				addresses.add(xffHeaderValue);
			}
			for (String address : addresses) {
				// For a bracketed entry only the text inside the brackets is kept, so [::1]:8443
				// becomes ::1, which then fails as loopback. A ']' that is missing or in first
				// position fails at once.
				if (address.contains("[")) {
					if (address.indexOf(']') < 1) {
						return false;
					}
					address = address.substring(1, address.indexOf(']'));
				} else if (address.contains(":")) {
					if (address.split(":").length == 2) {
						address = address.substring(0, address.indexOf(':'));
					}
				}
				// Host names are refused here, so getByName below only parses a literal address
				// and makes no DNS query.
				if (!(IPAddress.isValidIPv4(address) || IPAddress.isValidIPv6(address))) {
					return false;
				}

				try {
					InetAddress addr = InetAddress.getByName(address);
					if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
						return false;
					}
				} catch (UnknownHostException e) {
					LOGGER.error("Invalid XFF header: " + e.getMessage());
					LOGGER.debug("Stacktrace:", e);
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Applies only to plain HTTP listeners, whatever the flag says on other listener types.
	 */
	private boolean checkRedirectToHttps() {
		return this.listener instanceof HttpListener && this.redirectToHttps;
	}

	private HttpResponse createRedirectToHttpsResponse(final Object msg) {
		HttpRequest request = (HttpRequest) msg;
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.MOVED_PERMANENTLY);
		response.headers().set("Location", HTTPS_PREFIX + request.headers().get("Host") + request.getUri());
		return response;
	}

	/**
	 * The backend connection uses the client channel's event loop and channel class, so both sides
	 * run on one thread. AUTO_READ is off on it, so its reads must be requested explicitly.
	 */
	@Override
	public void channelActive(final ChannelHandlerContext ctx) {
		final Channel inboundChannel = ctx.channel();
		Bootstrap b = new Bootstrap();
		b.group(inboundChannel.eventLoop());
		b.channel(ctx.channel().getClass());
		b.handler(new OutboundInitializer(this.listener, inboundChannel));

		b.option(ChannelOption.AUTO_READ, false);
		b.option(ChannelOption.SO_KEEPALIVE, true);

		ChannelFuture f = b.connect(this.listener.getRemoteHost(), this.listener.getRemotePort());
		this.outboundChannel = f.channel();
		// The client channel is first read only after the backend connect succeeds; a failed
		// connect closes the client.
		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(final ChannelFuture future) {
				if (future.isSuccess()) {
					inboundChannel.read();
				} else {
					inboundChannel.close();
				}
			}
		});
	}

	/**
	 * Closes the backend through HandlerUtils and releases the last message if it is
	 * reference-counted content. The refCnt check skips content already released, since releasing
	 * at zero throws.
	 */
	@Override
	public void channelInactive(final ChannelHandlerContext ctx) {
		if (this.outboundChannel != null) {
			HandlerUtils.closeOnFlush(this.outboundChannel);
		}

		if (this.currentMessage instanceof HttpContent) {
			HttpContent con = (HttpContent) this.currentMessage;
			if (con.refCnt() > 0)
				con.release();
		}
	}

	@Override
	public void channelReadComplete(final ChannelHandlerContext ctx) {
		ctx.read();
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
		this.currentMessage = msg;
		if (!(msg instanceof HttpRequest)) {
			// only HTTP requests are handled, anything else is ignored
			return;
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("=Header=");
			((HttpRequest) msg).headers()
					.forEach((Map.Entry<String, String> entry) -> LOGGER.trace(entry.getKey() + ": " + entry.getValue()));
			LOGGER.trace("========");
		}
		if (!this.checkXFFHeader(msg)) {
            // channel().write starts at the pipeline tail, so the response passes through the
            // encoder added just before and is encoded during the call. Removing the encoder right
            // after keeps later traffic unencoded.
            ctx.channel().pipeline()
                    .addLast(HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());

			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0,
					HttpResponseStatus.BAD_REQUEST);

			ctx.channel().write(response);
            ctx.channel().pipeline().remove(HTTP_RESPONSE_ENCODER_NAME);

			// Flushing an empty buffer sends the response written above, and the connection closes
			// once that flush completes.
			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);

			logAccess(ctx, msg, HttpResponseStatus.BAD_REQUEST);
		} else if (!this.checkHttpMethodAllowed(msg)) {
            ctx.channel().pipeline()
                    .addLast(HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.METHOD_NOT_ALLOWED);
			ctx.channel().write(response);
            ctx.channel().pipeline().remove(HTTP_RESPONSE_ENCODER_NAME);

			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);

			logAccess(ctx, msg, HttpResponseStatus.METHOD_NOT_ALLOWED);
		} else if (this.checkDisallowedUri(msg)) {
            ctx.channel().pipeline()
                    .addLast(HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.NOT_FOUND);
			ctx.channel().write(response);
            ctx.channel().pipeline().remove(HTTP_RESPONSE_ENCODER_NAME);

			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			logAccess(ctx, msg, HttpResponseStatus.NOT_FOUND);
		} else if (this.checkRedirectToHttps()) {
            ctx.channel().pipeline()
                    .addLast(HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());
			ctx.channel().write(createRedirectToHttpsResponse(msg));
            ctx.channel().pipeline().remove(HTTP_RESPONSE_ENCODER_NAME);
            
			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			this.logAccess(ctx, msg, HttpResponseStatus.MOVED_PERMANENTLY);
		} else {
			this.forwardToDestination(ctx, msg);
			this.logAccess(ctx, msg, null);
		}
	}

	/**
	 * Writes nothing unless the global configuration enables access logging. The line holds the
	 * remote => local address, the quoted request line, the status (or 'forwarding request' when
	 * the status is null), and the quoted User-Agent.
	 */
	private void logAccess(final ChannelHandlerContext ctx, final Object msg, final HttpResponseStatus responseStatus) {

		if (SmcProxyService.getConfig().getEnableAccesLog()) {
			HttpRequest request = (HttpRequest) msg;

			StringBuilder accessLog = new StringBuilder();
			// 127.0.0.1:1234 => 127.0.0.1:8443
			accessLog.append(ctx.channel().remoteAddress() + " => " + ctx.channel().localAddress());
			accessLog.append(" ");
			// "POST /Admin/rpc/pdcs HTTP/1.0"
			accessLog.append("\"" + request.getMethod());
			accessLog.append(" ");
			accessLog.append(request.getUri());
			accessLog.append(" ");
			accessLog.append(request.getProtocolVersion() + "\"");
			accessLog.append(" ");
			// response status, or forwarding
			if (responseStatus == null) {
				accessLog.append("forwarding request");
			} else {
				accessLog.append(responseStatus);
			}
			accessLog.append(" ");
			// "Agent String.."
			accessLog.append("\"" + request.headers().get(USER_AGENT) + "\"");

			LOGGER_ACCESS.info(accessLog.toString());
		}
	}

	/**
	 * Acts only while the backend channel is active. The next client read is requested only after
	 * the write to the backend succeeds, and a failed write closes the backend channel.
	 */
	private void forwardToDestination(final ChannelHandlerContext ctx, final Object msg) {
		if (this.outboundChannel.isActive()) {
			HttpRequest req = (HttpRequest) msg;

			req.headers().set(HTTP_HEADER_X_FORWARDED_PROTO, this.forwardedProto);

			if (this.forwardedHost != null && !this.forwardedHost.isEmpty())
				req.headers().set(HTTP_HEADER_X_FORWARDED_HOST, this.forwardedHost);

			// set replaces any incoming value with the client's socket address, so the header
			// validated in checkXFFHeader is not passed on.
			req.headers()
					.set(HTTP_HEADER_X_FORWARDED_FOR,
							((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress());

			this.outboundChannel.writeAndFlush(req).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(final ChannelFuture future) {
					if (future.isSuccess()) {
						ctx.channel().read();
					} else {
						future.channel().close();
					}
				}
			});
		}
	}

	/**
	 * Increments here and decrements in channelUnregistered, so the listener's inbound count
	 * tracks the client channels currently registered.
	 */
	@Override
	public void channelRegistered(final ChannelHandlerContext ctx) {
		this.listener.incrementInboundChannelCount();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Registered inbound channel " + HandlerUtils.channelIdentification(ctx.channel()) + " on "
					+ this.listener);
		}
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) {
		this.listener.decrementInboundChannelCount();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Unregistered inbound channel " + HandlerUtils.channelIdentification(ctx.channel()) + " on "
					+ this.listener);
		}
	}

	/**
	 * Logs only the message, without the stack trace, before closing the client channel through
	 * HandlerUtils.
	 */
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
		LOGGER.error("Exception on channel " + HandlerUtils.channelIdentification(ctx.channel()) + ": "
				+ cause.getMessage());
		HandlerUtils.closeOnFlush(ctx.channel());
	}

	/**
	 * Only ALL_IDLE closes the connection; reader-idle and writer-idle events are ignored.
	 */
	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;
			if (e.state() == IdleState.ALL_IDLE) {
				ctx.close();
			}
		}
	}

}
