/*
 * Admits a request only when its client address lies in a configured IPv4 whitelist or is
 * localhost, and answers every other request with 403 Forbidden. The whitelist is parsed into an
 * array of subnet ranges at init and parsed again by doFilter on the first request after the cache
 * time has passed. The volatile whitelist field is shared by all request threads, and each refresh
 * replaces it as a whole. An empty or missing setting leaves the field null, which lets every
 * request through.
 */
package com.dalvavio.mobilecontrol.server.ssp.filter;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.net.util.SubnetUtils;
import org.jboss.logging.Logger;

@WebFilter(servletNames = "SSP Faces Servlet", filterName = "SspAccessControlFilter", urlPatterns = "*")
public class AccessControlFilter implements Filter {

    /**
     * Time to live for the cache of the access control configuration.
     */
    private static final long CACHE_TTL = 60 * 1000;

    private static final String SEPARATOR = ",";

    /**
     * IPv4 address of localhost with mask.
     */
    private String localhostWithMaskIpV4;

    /**
     * IPv6 address of localhost.
     */
    private String localhostIpV6;

    /**
     * IPv6 address of localhost in short form.
     */
    private String localhostIpV6Short;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * Null means no restriction; otherwise the last slot holds the localhost range and a slot is
     * null where its entry could not be parsed.
     */
    private volatile SubnetUtils.SubnetInfo[] whitelist;

    /**
     * Set at the start of readConfig, so an empty setting also waits a full cache period before it
     * is read again.
     */
    private long lastConfigRefresh;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // These must be set before readConfig, which parses localhostWithMaskIpV4.
        localhostWithMaskIpV4 = config.getConfigIpAddressV4LocalhostMasked();
        localhostIpV6 = config.getConfigIpAddressV6Localhost();
        localhostIpV6Short = config.getConfigIpAddressV6LocalhostShort();

        readConfig();
    }

    /**
     * Reads the configuration (white list); the IPv4 localhost range is always appended.
     */
    private void readConfig() {
        lastConfigRefresh = System.currentTimeMillis();
        String value = config.getSspAccessIpWhitelist();
        if (value == null || value.length() == 0) {
            whitelist = null;
            return;
        }
        String[] tokens = value.split(SEPARATOR);
        SubnetUtils.SubnetInfo[] whitelist = new SubnetUtils.SubnetInfo[tokens.length + 1];
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim();
            if (!token.contains("/")) {
                token += "/32";
            }
            try {
                SubnetUtils utils = new SubnetUtils(token);
                // Counts the network and broadcast addresses as in range, so a /32 entry matches
                // its own address.
                utils.setInclusiveHostCount(true);
                whitelist[i] = utils.getInfo();
            } catch (IllegalArgumentException e) {
                logger.error("could not parse access control whitelist value\"" + tokens[i] + "\"", e);
                // A bad entry leaves a null slot that doFilter skips, and the other entries still
                // apply.
                whitelist[i] = null;
            }
        }

        // This value is parsed without a catch, so an invalid setting throws out of readConfig.
        SubnetUtils utils = new SubnetUtils(localhostWithMaskIpV4);
        utils.setInclusiveHostCount(true);
        whitelist[whitelist.length - 1] = utils.getInfo();
        // The array is filled in a local first and published in one volatile write, so a request
        // sees either the old list or the complete new one.
        this.whitelist = whitelist;
    }

    @Override
    public void destroy() {
        whitelist = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // Refresh configuration if required
        if ((System.currentTimeMillis() - lastConfigRefresh) > CACHE_TTL) {
            readConfig();
        }
        // A local copy keeps the null check and the loop on the same array, even if a refresh or
        // destroy replaces the field in between.
        SubnetUtils.SubnetInfo[] whitelist = this.whitelist;

        // No whitelist -> everybody is allowed
        if (whitelist == null) {
            chain.doFilter(request, response);
            return;
        }

        String clientAddr = request.getRemoteAddr();
        boolean matched = false;

        // IPv6 loopback is admitted in either written form before the ranges are tried, because
        // the ranges are IPv4 only.
        if (localhostIpV6.equals(clientAddr) || localhostIpV6Short.equals(clientAddr)) {
            matched = true;
        } else {
            for (SubnetUtils.SubnetInfo whitelisted : whitelist) {
                // An address containing ':' is never tested against the IPv4 ranges, so any other
                // IPv6 client is rejected while a whitelist is set.
                if (whitelisted != null && clientAddr.indexOf(':') < 0 && whitelisted.isInRange(clientAddr)) {
                    matched = true;
                    break;
                }
            }
        }

        // Denied
        if (!matched) {
            // The casts assume the request and response are HTTP ones.
            String url = ((HttpServletRequest) request).getRequestURL().toString();
            logger.info("rejecting attempt to access \"" + url + "\" from \"" + clientAddr + "\" (not whitelisted)");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            // do not invoke chain.doFilter()
            return;
        }

        chain.doFilter(request, response);
    }
}
