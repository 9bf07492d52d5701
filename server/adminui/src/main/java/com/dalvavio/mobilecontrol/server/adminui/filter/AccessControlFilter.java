/*
 * Servlet filter that lets a request reach the admin UI only if it comes from localhost or from an
 * address in the configured IPv4 whitelist. The whitelist is read from system configuration at
 * init and read again on the first request after each minute. An empty setting turns the check off
 * entirely.
 */
package com.dalvavio.mobilecontrol.server.adminui.filter;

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

@WebFilter(servletNames = "ADMINUI Faces Servlet", filterName = "AccessControlFilter", urlPatterns = { "*" })
public class AccessControlFilter implements Filter {

    // In milliseconds: a request that comes more than 60000 ms after the last read triggers a new
    // read.
    private static final long CACHE_TTL = 60000L; // 1 min
    
    private String localhostWithMaskIpV4;
    private String localhostIpV6;
    private String localhostIpV6Short;
    
    private static final String SEPARATOR = ",";

    @Inject
    private Logger logger;
    
    @Inject
    private MdmSystemConfiguration config;
    
    // Volatile so a request thread sees the whole array published by readConfig. Null means no
    // whitelist is set.
    private volatile SubnetUtils.SubnetInfo[] whitelist;

    private long lastConfigRefresh;
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        localhostWithMaskIpV4 = config.getConfigIpAddressV4LocalhostMasked();
        localhostIpV6 = config.getConfigIpAddressV6Localhost();
        localhostIpV6Short = config.getConfigIpAddressV6LocalhostShort();
        readConfig();
    }

    private void readConfig() {
        lastConfigRefresh = System.currentTimeMillis();
        String value = config.getGuiAccessIpWhitelist();
        if (value == null || value.length() == 0) {
            whitelist = null;
        } else {
            String[] tokens = value.split(SEPARATOR);
            SubnetUtils.SubnetInfo[] whitelist = new SubnetUtils.SubnetInfo[tokens.length + 1];
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                if (!token.contains("/")) {
                    token = token + "/32";
                }
                try {
                    SubnetUtils utils = new SubnetUtils(token);
                    // Counts the network and broadcast addresses as in range; without this a /32
                    // entry would match no address at all.
                    utils.setInclusiveHostCount(true);
                    whitelist[i] = utils.getInfo();
                } catch (IllegalArgumentException e) {
                    logger.error("could not parse access control whitelist value\"" + tokens[i] + "\"", e);
                    // An entry that cannot be parsed is logged and left null, and doFilter skips
                    // it, so the other entries still apply.
                    whitelist[i] = null;
                }
            }
            
            // add default localhost whitelist entry (eventually already set)
            SubnetUtils utils = new SubnetUtils(localhostWithMaskIpV4);
            utils.setInclusiveHostCount(true);
            whitelist[whitelist.length - 1] = utils.getInfo();
            // The array is built in a local variable and assigned only when complete, so a request
            // never sees it half filled.
            this.whitelist = whitelist;
        }
    }
    
    @Override
    public void destroy() {
        whitelist = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (System.currentTimeMillis() - lastConfigRefresh > CACHE_TTL) {
            readConfig();
        }
        // Read once into a local, so a concurrent readConfig can't swap the array during the loop
        // below.
        SubnetUtils.SubnetInfo[] whitelist = this.whitelist;
        
        if (whitelist == null) { // no whitelist was loaded -> allow everything
            chain.doFilter(request, response);
            return;
        }

        String clientAddr = request.getRemoteAddr();
        boolean matched = false;
        // always accept requests from localhost
        if (localhostIpV6.equals(clientAddr) || localhostIpV6Short.equals(clientAddr)) {
            matched = true; 
        } else {
            for (SubnetUtils.SubnetInfo whitelisted : whitelist) {
                if (whitelisted == null) {
                    continue;
                }
                // Any other address containing ':' (IPv6) never matches, because only IPv4
                // addresses are passed to isInRange.
                if (clientAddr.indexOf(':') < 0 && whitelisted.isInRange(clientAddr)) {
                    matched = true;
                    break;
                }
            }
        }
        
        if (!matched) {                        
            String url = ((HttpServletRequest) request).getRequestURL().toString();
            logger.info("rejecting attempt to access \"" + url + "\" from \"" + clientAddr + "\" (not whitelisted)");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        chain.doFilter(request, response);
    }
}
