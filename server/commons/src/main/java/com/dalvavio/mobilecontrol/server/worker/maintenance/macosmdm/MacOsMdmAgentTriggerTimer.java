/*
 * Once a minute on the cluster master node, finds managed macOS devices whose MDM agent has not
 * synced recently and that have not been triggered recently, and queues a trigger message for each
 * of them. doWork computes two millisecond cutoffs, loads the ids of customers with valid APNs
 * settings, and queries matching devices through loadDevices. It then sends one message per device
 * and stamps the device's "Last MDM agent sync trigger" property with the current time. That stamp
 * keeps the device out of later runs until the attempt gap has passed.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.macosmdm;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.os.Os_;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

@Singleton
@Startup
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MacOsMdmAgentTriggerTimer implements Serializable {

	private static final long serialVersionUID = 8691491700365906972L;

	private static final Logger LOGGER = Logger.getLogger(MacOsMdmAgentTriggerTimer.class);

	// Caps one run's result; devices beyond it are picked up in later runs, because devices
	// triggered in this run now carry fresh stamps.
	public static final Integer MAX_DEVICES_PER_ITERATION = 100;


	/**
	 * delay passed along with each MDM agent trigger message
	 */
	public static final int TRIGGER_MESSAGE_DELAY = 300;

	@Inject
	MdmSystemConfiguration config;

	@Inject
	ClusterNodeController clusterNodeController;

	@Inject
	Messaging messagingService;

	@PersistenceContext
	EntityManager em;

	@Inject
	protected CustomerDAO customerDAO;

	// Fires at second 30 of every minute and is non-persistent, so runs missed while the server is
	// down are not replayed; REQUIRES_NEW gives each run its own transaction for the property
	// updates.
	@Schedule(minute = "*/1", second = "30", hour = "*", persistent = false)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void doWork() {
		// Only the master node continues, so a cluster sends one set of triggers per tick rather
		// than one per node.
		if(!clusterNodeController.isMasterNode()) {
			LOGGER.debug("skipping macos mdm agent trigger timer, because this is not the master node");
			return;
		}

		final long maxLastSynchronistation = calculateMaxSynchronizationDate();
		// The configured gap is subtracted directly from the current millisecond time, e.g. a gap
		// of 3,600,000 at now = 10,000,000 gives 6,400,000; devices last triggered at or before
		// that are eligible again.
		final long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinApnsTriggerAttemptGap();

		LOGGER.debug("getting all macos devices with last macos mdm agent sync date older than " +
				maxLastSynchronistation + " and last trigger attempt is lower than " + lastTriggerAttempt);

		// load the non MT-A customers with valid apns settings
		final List<Long> customerIds;
		try {
			customerIds = customerDAO.listAllNonMtaIdsWithValidApnsSettings();

			LOGGER.debug("found " + customerIds.size() + " customers with valid apns certificate");
		} catch (PersistenceException e) {
			LOGGER.error("could not load customer with valid apns certificate", e);
			return;
		}

		// No customers means no device can match, so the device query is skipped entirely.
		if (customerIds.isEmpty()) {
			LOGGER.debug("did not find any customers with valid apns certifcate");
			return;
		}

		LOGGER.debug("getting all macos devices with last macos sync date older than " +
				maxLastSynchronistation + " and last trigger attempt is lower than " + lastTriggerAttempt);

		final List<Device> devices;
		try {
			devices = loadDevices(customerIds, maxLastSynchronistation, lastTriggerAttempt);
		} catch (PersistenceException e) {
			LOGGER.error("could not load devices for daily macos mdm agent synchronization", e);
			return;
		}

		LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

		for(Device device : devices){
			// The user id comes from the device's own property and is sent together with the fixed
			// delay.
			TriggerMessage triggerMessage = TriggerMessage.buildMacOsMdmAgentTriggerMessage(device.getDeviceId(), device.getPropertyValue("Last MDM agent user id"), TRIGGER_MESSAGE_DELAY);

			try {
				messagingService.sendTriggerMessage(triggerMessage);

				// The stamp is written only after a successful send, so a device whose message
				// failed keeps its old stamp and qualifies again on the next run.
				device.setProperty("Last MDM agent sync trigger", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);
			} catch (MessagingException e) {
				LOGGER.error("could not queue macOS MDM agent trigger message for " + device, e);
			}
		}
	}

	/**
	 * checks the update interval and returns the latest sync date which is still acceptable
	 */
	protected long calculateMaxSynchronizationDate() {
		// Converts the configured minutes to milliseconds; for 60 minutes: 3,600,000, reduced to
		// 3,420,000 below.
		long updateInterval = config.getCoreMacOsMdmAgentInfoUpdateInterval() * 1000L * 60L;

		// add 5 percent allowance here to avoid triggers resulting from small schedule drifts
		updateInterval = (long) (updateInterval * 0.95);

		Long lastSyncMaxAge = System.currentTimeMillis();
		lastSyncMaxAge -= updateInterval;

		// add 60 seconds
		lastSyncMaxAge += (60 * 1000);
		return lastSyncMaxAge;
	}


	// Uses two separate joins on deviceProperties, each pinned to one key, so a device matches
	// only if it has both properties; a device missing either one is never returned. Values are
	// compared as strings, which follows numeric order only for timestamps with the same number of
	// digits.
	List<Device> loadDevices(List<Long> customerIds, long maxLastSynchronistation, long lastTriggerAttempt) {
		LOGGER.debug("loadDevices()");

		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Device> cq = cb.createQuery(Device.class);
		Root<Device> root = cq.from(Device.class);

		List<Predicate> predicates = new ArrayList<>();

		// managed macOS devices belonging to one of the given customers
		predicates.add(cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.macos));
		// A cb.and around a single predicate is equivalent to that predicate alone.
		predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));
		predicates.add(cb.and(root.get(Device_.deviceGroup).get(DeviceGroup_.customer).get(Customer_.customerId)
				.in(customerIds)));
		Join<Device, DeviceProperty> lastSyncJoin = root.join(Device_.deviceProperties);
		predicates.add(cb.and(cb.equal(lastSyncJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
				"Last MDM agent synchronization")));
		predicates.add(cb.and(cb.lessThanOrEqualTo(lastSyncJoin.get(DeviceProperty_.value),
				String.valueOf(maxLastSynchronistation))));

		Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties);
		predicates.add(cb.and(cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
				"Last MDM agent sync trigger")));
		predicates.add(cb.and(cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value),
				String.valueOf(lastTriggerAttempt))));

		// where combines every predicate with AND.
		cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));

		TypedQuery<Device> query = em.createQuery(cq);

		// The query has no ordering, so the database decides which devices fill the limit.
		return query.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
	}

}
