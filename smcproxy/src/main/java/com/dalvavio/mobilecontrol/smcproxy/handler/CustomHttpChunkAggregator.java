/*
 * Aggregates an HTTP message and its content into one full message of at most 1 GiB. It adds a
 * response encoder for a short time so the aggregator can answer a client that expects
 * 100-continue.
 */
package com.dalvavio.mobilecontrol.smcproxy.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpUtil;

import java.util.List;

public class CustomHttpChunkAggregator extends HttpObjectAggregator {


    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes.
     */
    private static final int MAX_CONTENT_LENGTH = (1024 * 1024 * 1024);

    private static final String HTTP_RESPONSE_ENCODER_NAME = "responseEncoderForChunk";


    public CustomHttpChunkAggregator() {
        super(MAX_CONTENT_LENGTH);
    }


    @Override
    protected void decode(final ChannelHandlerContext ctx, final HttpObject msg, final List<Object> out)
            throws Exception {

        if (msg instanceof HttpMessage) {
            // check for 'Expect: 100-continue'
            final HttpMessage m = (HttpMessage) msg;
            // The encoder goes before this handler because the 100 Continue reply the aggregator
            // writes through ctx travels toward the pipeline head and so passes through it.
            if (HttpUtil.is100ContinueExpected(m)) {
                ctx.pipeline()
                        .addBefore(ctx.name(), HTTP_RESPONSE_ENCODER_NAME, new HttpResponseEncoder());
            }

        }
        super.decode(ctx, msg, out);
        // Removed after each decode so the encoder does not stay in the pipeline for later
        // messages.
        if (ctx.pipeline().get(HTTP_RESPONSE_ENCODER_NAME) != null) {
            ctx.pipeline().remove(HTTP_RESPONSE_ENCODER_NAME);
        }

    }
}
