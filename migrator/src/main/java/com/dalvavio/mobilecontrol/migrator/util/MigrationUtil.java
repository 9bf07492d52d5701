/*
 * Shared helper for the migration, reached through a lazily created singleton and through static
 * members. prepareDatabaseConnectionsAndEntityManagers builds the one EntityManager, factory and
 * CriteriaBuilder that DAOs use, and closeDbConnectionsAndEntityManagers tears them down. The key
 * and init-vector methods read InitTimestamp and LicenseId through getPropertyValue5, so
 * setMdmSystem5Map must run before any of them, or the null map throws NullPointerException.
 * Static maps record profiles deleted per task bundle and profiles newly created per old managed
 * object. Other helpers resolve OS and customer references through a GenericDAO, build
 * AppReputation entities, split streams into encrypted file segments and assign policies to
 * devices.
 */
package com.dalvavio.mobilecontrol.migrator.util;

import com.dalvavio.mobilecontrol.android.profile.AppDescription;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.migrator.MigrationSuite;
import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.migrator.dao.smc5.GenericDAO;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.compliance.applist.Application;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile_;
import com.dalvavio.mobilecontrol.server.exception.CustomerNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OsNotFoundException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.WhiteOrBlackListApps;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.criteria.CriteriaBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Util class for common migration methods.
 */
public class MigrationUtil
{
	/**
	 * Not final because refreshLoggingConfig fetches it again after log4j has been reset and
	 * reconfigured.
	 */
	private static Logger logger = Logger.getLogger(MigrationUtil.class);

	/**
	 * Null until prepareDatabaseConnectionsAndEntityManagers runs; one EntityManager shared by
	 * every caller.
	 */
	public static EntityManager EM_5;
	private static EntityManagerFactory EMF_5;
	public static CriteriaBuilder BUILDER_5;

	public static final Long MTA_CUSTOMER_ID = 0L;

	/**
	 * Created on first getInstance call; every static helper here that needs properties goes
	 * through this one instance.
	 */
	private static MigrationUtil instance = null;

	// <key, entry>
	private Map<String, MdmSystem> mdmSystemMap;

	public static final String PROPERTY_FILE = "mdm.properties";
	private static final String MDM_HOME_STRING = "MDM_HOME";

	public static final String ADMIN_NOTICE_LOG_FILE = "smc4_mig_admin_notice_logger";
	public static final String LEGACY_TASK_LOG_FILE = "smc4_mig_legacy_task_logger";
	public static final String FULL_LOG_FILE = "smc4_mig_full_logger";

	// Env variable: MDM_HOME
	private static String MDM_HOME = System.getenv(MDM_HOME_STRING);
	/**
	 * Windows-style separators, appended directly to MDM_HOME; with MDM_HOME unset the result is
	 * "..\..\wildfly\standalone\log\smc60_to_smc6016_migration_log.log".
	 */
	private static final String LOG_PATH = "\\wildfly\\standalone\\log\\";
	private static final String LOG_FILE = "smc60_to_smc6016_migration_log.log";

	public static final String MIMETYPE_SMCPROFILE = "application/xml";

	private static final int MAX_DESCRIPTION_SIZE = 4000;

	/**
	 * Keyed by task bundle id; each container pairs a new managed object id with the task bundle
	 * tasks that pointed at the replaced object. Filled by addDeletedProfile.
	 */
	private static Map<Long, List<DeletedManagedObjectContainer>> removedProfiles = new HashMap<Long, List<DeletedManagedObjectContainer>>();

	/**
	 * Maps an old managed object id to every new id created from it, in insertion order; filled by
	 * addNewProfile and pruned by removeNewProfile.
	 */
	private static Map<Long, List<Long>> newProfiles = new HashMap<Long, List<Long>>();

	/**
	 * Read and replaced only through the two accessors below; the setter swaps the whole map
	 * rather than merging into it.
	 */
	private static Map<Os, List<Os>> duplicateOss = new HashMap<Os, List<Os>>();

	public static Map<Os, List<Os>> getDuplicateOss()
	{
		return duplicateOss;
	}

	public static void setDuplicateOss(Map<Os, List<Os>> duplicateOss)
	{
		MigrationUtil.duplicateOss = duplicateOss;
	}

	/**
	 * Protected so outside callers go through getInstance instead of creating their own copy with
	 * its own mdmSystemMap.
	 */
	protected MigrationUtil()
	{
	}

	public static MigrationUtil getInstance()
	{
		if(instance == null)
		{
			instance = new MigrationUtil();
		}
		return instance;
	}

	/**
	 * Redirects the fullFileLogger appender to the migration log under MDM_HOME. Only IOException
	 * is caught; on it the existing configuration and logger stay in place.
	 */
	public void refreshLoggingConfig()
	{
		Properties props = new Properties();
		try
		{
			InputStream configStream = MigrationSuite.class.getResourceAsStream("/log4j.properties");
			props.load(configStream);
			configStream.close();

			String locationLoggerOriginal = props.getProperty("log4j.appender.fullFileLogger.File");
			String locationLogger;
			// The fallback is stored in the static field, so later calls reuse it instead of
			// reading the environment again.
			if (MDM_HOME == null || MDM_HOME.isEmpty())
			{
				MDM_HOME = "..\\..";
			}
			locationLogger = MDM_HOME + LOG_PATH + LOG_FILE;
			if (locationLogger != null && !locationLogger.isEmpty())
			{
				props.setProperty("log4j.appender.fullFileLogger.File", locationLogger);
			}

			// Resetting first drops the old appenders, so the file the original configuration
			// named is no longer held open when it is deleted below.
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(props);
			if (locationLoggerOriginal != null && !locationLoggerOriginal.isEmpty())
			{
				new File(locationLoggerOriginal).delete();
			}

			// Fetched again because resetConfiguration replaced the logger hierarchy the old
			// reference belonged to.
			logger = Logger.getLogger(MigrationUtil.class);
		}
		catch (IOException e)
		{
			logger.error("Could not load log4j properties file, using standard logger.");
		}
	}

	/**
	 * Format check only, no parsing: any string of exactly 136 characters containing ":100000:"
	 * passes, e.g. a 135-character string with the marker returns false.
	 */
	public static boolean isPBKDF2Hash(String value)
	{
		if(value == null || value.length() == 0)
		{
			return false;
		}

		// a hash of this kind is exactly 136 characters long and uses 100000 iterations
		if(value.length() != 136)
		{
			return false;
		}

		if(!value.contains(":100000:"))
		{
			return false;
		}

		return true;
	}

	/**
	 * Replaces each detached Os with the instance loaded by id through the DAO, keeping list
	 * order. Null input gives null, empty gives an empty list, and the first unknown id aborts the
	 * whole call with OsNotFoundException.
	 */
	public List<Os> getOssReferences(List<Os> oss, GenericDAO<?> dao) throws OsNotFoundException
	{
		if(oss == null)
		{
			return null;
		}

		List<Os> ossForManagedObject = new ArrayList<>();

		for(Os os : oss)
		{
			Os findOs = dao.findSpecific(Os.class, os.getOsId());
			if(findOs == null)
			{
				String msg = new StringBuilder("Could not find os with id:\"").append(os.getOsId()).append("\"").toString();
				logger.error(msg);
				throw new OsNotFoundException(msg);
			}
			else
			{
				ossForManagedObject.add(findOs);
			}
		}

		return ossForManagedObject;
	}

	/**
	 * Used both directly for owners and by getAssignedCustomerReferences; a missing id is logged
	 * at error level before the exception is thrown.
	 */
	public Customer getCustomerReference(Long customerId, GenericDAO<?> dao) throws CustomerNotFoundException
	{
		Customer customer = dao.findSpecific(Customer.class, customerId);
		if(customer == null)
		{
			String msg = new StringBuilder("Could not find customer with id:\"").append(customerId).append("\"").toString();
			logger.error(msg);
			throw new CustomerNotFoundException(msg);
		}
		return customer;
	}

	/**
	 * Unlike getOssReferences, a missing customer does not fail: it is logged at info level and
	 * left out, so the result can be shorter than the input. Null input returns null.
	 */
	public List<Customer> getAssignedCustomerReferences(List<Customer> customers, GenericDAO<?> dao)
	{
		if(customers == null)
		{
			return null;
		}

		List<Customer> assignedCustomers = new ArrayList<>();
		Customer assignedCustomer = null;

		for(Customer customer : customers)
		{
			try
			{
				assignedCustomer = getCustomerReference(customer.getCustomerId(), dao);
				assignedCustomers.add(assignedCustomer);
			}
			catch(CustomerNotFoundException e)
			{
				String msg = new StringBuilder("Customer with id:\"").append(customer).append("\" is an assigned customer only, not the owner of the managed object itself." +
					" So Migration of current managed object will continue, migration will just remove the assigned customer.").toString();
				logger.info(msg);
			}
		}

		assignedCustomer = null;
		return assignedCustomers;
	}

	/**
	 * The key is the 32-byte SHA-256 of getAesKeyData, i.e. the InitTimestamp bytes followed by
	 * the reversed LicenseId bytes. If SHA-256 is unavailable the error is logged and null is
	 * returned.
	 */
	public static byte[] generateAesKey()
	{
		byte[] key = null;

		try
		{
			String initTimeStamp = MigrationUtil.getInstance().getPropertyValue5("config.core.InitTimestamp");
			String licenseId = MigrationUtil.getInstance().getPropertyValue5("config.core.LicenseId");

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			key = md.digest(getAesKeyData(initTimeStamp, licenseId));
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("Could not create SHA-256 Key", e);
		}
		return key;
	}

	/**
	 * Plain concatenation using the platform default charset; for "12" and "ab" the result is the
	 * bytes of "12ba". A null argument throws NullPointerException.
	 */
	public static byte[] getAesKeyData(String initTimeStamp, String licenseId)
	{
		byte[] s1 = initTimeStamp.getBytes();
		byte[] s2 = StringUtils.reverse(licenseId).getBytes();
		byte[] keyData = new byte[s1.length + s2.length];
		System.arraycopy(s1, 0, keyData, 0, s1.length);
		System.arraycopy(s2, 0, keyData, s1.length, s2.length);

		return keyData;
	}

	/**
	 * First 16 bytes of the SHA-256 of the UTF-8 LicenseId, not reversed here, unlike the key
	 * data. Any exception, including a missing LicenseId, is logged and null is returned.
	 */
	public static byte[] getAesInitVector()
	{
		byte[] aesInitVector = null;
		try
		{
			String licenseId = MigrationUtil.getInstance().getPropertyValue5("config.core.LicenseId");

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] tmp = md.digest(licenseId.getBytes("UTF-8"));
			aesInitVector = new byte[16];
			System.arraycopy(tmp, 0, aesInitVector, 0, 16);
		}
		catch (Exception e)
		{
		   logger.error("Could not create init vector for aes", e);
		}
		return aesInitVector;
	}

	/**
	 * Reads mdm.properties relative to the working directory. On an IOException the process exits
	 * with -1, so callers never see a partly loaded result; closeQuietly also covers the case
	 * where opening failed and input is still null.
	 */
	public static Properties loadMdmProperties()
	{
		Properties prop = new Properties();

		InputStream input = null;

		try
		{
			input = new FileInputStream(PROPERTY_FILE);

			prop.load(input);
		}
		catch (IOException e)
		{
			Logger.getLogger(MigrationSuite.class).fatal(e);
			System.exit(-1);
		}
		finally
		{
			IOUtils.closeQuietly(input);
		}
		return prop;
	}

	/**
	 * Prepares the database connections and related classes.
	 *
	 * @param dbConfig5
	 */
	public void prepareDatabaseConnectionsAndEntityManagers(DBConfig dbConfig5)
	{
		// The standard JPA keys override the persistence unit's JDBC settings, and the Hibernate
		// keys force UTF-8 on the connection. A second call replaces all three static fields
		// without closing the earlier factory.
		Map<String, String> properties = new HashMap<>();

		properties.put("javax.persistence.jdbc.url",dbConfig5.getDatabaseUrl());
		properties.put("javax.persistence.jdbc.user", dbConfig5.getUserName());
		properties.put("javax.persistence.jdbc.password", dbConfig5.getPassword());
		properties.put("javax.persistence.jdbc.driver", dbConfig5.getDriver());

		properties.put("hibernate.connection.characterEncoding", "utf8");
		properties.put("hibernate.connection.CharSet", "utf8");
		properties.put("hibernate.connection.useUnicode", "true");

		// EM_5 and BUILDER_5 both come from this factory, so they share its lifetime.
		EMF_5 = Persistence.createEntityManagerFactory(dbConfig5.getPersistenceUnitName(), properties);
		EM_5 = EMF_5.createEntityManager();
		BUILDER_5 = EMF_5.getCriteriaBuilder();
	}

	/**
	 * Can run repeatedly or before preparation, because each close is guarded by null and isOpen
	 * checks; clear detaches all managed entities before close. EM_5 and EMF_5 keep their closed
	 * references, only BUILDER_5 is nulled.
	 */
	public void closeDbConnectionsAndEntityManagers()
	{
		if(EM_5 != null && EM_5.isOpen())
		{
			EM_5.clear();
			EM_5.close();
		}

		if(EMF_5 != null && EMF_5.isOpen())
		{
			EMF_5.close();
		}

		BUILDER_5 = null;
	}

	public static int getMaxDescriptionSize()
	{
		return MAX_DESCRIPTION_SIZE;
	}

	public static Logger getLogger()
	{
		return logger;
	}

	/**
	 * Cutting off the given String to the given length if it is too long.
	 *
	 * @param str string to limit
	 * @param maxSize maximum size of the string
	 * @param field name of the field the string belongs to
	 * @param entityIdentifier information to identify the entity this string belongs to
	 * @return the shortened string if it is longer than the maximum size. Otherwise the original string
	 */
	public static String cutOffStringAfterCountOfCharacters(String str, int maxSize, String field, String entityIdentifier)
	{
		// Counts UTF-16 chars, not bytes; with maxSize 5, "abcdefg" becomes "abcde" and an info
		// line names the field and entity. Null and short values pass through unchanged.
		String returner = str;
		if(returner != null && returner.length() > maxSize)
		{
			String msg = new StringBuilder("Cutting off value of field \"").append(field).append("\" (length > ").append(maxSize)
					.append(") for entity \"").append(entityIdentifier).append("\"").toString();
			logger.info(msg);
			returner = returner.substring(0, maxSize);
		}

		return returner;
	}

	/**
	 * Creates a new random audit log key.
	 *
	 * @return base64 encoded and AES encrypted audit log key.
	 * @throws Exception EncryptionException, NoSuchAlgorithmException
	 */
	public static String generateAuditLogKey() throws Exception
	{
		// Hashes 64 random bytes to a 32-byte digest, then encrypts it with the key from
		// generateAesKey and the init vector from getAesInitVector.
		byte[] encKey = null;

		try
		{
			encKey = MigrationUtil.generateAesKey();
			byte[] auditLogKey = new byte[64];

			SecureRandom random = new SecureRandom();
			random.nextBytes(auditLogKey);

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(auditLogKey);

			byte[] digest = md.digest();

			return AES.encryptAndEncode(digest, encKey, MigrationUtil.getAesInitVector());
		}
		catch(NoSuchAlgorithmException | EncryptionException e)
		{
			logger.error("could not generate key", e);
			throw e;
		}
		finally
		{
			if(encKey != null)
			{
				// The key array is a fresh digest from generateAesKey on each call, so zeroing it
				// clears this call's only copy whether encryption succeeded or threw.
				Arrays.fill(encKey, (byte)0);
			}
		}
	}

	public Map<String, MdmSystem> getMdmSystem5Map()
	{
		return mdmSystemMap;
	}

	public void setMdmSystem5Map(Map<String, MdmSystem> mdmSystemMap)
	{
		this.mdmSystemMap = mdmSystemMap;
	}

	/**
	 * Returns null when the key has no entry; throws NullPointerException when setMdmSystem5Map
	 * has not been called.
	 */
	public String getPropertyValue5(String key)
	{
		MdmSystem mdmSystem = mdmSystemMap.get(key);
		String value = null;

		if(mdmSystem != null)
		{
			value = mdmSystem.getValue();
		}

		return value;
	}

	public static byte[] generateCustomerSpecificKey(Long customerId)
	{
		String initTimeStamp = MigrationUtil.getInstance().getPropertyValue5("config.core.InitTimestamp");
		String licenseId = MigrationUtil.getInstance().getPropertyValue5("config.core.LicenseId");

		byte[] aesKeyData = getAesKeyData(initTimeStamp, licenseId);

		// extend the aesKeyData by customerId
		byte[] customerSpecificKey = new byte[aesKeyData.length + 8];
		System.arraycopy(aesKeyData, 0, customerSpecificKey, 0, aesKeyData.length);

		// i = 0 writes the lowest byte into the last slot; for customerId 258 (0x102) the last two
		// bytes become 0x01, 0x02 and the six before them 0. A null customerId throws on unboxing.
		for(int i = 0; i < 8; i++)
		{
			customerSpecificKey[(customerSpecificKey.length - 1) - i] = (byte) ((customerId >>> (8 * i)) & 0xFF);
		}

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			customerSpecificKey = md.digest(customerSpecificKey);
		}
		catch (NoSuchAlgorithmException e)
		{
			// On this path the unhashed concatenation is returned, so the result is no longer 32
			// bytes.
			logger.error("could not create SHA-256 Key", e);
		}

		return customerSpecificKey;
	}

	/**
	 * Builds an unsaved AppReputation whose app list is the JSON text, UTF-8 encoded, then Base64.
	 * When no assigned customers are given, the owner becomes the only one. An unknown owner
	 * throws CustomerNotFoundException, while unknown assigned customers are dropped.
	 */
	public static AppReputation createAppReputation(String appReputationName, GenericDAO dao, Long customerId, List<Customer> assignedCustomer, List<AppReputationJson> appReputationJsons, OsPlatform osPlatform) throws Exception
	{
		AppReputation appReputation = new AppReputation();
		AppReputationListJson appReputationListJson = new AppReputationListJson();
		appReputationListJson.setApps(appReputationJsons);
		appReputation.setName(appReputationName);

		appReputation.setAppList(Base64.encodeBase64String(appReputationListJson.toJsonString().getBytes("UTF-8")));

		if(assignedCustomer == null)
		{
			assignedCustomer = new ArrayList<>();
			assignedCustomer.add(MigrationUtil.getInstance().getCustomerReference(customerId, dao));
		}
		appReputation.setAssignedCustomers(MigrationUtil.getInstance().getAssignedCustomerReferences(assignedCustomer, dao));

		appReputation.setCustomer(MigrationUtil.getInstance().getCustomerReference(customerId, dao));

		appReputation.setInsertDate(new Date());
		appReputation.setInsertedBy("system");

		// Size is the app count, and 0 for both a null and an empty list.
		if(appReputationListJson.getApps() != null && appReputationListJson.getApps().size() != 0)
		{
			appReputation.setSize((long) appReputationListJson.getApps().size());
		}
		else
		{
			appReputation.setSize(0l);
		}

		appReputation.setPlatform(osPlatform);

		return appReputation;
	}

	/**
	 * Null appList gives null; an appList without descriptions gives an empty list. Name and
	 * identifier are round-tripped through UTF-8, and a null name or identifier throws
	 * NullPointerException. File URLs are left empty.
	 */
	public static List<AppReputationJson> getListAppReputationFromAppList(AppList appList) throws UnsupportedEncodingException
	{
		List<AppReputationJson> appReputationJsons = null;

		if(appList != null)
		{
			appReputationJsons = new ArrayList<>();

			List<AppDescription> appDescriptions = appList.getAppDescriptions();

			if(appDescriptions != null && !appDescriptions.isEmpty())
			{

				for(AppDescription appDescription : appDescriptions)
				{
					AppReputationJson appReputationJson = new AppReputationJson();
					String name = new String(appDescription.getName().getBytes("UTF-8"), "UTF-8");
					appReputationJson.setName(name);
					appReputationJson.setFileUrl("");
					String identifier = new String(appDescription.getIdentifier().getBytes("UTF-8"), "UTF-8");
					appReputationJson.setIdentifier(identifier);

					appReputationJsons.add(appReputationJson);
				}
			}
		}
		return appReputationJsons;
	}

	/**
	 * Unlike the AppList overload, both null and empty input return null here rather than an empty
	 * list.
	 */
	public static List<AppReputationJson> getListAppReputationFromAppList(List<Application> applications)
	{
		List<AppReputationJson> appReputationJsons = null;

		// Application is from com.dalvavio.mobilecontrol.server.compliance.applist.Application

		if(applications != null && !applications.isEmpty())
		{
			appReputationJsons = new ArrayList<>();

			for (Application application : applications)
			{
				AppReputationJson appReputationJson = new AppReputationJson();
				appReputationJson.setName(application.getName());
				appReputationJson.setFileUrl("");
				appReputationJson.setIdentifier(application.getIdentifier());

				appReputationJsons.add(appReputationJson);
			}
		}

		return appReputationJsons;
	}

	/**
	 * Same mapping as the Application overload: null or empty input returns null, and each app
	 * keeps its name and identifier with an empty file URL.
	 */
	public static List<AppReputationJson> getListAppReputationFromAndroidAppList(List<WhiteOrBlackListApps.AndroidApp> applications)
	{
		List<AppReputationJson> appReputationJsons = null;

		if(applications != null && !applications.isEmpty())
		{
			appReputationJsons = new ArrayList<>();

			for (WhiteOrBlackListApps.AndroidApp application : applications)
			{
				AppReputationJson appReputationJson = new AppReputationJson();
				appReputationJson.setName(application.getName());
				appReputationJson.setFileUrl("");
				appReputationJson.setIdentifier(application.getIdentifier());

				appReputationJsons.add(appReputationJson);
			}
		}

		return appReputationJsons;
	}

	/**
	 * Reads up to 512 KiB per call. The stream is not closed here. Each chunk is copied to an
	 * array of exact length, added to the plaintext SHA-256 and encrypted on its own with the same
	 * key and IV.
	 */
	public static MdmFile getMdmFileFromInputStream(InputStream in, String fileName, String contentType, byte[] encryptionKey, byte[] initVector) throws NoSuchAlgorithmException, IOException, EncryptionException
	{
		MdmFile mdmFile = new MdmFile();
		Date currentDate = new Date();
		BaseEntityUtils.fillBaseData(mdmFile, currentDate, currentDate);

		MessageDigest digest = MessageDigest.getInstance("SHA-256");

		mdmFile.setFileName(fileName);

		byte[] buffer = new byte[524288];
		int read = 0;
		int segmentCounter = 0;
		long total = 0;

		// Segment count follows the stream's reads: 1,200,000 bytes returned in full reads give
		// segments of 524288, 524288 and 151424 bytes, indexed 0 to 2.
		while((read = in.read(buffer)) >= 0)
		{
			FileSegment segment = new FileSegment();

			byte[] tmpBuffer = new byte[read];
			System.arraycopy(buffer, 0, tmpBuffer, 0, read);

			digest.update(tmpBuffer);
			segment.setSegment(AES.encrypt(tmpBuffer, encryptionKey, initVector));

			segment.setSegmentSize((long)read);
			segment.setSegmentIndex(segmentCounter);

			mdmFile.addFileSegment(segment);

			total = total + read;
			segmentCounter++;
		}

		mdmFile.setMimeType(contentType);
		// Size and checksum describe the plaintext, not the encrypted segments.
		mdmFile.setSize(total);
		mdmFile.setChecksum(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.byteToHexStr(digest.digest()));
		return mdmFile;
	}

	/**
	 * This method adds a Profile that has been deleted to a map.
	 *
	 * @param taskBundleId
	 * @param oldManagedObjectId
	 * @param newManagedObjectId
	 * @param taskBundle
	 */
	public void addDeletedProfile(Long taskBundleId, Long oldManagedObjectId, Long newManagedObjectId, TaskBundle taskBundle)
	{
		// A null new id records nothing. The old id is compared against each task's managed
		// object; a null old id throws once any task has one.
		if(newManagedObjectId != null)
		{
			List<DeletedManagedObjectContainer> containers = removedProfiles.get(taskBundleId);

			if(containers != null && !containers.isEmpty())
			{
				boolean foundNewManagedObjectID = false;

				for(DeletedManagedObjectContainer deletedManagedObjectContainer : containers)
				{
					// An existing container for this new id gets every matching task of the bundle
					// appended; calling again with the same arguments appends the same tasks a
					// second time.
					if(newManagedObjectId.equals(deletedManagedObjectContainer.getNewManagedObjectId()))
					{
						foundNewManagedObjectID = true;

						for(TaskBundleTask taskBundleTask : taskBundle.getTaskBundleTasks())
						{
							if(taskBundleTask.getManagedObject() != null && oldManagedObjectId.equals(taskBundleTask.getManagedObject().getManagedObjectId()))
							{
								deletedManagedObjectContainer.getTaskBundleTasks().add(taskBundleTask);
							}
						}
					}
				}

				if(foundNewManagedObjectID)
				{
					// nothing needs to be done here, except for adding the new populates map to the global list
					removedProfiles.put(taskBundleId, containers);
				}
				else
				{
					// we need to add a new DeletedManagedObjectContainer to the global map!

					DeletedManagedObjectContainer container = new DeletedManagedObjectContainer();
					container.setNewManagedObjectId(newManagedObjectId);

					boolean foundOldManagedObjectInTaskBundle = false;

					for(TaskBundleTask taskBundleTask : taskBundle.getTaskBundleTasks())
					{
						if(taskBundleTask.getManagedObject() != null && oldManagedObjectId.equals(taskBundleTask.getManagedObject().getManagedObjectId()))
						{
							container.getTaskBundleTasks().add(taskBundleTask);

							foundOldManagedObjectInTaskBundle = true;
						}
					}

					if(foundOldManagedObjectInTaskBundle)
					{
						containers.add(container);
						removedProfiles.put(taskBundleId, containers);
					}
				}
			}
			else
			{
				// First entry for this bundle; as above, the list is stored only when some task
				// matches, so the map never gets a bundle with an empty list.
				containers = new ArrayList<>();
				DeletedManagedObjectContainer container = new DeletedManagedObjectContainer();
				container.setNewManagedObjectId(newManagedObjectId);

				boolean foundOldManagedObjectInTaskBundle = false;

				for(TaskBundleTask taskBundleTask : taskBundle.getTaskBundleTasks())
				{
					if(taskBundleTask.getManagedObject() != null && oldManagedObjectId.equals(taskBundleTask.getManagedObject().getManagedObjectId()))
					{
						container.getTaskBundleTasks().add(taskBundleTask);

						foundOldManagedObjectInTaskBundle = true;
					}
				}

				if(foundOldManagedObjectInTaskBundle)
				{
					containers.add(container);
					removedProfiles.put(taskBundleId, containers);
				}
			}
		}
	}

	/**
	 * This method removes a new profile from the map with the new profiles.
	 *
	 * @param oldManagedObjectId
	 */
	public void removeNewProfile(Long oldManagedObjectId)
	{
		// Drops all new ids recorded for that old id at once.
		newProfiles.remove(oldManagedObjectId);
	}

	public Map<Long, List<DeletedManagedObjectContainer>> getRemovedProfiles()
	{
		return removedProfiles;
	}

	/**
	 * This method adds a Profile that has been newly created to a map.
	 *
	 * @param oldManagedObjectId
	 * @param newManagedObjectId
	 */
	public void addNewProfile(Long oldManagedObjectId, Long newManagedObjectId)
	{
		// Null ids are ignored. Duplicates are kept: addNewProfile(5, 10) then addNewProfile(5,
		// 11) leaves 5 mapped to [10, 11].
		if(oldManagedObjectId == null || newManagedObjectId == null)
		{
			return;
		}

		List<Long> newIds = newProfiles.get(oldManagedObjectId);

		if(newIds == null || newIds.isEmpty())
		{
			newIds = new ArrayList<>();
		}
		newIds.add(newManagedObjectId);

		newProfiles.put(oldManagedObjectId, newIds);
	}

	public Map<Long, List<Long>> getNewProfiles()
	{
		return newProfiles;
	}

	/**
	 * Finds installed profiles by identifier and, for each device whose group's customer owns the
	 * policy, assigns it in its own transaction. A failure rolls back only the current device and
	 * rethrows, so devices handled earlier stay committed.
	 */
	public static void assignPolicyToRelatedDevices(GenericDAO dao, String identifier, ManagedObject managedObject) throws Exception
	{
		List<InstalledProfile> profiles = dao.getListBySingularAttribute(InstalledProfile.class, InstalledProfile_.identifier, identifier);

		if (profiles != null && !profiles.isEmpty())
		{
			for (InstalledProfile installedProfile : profiles)
			{
				Device device = installedProfile.getDevice();
				if (device.getDeviceGroup().getCustomer().getCustomerId().equals(managedObject.getCustomer().getCustomerId()))
				{
					dao.getEntityManager().getTransaction().begin();
					try
					{
						DeviceUtils.assignManagedObjectToDevice(device, managedObject, "system");
						logger.info("assign policy with id: " + managedObject.getManagedObjectId() + " to device with id: " + device.getDeviceId());
						dao.persistSpecificWithoutOwnTransaction(device);
						dao.getEntityManager().getTransaction().commit();
					}
					catch (Exception e)
					{
						if (dao.getEntityManager().getTransaction().isActive())
						{
							dao.getEntityManager().getTransaction().rollback();
						}
						throw e;
					}
				}
			}
		}
	}
}
