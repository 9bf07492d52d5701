/*
 * Aggregates decoded HTTP requests like its Netty parent, but can answer on its own when a request
 * is too large or expects 100-continue. The channel pipeline has no response encoder, so before
 * writing such a response it inserts an HttpResponseEncoder and a cleanup handler just ahead of
 * itself. The cleanup handler removes both once an HTTP response write completes.
 */
package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

class ResponseEncodingHttpObjectAggregator extends HttpObjectAggregator {

    static final String TEMP_HTTP_RESPONSE_ENCODER = "temp-http-response-encoder";
    private static final String TEMP_HTTP_RESPONSE_ENCODER_CLEANUP = "temp-http-response-encoder-cleanup";

    ResponseEncodingHttpObjectAggregator(int maxContentLength) {
        super(maxContentLength);
    }

    @Override
    protected void handleOversizedMessage(ChannelHandlerContext ctx, HttpMessage oversized) throws Exception {
        // Only requests are expected here; any other oversized message closes the channel and
        // fails with an exception.
        if (!(oversized instanceof HttpRequest)) {
            ctx.close();
            throw new IllegalStateException();
        }

        // The connection is closed after the 413 in three cases: the whole message has already
        // arrived, auto-read is off (the bootstrap disables it for client channels), or the client
        // neither expects 100-continue nor asked for keep-alive.
        final boolean close = (oversized instanceof FullHttpMessage) ||
                !ctx.channel().config().isAutoRead() ||
                (!HttpUtil.is100ContinueExpected(oversized) && !HttpUtil.isKeepAlive(oversized));

        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE, Unpooled.EMPTY_BUFFER);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        response.headers().set(LocalResponseHeaders.HSTS_NAME, LocalResponseHeaders.HSTS_VALUE);

        if (close) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        }

        ensureTemporaryResponseEncoding(ctx);
        // Response will be encoded by the temporarily inserted HttpResponseEncoder.
        ctx.writeAndFlush(response).addListener((ChannelFutureListener) future -> {
            // Closing waits for the write to complete, so the client receives the 413 first.
            if (close) {
                future.channel().close();
            }
        });
    }

    @Override
    protected Object newContinueResponse(HttpMessage start, int maxContentLength, ChannelPipeline pipeline) {
        // The parent returns null when no interim response is needed, so the encoder is prepared
        // only for a real response.
        Object response = super.newContinueResponse(start, maxContentLength, pipeline);
        if (response != null) {
            // The continue response needs the temporary encoder as well.
            ChannelHandlerContext ctx = pipeline.context(this);
            if (ctx != null) {
                ensureTemporaryResponseEncoding(ctx);
            }
        }

        return response;
    }

    /**
     * Each handler is looked up by name and added only once, so repeated calls are harmless. The
     * encoder is inserted first, which puts the cleanup handler between it and this handler. A
     * write from here therefore passes the cleanup handler while it is still an HttpResponse, and
     * is then encoded.
     */
    static void ensureTemporaryResponseEncoding(ChannelHandlerContext ctx) {
        ChannelPipeline pipeline = ctx.pipeline();

        if (pipeline.get(TEMP_HTTP_RESPONSE_ENCODER) == null) {
            pipeline.addBefore(ctx.name(), TEMP_HTTP_RESPONSE_ENCODER, new HttpResponseEncoder());
        }

        if (pipeline.get(TEMP_HTTP_RESPONSE_ENCODER_CLEANUP) == null) {
            pipeline.addBefore(ctx.name(), TEMP_HTTP_RESPONSE_ENCODER_CLEANUP,
                    new TemporaryResponseEncoderCleanupHandler());
        }
    }

    private static final class TemporaryResponseEncoderCleanupHandler extends ChannelOutboundHandlerAdapter {

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof HttpResponse) {
                // Removal waits for the write to finish, whether it succeeded or failed, so the
                // encoder stays in place until this response has passed through it.
                promise.addListener(future -> {
                    if (ctx.pipeline().context(TEMP_HTTP_RESPONSE_ENCODER_CLEANUP) != null) {
                        ctx.pipeline().remove(TEMP_HTTP_RESPONSE_ENCODER_CLEANUP);
                    }

                    if (ctx.pipeline().context(TEMP_HTTP_RESPONSE_ENCODER) != null) {
                        ctx.pipeline().remove(TEMP_HTTP_RESPONSE_ENCODER);
                    }
                });
            }

            super.write(ctx, msg, promise);
        }
    }

}
