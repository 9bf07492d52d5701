package com.dalvavio.mobilecontrol.server.legacymigration.wpmdm;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * This class checks deployed windows phone devices during startup whether 
 * windows phone mdm redirect url has been configured for those devices. In this 
 * case the user has been migrated from a previous mdm version. 
 * For optimized device lookup the url-device id mapping is cached in a infinispan cache. 
 *
 */
@Startup
@Singleton(name="WinPhoneMDMLegacyInterfaceCache")
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
public class WinPhoneMDMLegacyInterfaceCache implements Serializable {

	private static final long serialVersionUID = 4856930794268539628L;

	private static final String CACHE_NAME = "legacyWinPhoneMdmRedirectUrlCache";
	
	@Inject
	Logger logger;

	@Inject
	MdmSystemConfiguration config;

	@PersistenceContext
	EntityManager em;

	@Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
	private CacheContainer mdmSystemCacheContainer;
	
	private Cache<String, Long> udidDeviceIdCache;

	@PostConstruct
	protected void init() {
		logger.debug("init()");
		udidDeviceIdCache = mdmSystemCacheContainer.getCache(CACHE_NAME);
		udidDeviceIdCache.clear();
		fillLegacyIdCache();
	}

	void fillLegacyIdCache() {
		logger.debug("fillLegacyIdCache()");
		try {
			TypedQuery<DeviceProperty> tq = em.createNamedQuery("DeviceProperty.selectAllByPropKey", DeviceProperty.class);
			tq.setParameter("param1", "legacyWinPhoneMdmEnrolled");

			List<DeviceProperty> result = tq.getResultList();
			logger.info("found " + result.size() + " devices with legacy windows phone mdm interface configured");
			
			for (DeviceProperty devProp : result) {
				udidDeviceIdCache.put(devProp.getValue(), devProp.getDevice().getDeviceId());
			}
			
			tq = em.createNamedQuery("DeviceProperty.selectAllByPropKey", DeviceProperty.class);
			tq.setParameter("param1", "Unique device id");

			result = tq.getResultList();
			logger.info("found " + result.size() + " migrated devices with urn:uuid pattern id");

			for (DeviceProperty devProp : result) {
				udidDeviceIdCache.put(devProp.getValue(), devProp.getDevice().getDeviceId());
			}
		} catch (Exception e) {
			logger.error("could not read legacy windows phone mdm enrolled devices", e);
		}
	}

	
	/**
	 * Gets the device id by providing the devices unique id (UDID).
	 * 
	 * @param udid device unique id
	 * @return device id or null, if no device found
	 */
	public Long getDeviceId(String udid) {
		return udidDeviceIdCache.get(udid);
	}
}
