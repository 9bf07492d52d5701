package com.dalvavio.mobilecontrol.server.monitoring;

import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

/**
 * Collects the durations of bean method calls per method, for the statistics of the REST interface. Collecting is
 * on unless the system property mobilecontrol.monitoring is false.
 */
@ApplicationScoped
public class MonitorSink {

    private final boolean active = Boolean.parseBoolean(System.getProperty("mobilecontrol.monitoring", "true"));

    private final Map<String, LongSummaryStatistics> statistics = new ConcurrentHashMap<>();

    public boolean isActive() {
        return active;
    }

    public void addCall(CallEvent event) {
        LongSummaryStatistics stats = statistics.computeIfAbsent(event.getMethod(), m -> new LongSummaryStatistics());
        synchronized (stats) {
            stats.accept(event.getDuration());
        }
    }

    /**
     * A snapshot of the statistics per method, sorted by method name.
     */
    public Map<String, LongSummaryStatistics> getStatistics() {
        Map<String, LongSummaryStatistics> snapshot = new TreeMap<>();
        statistics.forEach((method, stats) -> {
            LongSummaryStatistics copy = new LongSummaryStatistics();
            synchronized (stats) {
                copy.combine(stats);
            }
            snapshot.put(method, copy);
        });
        return snapshot;
    }
}
