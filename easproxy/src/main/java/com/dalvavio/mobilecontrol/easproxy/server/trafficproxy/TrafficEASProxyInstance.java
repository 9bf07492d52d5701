/*
 * Runs one traffic proxy instance as a Netty server. startupInstance binds a listening socket
 * whose accepted connections are set up by ReapChannelInitializer, and shutdownInstance stops both
 * event loop groups. Channel handlers update the inbound and outbound connection counters that
 * logStatistics reports. getTrafficPermissionForActiveSyncId exposes the inherited ActiveSync id
 * cache. shutdownInstance uses fields set by startupInstance, so it must follow a successful
 * start.
 */
package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import com.dalvavio.mobilecontrol.easproxy.server.AbstractEASProxyInstance;
import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceException;
import com.dalvavio.mobilecontrol.easproxy.server.cache.ActiveSyncIdCacheException;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.model.TrafficPermission;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TrafficEASProxyInstance extends AbstractEASProxyInstance {

    // channel which gets created upon bind()
    private Channel bindChannel;

    /**
     * Atomic because connections handled on different worker threads update these counters
     * concurrently.
     */
    protected AtomicLong inboundChannels = new AtomicLong(0);
    protected AtomicLong outboundChannels = new AtomicLong(0);

    private NioEventLoopGroup connectionAcceptGroup;
    private NioEventLoopGroup trafficHandlerGroup;

    public TrafficEASProxyInstance(InstanceConfiguration configuration, ServiceConfiguration serviceConfiguration)
            throws InterruptedException {
        super(configuration, serviceConfiguration);
    }

    public TrafficPermission getTrafficPermissionForActiveSyncId(String activeSyncId, String username,
                                                                 String deviceType) {
        // A cache failure is logged and reported as INTERNAL_ERROR instead of propagating; the
        // last argument passed to the cache is null here.
        try {
            return activeSyncIdCache.getTrafficPermissionForActiveSyncId(activeSyncId, username, deviceType, null);
        } catch (ActiveSyncIdCacheException e) {
            logger.error("could not get traffic permission for activesync id \"{}\"", activeSyncId);
            return TrafficPermission.INTERNAL_ERROR;
        }
    }

    @Override
    public void startupInstance() throws EASProxyInstanceException {
        super.startupInstance();

        // One thread accepts connections, and the worker group uses Netty's default thread count
        // for all connection traffic.
        connectionAcceptGroup = new NioEventLoopGroup(1);
        trafficHandlerGroup = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();

        bootstrap.group(connectionAcceptGroup, trafficHandlerGroup);
        bootstrap.channel(NioServerSocketChannel.class);
        // Client channels start with auto-read off, so handlers must call read() explicitly, which
        // lets reads wait on writes to the other side.
        bootstrap.childOption(ChannelOption.AUTO_READ, false);
        bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        bootstrap.childHandler(new ReapChannelInitializer(this));

        InetSocketAddress bindAddr = new InetSocketAddress(
                configuration.getBindHost(),
                configuration.getBindPort()
        );

        try {
            // sync() blocks until the bind completes and rethrows a bind failure.
            bindChannel = bootstrap.bind(bindAddr).sync().channel();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new EASProxyInstanceException(e);
        }

        // For an instance with id 3 named "main", this yields "3_main".
        String instanceIdentifier = String.format("%d_%s",
                configuration.getInstanceDefinition().getInstanceId(),
                configuration.getInstanceDefinition().getInstanceName());

        logger.info("{} started, listening on {}", instanceIdentifier, bindAddr);
    }

    @Override
    public List<Future<?>> shutdownInstance() {
        List<Future<?>> futures = new ArrayList<>();
        futures.add(connectionAcceptGroup.shutdownGracefully());
        futures.add(trafficHandlerGroup.shutdownGracefully());

        // The bind channel is not closed directly. Its close future completes when the
        // shutting-down event loops close their channels, and it is returned together with the two
        // group futures.
        ChannelFuture future = bindChannel.closeFuture();

        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future)
                    throws Exception {
                logger.info("EASP instance has stopped.");
            }
        });

        futures.add(future);

        return futures;
    }

    @Override
    public void logStatistics() {
        logger.info("Connection statistics for instance '{}:{}': inbound: {}, outbound: {}",
                configuration.getInstanceDefinition().getInstanceId(),
                configuration.getInstanceDefinition().getInstanceName(),
                inboundChannels.get(),
                outboundChannels.get());
    }

    public long decrementOutboundChannelCount() {
        return outboundChannels.decrementAndGet();
    }

    public long incrementOutboundChannelCount() {
        return outboundChannels.incrementAndGet();
    }

    public long incrementInboundChannelCount() {
        return inboundChannels.incrementAndGet();
    }

    public long decrementInboundChannelCount() {
        return inboundChannels.decrementAndGet();
    }

}
