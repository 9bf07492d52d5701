/*
 * Serves app binaries, iOS install manifests and managed-install requests to devices through the
 * client API. The device-facing methods first check the ids and token, then load the device and
 * match its download token. Next they load the app and confirm that the app and the device share a
 * customer before doing their work. downloadTransitionData instead authorizes through an active
 * install transition that belongs to the device. Failures are thrown as
 * ClientApiOperationException, each built with the HTTP response to send. File downloads stream
 * the first stored file, read with a key derived for the owning customer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.download;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
 * A method without its own attribute runs with no transaction; all four public methods override
 * this with REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DownloadBean implements Serializable{

	private static final long serialVersionUID = 647754542090286933L;

	/**
	 * downloadManagedApp returns these bodies with status 200, so the client can tell a new queue
	 * entry from an existing one.
	 */
	public static final String RESP_MANAGED_INSTALL_QUEUED = "Installation has been queued.";
	public static final String RESP_MANAGED_INSTALL_FAILED = "Installation has failed.";
	public static final String RESP_MANAGED_INSTALL_ALREADY_QUEUED = "Installation is already queued.";
	
	@Inject
	Logger logger;
	
	@Inject
	FileSystemDAO fileSystemDAO;
	
	@PersistenceContext
	EntityManager em;
	
	@Inject
	ClusterNodeController clusterController;
	
	@Inject
	ManagedObjectRevisionService revisionService;
		
	@Inject
	MdmSystemConfiguration config;
	
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadTransitionData(Long transitionId, Long deviceId) throws ClientApiOperationException{
		logger.debug("downloadTransitionData()");
		
		//load transition
		Transition transition = null;
		try{
			// em.find returns null for an unknown id, and both that null and a thrown
			// EntityNotFoundException end in 404.
			transition = em.find(Transition.class, transitionId);
		}catch(EntityNotFoundException enfe){
			throw new ClientApiOperationException("could not find transition with id "+transitionId, Response.status(Status.NOT_FOUND).build());
		}
		if(transition == null) throw new ClientApiOperationException("could not find transition with id "+transitionId, Response.status(Status.NOT_FOUND).build());
		// Every failed check here answers 404, so the client cannot tell whether the transition is
		// missing, inactive, of another type or owned by another device.
		if(TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus()) == false) throw new ClientApiOperationException(transition+" is not active", Response.status(Status.NOT_FOUND).build());
		if(TransitionType.install_app.equals(transition.getTransitionType()) == false) throw new ClientApiOperationException(transition+" is not an install app transition", Response.status(Status.NOT_FOUND).build());
		if(transition.getDevice().getDeviceId().equals(deviceId) == false) throw new ClientApiOperationException(transition+" does not belong to device with id "+deviceId, Response.status(Status.NOT_FOUND).build());
		
		//load app revision
		AppRevision appRevision = null;
		try{
			// The transition's revision id is looked up as an AppRevision. A null result here
			// means the server's own data is inconsistent, so it answers 500 rather than 404.
			appRevision = em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());
		}catch(EntityNotFoundException enfe){
			throw new ClientApiOperationException("could not find app revision object for "+transition, Response.serverError().build());
		}
		if(appRevision == null) throw new ClientApiOperationException("could not find app revision object for "+transition, Response.serverError().build());
		
		//generate decryption key
		byte[] decryptionKey = config.generateCustomerSpecificKey(appRevision.getCustomer().getCustomerId());			
		// The key comes from the revision's customer. The finally block wipes the array on both
		// the return path and the exception path.
		try{
			//load mdm file
			List<MdmFile> files = appRevision.getMdmFiles();
			// A missing file list is raised as an IOException so that the catch below turns it
			// into a 500 with the cause kept.
			if(files == null || files.isEmpty()) throw new IOException("could not find mdm file for "+appRevision);
			
			//read file			
			InputStream in = fileSystemDAO.openInputStream(files.get(0),decryptionKey);
			
			//create response			
			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
			// replaceAll swaps in these headers for any set earlier on the builder, which is why
			// this map carries its own Cache-Control value.
			MultivaluedMap<String,Object> headers = new MultivaluedHashMap<String, Object>();
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control","must-revalidate, post-check=0, pre-check=0");
			// The attachment name is the stored file's name, placed inside quotes.
			headers.add("Content-Disposition", "attachment; filename=\""+files.get(0).getFileName()+"\";");
			headers.add("Content-Transfer-Encoding", "binary");
			// The length is the size recorded on the stored file, not a count of the bytes
			// streamed.
			headers.add("Content-Length", files.get(0).getSize());
			
			return Response
				.ok(in)
				.cacheControl(cacheControl)
				.replaceAll(headers)
				.type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.build();  
		}catch(IOException e){
			throw new ClientApiOperationException("could not handle download transition data request for "+transition,e,Response.serverError().build());
		}finally{
			// Zeroing runs after the stream has been opened and the response built, and also when
			// opening fails.
			if(decryptionKey != null){
				Arrays.fill(decryptionKey,(byte)0);
			}
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadApp(Long appId, Long deviceId, String deviceToken) throws ClientApiOperationException{
		logger.debug("downloadApp()");
		// Order matters for the status code: a missing parameter gives 400, a bad device or token
		// gives 401, an unknown app gives 404 and a customer mismatch gives 404.
		validateInput(appId, deviceId, deviceToken);
		Device device = loadDevice(deviceId,deviceToken);
		App app = loadApp(appId);
		verifyAppCustomer(app, device);
						
		//generate decryption key
		byte[] decryptionKey = config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());			
		// The key comes from the app's customer, which verifyAppCustomer has just matched to the
		// device's customer.
		try{
			//load mdm file
			List<MdmFile> files = app.getMdmFiles();
			// Only the first file in the list is served; any others are ignored.
			if(files == null || files.isEmpty()) throw new IOException("could not find mdm file for "+app);
			
			//read file			
			InputStream in = fileSystemDAO.openInputStream(files.get(0),decryptionKey);
			
			//create response			
			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
			MultivaluedMap<String,Object> headers = new MultivaluedHashMap<String, Object>();
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control","must-revalidate, post-check=0, pre-check=0");
			headers.add("Content-Disposition", "attachment; filename=\""+files.get(0).getFileName()+"\";");
			headers.add("Content-Transfer-Encoding", "binary");
			headers.add("Content-Length", files.get(0).getSize());
			
			return Response
				.ok(in)
				.cacheControl(cacheControl)
				.replaceAll(headers)
				.type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.build();  
		}catch(IOException e){
			throw new ClientApiOperationException("clould not read data from "+app,e,Response.serverError().build());
		}finally{
			if(decryptionKey != null){
				Arrays.fill(decryptionKey,(byte)0);
			}
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadManifest(Long appId, Long deviceId, String deviceToken) throws ClientApiOperationException{
		logger.debug("downloadManifest()");
		
		validateInput(appId, deviceId, deviceToken);
		Device device = loadDevice(deviceId,deviceToken);
		App app = loadApp(appId);
		verifyAppCustomer(app, device);
		
		// Only iosFile apps get a manifest; every other type skips this block and returns null
		// below.
		if(AppType.iosFile.equals(app.getAppType())){
			try{
				IOSIPATools ipaTools = new IOSIPATools();
				Customer customer = device.getDeviceGroup().getCustomer();
				// The host is read from the customer's core.ServerFqdn property and passed through
				// the configuration for customer-specific adjustment.
				String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
				// The link repeats the device id and token as query parameters, so the device's
				// later fetch of the binary passes the same token check.
				String ipaUrl = "https://"+customerFqdn+"/client-api/download/app/"+app.getManagedObjectId()+"?deviceId="+deviceId+"&deviceToken="+deviceToken;
				// The plist is built from the app's identifier, name and version together with the
				// link above.
				byte[] manifest = ipaTools.createDownloadPlist(ipaUrl, app.getIdentifier(), app.getName(), app.getVersion());
				
				CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
				MultivaluedMap<String,Object> headers = new MultivaluedHashMap<String, Object>();
				headers.add("Pragma", "private");
				headers.add("Expires", "0");
				headers.add("Cache-Control","must-revalidate, post-check=0, pre-check=0");
				headers.add("Content-Disposition", "attachment; filename=\""+app.getManagedObjectId()+".plist\";");
				headers.add("Content-Transfer-Encoding", "binary");
				// The length here is the exact byte count of the generated manifest.
				headers.add("Content-Length", manifest.length);				
				
				return 
					Response.
					ok(manifest)
					.cacheControl(cacheControl)
					.replaceAll(headers)
					.type(MediaType.TEXT_XML_TYPE)
					.build();
			}catch(Exception e){
				// Any exception, including a null customer or a failed plist build, becomes a 500
				// that keeps its cause.
				throw new ClientApiOperationException("could not create ipa manifest for "+app,e,Response.serverError().build());
			}
			
		}
		
		// Apps of any other type produce a null response rather than an error.
		return null;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response downloadManagedApp(Long appId, Long deviceId, String deviceToken) throws ClientApiOperationException {
		logger.debug("downloadManagedApp()");
		
		validateInput(appId, deviceId, deviceToken);
		Device device = loadDevice(deviceId,deviceToken);		
		verifyAppCustomer(loadApp(appId), device);
		// The latest revision for the app id is the one queued; having no revision gives 404.
		ManagedObjectRevision appRevision = revisionService.getLastRevision(appId);
		
		if(appRevision == null){
			throw new ClientApiOperationException("could not find an app revision for app with id "+appId, Response.status(Status.NOT_FOUND).build());
		}
		
		//check if app installation is already enqueued
		TypedQuery<Transition> tq = em.createNamedQuery("Transition.selectByDeviceAndTypeAndStatus",Transition.class);
		// The search covers this device's install_app transitions that are still in an active
		// state.
		tq.setParameter("param1", deviceId);
		tq.setParameter("param2", TransitionType.install_app);
		tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
		List<Transition> result = tq.getResultList();
		// A match is made on the managed object id, not the revision id. An active install of any
		// revision of the same app therefore counts as already queued.
		for(Transition t: result){
			if(t.getManagedObjectRevision() != null
				&& t.getManagedObjectRevision().getManagedObjectId().equals(appRevision.getManagedObjectId())
			){
				return Response.ok(RESP_MANAGED_INSTALL_ALREADY_QUEUED).build();
			}
		}
		
		// The new transition is assigned to a randomly chosen active cluster node, with system as
		// its user and client as its creator.
		Transition transition = TransitionUtils.createInstallAppTransition(
			device, 
			appRevision, 
			false, 
			new Date(), 
			clusterController.getRandomActiveNodeName(), 
			"system", 
			TransitionCreator.client
		);
		// The transition is marked NEW before it is persisted.
		transition.updateTransitionState(TransitionState.STATE_NEW, 0, "system");		
		// The persist commits with this method's own transaction when the method returns normally.
		em.persist(transition);
		return Response.ok(RESP_MANAGED_INSTALL_QUEUED).build();
	}
	
	private void validateInput(Long appId, Long deviceId, String deviceToken) throws ClientApiOperationException{
		logger.debug("validateInput()");
		
		//check app id, device id and token
		if(appId == null) throw new ClientApiOperationException("could not handle download request, app id is missing",Response.status(Status.BAD_REQUEST).build());
		if(deviceId == null) throw new ClientApiOperationException("could not handle download request, device id is missing",Response.status(Status.BAD_REQUEST).build());
		// Rejecting an empty token also guarantees that loadDevice can call equals on a non-null
		// value.
		if(deviceToken == null || deviceToken.isEmpty() == true) throw new ClientApiOperationException("could not handle download request, token is missing",Response.status(Status.BAD_REQUEST).build());	
	}
	
	/**
	 * Returns the device with the provided id if the download token matches, or throws a ClientApiOperationException.
	 * @param deviceId
	 * @param deviceToken
	 * @return a device object
	 * @throws ClientApiOperationException
	 */
	private Device loadDevice(Long deviceId, String deviceToken) throws ClientApiOperationException{
		logger.debug("loadDevice()");
		
		Device device = null;
		try{
			device = em.find(Device.class, deviceId);
		}catch(PersistenceException pe){
			throw new ClientApiOperationException("could not load device with id "+deviceId, Response.serverError().build());
		}
		// An unknown device answers 401, the same status as a wrong token.
		if(device == null) throw new ClientApiOperationException("could not find device with id "+deviceId, Response.status(Status.UNAUTHORIZED).build());			
		// The comparison is against the device property appDownloadSecurtiyToken. If that property
		// is absent, equals returns false and the request is refused with 401.
		if(deviceToken.equals(device.getPropertyValue("appDownloadSecurtiyToken")) == false){
			throw new ClientApiOperationException("download token of "+device+" does not match to \""+deviceToken+"\"", Response.status(Status.UNAUTHORIZED).build());
		}  
		
		return device;
	}
	
	/**
	 * Returns the app with the provided id or throws a ClientApiOperationException
	 * @param appId
	 * @return a app object
	 * @throws ClientApiOperationException
	 */
	private App loadApp(Long appId) throws ClientApiOperationException{
		logger.debug("loadApp()");
		
		App app = null;
		try{
			app = em.find(App.class,appId);
		}catch(PersistenceException e){
			throw new ClientApiOperationException("could not load app with id "+appId, Response.serverError().build());
		}		
		// An unknown app answers 404.
		if(app == null) throw new ClientApiOperationException("could not find app with id "+appId, Response.status(Status.NOT_FOUND).build());	
 
		return app;
	}
	
	/**
	 * Throws a ClientApiOperationException if the app does not belong to the customer of the device.
	 * @param app
	 * @param device
	 * @throws ClientApiOperationException
	 */
	private void verifyAppCustomer(App app, Device device) throws ClientApiOperationException{
		// A device with no group is treated as having no customer.
		Customer deviceCustomer = device.getDeviceGroup() == null ? null : device.getDeviceGroup().getCustomer();
		// Any null along the app's customer chain, or differing customer ids, fails the check with
		// 404.
		if(deviceCustomer == null 
			|| app.getCustomer() == null 
			|| app.getCustomer().getCustomerId() == null 
			|| app.getCustomer().getCustomerId().equals(deviceCustomer.getCustomerId()) == false){
			throw new ClientApiOperationException(app+" does not belong to the customer of "+device, Response.status(Status.NOT_FOUND).build());
		}
	}
}
