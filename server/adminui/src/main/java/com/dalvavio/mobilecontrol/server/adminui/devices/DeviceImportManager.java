/*
 * Backs a view-scoped page that lets an authorised user create many devices at once from an
 * uploaded semicolon-separated file. A download action writes an example file whose columns depend
 * on the customer's user-management mode. An upload is size-checked, read into memory, parsed,
 * validated entry by entry, sorted and counted for errors, and the import is allowed only when
 * every entry is valid. The import then builds devices, links internal users or LDAP users
 * (queuing the LDAP ones not yet stored), and hands everything to one save call. Mode, customer,
 * preview results and the LDAP lookup connection live in fields shared between these steps, so a
 * successful upload check must come before the import in the same view.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.deviceimport.DeviceImportEntry;
import com.dalvavio.mobilecontrol.server.tools.deviceimport.DeviceImportEntryComparator;
import com.dalvavio.mobilecontrol.server.tools.deviceimport.DeviceImportParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Manager class for associated .xhtml view
 */
@Named("deviceImportManager")
@ViewScoped
public class DeviceImportManager implements Serializable {

	private static final long serialVersionUID = 9019485685398799274L;

	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private CustomerService customerService;

	@Inject
	private DeviceService deviceService;
	
	@Inject
	private DeviceGroupService deviceGroupService;
	
	@Inject
	private MdmSystemConfiguration mdmSystemConfig;
	
	@Inject
	private InternalUserService internalUserService;
	
	@Inject
	private ExternalUserService externalUserService;
	
	@Inject
    private LicenseList licList;

	/**
	 * Set by previewData and onImportDevices before use and read by checkUser; the two methods
	 * that set it close it in their finally blocks.
	 */
	private LdapLookupService ldapLookupService;
	
	/**
	 * Built from the customer with the customer-specific key; it also appears in the LDAP error
	 * log messages.
	 */
	private LdapServerConfig ldapServerConfig;
	
	/**
	 * Loaded once in init; previewData and onImportDevices read its id and license limit from it.
	 */
	private Customer customer;
	
	/**
	 * Compared against "none", "internal" and "external"; it selects the example file, the parser
	 * columns, the user check and how licenses are counted.
	 */
	String usermanagementmode;

	private UploadedFile uploadedFile;

	/**
	 * False only in "none" mode, so the view can hide the user column.
	 */
	private boolean showUserColumn;
	
	/**
	 * True only after an upload check in which every entry has error code 0; onImportDevices
	 * refuses to run otherwise.
	 */
	private boolean deviceImportValid;
	
	/**
	 * Raw upload bytes; emptied when the upload has no entries or too many.
	 */
	private byte[] deviceDataToImport;
	
	/**
	 * Parsed, checked and sorted entries from the last upload; the import works from this list,
	 * not from the raw bytes.
	 */
	private List<DeviceImportEntry> importedDevices;
	
	/**
	 * Number of entries with a nonzero error code after the last completed check.
	 */
	private int invalidDeviceImportEntriesCount;

	/**
	 * Per-preview caches of names that already passed the group or user check, so each distinct
	 * name is looked up once; created at the start of previewData and set to null after its loop
	 * completes.
	 */
	List<String> foundGroups;
	List<String> foundUsers;
	
	/**
	 * Running license demand in previewData: one per entry in "none" mode, one per distinct user
	 * found in the other modes. Example: three entries naming the same internal user count as one
	 * license.
	 */
	Long licensesToBeUsed;

	/** maximum Size for device import */
	final static long MAX_DEVICE_IMPORT_FILE_SIZE = (1024 * 500);

	/** maximum entries for device import (reported when processed) */
	final static int MAX_DEVICE_IMPORT_ENTRIES = 500;

	/** pattern to check for a correct phone number */
	private static final Pattern PHONENUMBER_PATTERN = Pattern.compile("\\+?\\d{1,}|.{0}");
	
	/** file content example header line */
	private static final String IMPORT_DEVICE_EXAMPLE_HEADER_LDAP = "Devicename;Description (optional);Operating system;Device group;Phonenumber (optional);Email address;Device owner;LDAP DN (optional)" + "\r\n";
	
	/** file content example line 1 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE1_LDAP = "Test 1 name;Test 1 description;android;Default;+123456798;user@domain.com;employee;CN=Lastname,Firstname,OU=User Clients,DC=intra,DC=domain,DC=com" + "\r\n";
	
	/** file content example line 2 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE2_LDAP = "Test 2 name;Test 2 description;ios;Default;0123456789;user@domain.com;corporate;CN=Lastname,Firstname,OU=User Clients,DC=intra,DC=domain,DC=com" + "\r\n";
	
	/** file content example line 3 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE3_LDAP = "Test 3 name;Test 3 description;windowsphone;Default;;user@domain.com;corporate;CN=Lastname,Firstname,OU=User Clients,DC=intra,DC=domain,DC=com" + "\r\n";

	/** file content example line 4 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE4_LDAP = "Test 4 name;Test 4 description;windowsdesktop;Default;;user@domain.com;corporate;CN=Lastname,Firstname,OU=User Clients,DC=intra,DC=domain,DC=com" + "\r\n";
	
	/** file content example header line */
	private static final String IMPORT_DEVICE_EXAMPLE_HEADER_INTERNAL = "Devicename;Description (optional);Operating system;Device group;Phonenumber (optional);Email address;Device owner;User login name (optional)" + "\r\n";
	
	/** file content example line 1 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE1_INTERNAL = "Test 1 name;Test 1 description;android;Default;+123456798;user@domain.com;employee;test1" + "\r\n";
	
	/** file content example line 2 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE2_INTERNAL = "Test 2 name;Test 2 description;ios;Default;0123456789;user@domain.com;corporate;test2" + "\r\n";
	
	/** file content example line 3 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE3_INTERNAL = "Test 3 name;Test 3 description;windowsphone;Default;;user@domain.com;corporate;test1" + "\r\n";

	/** file content example line 4 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE4_INTERNAL = "Test 4 name;Test 4 description;windowsdesktop;Default;;user@domain.com;corporate;test1" + "\r\n";

	/** file content example header line */
	private static final String IMPORT_DEVICE_EXAMPLE_HEADER_NONE = "Devicename;Description (optional);Operating system;Device group;Phonenumber (optional);Email address;Device owner" + "\r\n";
	
	/** file content example line 1 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE1_NONE = "Test 1 name;Test 1 description;android;Default;+123456798;user@domain.com;employee" + "\r\n";
	
	/** file content example line 2 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE2_NONE = "Test 2 name;Test 2 description;ios;Default;0123456789;user@domain.com;corporate" + "\r\n";
	
	/** file content example line 3 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE3_NONE = "Test 3 name;Test 3 description;windowsphone;Default;;user@domain.com;corporate" + "\r\n";

	/** file content example line 4 */
	private static final String IMPORT_DEVICE_EXAMPLE_LINE4_NONE = "Test 4 name;Test 4 description;windowsdesktop;Default;;user@domain.com;corporate" + "\r\n";

	/**
	 * Runs before the view is used: checks access in order, then loads the customer and its mode.
	 * Each rejection navigates away and returns before the customer is loaded, so customer and
	 * mode stay unset.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");

		// An MTA user working in the MTA account itself is sent to the start page before the
		// rights check runs.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.error("user has insufficient rights. rejecting access.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");
			return;
		}
		
		// Users without the DEVICE_IMPORT right are sent back to the device list.
		if (!SecurityUtilities.hasUserSufficientRights("DEVICE_IMPORT", true)) {
			logger.error("user has insufficient rights. could not start device creation mode.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/devices/listDevices.xhtml");
			return;
		}

		try {
			customer = customerService.get(sessionInformation.getCustomerId());
			
			usermanagementmode = CustomerUtils.getUserManagementMode(customer);
			
			// Any mode other than "none", including a null one, shows the user column.
			if ("none".equals(usermanagementmode)) {
				showUserColumn = false;
			} else {
				showUserColumn = true;
			}
		} catch (ObjectNotFoundException ex) {
			// redirect to main page or log out if current selected customer was deleted
			logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
	        
	        // For an MTA account the session falls back to the MTA customer; any other session is
	        // invalidated after navigation is requested, so that user must log in again.
	        if (sessionInformation.isMtaAccount()) {
	            // change selected customer to mta customer
	            sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
				Utilities.navigateToPage("/content/index.xhtml");
	        } else {
	            // log current (non-mta) user out
				Utilities.navigateToPage("/content/index.xhtml");
				FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
	        }
		} catch (PersistenceOperationException e) {
			// A database error only logs and queues a message; the page is not left.
			logger.error("could not find customer with id " + sessionInformation.getCustomerId() + " - database error", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * offers csv example file as stream to download.
	 */
	public void onCreateImportExampleFile() {
		// Writes the CSV straight into the servlet response instead of rendering the view.
		logger.debug("onCreateImportExampleFile()");
		
		if (!checkImportDevices(true)) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("user has insufficient rights, action not allowed.");
			return;
		}

		final FacesContext context = FacesContext.getCurrentInstance();
		final HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
		response.setContentType("text/csv");
		final String fileName = "importExample.csv";
		// An attachment disposition makes the browser save the content as importExample.csv rather
		// than show it.
		response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");

		OutputStream out = null;
		try {
			out = response.getOutputStream();
			// UTF-8 byte order mark
			out.write(0xEF);
			out.write(0xBB);
			out.write(0xBF);
			// Header and four example rows follow the mode: internal adds a user login name
			// column, external an LDAP DN column, and any other mode has no user column. Every
			// line ends with CRLF.
			if ("internal".equals(usermanagementmode)) {
				out.write(IMPORT_DEVICE_EXAMPLE_HEADER_INTERNAL.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE1_INTERNAL.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE2_INTERNAL.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE3_INTERNAL.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE4_INTERNAL.getBytes("UTF-8"));
			} else if ("external".equals(usermanagementmode)) {
				out.write(IMPORT_DEVICE_EXAMPLE_HEADER_LDAP.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE1_LDAP.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE2_LDAP.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE3_LDAP.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE4_LDAP.getBytes("UTF-8"));
			} else {
				out.write(IMPORT_DEVICE_EXAMPLE_HEADER_NONE.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE1_NONE.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE2_NONE.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE3_NONE.getBytes("UTF-8"));
				out.write(IMPORT_DEVICE_EXAMPLE_LINE4_NONE.getBytes("UTF-8"));
			}
			out.flush();
		} catch (Exception e) {
			logger.error("could not write csv example file", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			// closeQuietly swallows close errors, so they cannot replace an earlier write error.
			IOUtils.closeQuietly(out);
		}
		// Tells JSF the response is finished so no view is rendered over the CSV; this runs after
		// a write error too.
		FacesContext.getCurrentInstance().responseComplete();
	}

	/**
	 * gets called after file upload. reads in data and checks it.
	 * @param event
	 */
	public void onCheckImportDeviceFile(FileUploadEvent event) {
		// Flow: rights check, reset of validity, size checks, reading into memory, preview, entry
		// count checks, sort and error count. Every early return leaves deviceImportValid false.
		logger.debug("onCheckImportDeviceFile()");
		
		if (!checkImportDevices(true)) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("user has insufficient rights, action not allowed.");
			return;
		}
		
		// Reset first so that any failure below leaves the page unable to import an earlier
		// preview.
		deviceImportValid = false;
		this.uploadedFile = event.getFile();
		if (uploadedFile == null) {
			logger.error("onUpload() - uploadedFile is null");
			return;
		}

		if (uploadedFile.getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
			return;
		}

		// The limit is 1024 * 500 = 512000 bytes; a 512001-byte file is rejected, a 512000-byte
		// file is read.
		if (uploadedFile.getSize() > MAX_DEVICE_IMPORT_FILE_SIZE) {
			// file is too large
			Utilities.addGlobalMessageToContext("inv_devices_deviceImportWizard_fileTooBig",
					"inv_devices_deviceImportWizard_fileTooBig", FacesMessage.SEVERITY_ERROR);
			return;
		}


		// Casting the size to int cannot overflow because it was checked against 512000 above.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) uploadedFile.getSize());
		InputStream in = null;
		try {
			in = new BufferedInputStream(uploadedFile.getInputstream());

			byte[] buffer = new byte[16 * 1024];

			int count;
			// read returns -1 at end of stream, which ends the loop; each pass appends at most one
			// 16 KiB buffer.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			
			deviceDataToImport = out.toByteArray();
			try {
				// Any parse or LDAP error from previewData ends here with an invalid-format
				// message; previewData may already have queued an LDAP message as well.
				importedDevices = previewData(deviceDataToImport);
			} catch (Exception e) {
				logger.error("could not check device import data", e);
				Utilities.addGlobalMessageToContext("inv_devices_deviceImportWizard_invalidFormat", 
						"inv_devices_deviceImportWizard_invalidFormat", FacesMessage.SEVERITY_ERROR);
				return;
			}
			
			if (importedDevices.isEmpty()) {
				importedDevices.clear();
				deviceDataToImport = new byte[0];
				Utilities.addGlobalMessageToContext("inv_devices_deviceImportWizard_noEntries", 
						"inv_devices_deviceImportWizard_noEntries", FacesMessage.SEVERITY_ERROR);
				return;
			}
			
			// The 500-entry limit is checked after parsing, so a file within the byte limit that
			// holds 501 entries is still rejected.
			if (importedDevices.size() > MAX_DEVICE_IMPORT_ENTRIES) {
				importedDevices.clear();
				deviceDataToImport = new byte[0];
				Utilities.addGlobalMessageToContext("inv_devices_deviceImportWizard_tooManyEntries", 
						"inv_devices_deviceImportWizard_tooManyEntries", FacesMessage.SEVERITY_ERROR);
				return;
			}
			
			// we have a number of items we can display
			// first sort the list
			java.util.Collections.sort(importedDevices, new DeviceImportEntryComparator());

			// After sorting, validity is true only if no entry carries an error code; one bad
			// entry among 100 gives false and a count of 1.
			invalidDeviceImportEntriesCount = 0;
			
			deviceImportValid = true;
			for (DeviceImportEntry entry: importedDevices) {
				if (entry.getErrorCode() != 0) {
					deviceImportValid = false;
					invalidDeviceImportEntriesCount++;
				}
			}
		} catch (Exception e) {
			logger.error("could not check device import data", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		} finally {
			// Clearing the upload in finally releases it whatever the outcome.
			this.uploadedFile = null;
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * takes byte content and parses it, checks if valid entries are present
	 * 
	 * @param data - data from uploaded file
	 * @return list of import entries
	 * @throws Exception
	 */
	public List<DeviceImportEntry> previewData(byte[] data) throws Exception {
		// Computes the free licenses, parses, then checks each entry and stores the first failure
		// as a negative error code on that entry. The whole list is returned, failed entries
		// included; the caller decides validity.
		logger.info("device importer preview started");
		
		// A null limit means no customer-specific value; the allowance is then the system
		// transitions-user value minus countUsedLicenses() taken without a customer.
		Long numberOfLicensesAllowed = customer.getSmcLicenses();
        if (numberOfLicensesAllowed == null) {
            numberOfLicensesAllowed = mdmSystemConfig.getTransitionsUser()
                    - licList.countUsedLicenses();
        }
        
        // Example: limit 10 with 8 used by the customer leaves 2 free; with no limit, 100 - 60 =
        // 40 allowed, and a customer using 5 then has 35 free.
        Long numberOfLicensesFree = numberOfLicensesAllowed
                - licList.countUsedLicenses(customer.getCustomerId());

		DeviceImportParser importParser = new DeviceImportParser();
		// Parsing depends on the mode because the column set differs.
		List<DeviceImportEntry> importDataList = importParser.parseImport(data, usermanagementmode);
		foundGroups = new ArrayList<String>();
		foundUsers = new ArrayList<String>();
		// Caches and counter are reset on each preview, so a new upload starts fresh.
		licensesToBeUsed = 0L;
		
		logger.info("device importer parsed " + importDataList.size() + " entries");
		
		// The customer-specific key decrypts the LDAP server settings and is zeroed in finally.
		byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
		try {
			// Only external mode connects before the loop; checkUser then uses this connection for
			// each distinct DN.
			if ("external".equals(usermanagementmode)) {
				KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
				KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
				String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();
				
				ldapLookupService = createLdapLookupService();
				ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
		
				ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
			}

			for (DeviceImportEntry tmpEntry : importDataList) {
				// Entries the parser already flagged keep their code and get no further checks.
				if (tmpEntry.getErrorCode() != 0) {
					continue;
				}
				
				// Description and phone are optional and are not part of this presence check.
				if (tmpEntry.getName() == null || tmpEntry.getName().isEmpty() || tmpEntry.getPlatform() == null || tmpEntry.getPlatform().isEmpty() ||
						tmpEntry.getGroup() == null || tmpEntry.getGroup().isEmpty() || 
						tmpEntry.getEmail() == null || tmpEntry.getEmail().isEmpty() || tmpEntry.getDeviceowner() == null || tmpEntry.getDeviceowner().isEmpty()) {
					// name, platform, group, email or device owner missing
					tmpEntry.setErrorCode(-3);
					continue;
				}
				
				// Check order decides the code when several fields are wrong: name length -12,
				// description length -13, platform -4, group length -14, group existence -5, phone
				// length -15, phone format -6, email length -16, owner -9, then the user check.
				// Email format is not checked.
				if (!checkValueNotTooLong100(tmpEntry.getName(), true)) {
					tmpEntry.setErrorCode(-12);
					continue;
				}

				if (!checkValueNotTooLong500(tmpEntry.getDescription(), false)) {
					tmpEntry.setErrorCode(-13);
					continue;
				}

				if (!checkPlatform(tmpEntry.getPlatform())) {
					tmpEntry.setErrorCode(-4);
					continue;
				}

				// Group length is checked here, so an over-long name gets -14 before any lookup.
				if (!checkValueNotTooLong100(tmpEntry.getGroup(), true)) {
					tmpEntry.setErrorCode(-14);
					continue;
				}

				if (!checkGroup(tmpEntry.getGroup())) {
					tmpEntry.setErrorCode(-5);
					continue;
				}
				
				if (!checkValueNotTooLong100(tmpEntry.getPhonenumber(), false)) {
					tmpEntry.setErrorCode(-15);
					continue;
				}

				if (!checkPhonenumber(tmpEntry.getPhonenumber())) {
					tmpEntry.setErrorCode(-6);
					continue;
				}
				
				if (!checkValueNotTooLong100(tmpEntry.getEmail(), true)) {
					tmpEntry.setErrorCode(-16);
					continue;
				}

				if (!checkOwner(tmpEntry.getDeviceowner())) {
					tmpEntry.setErrorCode(-9);
					continue;
				}

				// Internal failures get -11 and external ones -10; a passing check may raise
				// licensesToBeUsed by one for a newly seen user.
				if ("internal".equals(usermanagementmode) || "external".equals(usermanagementmode)) {
					if (!checkUser(tmpEntry.getUser())) {
						if ("internal".equals(usermanagementmode)) {
							tmpEntry.setErrorCode(-11);
						} else {
							tmpEntry.setErrorCode(-10);
						}
						continue;
					}
				} 
				
				if ("none".equals(usermanagementmode)) {
					// in this mode each entry counts as one license
					licensesToBeUsed++;
				}
                    
                // The count only grows, so once it exceeds the free licenses every later entry
                // that gets here is marked -8. Example in "none" mode with 2 free: entries one and
                // two pass, entry three makes 3 > 2 and gets -8. Entries failing an earlier check
                // count nothing.
                if (licensesToBeUsed > numberOfLicensesFree) {
	                // not enough licenses left
	                tmpEntry.setErrorCode(-8);
                }
	            continue;
			}
			// memory cleanups
			foundGroups = null;
			foundUsers = null;
		} catch (Exception e) {
			// Any exception from the loop is reported as LDAP unavailable and passed on to the
			// caller, so no partly checked list is accepted.
			logger.error("could not connect to ldap server " + ldapServerConfig, e);
			Utilities.addGlobalMessageToContext("errordescr_server_ldap_unavailable", "errordescr_server_ldap_unavailable", FacesMessage.SEVERITY_ERROR);
			// Rethrown so the upload handler clears nothing further and reports the invalid
			// format.
			throw e;
		} finally {
			// The key is zeroed whether the loop succeeded or failed.
			Arrays.fill(aesKey, (byte) 0);
			aesKey = null;
			
			// Close errors are only logged, so they cannot replace the result or the rethrown
			// exception.
			if (ldapLookupService != null) {
				try {
					ldapLookupService.close();
				} catch (Exception e) {
					logger.warn("could not close ldap server connection", e);
				}
			}
		}

		return importDataList;
	}

	/**
	 * Package-private factory used wherever a lookup service is needed, so code in the same
	 * package can override it to supply another instance.
	 */
	LdapLookupService createLdapLookupService() {
		return new LdapLookupService();
	}

	/**
	 * Turns the checked entries into devices and saves them with newly found external users in one
	 * saveImportedDevices call. Returns the redirect to the device list on success and "" to stay
	 * on the page on any failure; it reads importedDevices, so it depends on a prior valid upload
	 * check.
	 */
	public String onImportDevices() {
		// Passing false makes a failed rights or validity check reject the request instead of only
		// returning.
		if (!checkAndValidateImportDevices(false)) {
			return "";
		}
		
		List<ExternalUser> externalUsersToCreate = new ArrayList<>();
		List<Device> devicesToImport = new ArrayList<>();
		List<ExternalUser> externalUsers = new ArrayList<>();
		// Existing users are loaded once up front so each entry is matched in memory.
		if ("external".equals(usermanagementmode)) {
			externalUsers = externalUserService.list();
		}
		List<InternalUser> internalUsers = new ArrayList<>();
		if ("internal".equals(usermanagementmode)) {
			internalUsers = internalUserService.list();
		}
		
		byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
		try {
			boolean ldapConnected = false;
			for (DeviceImportEntry tmpEntry : importedDevices) {
				ExternalUser tmpExtUser = null;
				InternalUser tmpIntUser = null;
				Device tmpDevice = null;
				if ("external".equals(usermanagementmode)) {
					for (ExternalUser eU : externalUsers) {
						// External users are matched by distinguished name, first against stored
						// users, then against those queued in this import, so several entries with
						// the same DN share one new user.
						if (tmpEntry.getUser().equals(eU.getDistinguishedName())) {
							// external user already in database
							tmpExtUser = eU;
							break;
						}
					}
					if (tmpExtUser == null && !externalUsersToCreate.isEmpty()) {
						for (ExternalUser eU : externalUsersToCreate) {
							if (tmpEntry.getUser().equals(eU.getDistinguishedName())) {
								// found external user in list that is created in this import round
								tmpExtUser = eU;
								break;
							}
						}
					}
					// An LDAP connection is opened for the first user that is not yet known and
					// reused for later ones.
					if (tmpExtUser == null) {
						// external user must be created, does not exist in database
						
						if (!ldapConnected) {
							KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
							KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
							String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();
							
							ldapLookupService = createLdapLookupService();
							ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
					
							ldapLookupService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
							ldapConnected = true;
						}

						LdapLookupResult selectedExternalLdapUser = null;
						// An entry whose LDAP result has no GUID is not queued, and its device
						// gets no user.
						if (tmpEntry.getUser() != null && !tmpEntry.getUser().isEmpty()) {
							selectedExternalLdapUser = ldapLookupService.getDetailedByDN(tmpEntry.getUser());
							if (selectedExternalLdapUser != null && selectedExternalLdapUser.getGuid() != null && !selectedExternalLdapUser.getGuid().isEmpty()) {
								tmpExtUser = new ExternalUser();
								tmpExtUser.setDistinguishedName(selectedExternalLdapUser.getDistinguishedName());
								tmpExtUser.setDisplayName(selectedExternalLdapUser.getUsername());
								tmpExtUser.setUserName(selectedExternalLdapUser.getUsername());
								tmpExtUser.setGuid(selectedExternalLdapUser.getGuid());
								// Missing first name, last name or email from LDAP become empty
								// strings.
								if (selectedExternalLdapUser.getFirstname() == null) {
									tmpExtUser.setFirstName("");
								} else {
									tmpExtUser.setFirstName(selectedExternalLdapUser.getFirstname());
								}
								if (selectedExternalLdapUser.getLastName() == null) {
									tmpExtUser.setLastName("");
								} else {
									tmpExtUser.setLastName(selectedExternalLdapUser.getLastName());
								}
								if (selectedExternalLdapUser.getEmail() == null) {
									tmpExtUser.setEmail("");
								} else {
									tmpExtUser.setEmail(selectedExternalLdapUser.getEmail());
								}
			
								externalUsersToCreate.add(tmpExtUser);
							}
						}
					}
	
				} else if ("internal".equals(usermanagementmode)) {
					// Internal users are matched by login name; no match leaves the device without
					// a user.
					for (InternalUser iU : internalUsers) {
						if (tmpEntry.getUser().equals(iU.getLoginName())) {
							tmpIntUser = iU;
							break;
						}
					}				
				}
				
				// create device
				tmpDevice = deviceService.create(OsPlatform.valueOf(tmpEntry.getPlatform()));
				tmpDevice.setName(tmpEntry.getName());
                // The group is looked up by name for each entry; previewData confirmed it exists.
                DeviceGroup tmpDevGroup = deviceGroupService.getByName(tmpEntry.getGroup());
				tmpDevice.setDeviceGroup(tmpDevGroup);
				tmpDevice.setEmail(tmpEntry.getEmail());
				// Platform and owner strings already passed the enum checks in previewData.
				tmpDevice.setDeviceOwner(DeviceOwner.valueOf(tmpEntry.getDeviceowner()));
				if (tmpEntry.getDescription() != null) {
					tmpDevice.setDescription(tmpEntry.getDescription());
				}
				if (tmpEntry.getPhonenumber() != null) {
					tmpDevice.setPhonenumber(tmpEntry.getPhonenumber());
				}
				if ("external".equals(usermanagementmode)) {
					tmpDevice.setUser(tmpExtUser);
				} else if ("internal".equals(usermanagementmode)) {
					tmpDevice.setUser(tmpIntUser);
				} else {
					tmpDevice.setUser(null);
				}
				
				devicesToImport.add(tmpDevice);
			}
			// Nothing is saved until every entry is built, so an LDAP failure partway through
			// saves nothing from this method.
			deviceService.saveImportedDevices(externalUsersToCreate, devicesToImport, usermanagementmode);


			Utilities.addGlobalMessageToContext("inv_devices_deviceImportWizard_entriesImported", 
					"inv_devices_deviceImportWizard_entriesImported", FacesMessage.SEVERITY_INFO);
			logger.debug("onImportDevices() finished");
			return "/content/devices/listDevices.xhtml?faces-redirect=true";
		} catch (AuthenticationException | ServiceUnavailableException | CommunicationException | LdapLookupException e) {
			logger.error("could not connect to ldap server " + ldapServerConfig, e);
			Utilities.addGlobalMessageToContext("errordescr_server_ldap_unavailable", "errordescr_server_ldap_unavailable", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NoMoreDevicesAllowedException e) {
			// Raised when saving would exceed the license maximum.
			logger.error("could not save devices, server license maximum reached " + ldapServerConfig, e);
			Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reachedMultiMessage", 
					"errordescr_server_license_maximum_reachedMultiMessage", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (Exception e) {
			logger.error("could not import devices", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} finally {
			// Same cleanup as in previewData: zero the key and close any LDAP connection.
			Arrays.fill(aesKey, (byte) 0);
			aesKey = null;
			
			if (ldapLookupService != null) {
				try {
					ldapLookupService.close();
				} catch (Exception e) {
					logger.warn("could not close ldap server connection", e);
				}
			}
		}

	}

	/**
	 * An empty string counts as missing. Examples: required with "" gives false, optional with
	 * null gives true, 101 characters give false, 100 give true.
	 */
	boolean checkValueNotTooLong100(String value, boolean required) {
		if (required && (value == null || value.isEmpty())) {
			// required value is missing
			return false;
		}
		if (!required && (value == null || value.isEmpty())) {
			// not required and not set is ok
			return true;
		}
		if (value.length() > 100) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same rules with a 500-character limit; used for the description.
	 */
	boolean checkValueNotTooLong500(String value, boolean required) {
		if (required && (value == null || value.isEmpty())) {
			// required value is missing
			return false;
		}
		if (!required && (value == null || value.isEmpty())) {
			// not required and not set is ok
			return true;
		}
		if (value.length() > 500) {
			return false;
		}
		return true;
	}
	
	/**
	 * Null, empty or over-100 names fail; a cached name passes without a lookup. foundGroups must
	 * have been created by previewData before this is called.
	 */
	boolean checkGroup(String group) {
		if (group == null || group.isEmpty()) {
			return false;
		}

		if (group.length() > 100)
		{
			return false;
		}
		
		if (foundGroups.contains(group)) {
			return true;
		}
		
		try {
			DeviceGroup devGroup = deviceGroupService.getByName(group);
			// The stored name must equal the given one exactly, since equals is case-sensitive.
			if (devGroup == null || !devGroup.getName().equals(group)) {
				// group does not exist in database
				return false;
			}
			// add to list of found groups
			foundGroups.add(group);
			return true;
		} catch (ObjectNotFoundException e) {
			return false;
		}
	}

	/**
	 * A null or empty user passes and counts no license; a cached user passes without another
	 * lookup or license.
	 */
	boolean checkUser(String user) {
		if (user == null || user.isEmpty()) {
			// no user set is allowed
			return true;
		}
		if (foundUsers.contains(user)) {
			return true;
		}
		if ("internal".equals(usermanagementmode)) {
			try {
				// Any exception from the lookup counts as the user being absent.
				InternalUser result = internalUserService.getByLoginname(user);
				if (result == null || !result.getLoginName().equals(user)) {
					// user does not exist in database
					return false;
				}
				// count license and add to list of found users
				licensesToBeUsed++;
				foundUsers.add(user);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			LdapLookupResult result = null;
			try {
				// Uses the connection previewData opened; a lookup error also queues a general
				// error message before returning false.
				result = ldapLookupService.getDetailedByDN(user);
			} catch (Exception e) {
				logger.error("could not get result from ldapserver " + ldapServerConfig, e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				return false;
			}
			
			// A usable LDAP entry needs GUID, DN and username all non-empty.
			if (result == null || result.getGuid() == null || result.getGuid().isEmpty() || result.getDistinguishedName() == null || result.getDistinguishedName().isEmpty()
					|| result.getUsername() == null || result.getUsername().isEmpty()) {
				return false;
			}
			licensesToBeUsed++;
			foundUsers.add(user);
			return true;
		}
		
	}
	
	/**
	 * valueOf needs an exact, case-sensitive match with a constant name of the enum; anything else
	 * gives false.
	 */
	boolean checkPlatform(String platform) {
		if (platform == null || platform.isEmpty()) {
			return false;
		}
		try {
			OsPlatform.valueOf(platform);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	/**
	 * Same exact-name rule, applied to DeviceOwner.
	 */
	boolean checkOwner(String owner) {
		if (owner == null || owner.isEmpty()) {
			return false;
		}
		try {
			DeviceOwner.valueOf(owner);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	/**
	 * Null fails, but empty passes because the phone is optional. The pattern takes an optional
	 * plus and one or more digits: "+123456798" and "0123456789" pass, "+12 34" and "12-34" fail.
	 */
	boolean checkPhonenumber(String phonenumber) {
		if (phonenumber == null) {
			return false;
		}
		if (phonenumber.isEmpty()) {
			return true;
		}
		Matcher m = PHONENUMBER_PATTERN.matcher(phonenumber);
		boolean matches = m.matches();

		if (!matches) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks only the right; the download and upload handlers call it with true.
	 */
	public boolean checkImportDevices(boolean methodCalledByUi) {
		return SecurityUtilities.hasUserSufficientRights("DEVICE_IMPORT", methodCalledByUi);
	}
	
	/**
	 * Also requires deviceImportValid; with false, a failure calls rejectRequest before returning
	 * false.
	 */
	public boolean checkAndValidateImportDevices(boolean methodCalledByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_IMPORT", methodCalledByUi) && deviceImportValid;
		if (!status && (methodCalledByUi == false)) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}
	
	public String onCancel() {
		logger.debug("onCancel()");
		importedDevices = null; // free some memory
		return "/content/devices/listDevices.xhtml?faces-redirect=true";
	}

	/**
	 * When the view scope ends, drops the preview data and calls destroy on each injected service.
	 */
	@PreDestroy
	public void destroy() {
		logger.debug("destroy()");
		importedDevices = null;
		uploadedFile = null;
		deviceDataToImport = null;
		customerService.destroy();
		deviceService.destroy();
		deviceGroupService.destroy();
		internalUserService.destroy();
		externalUserService.destroy();
	}
	
	/**
	 * Returns 0 when no preview exists or after cancel.
	 */
	public int getImportedDevicesSize() {
		if (importedDevices == null) {
			return 0;
		} else {
			return importedDevices.size();
		}
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public boolean isDeviceImportValid() {
		return deviceImportValid;
	}

	public void setDeviceImportValid(boolean deviceImportValid) {
		this.deviceImportValid = deviceImportValid;
	}

	public List<DeviceImportEntry> getImportedDevices() {
		return importedDevices;
	}

	public void setImportedDevices(List<DeviceImportEntry> importedDevices) {
		this.importedDevices = importedDevices;
	}

	public int getInvalidDeviceImportEntriesCount() {
		return invalidDeviceImportEntriesCount;
	}

	public void setInvalidDeviceImportEntriesCount(int invalidDeviceImportEntriesCount) {
		this.invalidDeviceImportEntriesCount = invalidDeviceImportEntriesCount;
	}

	public boolean isShowUserColumn() {
		return showUserColumn;
	}

	public void setShowUserColumn(boolean showUserColumn) {
		this.showUserColumn = showUserColumn;
	}
	
	
}
