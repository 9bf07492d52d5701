/*
 * Builds the pipeline for each accepted client connection in a fixed order: idle timeout, optional
 * TLS, request decoding, aggregation into full requests, response compression, and finally
 * InboundHandler. Settings come from the owning instance's instance and service configuration. A
 * fresh SSL engine is created for every connection.
 */
package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.logging.log4j.Logger;

public class ReapChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final Logger logger;
    private TrafficEASProxyInstance instance = null;

    public ReapChannelInitializer(TrafficEASProxyInstance instance) {
        this.instance = instance;
        this.logger = LogUtil.createLogger(instance, getClass());

        logger.info("Instance \"{}\" max HTTP body size: {} bytes",
                instance.getConfiguration().getInstanceDefinition().getInstanceName(),
                instance.getServiceConfiguration().getMaxHttpBodySize());
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Reader and writer timeouts are zero, which disables them, so only the combined all-idle
        // timeout from the configuration fires an idle event.
        ch.pipeline().addLast(new IdleStateHandler(
                0, 0, instance.getConfiguration().getAllIdleTimeout()));

        if (instance.getConfiguration().isBindSSLEnabled()) {
            SSLContext sslContext = instance.getSslContextFactory().createServerContext();
            SSLEngine engine = sslContext.createSSLEngine();
            engine.setEnabledProtocols(instance.getConfiguration().getEnabledSSLProtocols());
            engine.setEnabledCipherSuites(instance.getConfiguration().getEnabledCipherSuites());

            SSLParameters params = engine.getSSLParameters();

            // prefer the server's cipher suite order
            params.setUseCipherSuitesOrder(true);

            engine.setSSLParameters(params);

            // Client certificates are demanded only when inbound auth is both available and
            // required. A required setting without a non-empty trust store path terminates the
            // whole process instead of serving the connection.
            if (instance.getConfiguration().isInboundAuthAvailable() &&
                instance.getConfiguration().isInboundAuthRequired()) {
                if (instance.getServiceConfiguration().getSslInboundTrustStorePath() != null &&
                    !instance.getServiceConfiguration().getSslInboundTrustStorePath().isEmpty()) {
                    engine.setNeedClientAuth(true);
                } else {
                    logger.fatal(
                            "inbound authentication is set to required for instance \"{}\" but no inbound trust store is configured",
                            instance.getConfiguration().getInstanceDefinition().getInstanceName());
                    System.exit(-1);
                }
            }

            // Server mode makes the engine run the server side of the TLS handshake.
            engine.setUseClientMode(false);
            ch.pipeline().addLast("ssl", new SslHandler(engine));
        }

        // No permanent HttpResponseEncoder is added here, so responses the aggregator writes
        // itself get a temporary encoder from ResponseEncodingHttpObjectAggregator.
        ch.pipeline().addLast(new HttpRequestDecoder());
        // Must follow the decoder, because it joins the decoded request parts into one message,
        // capped at the service's max HTTP body size.
        ch.pipeline().addLast(new ResponseEncodingHttpObjectAggregator(
                instance.getServiceConfiguration().getMaxHttpBodySize()));
        ch.pipeline().addLast(new HttpContentCompressor());
        ch.pipeline().addLast(new InboundHandler(instance));
    }

}
