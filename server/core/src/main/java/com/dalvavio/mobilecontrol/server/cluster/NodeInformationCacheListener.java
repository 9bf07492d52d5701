/*
 * Infinispan cache-manager listener that only writes log entries. It logs cache starts at info and
 * cache stops as warnings. On each cluster view change, it compares the old and new member lists
 * to report members that left and members that joined.
 */
package com.dalvavio.mobilecontrol.server.cluster;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachemanagerlistener.annotation.CacheStarted;
import org.infinispan.notifications.cachemanagerlistener.annotation.CacheStopped;
import org.infinispan.notifications.cachemanagerlistener.annotation.ViewChanged;
import org.infinispan.notifications.cachemanagerlistener.event.CacheStartedEvent;
import org.infinispan.notifications.cachemanagerlistener.event.CacheStoppedEvent;
import org.infinispan.notifications.cachemanagerlistener.event.ViewChangedEvent;
import org.infinispan.remoting.transport.Address;
import org.jboss.logging.Logger;

@Listener
@ApplicationScoped
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class NodeInformationCacheListener implements Serializable {
	
	private static final long serialVersionUID = -3165857616739167321L;
	
	@Inject
    private Logger logger;
	
	@PostConstruct
    public void init() {			
		logger.info("node information cache listener initialized");
    }
	
	@CacheStarted
	 public void cacheStarted(CacheStartedEvent event) {
		logger.info(event.getCacheName() + " cache is started");
	}
	
    @CacheStopped
    public void cacheStopped(CacheStoppedEvent event) {
    	logger.warn(event.getCacheName() + " cache is stopped");
    }
    
    @ViewChanged
    public void viewChanged(ViewChangedEvent event) {
    	logger.debug("viewChanged()");
    	// The event's lists are copied, so the removeAll calls below never alter them.
    	List<Address> oldMembers = new ArrayList<Address>(event.getOldMembers());
    	List<Address> newMembers = new ArrayList<Address>(event.getNewMembers());
    	// Old minus new gives the lost members, and new minus old gives the joined ones. For
    	// example, old [A, B] and new [B, C] log a lost A and a newly found C.
    	List<Address> removedMembers = new ArrayList<Address>(oldMembers);
    	removedMembers.removeAll(newMembers);
    	if (!removedMembers.isEmpty()) {
    		StringBuilder sb = new StringBuilder();
    		for (final Address member : removedMembers) {
				// Each address is followed by "; ", so the logged line ends with a trailing
				// separator.
				sb.append(member.toString() + "; ");
			}
    		logger.warn("lost connection to " + sb.toString());
    	}
    	
    	List<Address> newclusterMembers = new ArrayList<Address>(newMembers); 
    	newclusterMembers.removeAll(oldMembers);
    	if (!newclusterMembers.isEmpty()) {
    		StringBuilder sb = new StringBuilder();
    		for (final Address member : newclusterMembers) {
				sb.append(member.toString() + "; ");
			}
    		logger.info("found new cluster members " + sb.toString());
    	}
    }
        
}
