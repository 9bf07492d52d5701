/*
 * Once a minute, on the master cluster node only, selects up to 100 managed devices whose app sync
 * is due and sends each a platform-specific push asking the app to synchronize. A device is due
 * when its "Next MDM App Sync Trigger" property is at or before now and its "Last MDM App Sync
 * Trigger" property is absent or at least the configured minimum gap old. After every push
 * attempt, whether it succeeded or not, the last-trigger property is set to the current time. That
 * holds the device back until the gap has passed again. Devices whose app last synced longest ago
 * are served first.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.device.Device_;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mpns.MPNSConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/**
 * The Timer get the {@link com.dalvavio.mobilecontrol.server.device.Device}s
 * which should sync with the mdm app an triggers it with platform specific push notifications
 */

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("ClusterNodeController")
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MDMAppDeviceTriggerTimer implements Serializable {

	private static final long serialVersionUID = -7048541925088627621L;

	// Caps one run; further due devices wait for later runs, which reach them as the devices
	// handled here receive a fresh last-trigger time.
	private static final Integer MAX_DEVICES_PER_ITERATION = 100;

	@Inject
	Logger logger;

	@Inject
	MdmSystemConfiguration config;

	@Inject
	ClusterNodeController clusterNodeController;

	@PersistenceContext
	EntityManager em;

	@Inject
	AndroidNotificationService androidNotificationService;

	@EJB
	MPNSConnectionManager mpnsConnectionManager;

	@Inject
	APNSConnectionManagerForApp apnsConnectionManagerForApp;

	// Fires at second 15 of every minute; being non-persistent, runs missed while the server is
	// down are not made up. Each run gets its own transaction.
	@Schedule(minute = "*/1", second = "15", hour = "*", persistent = false)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void doWork() {

		// Keeps the trigger to one node in the cluster.
		if (!clusterNodeController.isMasterNode()) {
			logger.debug("skipping mdm app trigger timer, because this is not the master node");
			return;
		}

		// The gap is subtracted from a millisecond clock: with a gap of 3600000 and now at T, a
		// device last triggered at T-1800000 is excluded and one triggered at T-4000000 is
		// included.
		final long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinAppTriggerAttemptGap();
		final long nextSyncTrigger = System.currentTimeMillis();

		logger.debug("getting all devices for mdm app synchronization trigger (Next MDM App Sync Trigger lower equal than "
				+ nextSyncTrigger + ", "
				+ "Last MDM App Sync Trigger lower equal than " + lastTriggerAttempt + ")");

		List<Device> devices = loadDevices(lastTriggerAttempt, nextSyncTrigger);

		logger.debug("found " + devices.size() + " matching devices for this iteration");

		for (Device device : devices) {
			// Devices on any other platform receive no push but still have their last-trigger time
			// set below.
			if (device.getOs().isAndroidPlatform()) {

				// A failed send is only logged; the device is still marked as triggered and the
				// loop continues.
				final AndroidNotificationResult result = androidNotificationService.sendSyncCommand(device,
						"",
						String.valueOf(0));

				if (!AndroidNotificationResult.SUCCESSFUL.equals(result)) {
					logger.error("could not trigger android smc app on " + device + ", trigger result is " + result);
				}

			} else if (device.getOs().isIosPlatform()) {

				final APNSConnectionManagerForApp.AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device,
						"Synchronize", null, null);

				if (!APNSConnectionManagerForApp.AppApnsResult.successful.equals(result)) {
					logger.error("could not trigger ios smc app on " + device + ", trigger result is " + result);
				}
			} else if (device.getOs().isWinPhonePlatform()) {

				final MPNSConnectionManager.AppMpnsResult result = mpnsConnectionManager.sendMPNSToastNotificationSyncTrigger(device);

				if (!MPNSConnectionManager.AppMpnsResult.successful.equals(result)) {
					logger.error("could not trigger wp smc app on " + device + ", trigger result is " + result);
				}
			}

			// Stores epoch milliseconds as a string, the same form loadDevices compares against on
			// later runs.
			device.setProperty("Last MDM App Sync Trigger", String.valueOf(System.currentTimeMillis()),
					DevicePropertyType.server);
		}
	}

	/**
	 * Loads and returns a list of managed {@link com.dalvavio.mobilecontrol.server.device.Device}s
	 * matching following conditions:
	 * <ul>
	 * <li>
	 * property "Last MDM App Sync Trigger"
	 * is less than or equal to <i>lastTriggerAttempt</i>
	 * </li>
	 * <li>
	 * property "Next MDM App Sync Trigger"
	 * is less than or equal to <i>nextSyncTrigger</i>
	 * </li>
	 * </ul>
	 *
	 * @param lastTriggerAttempt
	 * @param nextSyncTrigger
	 *
	 * @return list of {@link com.dalvavio.mobilecontrol.server.device.Device}
	 */
	protected List<Device> loadDevices(final Long lastTriggerAttempt, final Long nextSyncTrigger) {
		logger.debug("loadDevices()");

		// create criteria for device with a managed state
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Device> cq = cb.createQuery(Device.class);
		Root<Device> root = cq.from(Device.class);
		List<Predicate> predicates = new ArrayList<Predicate>();

		// cb.and around a single predicate only wraps it; all list entries are combined with AND
		// by where.
		predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));

		// criteria for the trigger timestamp
		Join<Device, DeviceProperty> triggerJoin = root.join(Device_.deviceProperties, JoinType.INNER);
		predicates.add(cb.and(cb.equal(triggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
				"Next MDM App Sync Trigger")));
		// Values are compared as strings, which follows numeric order only because both sides are
		// epoch millisecond values of equal digit count.
		predicates.add(cb.and(cb.lessThanOrEqualTo(triggerJoin.get(DeviceProperty_.value),
				String.valueOf(nextSyncTrigger))));

		// left join for the last trigger timestamp
		Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties, JoinType.LEFT);
		lastTriggerJoin.on(cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
				"Last MDM App Sync Trigger"));
		predicates.add(cb.or(cb.isNull(lastTriggerJoin.get(DeviceProperty_.value)),
				cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value),
				String.valueOf(lastTriggerAttempt))));

		// apply criteria and sort asc by last app sync date
		cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));
		// Oldest app sync first; setMaxResults then keeps the first 100 rows of this order.
		cq.orderBy(cb.asc(root.get(Device_.lastAppSyncDate)));

		TypedQuery<Device> query = em.createQuery(cq);

		return query.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
	}

}
