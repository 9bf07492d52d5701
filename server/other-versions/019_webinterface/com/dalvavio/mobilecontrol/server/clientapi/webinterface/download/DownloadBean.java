package com.dalvavio.mobilecontrol.server.clientapi.webinterface.download;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;

/**
 * This bean handles download requests.
 */
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Stateless
public class DownloadBean {

	private static final Logger LOGGER = Logger.getLogger(DownloadBean.class);

	/**
	 * Response text send back if az app has been queued for installation
	 */
	public static final String RESP_MANAGED_INSTALL_QUEUED = "Installation has been queued.";

	/**
	 * Response text send back if az app installation has failed
	 */
	public static final String RESP_MANAGED_INSTALL_FAILED = "Installation has failed.";

	/**
	 * Response text send back if az app has already been queued for installation
	 */
	public static final String RESP_MANAGED_INSTALL_ALREADY_QUEUED = "Installation is already queued.";

	@Inject
	FileSystemDAO fileSystemDAO;

	@PersistenceContext
	EntityManager em;

	@Inject
	ManagedObjectRevisionService revisionService;

	@Inject
	MdmSystemConfiguration config;

	/**
	 * download the data of the {@link MdmFile} related to the {@link App} to install
	 * 
	 * @param transitionId
	 *            the id of the {@link Transition} that should be resolved
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @return the {@link Response} that includes the data of the given {@link MdmFile}
	 * @throws ClientApiOperationException
	 *             if the {@link Transition} or {@link AppRevision} can't be found, the data can't be opened, the {@link Transition} is not active or not an install app {@link Transition} or if this
	 *             {@link Transition} does not belong to the given device
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadTransitionData(final Long transitionId, final Long deviceId) throws ClientApiOperationException {
		LOGGER.debug("downloadTransitionData()");

		// find the transition from the transition interface
		Transition transition = null;
		try {
			transition = em.find(Transition.class, transitionId);
		} catch (EntityNotFoundException e) {
			throw new ClientApiOperationException("could not find transition with id " + transitionId, Response.status(Status.NOT_FOUND).build());
		}
		if (transition == null) {
			throw new ClientApiOperationException("could not find transition with id " + transitionId, Response.status(Status.NOT_FOUND).build());
		} else if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
			throw new ClientApiOperationException(transition + " is not active", Response.status(Status.NOT_FOUND).build());
		} else if (!TransitionType.install_app.equals(transition.getTransitionType())) {
			throw new ClientApiOperationException(transition + " is not an install app transition", Response.status(Status.NOT_FOUND).build());
		} else if (!transition.getDevice().getDeviceId().equals(deviceId)) {
			throw new ClientApiOperationException(transition + " does not belong to device with id " + deviceId, Response.status(Status.NOT_FOUND).build());
		}

		AppRevision appRevision = null;
		try {
			appRevision = em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());
		} catch (EntityNotFoundException e) {
			throw new ClientApiOperationException("could not find app revision object for " + transition, Response.serverError().build());
		}
		if (appRevision == null) {
			throw new ClientApiOperationException("could not find app revision object for " + transition, Response.serverError().build());
		}

		byte[] decryptionKey = config.generateCustomerSpecificKey(appRevision.getCustomer().getCustomerId());

		try {
			List<MdmFile> files = appRevision.getMdmFiles();
			if (files == null || files.isEmpty()) {
				throw new IOException("could not find mdm file for " + appRevision);
			}

			InputStream in = fileSystemDAO.openInputStream(appRevision.getCustomer(), files.get(0), decryptionKey);

			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");

			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			headers.add("Content-Disposition", "attachment; filename=\"" + files.get(0).getFileName() + "\";");
			headers.add("Content-Transfer-Encoding", "binary");
			headers.add("Content-Length", files.get(0).getSize());

			return Response.ok(in).cacheControl(cacheControl).replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
		} catch (IOException e) {
			throw new ClientApiOperationException("could not handle download transition data request for " + transition, e, Response.serverError().build());
		} finally {
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte) 0);
			}
		}
	}

	/**
	 * download the {@link App}s data
	 * 
	 * @param appId
	 *            the id of the {@link App}
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @param token
	 *            the device specific token
	 * @return a {@link Response} with the file bytes
	 * @throws ClientApiOperationException
	 *             if the token is not correct or the data can't be loaded
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadApp(final Long appId, final Long deviceId, final String token) throws ClientApiOperationException {
		LOGGER.debug("downloadApp()");

		// check the request parameter
		validateInput(appId, deviceId, token);

		// load device and check token
		Device device = loadDevice(deviceId, token);

		// load the app
		App app = loadApp(appId);
		checkAppCustomer(device, app);

		byte[] decryptionKey = config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

		try {
			Set<MdmFile> files = app.getMdmFiles();
			if (files == null || files.isEmpty()) {
				throw new IOException("could not find mdm file for " + app);
			}
			MdmFile mdmFile = null;
			for (MdmFile tmpMdmFile : files) {
				mdmFile = tmpMdmFile;
			}

			InputStream in = fileSystemDAO.openInputStream(app.getCustomer(), mdmFile, decryptionKey);

			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");

			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			headers.add("Content-Disposition", "attachment; filename=\"" + mdmFile.getFileName() + "\";");
			headers.add("Content-Transfer-Encoding", "binary");
			headers.add("Content-Length", mdmFile.getSize());

			return Response.ok(in).cacheControl(cacheControl).replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
		} catch (IOException e) {
			throw new ClientApiOperationException("clould not read data from " + app, e, Response.serverError().build());
		} finally {
			if (decryptionKey != null) {
				Arrays.fill(decryptionKey, (byte) 0);
			}
		}
	}

	/**
	 * generates the manifest for the iOS download
	 * 
	 * @param appId
	 *            the id of the {@link App}
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @param token
	 *            the device specific token
	 * @return a {@link Response} with the xml file bytes, or null if the app is not an iOS file app
	 * @throws ClientApiOperationException
	 *             if the token is not correct or the data can't be loaded
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadManifest(final Long appId, final Long deviceId, final String token) throws ClientApiOperationException {
		LOGGER.debug("downloadManifest()");

		// check the request parameter
		validateInput(appId, deviceId, token);

		// load device and check token
		Device device = loadDevice(deviceId, token);

		// load the app
		App app = loadApp(appId);
		checkAppCustomer(device, app);

		if (AppType.iosFile.equals(app.getAppType())) {
			try {
				IOSIPATools ipaTools = new IOSIPATools();

				Customer customer = device.getDeviceGroup().getCustomer();
				String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

				String ipaUrl = "https://" + customerFqdn + "/client-api/download/app/" + app.getManagedObjectId() + "?deviceId=" + deviceId + "&deviceToken=" + token;

				byte[] manifest = ipaTools.createDownloadPlist(ipaUrl, app.getIdentifier(), app.getName(), app.getVersion());

				CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");

				MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
				headers.add("Pragma", "private");
				headers.add("Expires", "0");
				headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
				headers.add("Content-Disposition", "attachment; filename=\"" + app.getManagedObjectId() + ".plist\";");
				headers.add("Content-Transfer-Encoding", "binary");
				headers.add("Content-Length", manifest.length);

				return Response.ok(manifest).cacheControl(cacheControl).replaceAll(headers).type(MediaType.TEXT_XML_TYPE).build();
			} catch (Exception e) {
				throw new ClientApiOperationException("could not create ipa manifest for " + app, e, Response.serverError().build());
			}
		}

		return null;
	}

	/**
	 * create a {@link Transition} for an managed app installation and put the user friendly message back to the user
	 * 
	 * @param appId
	 *            the id of the {@link App} to install
	 * @param deviceId
	 *            the id of the {@link Device} on that the app should be installed
	 * @param token
	 *            the device specific token for the app installtion
	 * @return a {@link Response} with the success text
	 * @throws ClientApiOperationException
	 *             if the given token is not correct or the last {@link ManagedObjectRevision} can't be found
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadManagedApp(Long appId, Long deviceId, String token) throws ClientApiOperationException {
		LOGGER.debug("downloadManagedApp()");

		validateInput(appId, deviceId, token);
		Device device = loadDevice(deviceId, token);
		checkAppCustomer(device, loadApp(appId));

		ManagedObjectRevision appRevision = revisionService.getLastRevision(appId);
		if (appRevision == null) {
			throw new ClientApiOperationException("could not find an app revision for app with id " + appId, Response.status(Status.NOT_FOUND).build());
		}

		// check if an active install transition for this app already exists
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus", Transition.class);
		tq.setParameter("param1", deviceId);
		tq.setParameter("param2", TransitionType.install_app);
		tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
		List<Transition> result = tq.getResultList();
		for (Transition t : result) {
			if (t.getManagedObjectRevision() != null && t.getManagedObjectRevision().getManagedObjectId().equals(appRevision.getManagedObjectId())) {
				return Response.ok(RESP_MANAGED_INSTALL_ALREADY_QUEUED).build();
			}
		}

		// create a new install app transition
		Transition transition = TransitionUtils.createInstallAppTransition(device, appRevision, false, new Date(), "system", TransitionCreator.client);
		transition.updateTransitionState(0, 0, "system");
		em.persist(transition);
		return Response.ok(RESP_MANAGED_INSTALL_QUEUED).build();
	}

	/**
	 * validate the request parameters
	 * 
	 * @param appId
	 *            the id of the {@link App} to download
	 * @param deviceId
	 *            the id of the device that needs the data
	 * @param token
	 *            the device specific token
	 * @throws ClientApiOperationException
	 *             if one of the request params is missing
	 */
	private void validateInput(Long appId, Long deviceId, String token) throws ClientApiOperationException {
		LOGGER.debug("validateInput()");

		if (appId == null) {
			throw new ClientApiOperationException("could not handle download request, app id is missing", Response.status(Status.BAD_REQUEST).build());
		} else if (deviceId == null) {
			throw new ClientApiOperationException("could not handle download request, device id is missing", Response.status(Status.BAD_REQUEST).build());
		} else if (token == null || token.isEmpty()) {
			throw new ClientApiOperationException("could not handle download request, token is missing", Response.status(Status.BAD_REQUEST).build());
		}
	}

	/**
	 * load the {@link Device} and check the token
	 * 
	 * @param deviceId
	 *            the id of the {@link Device} to load
	 * @param token
	 *            the device specific token
	 * @return the loaded {@link Device}
	 * @throws ClientApiOperationException
	 *             if the {@link Device} can't be found or the tokens don't match
	 */
	private Device loadDevice(Long deviceId, String token) throws ClientApiOperationException {
		LOGGER.debug("loadDevice()");

		Device device = null;
		try {
			device = em.find(Device.class, deviceId);
		} catch (PersistenceException e) {
			throw new ClientApiOperationException("could not load device with id " + deviceId, Response.serverError().build());
		}
		if (device == null) {
			throw new ClientApiOperationException("could not find device with id " + deviceId, Response.status(Status.UNAUTHORIZED).build());
		} else if (!token.equals(device.getPropertyValue("appDownloadSecurtiyToken"))) {
			throw new ClientApiOperationException("download token of " + device + " does not match to \"" + token + "\"", Response.status(Status.UNAUTHORIZED).build());
		}
		return device;
	}

	/**
	 * check that the {@link App} is assigned to the customer of the {@link Device}
	 */
	private void checkAppCustomer(Device device, App app) throws ClientApiOperationException {
		Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
		if (app.getAssignedCustomers().stream().noneMatch(c -> c.getCustomerId().equals(customerId))) {
			throw new ClientApiOperationException(app + " does not belong to the customer of " + device, Response.status(Status.NOT_FOUND).build());
		}
	}

	/**
	 * load the {@link App} that should be downloaded
	 * 
	 * @param appId
	 *            the id of the {@link App} to load
	 * @return the loaded {@link App}
	 * @throws ClientApiOperationException
	 *             if the {@link App} can't be found
	 */
	private App loadApp(Long appId) throws ClientApiOperationException {
		LOGGER.debug("loadApp()");

		App app = null;
		try {
			app = em.find(App.class, appId);
		} catch (PersistenceException e) {
			throw new ClientApiOperationException("could not load app with id " + appId, Response.serverError().build());
		}
		if (app == null) {
			throw new ClientApiOperationException("could not find app with id " + appId, Response.status(Status.NOT_FOUND).build());
		}
		return app;
	}
}
