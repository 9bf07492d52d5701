package com.dalvavio.mobilecontrol.server.commons.filter;

import com.google.common.net.InetAddresses;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class IPAddressFilter implements Serializable {
	private static final long serialVersionUID = -6067079312673143717L;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(IPAddressFilter.class);

	/**
	 * Time to live for cache in ms
	 */
	private static final long CACHE_TTL = 60_000L;

	/**
	 * Separator of the address list items in the configuration
	 */
	private static final String SEPARATOR = ",";

	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	/**
	 * Time of the last configuration refresh in ms
	 */
	private volatile long lastConfigRefresh;

	/**
	 * A list of allowed addresses for the admin UI
	 */
	private List<CIDRNotationAddress> whitelistAdmin;

	/**
	 * A list of allowed addresses for the SSP UI
	 */
	private List<CIDRNotationAddress> whitelistSsp;

	/**
	 * Whether the admin UI whitelist is configured but has no usable entry
	 */
	private boolean adminWhitelistUnusable;

	/**
	 * Whether the SSP UI whitelist is configured but has no usable entry
	 */
	private boolean sspWhitelistUnusable;

	/**
	 * MDM system configuration
	 */
	@Inject
	private MdmSystemConfiguration mdmConfig;

	/**
	 * Read the whitelisted IP addresses from the config and store them in local list
	 */
	protected void readConfig() {
		final long currentTime = System.currentTimeMillis();

		// Checked again because several threads can queue for the write lock after the same
		// expired check. The first one refreshes, and the rest see the new timestamp and skip.
		// lastConfigRefresh starts at 0, so the first call always reads.
		if (currentTime - lastConfigRefresh > CACHE_TTL) {
			lastConfigRefresh = System.currentTimeMillis();

			final String adminValue = mdmConfig.getGuiAccessIpWhitelist();
			final String sspValue = mdmConfig.getSspAccessIpWhitelist();

			if (StringUtils.isEmpty(adminValue)) {
				whitelistAdmin = Collections.emptyList();
				adminWhitelistUnusable = false;
				LOGGER.debug("Created empty whitelist for admin UI");
			} else {
				whitelistAdmin = buildWhitelist(adminValue);
				adminWhitelistUnusable = whitelistAdmin.isEmpty();

				LOGGER.debug("Created new whitelist for admin UI");
			}

			if (StringUtils.isEmpty(sspValue)) {
				whitelistSsp = Collections.emptyList();
				sspWhitelistUnusable = false;
				LOGGER.debug("Created empty whitelist for ssp UI");
			} else {
				whitelistSsp = buildWhitelist(sspValue);
				sspWhitelistUnusable = whitelistSsp.isEmpty();

				LOGGER.debug("Created new whitelist for ssp UI");
			}
		}
	}

	protected List<CIDRNotationAddress> buildWhitelist(final String tokenizedList) {
		final String[] tokens = tokenizedList.split(SEPARATOR);
		final List<CIDRNotationAddress> whitelist = new ArrayList<>(tokens.length);

		for (int i = 0; i < tokens.length; i++) {
			try {
				String token = tokens[i].trim();

				// add default prefix length if not set
				if (!token.contains("/") && !token.contains(":")) {
					token += "/32";
				} else if (!token.contains("/") && token.contains(":")) {
					token += "/128";
				}

				whitelist.add(new CIDRNotationAddress(token));
			} catch (final IllegalArgumentException e) {
				// An entry that fails to parse is logged and left out, and the remaining entries
				// are still used.
				ExceptionConstants.handleKnownException(LOGGER, e, "Address in invalid format");
			}
		}
		return whitelist;
	}

	/**
	 * Checks whether a given address is allowed to access a specific component
	 * 
	 * @param inetAddress
	 *            The address to check
	 * @param target
	 *            The target component to match the address to
	 * @return Whether the address is allowed to access the component
	 */
	protected boolean checkAddress(final InetAddress inetAddress, final FilterTargetComponent target) {
		boolean allowed = false;

		if (target.equals(FilterTargetComponent.ADMIN)) {
			allowed = !adminWhitelistUnusable && checkInetAddressWhitelisted(inetAddress, whitelistAdmin);
		} else if (target.equals(FilterTargetComponent.SSP)) {
			allowed = !sspWhitelistUnusable && checkInetAddressWhitelisted(inetAddress, whitelistSsp);
		}

		return allowed;
	}

	/**
	 * Checks whether a given address is whitelisted; an empty whitelist allows every address
	 * 
	 * @param inetAddress
	 *            The address to check
	 * @param whitelist
	 *            The list to check
	 * @return Whether the address is allowed to access the component
	 */
	protected boolean checkInetAddressWhitelisted(final InetAddress inetAddress, final List<CIDRNotationAddress> whitelist) {
		final boolean isV4 = inetAddress instanceof Inet4Address;

		if (whitelist.isEmpty()) {
			return true;
		}

		for (final CIDRNotationAddress cidr : whitelist) {
			// An entry only matches an address of its own family, so an IPv4 entry never admits an
			// IPv6 address.
			if (isV4 == cidr.isIpV4() && cidr.isInRange(inetAddress)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Public method to check whether an address is allowed to access a given component
	 * 
	 * @param address
	 *            The address to check
	 * @param target
	 *            The component to check against
	 * @return true if access is allowed
	 */
	public boolean accessAllowed(final String address, final FilterTargetComponent target) {

		InetAddress addr;

		boolean allowed = false;

		try {
			// There are several possibilities that have to be handled:
			// 1: Simple IPv4 in the form of 127.0.0.1
			// 2: IPv6 in the form 2011:0db8:85a3:0000:0000:8a2e:0370:7334
			// 3: IPv4 address and port in the form "127.0.0.1:54355"
			// 4: IPv6 address with port "[2001:db8:85a3:8d3:1319:8a2e:370:7348]:54355"
			String correctedString;
			// The bracketed IPv6 form with a port, "[2001:db8::1]:54355", becomes "2001:db8::1".
			if (address.contains("[")) {
				correctedString = address.substring(1, address.indexOf(']'));
			} else if (address.contains(":") && address.split(":").length == 2) {
				correctedString = address.substring(0, address.indexOf(':'));
			} else {
				correctedString = address;
			}

			addr = InetAddresses.forString(correctedString);

			// localhost is always allowed
			if (addr.isLoopbackAddress()) {
				// Loopback returns before the lock and the configuration are touched, so it is
				// admitted even when both whitelists are non-empty.
				return true;
			}

		} catch (final IllegalArgumentException e) {
			// An address that still fails to parse is denied.
			ExceptionConstants.handleKnownException(LOGGER, e, "Access not allowed");
			return false;
		}

		rwl.readLock().lock();
		try {
			// Check for changes
			if (System.currentTimeMillis() - lastConfigRefresh > CACHE_TTL) {
				rwl.readLock().unlock();
				rwl.writeLock().lock();
				try {
					readConfig();
					// Taking the read lock before releasing the write lock leaves no gap, so the
					// lists checked below are the ones just read, and the read unlock in the outer
					// finally stays balanced.
					rwl.readLock().lock();
				} finally {
					rwl.writeLock().unlock();
				}
			}

			allowed = checkAddress(addr, target);
		} finally {
			rwl.readLock().unlock();
		}

		return allowed;
	}

	/**
	 * Enum for components
	 */
	public enum FilterTargetComponent {
		/**
		 * Component for the SSP UI
		 */
		SSP,
		/**
		 * Component for the admin UI
		 */
		ADMIN
	}
}
