/*
 * Common base for the proxy's listeners. The constructor prepares a ServerBootstrap with an accept
 * group and a traffic group. Subclasses then add their channel initializer, bind the port into
 * boundChannel and start the statistics timer. Handlers report opened and closed channels through
 * the counter methods, and a timer task logs both counts every minute. shutdown needs a bound
 * boundChannel, since it closes that first and then stops the timer and both event loop groups.
 */
package com.dalvavio.mobilecontrol.smcproxy.listener;

import com.dalvavio.mobilecontrol.smcproxy.configuration.AbstractListenerConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for Proxy Listener
 */
public class AbstractListener {
    private static final Log LOGGER = LogFactory.getLog(AbstractListener.class.getSimpleName());
    private static final Log STATISTIC_LOGGER = LogFactory.getLog("Statistic");

    /**
     * One thread accepts connections. The second group, with Netty's default thread count, runs
     * all I/O for accepted channels.
     */
    protected EventLoopGroup connectionAcceptGroup = new NioEventLoopGroup(1);
    protected EventLoopGroup trafficHandlerGroup = new NioEventLoopGroup();
    protected Channel boundChannel;
    /**
     * Atomic because channels on different traffic threads may update the counts at the same time.
     */
    protected AtomicLong inboundChannels = new AtomicLong(0);
    protected AtomicLong outboundChannels = new AtomicLong(0);
    /**
     * A Timer runs on its own non-daemon thread, which lasts until shutdown cancels it.
     */
    protected Timer timer = new Timer();
    protected final ServerBootstrap bootstrap;
    private final String remoteHost;
    private final int remotePort;

    // protocol which was unwrapped in handled requests
    protected String forwardedProtocol = "";

    public AbstractListener(final AbstractListenerConfig config) {
        this.remoteHost = config.getDestinationAddress();
        this.remotePort = config.getDestinationPort();

        this.bootstrap = new ServerBootstrap();
        this.bootstrap.group(connectionAcceptGroup, trafficHandlerGroup);
        this.bootstrap.channel(NioServerSocketChannel.class);

        // accepted channels do not read automatically
        this.bootstrap.childOption(ChannelOption.AUTO_READ, false);

        // Up to 1024 pending connections may queue before they are accepted.
        this.bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
    }

    public void shutdown() throws InterruptedException {
        LOGGER.info("SHUTDOWN " + this);

        LOGGER.debug("boundChannel closing");
        // Closing the server channel first stops new connections before anything else is torn
        // down.
        ChannelFuture cf = boundChannel.close();
        LOGGER.debug("boundChannel waiting");
        cf.awaitUninterruptibly();
        // After the wait, sync rethrows the cause if the close failed.
        cf.sync();
        LOGGER.debug("boundChannel closed");
        LOGGER.debug("cancel statistics timer");
        timer.cancel();
        LOGGER.debug("shutdown acceptGroup");
        // shutdownGracefully only starts the shutdown and its future is not awaited, so this
        // method can return before the group threads end.
        connectionAcceptGroup.shutdownGracefully();
        LOGGER.debug("shutdown trafficHandlerGroup");
        trafficHandlerGroup.shutdownGracefully();

        LOGGER.info("SHUTDOWN " + this + " COMPLETED");
    }

    /**
     * The first run comes one minute (60,000 ms) after scheduling, then repeats every 60,000 ms.
     * Calling this twice would log twice per minute.
     */
    protected void scheduleConnectionStatsLogTask() {
        TimerTask task = new ConnectionStatsLogTask();
        // log statistics once per minute
        timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
    }

    public long incrementInboundChannelCount() {
        // Returns the count after the change, for example 5 open channels become 6.
        return inboundChannels.incrementAndGet();
    }

    public long decrementInboundChannelCount() {
        return inboundChannels.decrementAndGet();
    }

    public long incrementOutboundChannelCount() {
        return outboundChannels.incrementAndGet();
    }

    public long decrementOutboundChannelCount() {
        return outboundChannels.decrementAndGet();
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getForwardedProtocol() {
        return forwardedProtocol;
    }

    public void setForwardedProtocol(String forwardedProtocol) {
        this.forwardedProtocol = forwardedProtocol;
    }

    private final class ConnectionStatsLogTask extends TimerTask {

        @Override
        public void run() {
            // The two counters are read one after the other, so the pair is not a single snapshot.
            // Locale.US fixes the number format.
            STATISTIC_LOGGER.info(String.format(Locale.US,
                    "Connection statistics for " + AbstractListener.this + ": inbound: %d, outbound: %d",
                    inboundChannels.get(), outboundChannels.get()));
        }
    }
}
