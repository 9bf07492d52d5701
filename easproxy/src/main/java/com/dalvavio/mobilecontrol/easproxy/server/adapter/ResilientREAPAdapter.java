/*
 * Wraps each REAPAdapter call in one circuit breaker shared by all three operations, so repeated
 * failures of any call also block the others. While the breaker is open, calls fail at once. Its
 * CallNotPermittedException is then wrapped in REAPAdapterException, so callers get the same
 * exception type as for a failed request. Exceptions from the calls themselves pass through
 * unchanged.
 */
package com.dalvavio.mobilecontrol.easproxy.server.adapter;

import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdListResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdResolveResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapConfigResponseJson;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.io.InputStream;
import java.net.Proxy;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

public class ResilientREAPAdapter extends REAPAdapter {
    CircuitBreaker circuitBreaker;
    private Supplier<ReapActiveSyncIdListResponseJson> refreshListSupplier;
    private Supplier<ReapConfigResponseJson> queryConfigSupplier;

    public ResilientREAPAdapter(final String reapAdapterURL, final InputStream keyStoreIn, final char[] keystorePwd, final SSLContext sslContext,
                                int connectTimeout, int readTimeout, Proxy proxy) {
        super(reapAdapterURL, keyStoreIn, keystorePwd, sslContext, connectTimeout, readTimeout, proxy);
        // The failure rate is checked only once 5 calls have been recorded. An open breaker waits
        // 60 s before it lets trial calls through, and calls that take over 5 minutes count as
        // slow. No exception filter is set, so every exception, REAPUnauthorizedException
        // included, counts as a failure.
        circuitBreaker = CircuitBreaker.of("reapAdapter" + id, CircuitBreakerConfig.custom()
                .minimumNumberOfCalls(5)
                .waitDurationInOpenState(Duration.ofSeconds(60))
                .slowCallDurationThreshold(Duration.ofMinutes(5))
                .build());

        // super.listActiveSyncIds() inside the lambda calls the base implementation, not the
        // override below, which would otherwise recurse forever. These suppliers take no
        // arguments, so they are built once here.
        refreshListSupplier = CircuitBreaker.decorateSupplier(circuitBreaker, () -> super.listActiveSyncIds());
        queryConfigSupplier = CircuitBreaker.decorateSupplier(circuitBreaker, () -> super.queryConfig());
    }

    @Override
    public ReapConfigResponseJson queryConfig() {
        try {
            return queryConfigSupplier.get();
        } catch (CallNotPermittedException e) {
            throw new REAPAdapterException(e);
        }
    }

    @Override
    public ReapActiveSyncIdListResponseJson listActiveSyncIds() {
        try {
            return refreshListSupplier.get();
        } catch (CallNotPermittedException e) {
            throw new REAPAdapterException(e);
        }
    }

    @Override
    public ReapActiveSyncIdResolveResponseJson resolveActiveSyncId(String activeSyncId, String username, String deviceType, String deviceOs, boolean supportTraveler, boolean isOffice365) {
        try {
            // The arguments differ on each call, so this supplier is decorated per call through
            // executeSupplier instead of once in the constructor.
            return circuitBreaker.executeSupplier(() -> super.resolveActiveSyncId(activeSyncId, username, deviceType, deviceOs, supportTraveler, isOffice365));
        } catch (CallNotPermittedException e) {
            throw new REAPAdapterException(e);
        }
    }
}
