package com.dalvavio.mobilecontrol.server.commons.tools;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.logging.Logger;

/**
 * The  class {@link ManagedSecureRandom} can be used to manage {@link SecureRandom} instances. It will return only one
 * instance of single thread. After a specific time the instances will be removed.
 *
 */
public class ManagedSecureRandom {

	private static final Logger LOGGER = Logger.getLogger(ManagedSecureRandom.class);

	private static final AtomicLong INSTANCE_COUNTER = new AtomicLong();
	/**
	 * There is one instance per thread id, dropped 12 hours after last access. The removal
	 * listener keeps the counter equal to the number of cached instances. Thread ids may be
	 * reused, so a new thread can receive an instance that a finished thread used.
	 */
	private static final Cache<Long, SecureRandom> SECURE_RANDOM_CACHE = CacheBuilder.newBuilder()
			.expireAfterAccess(12, TimeUnit.HOURS)
			.removalListener(n -> INSTANCE_COUNTER.decrementAndGet())
			.build();

	private ManagedSecureRandom() {
	}

	/**
	 * Returns the SecureRandom instance for the current threads. If there is no assigned instance, it will create a new one.
	 *
	 * @return An instance of {@link SecureRandom}.
	 */
	public static final SecureRandom getInstance() {
	    try {
	        return SECURE_RANDOM_CACHE.get(Thread.currentThread().getId(), () -> {
                // The loader runs only on a cache miss, so the counter counts creations, not
                // calls.
                final long count = INSTANCE_COUNTER.incrementAndGet();

                //-- log when the instance count reaches certain thresholds
                if (count == 100) {
                    LOGGER.debug("instance count at 100");
                } else if (count == 1000) {
                    LOGGER.info("instance count at 1000");
                } else if (count == 2000) {
                    LOGGER.warn("instance count at 2000");
                } else if (count > 3000) {
                    LOGGER.fatal("instance count > 3000");
                }
                return new SecureRandom();
            });
        }catch (ExecutionException | ExecutionError | UncheckedExecutionException e) {
	        // If the cache fails, create a new instance as backup
            LOGGER.error("There is a problem with the secure random cache. Return a new instance as fallback");
            // This fallback instance is neither cached nor counted.
            return new SecureRandom();
        }
	}

	/**
	 * Returns the count of instances.
	 *
	 * @return Number of instances.
	 */
	public static long getInstanceCount() {
		// Guava runs removal listeners during later cache maintenance, so expired entries may
		// still be counted for a while.
		return INSTANCE_COUNTER.get();
	}
}
