/*
 * Runs a central import for one customer: it takes the customer's first stored import record,
 * decrypts its export payload with a key derived for that customer, and rebuilds profiles,
 * policies and app groups from it, all owned by and assigned to that customer. Entities whose
 * names the DAOs report as already present are loaded, detached and overwritten, and their old
 * properties are gathered for removal. Profiles are built first, then app groups, and everything
 * is handed to a single saveFinal call at the end. Progress states go through the DAO's OwnTx
 * methods, and the key bytes are zeroed when onMessage returns or throws.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dd.plist.Base64;
import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAppGroupJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportIosProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportMacOsPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportManagedObjectJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportManagedObjectPropertyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ImportMessage;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

@Stateless
@Interceptors({DebugMethodCallInterceptor.class})
public class CentralImportMessageEventService {

	private static final Logger LOGGER = Logger.getLogger(CentralImportMessageEventService.class);

	@PersistenceContext
	private EntityManager em;
	
	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;
	
	@Inject
	private SystemProperties systemProperties;
	
	@Inject
	private CustomerDAO customerDAO;
	
	@Inject
	private CentralImportDAO centralImportDAO;
	
	@Inject
	private AndroidProfileDAO androidProfileDAO;

	@Inject
	private AndroidIotPolicyDAO androidIotPolicyDAO;
	
	@Inject
	private IosProfileDAO iosProfileDAO;
	
	@Inject
	private MacOsPolicyDAO macOsPolicyDAO;
	
	@Inject
	private WindowsDesktopProfileDAO windowsDesktopProfileDAO;

	@Inject
	private WindowsPhoneProfileDAO windowsPhoneProfileDAO;
	
	@Inject
	private WindowsIotPolicyDAO windowsIotPolicyDAO;
	
	@Inject
	private AppReputationDAO appReputationDAO;

	// The container starts a new transaction for each message, suspending any transaction of the
	// caller.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void onMessage(ImportMessage importMessage) throws Exception {
		LOGGER.debug("onMessage(");
    	// Declared outside the try so the finally block can wipe it whatever path is taken.
    	byte[] key = null;
    	// Stays null until a record is found, so the catch block marks FAILED only when there is a
    	// record to mark.
    	CentralImport centralImport = null;
    	String loggedInUserName = importMessage.getLoggedInUserName();
    	try {
	    	Long customerId = importMessage.getCustomerId();
	    	key = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
	    	
	    	// Only the first listed record is imported; with no records the method returns without
	    	// changing any state.
	    	List<CentralImport> imports = centralImportDAO.listByCustomerId(customerId);
	    	if (CollectionUtils.isNotEmpty(imports)) {
	    		centralImport = imports.get(0);
	    		CentralExportJSON export = getExportObject(centralImport, key);
	    		// Null means decryption failed. getExportObject has already logged it, so the
	    		// import is only marked FAILED.
	    		if (export != null) {
	    			// STARTED is written before any entity is built, so later states
	    			// (PROFILES_DONE, APPGROUPS_DONE) follow it in order.
	    			updateProgressState(centralImport, CentralImportProgressState.STARTED, loggedInUserName);
	    			doImport(export, customerId, key, centralImport, loggedInUserName);
	    		} else {
	    			updateProgressState(centralImport, CentralImportProgressState.FAILED, loggedInUserName);
	    		}
	    	}
    	} catch(Exception e) {
    		// Logs, marks the record FAILED if one was loaded, then rethrows so the caller still
    		// sees the error.
    		ExceptionConstants.handleKnownException(LOGGER, e, "Error consuming CentralImportMessage");
    		if (centralImport != null) {
    			updateProgressState(centralImport, CentralImportProgressState.FAILED, loggedInUserName);
    		}
    		throw e;
    	} finally {
    		if (key != null) {
    			// Zeroes the customer key in place so the bytes do not stay in memory after the
    			// import.
    			Arrays.fill(key, (byte)0);
    		}
    	}
	}
	
	// Loads the customer, builds profiles and then app groups, and merges both into one HasId
	// list; for example 2 profiles and 3 app groups give 5 entities passed to saveFinal along with
	// the old profile properties to delete.
	void doImport(CentralExportJSON export, Long customerId, byte[] key, CentralImport centralImport, String loggedInUserName) throws Exception {
		Customer customer = customerDAO.getById(customerId);
		ProfileResult<ManagedObject> result = handleAllProfiles(export, key, centralImport, customer, loggedInUserName);
		List<AppReputation> allAppGroups = handleAllAppGroups(export, centralImport, customer, loggedInUserName);
		
		List<HasId> entities = new ArrayList<>();
		entities.addAll(result.getObjectsToSafe());
		entities.addAll(allAppGroups);
		centralImportDAO.saveFinal(centralImport, entities, result.getPropertiesToRemove(), loggedInUserName);
	}

	// Imports app groups for android, ios, macos, windowsphone and windowsdesktop in that order,
	// appending each platform's result to one list.
	private List<AppReputation> handleAllAppGroups(CentralExportJSON export, CentralImport centralImport, Customer customer, String modifier) {
		List<AppReputation> allAppGroups = new LinkedList<>();
		List<AppReputation> appGroupsToSave = null;
		appGroupsToSave = handleAppGroupPerOs(customer, export, OsPlatform.android);
		allAppGroups.addAll(appGroupsToSave);
		
		appGroupsToSave = handleAppGroupPerOs(customer, export, OsPlatform.ios);
		allAppGroups.addAll(appGroupsToSave);
		
		appGroupsToSave = handleAppGroupPerOs(customer, export, OsPlatform.macos);
		allAppGroups.addAll(appGroupsToSave);
		
		appGroupsToSave = handleAppGroupPerOs(customer, export, OsPlatform.windowsphone);
		allAppGroups.addAll(appGroupsToSave);
		
		appGroupsToSave = handleAppGroupPerOs(customer, export, OsPlatform.windowsdesktop);
		allAppGroups.addAll(appGroupsToSave);
		// APPGROUPS_DONE is written only after all five platforms have been built, not after
		// saving.
		updateProgressState(centralImport, CentralImportProgressState.APPGROUPS_DONE, modifier);
		return allAppGroups;
	}

	// Calls handleProfilePerOs once for each of seven export lists, each with its DAO, concrete
	// class and any setters for type-specific fields, and concatenates the entities and removable
	// properties into one untyped result.
	ProfileResult<ManagedObject> handleAllProfiles(CentralExportJSON export, byte[] key, CentralImport centralImport, Customer customer, String modifier) throws Exception {
		List<ManagedObject> allProfiles = new LinkedList<>();
		List<ManagedObjectProperty> allProperties = new LinkedList<>();
		ProfileResult<? extends ManagedObject> result = null;
		
		// The lambdas cast the generic JSON to the Android export type to copy identifier and
		// profile type; this relies on getAndroidProfiles holding only that type.
		result = handleProfilePerOs(key, customer, export.getAndroidProfiles(), androidProfileDAO, AndroidProfile.class,
				(j,m) -> m.setAndroidProfileIdentifier(((CentralExportAndroidProfileJSON)j).getAndroidProfileIdentifier()),
				(j,m) -> m.setAndroidProfileType(((CentralExportAndroidProfileJSON)j).getAndroidProfileType()));
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());
		
		result = handleProfilePerOs(key, customer, export.getAndroidIotPolicies(), androidIotPolicyDAO, AndroidIotPolicy.class,
				(j,m) -> m.setAndroidIotPolicyIdentifier(((CentralExportAndroidIotPolicyJSON)j).getAndroidIotPolicyIdentifier()));
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());

		result = handleProfilePerOs(key, customer, export.getIosProfiles(), iosProfileDAO, IosProfile.class,
				(j,m) -> m.setIosProfileType(((CentralExportIosProfileJSON)j).getIosProfileType()),
				(j,m) -> m.setIosProfileIdentifier(((CentralExportIosProfileJSON)j).getIosProfileIdentifier()));
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());
		
		result = handleProfilePerOs(key, customer, export.getMacOsPolicies(), macOsPolicyDAO, MacOsPolicy.class,
				(j,m) -> m.setMacOsPolicyType(((CentralExportMacOsPolicyJSON)j).getMacOsPolicyType()),
				(j,m) -> m.setMacOsPolicyIdentifier(((CentralExportMacOsPolicyJSON)j).getMacOsPolicyIdentifier()));
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());

		// The three Windows kinds pass no specific handlers, so only the common fields, properties
		// and file are set.
		result = handleProfilePerOs(key, customer, export.getWindesktopProfiles(), windowsDesktopProfileDAO, WindowsDesktopProfile.class);
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());

		result = handleProfilePerOs(key, customer, export.getWinphoneProfiles(), windowsPhoneProfileDAO, WindowsPhoneProfile.class);
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());

		result = handleProfilePerOs(key, customer, export.getWindowsIotPolicies(), windowsIotPolicyDAO, WindowsIotPolicy.class);
		allProfiles.addAll(result.getObjectsToSafe());
		allProperties.addAll(result.getPropertiesToRemove());

		// PROFILES_DONE is written after all seven kinds are built, before app groups are handled.
		updateProgressState(centralImport, CentralImportProgressState.PROFILES_DONE, modifier);
		return new ProfileResult<ManagedObject>(allProfiles, allProperties);
	}

	// Generic varargs need @SafeVarargs to avoid heap-pollution warnings, and on an instance
	// method that annotation is only allowed when the method is final or private.
	@SafeVarargs
	final <T extends ManagedObject> ProfileResult<T> handleProfilePerOs(byte[] key, Customer customer, List<? extends CentralExportManagedObjectJSON> profileJsons, 
			AbstractProfileDAO<T> dao, Class<T> type, BiConsumer<CentralExportManagedObjectJSON, T>... specificHandlers) throws Exception {
		List<T> resultToSafe = new ArrayList<>();
		Long customerId = customer.getCustomerId();
		// All export names go to the DAO in one query; of each returned row only column 0, the
		// name, is used.
		List<String> profileNames = profileJsons.stream().map(p -> p.getName()).collect(Collectors.toList());
		List<Object[]> dublicatedProfileNamesAndCustomerId = dao.listNameAndCustomerIdByAssignedCustomerAndProfileNames(customerId, profileNames);
		List<String> dublicatedProfileNames = dublicatedProfileNamesAndCustomerId.stream().map(nI -> (String)nI[0]).collect(Collectors.toList());
		List<ManagedObjectProperty> propertiesToRemove = new ArrayList<>();
		for (CentralExportManagedObjectJSON profileJson : profileJsons) {
			T profile = null;
			// A name already reported for this customer reuses the stored entity, so the import
			// updates it instead of creating a second one.
			if (dublicatedProfileNames.contains(profileJson.getName())) {
				profile = type.cast(dao.getByCustomerIdAndName(customerId, profileJson.getName()));
				// Old property values are copied out before the map is cleared; afterwards they
				// would be lost and saveFinal could not delete them.
				propertiesToRemove.addAll(profile.getManagedObjectProperties().values());
				// Detaching first means neither the clear nor the setters below are synchronized
				// by the persistence context before saveFinal runs.
				em.detach(profile);
				// Emptied so that only the properties from the export remain on the reused
				// profile.
				profile.getManagedObjectProperties().clear();
			}
						
			if (profile == null) {
				// New entities need an accessible no-argument constructor; reflection failures
				// propagate as exceptions.
				profile = type.newInstance();
			}
			profile.setDescription(profileJson.getDescription());
			profile.setManagedObjectType(profileJson.getManagedObjectType());
			profile.setName(profileJson.getName());
			profile.setVersion(profileJson.getVersion());
			profile.setChecksum(profileJson.getChecksum());
			profile.setCustomer(customer);
			// Replaces any existing assignment with a set holding only the importing customer.
			profile.setAssignedCustomers(Sets.newHashSet(customer));
			for (CentralExportManagedObjectPropertyJSON propertyJson : profileJson.getManagedObjectProperties()) {
				profile.setProperty(propertyJson.getKey(), propertyJson.getValue());
			}
			// Type-specific setters run after the common fields, in the order they were passed.
			for (BiConsumer<CentralExportManagedObjectJSON, T> specificHandler : specificHandlers) {
				specificHandler.accept(profileJson, profile);
			}

			// The profile payload is Base64 text; it is decoded and wrapped in a stream for the
			// file utility.
			byte[] profileContent = Base64.decode(profileJson.getProfileContentB64());
			ByteArrayInputStream bis = new ByteArrayInputStream(profileContent);
			// The file name is the profile name, a dot and the suffix, e.g. name "Mail" with
			// suffix "mobileconfig" gives "Mail.mobileconfig".
			String fileName = new StringBuilder(profileJson.getName()).append(".").append(profileJson.getMdmFileNameSuffix()).toString();
			// The customer key and the central-backend flag are passed through so the utility can
			// build the stored file from the decoded bytes.
			MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, fileName, profileJson.getMdmFileMimeType(), key, systemProperties.isCentralBackend());
			((IsProfile)profile).setMdmFile(mdmFile);
			
			// Both reused and new profiles are returned unsaved; persisting happens later in
			// saveFinal.
			resultToSafe.add(profile);
		}
		return new ProfileResult<T>(resultToSafe, propertiesToRemove);
	}

	// Builds app group entities for one platform: the export's groups are filtered by platform,
	// names the DAO already reports are reused, others are created, and all get the exported list,
	// checksum, size and owner.
	List<AppReputation> handleAppGroupPerOs(Customer customer,
			CentralExportJSON export, OsPlatform osPlatform) {
		List<AppReputation> resultToSave = new LinkedList<>();
		Long customerId = customer.getCustomerId();
		// Names are collected first only to query, in one call, which of them the DAO already
		// reports for this customer and platform.
		List<String> names = export.getAppGroups().stream()
									.filter( ag -> ag.getPlatform().equals(osPlatform))
									.map(ag -> ag.getName())
									.collect(Collectors.toList());
		List<Object[]> dublicatedAppGroupNamesAndCustomerId = 
				appReputationDAO.listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(customerId, names, osPlatform);
		List<String> duplicatedNames = 
				dublicatedAppGroupNamesAndCustomerId.stream().map(nI -> (String)nI[0]).collect(Collectors.toList());
		// The same platform filter is applied again to get the full JSON objects to iterate.
		List<CentralExportAppGroupJSON> appGroupsByPlatform = 
				export.getAppGroups().stream().filter(ag -> ag.getPlatform().equals(osPlatform)).collect(Collectors.toList());
		
		for (CentralExportAppGroupJSON appGroupJson : appGroupsByPlatform) {
			AppReputation appGroup = null;
			String name = appGroupJson.getName();
			if (duplicatedNames.contains(name)) {
				appGroup = appReputationDAO.getByCustomerIdAndNameAndPlatform(customerId, name, osPlatform);
				// Detached so the overwriting setters below are not synchronized by the
				// persistence context before saveFinal.
				em.detach(appGroup);
			} else {
				appGroup = new AppReputation();
				// New groups start with an empty compliance criteria set; reused groups keep
				// theirs because it is never overwritten.
				appGroup.setComplianceCriteria(Sets.newHashSet());
			}
			appGroup.setAppList(appGroupJson.getAppList());
			appGroup.setApplistChecksum(appGroupJson.getApplistChecksum());
			appGroup.setCustomer(customer);
			// As for profiles, assignment is replaced by a set holding only the importing
			// customer.
			appGroup.setAssignedCustomers(Sets.newHashSet(customer));
			appGroup.setName(appGroupJson.getName());
			appGroup.setPlatform(osPlatform);
			appGroup.setSize(appGroupJson.getSize());
			resultToSave.add(appGroup);
		}
		return resultToSave;
	}

	// Decodes and decrypts the stored export data with the customer key and parses the clear bytes
	// as JSON; only a DecryptionException is turned into a logged null, other failures propagate
	// to onMessage.
	CentralExportJSON getExportObject(CentralImport centralImport, byte[] key) {
		try {
			byte[] clear = AES.decodeAndDecrypt(centralImport.getExportData(), key);
			return JSONTools.fromJson(clear, CentralExportJSON.class);
		} catch (DecryptionException e) {
			LOGGER.error("error decrypting import ", e);
		}
		return null;
	}

	// Only the id of the given record is used; a fresh copy is fetched and written through the
	// DAO's OwnTx methods, and the passed instance's own state field is left unchanged.
	void updateProgressState(CentralImport centralImport, CentralImportProgressState state, String modifier) {
		CentralImport exportEntityReloaded = centralImportDAO.getByIdOwnTx(centralImport.getId());
		exportEntityReloaded.setProgressState(state);
		centralImportDAO.persistOrMergeOwnTx(exportEntityReloaded, modifier);
	}

	// Pairs entities to save with properties to delete; the constructor keeps the given list
	// references rather than copies.
	static class ProfileResult<T extends ManagedObject> {
		
		private List<T> objectsToSafe;
		private List<ManagedObjectProperty> propertiesToRemove;
		
		public ProfileResult(List<T> objectsToSafe, List<ManagedObjectProperty> propertiesToRemove) {
			this.objectsToSafe = objectsToSafe;
			this.propertiesToRemove = propertiesToRemove;
		}
		
		public List<T> getObjectsToSafe() {
			return objectsToSafe;
		}
		
		public List<ManagedObjectProperty> getPropertiesToRemove() {
			return propertiesToRemove;
		}
	}
}
