/*
 * Runs a bulk import of internal users for the session's customer from an uploaded
 * semicolon-separated CSV file. init loads the customer and turns the view away unless the
 * customer uses internal user management. onCreateImportExampleFile streams a sample file.
 * onCheckImportUserFile reads the upload, runs previewData and keeps the sorted entries, the
 * invalid count and an overall validity flag in view state. onImportUsers must follow a successful
 * check: it turns each stored entry into an InternalUser with its groups and saves them all in one
 * call, while onCancel drops the entries.
 */
package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroupService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.internaluserimport.InternalUserImportEntry;
import com.dalvavio.mobilecontrol.server.tools.internaluserimport.InternalUserImportEntryComparator;
import com.dalvavio.mobilecontrol.server.tools.internaluserimport.InternalUserImportParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Being view scoped, the parsed entries and validity flag survive from the upload request to the
 * later import request of the same view, which is why the class is Serializable.
 */
@Named("internalUserImportManager")
@ViewScoped
public class InternalUserImportManager implements Serializable {

	private static final long serialVersionUID = -2486086410032233470L;

	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private CustomerService customerService;

	@Inject
	private InternalUserService internalUserService;

	@Inject
	private InternalUserGroupService internalGroupService;

	private Customer customer;

	private boolean sendWelcomeMail;

	private UploadedFile uploadedFile;

	/**
	 * Set true by onCheckImportUserFile only when every stored entry has error code 0;
	 * checkAndValidateImportUsers refuses the import while it is false.
	 */
	boolean userImportValid;

	/**
	 * Raw bytes of the last read upload; reset to an empty array when the upload yields no entries
	 * or too many.
	 */
	byte[] userDataToImport;

	/**
	 * Entries from the last upload, sorted for display; null before any upload and after onCancel,
	 * which getImportedUsersSize reports as zero.
	 */
	private List<InternalUserImportEntry> importedUsers;

	private int invalidUserImportEntriesCount;

	/**
	 * 500 * 1024 = 512000 bytes, so a 512000-byte upload passes the size check and a 512001-byte
	 * one is rejected.
	 */
	static final long MAX_USER_IMPORT_FILE_SIZE = 500 * 1024; //in bytes

	/**
	 * Compared with the parsed entry count, so 501 rows are rejected even if most of them are
	 * invalid.
	 */
	private static final int MAX_USER_IMPORT_ENTRIES = 500;

	/**
	 * Seven semicolon-separated columns; the three group columns may be left empty, as in the
	 * first example line.
	 */
	private static final String IMPORT_USER_EXAMPLE_HEADER = "User name;Last name;First name;Email address;Group 1 (optional);Group 2 " +
			"(optional);Group 3 (optional)\r\n";

	private static final String IMPORT_USER_EXAMPLE_LINE1 = "login1;Last name 1;First name 1;user1@example.com;;;\r\n";

	private static final String IMPORT_USER_EXAMPLE_LINE2 = "login2;Last name 2;First name 2;user2@example.com;User group 1;User group2;\r\n";

	@PostConstruct
	public void init() {
		logger.debug("init()");

		try {
			// On either failure below, customer stays null and the method returns early.
			this.customer = this.customerService.get(this.sessionInformation.getCustomerId());
		} catch (ObjectNotFoundException ex) {
			this.logger.error("could not find customer with id " + this.sessionInformation.getCustomerId(), ex);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

			// MTA accounts are switched back to the MTA customer and keep their session; all other
			// accounts are sent to the index page and their session is invalidated.
			if (this.sessionInformation.isMtaAccount()) {
				this.sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
				Utilities.navigateToPage("/content/index.xhtml");
			} else {
				Utilities.navigateToPage("/content/index.xhtml");
				FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
			}
			return;
		} catch (PersistenceOperationException e) {
			this.logger.error("could not find customer with id " + this.sessionInformation.getCustomerId() + " - database error",
					e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");
			return;
		}

		// A missing property is rejected too, since "internal".equals(null) is false.
		String userManagementMode = this.customer.getPropertyValue("general.usermanagement.mode");
		if (!"internal".equals(userManagementMode)) {
			this.logger.error("wrong management mode view requested. rejecting access.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");
			return;
		}
	}

	public void onCreateImportExampleFile() {
		this.logger.debug("onCreateImportExampleFile()");

		// Passing true makes the rights check report back instead of rejecting the request, so
		// this method adds its own error message.
		if (!this.checkImportUsers(true)) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			this.logger.error("user has insufficient rights, action not allowed.");
			return;
		}

		FacesContext context = FacesContext.getCurrentInstance();

		HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

		response.setContentType("text/csv");

		String fileName = "importExample.csv";
		response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");

		OutputStream out = null;
		try {
			// The byte order mark written next lets readers recognise the UTF-8 encoding of the
			// CSV content that follows.
			out = response.getOutputStream();
			//utf-8 byte order mark
			out.write(0xEF);
			out.write(0xBB);
			out.write(0xBF);
			//write utf-8 encoded header
			out.write(IMPORT_USER_EXAMPLE_HEADER.getBytes("UTF-8"));

			//write utf-8 encoded demo data
			out.write(IMPORT_USER_EXAMPLE_LINE1.getBytes("UTF-8"));
			out.write(IMPORT_USER_EXAMPLE_LINE2.getBytes("UTF-8"));

			out.flush();

		} catch (Exception e) {
			this.logger.error("could not write csv example file", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioex) {
					this.logger.warn("could not close outputstream");
				}
			}
		}
		// The response body is already written, so rendering of the JSF view is skipped; without
		// this the page markup would be appended to the download.
		FacesContext.getCurrentInstance().responseComplete();
	}

	public void onCheckImportUserFile(FileUploadEvent event) {
		this.logger.debug("onCheckImportUserFile()");

		if (!this.checkImportUsers(true)) {
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			this.logger.error("user has insufficient rights, action not allowed.");
			return;
		}

		// Cleared first so every early return below, including an exception, leaves the import
		// blocked until a fully valid file has been checked.
		this.userImportValid = false;

		this.uploadedFile = event.getFile();

		if (this.uploadedFile == null) {
			this.logger.error("onUpload() - uploadedFile is null");
			return;
		}

		if (this.uploadedFile.getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
			return;
		}

		if (this.uploadedFile.getSize() > MAX_USER_IMPORT_FILE_SIZE) {
			Utilities.addGlobalMessageToContext("user_import_fileTooBig", "user_import_fileTooBig", FacesMessage.SEVERITY_ERROR);
			return;
		}

		// Sized to the reported upload size so the buffer usually needs no growth; the cast fits
		// an int because the size was just capped at 512000.
		ByteArrayOutputStream out = createOutputStream((int) this.uploadedFile.getSize());

		InputStream in = null;

		try {
			in = createInputStream(this.uploadedFile.getInputstream());

			byte[] buffer = new byte[16384];

			int count;

			// Copies in 16 KB chunks until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}

			this.userDataToImport = out.toByteArray();

			try {
				// On a parse exception userImportValid stays false, so nothing from this upload
				// can be imported.
				this.importedUsers = previewData(this.userDataToImport);
			} catch (Exception e) {
				Utilities.addGlobalMessageToContext("user_import_invalidFormat", "user_import_invalidFormat", FacesMessage.SEVERITY_ERROR);
				this.logger.error("could not check user import import data", e);
				return;
			}

			if (this.importedUsers.isEmpty()) {
				Utilities.addGlobalMessageToContext("user_import_noEntries", "user_import_noEntries", FacesMessage.SEVERITY_ERROR);
				this.importedUsers.clear();
				this.userDataToImport = new byte[0];
				return;
			}

			if (this.importedUsers.size() > MAX_USER_IMPORT_ENTRIES) {
				Utilities.addGlobalMessageToContext("user_import_tooManyEntries", "user_import_tooManyEntries", FacesMessage.SEVERITY_ERROR);
				this.importedUsers.clear();
				this.userDataToImport = new byte[0];
				return;
			}

			// Sorting happens after previewData, so duplicate logins were detected in file order
			// while the page shows the comparator's order.
			Collections.sort(this.importedUsers, new InternalUserImportEntryComparator());

			//count invalid entries and set overall validity
			this.invalidUserImportEntriesCount = 0;

			// For example, three entries of which one has error code -3 give
			// invalidUserImportEntriesCount 1 and userImportValid false.
			this.userImportValid = true;
			for (InternalUserImportEntry entry : this.importedUsers) {
				if (entry.getErrorCode() != 0) {
					this.userImportValid = false;
					this.invalidUserImportEntriesCount++;
				}
			}
		} catch (Exception e) {
			this.logger.error("could not check user import data", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			// The upload object is dropped in every case; only its bytes in userDataToImport and
			// the parsed entries are kept.
			this.uploadedFile = null;

			if (in != null) {
				try {
					in.close();
				} catch (IOException ioex) {
					this.logger.warn("could not close input stream", ioex);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException ioex) {
					this.logger.warn("could not close outputstream", ioex);
				}
			}
		}
	}

	/**
	 * Package-private factories for the streams and the parser, so a subclass can substitute its
	 * own instances.
	 */
	ByteArrayOutputStream createOutputStream(int size) {
		return new ByteArrayOutputStream(size);
	}

	BufferedInputStream createInputStream(InputStream in) throws IOException {
		return new BufferedInputStream(in);
	}

	/**
	 * Returns the parser's entries with error codes added in place; each entry gets at most one
	 * code, checked in the order mandatory fields, login length, login uniqueness, then last name,
	 * first name and email length. Entries already flagged by the parser are left untouched.
	 */
	public List<InternalUserImportEntry> previewData(byte[] data) throws Exception {
		this.logger.info("internal user importer preview started");
		InternalUserImportParser parser = createInternalUserImportParser();

		List<InternalUserImportEntry> entries = parser.parseImport(data);

		this.logger.info("internal user importer parsed " + entries.size() + " entries");

		Set<String> loginNamesFound = new HashSet<String>();
		for (InternalUserImportEntry entry : entries) {
			if (entry.getErrorCode() != 0) { //there was already an error in parsing
				continue;
			}

			if ((entry.getLoginName() == null || entry.getLoginName().isEmpty()) ||
					(entry.getLastName() == null || entry.getLastName().isEmpty()) ||
					(entry.getFirstName() == null || entry.getFirstName().isEmpty()) ||
					(entry.getEmailAddress() == null || entry.getEmailAddress().isEmpty())) {
				entry.setErrorCode(-3); //atleast one of the mandatory fields is missing in input data
				continue;
			}

			if (!checkValueNotTooLong(entry.getLoginName())) {
				entry.setErrorCode(-7); //the login name is too long
				continue;
			}

			// The set holds only logins that passed the mandatory and length checks; if a first
			// row with login "a" then fails on a too-long last name, "a" is already recorded, so a
			// later valid row "a" still gets -4.
			if (loginNamesFound.contains(entry.getLoginName())) {
				entry.setErrorCode(-4); //login name is not unique in import file
				continue;
			}
			loginNamesFound.add(entry.getLoginName());

			if (!checkValueNotTooLong(entry.getLastName())) {
				entry.setErrorCode(-8);
				continue;
			}

			if (!checkValueNotTooLong(entry.getFirstName())) {
				entry.setErrorCode(-9);
				continue;
			}

			if (!checkValueNotTooLong(entry.getEmailAddress())) {
				entry.setErrorCode(-10);
				continue;
			}

			//group names are not checked
		}

		return entries;
	}

	InternalUserImportParser createInternalUserImportParser() {
		return new InternalUserImportParser();
	}

	/**
	 * A null value throws NullPointerException; previewData calls this only after its
	 * mandatory-field check has ruled out null. A value of exactly 100 characters passes, 101
	 * fails.
	 */
	boolean checkValueNotTooLong(String value) {
		//values longer than 100 characters are rejected
		if (value.length() > 100) {
			return false;
		}

		return true;
	}

	/**
	 * Called with true by the upload and example-file actions, which handle a false result
	 * themselves.
	 */
	public boolean checkImportUsers(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_IMPORT", methodCallByUi);
	}

	/**
	 * Combines the rights check with the result of the last file check; when called from an action
	 * (false), a failing result also rejects the request through SecurityUtilities.rejectRequest.
	 */
	public boolean checkAndValidateImportUsers(boolean methodCallByUi) {
		boolean status = SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_IMPORT") && this.userImportValid;
		if (!status && !methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	public String onImportUsers() {
		this.logger.debug("onImportUsers()");

		// Passing false makes a failing check reject the request before the empty outcome is
		// returned.
		if (!this.checkAndValidateImportUsers(false)) {
			return "";
		}

		try {
			List<InternalUser> sspUsersToImport = new ArrayList<InternalUser>();
			// The check above relies on userImportValid, which onCheckImportUserFile sets true
			// only when no entry carries an error code.
			for (InternalUserImportEntry user : this.importedUsers) {
				InternalUser tmpSSPUser = new InternalUser();

				tmpSSPUser.setCustomer(this.customer);
				tmpSSPUser.setEmail(user.getEmailAddress());
				tmpSSPUser.setFirstName(user.getFirstName());
				tmpSSPUser.setLastName(user.getLastName());

				tmpSSPUser.setLoginName(user.getLoginName());

				// The list must exist before the group blocks below add to it.
				tmpSSPUser.setGroups(new ArrayList<InternalUserGroup>());

				//display name is the login name
				tmpSSPUser.setDisplayName(user.getLoginName());

				//generate initial random password
				tmpSSPUser.setPassword(UserPasswordUtils.generateInitialPassword());

				// Each non-empty group column resolves to a group of this customer; the instance
				// returned by getOrCreateSSPGroupByName replaces the unsaved one, so the user
				// references the existing or newly created group. Empty group columns, as in the
				// first example line, add nothing.
				if (user.getGroup1() != null && !user.getGroup1().isEmpty()) {
					InternalUserGroup tmpSSPGroup = new InternalUserGroup();
					tmpSSPGroup.setName(user.getGroup1());
					tmpSSPGroup.setCustomer(this.customer);
					tmpSSPGroup = this.internalGroupService.getOrCreateSSPGroupByName(tmpSSPGroup);

					tmpSSPUser.getGroups().add(tmpSSPGroup);
				}

				if (user.getGroup2() != null && !user.getGroup2().isEmpty()) {
					InternalUserGroup tmpSSPGroup = new InternalUserGroup();
					tmpSSPGroup.setName(user.getGroup2());
					tmpSSPGroup.setCustomer(this.customer);
					tmpSSPGroup = this.internalGroupService.getOrCreateSSPGroupByName(tmpSSPGroup);

					tmpSSPUser.getGroups().add(tmpSSPGroup);
				}

				if (user.getGroup3() != null && !user.getGroup3().isEmpty()) {
					InternalUserGroup tmpSSPGroup = new InternalUserGroup();
					tmpSSPGroup.setName(user.getGroup3());
					tmpSSPGroup.setCustomer(this.customer);
					tmpSSPGroup = this.internalGroupService.getOrCreateSSPGroupByName(tmpSSPGroup);

					tmpSSPUser.getGroups().add(tmpSSPGroup);
				}

				sspUsersToImport.add(tmpSSPUser);
			}

			// All users are handed over in one call, after groups have been resolved for every
			// entry.
			this.internalUserService.saveUsers(sspUsersToImport, this.sendWelcomeMail);

			Utilities.addGlobalMessageToContext("user_import_entriesImported", "user_import_entriesImported", FacesMessage.SEVERITY_INFO);

			this.logger.debug("onImportUsers() finished");

			return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
		} catch (NonUniqueException nue) {
			// A login that already exists in the database is reported with an empty outcome
			// instead of navigating to the list.
			this.logger.info("could not save internalUser, internalUser name is not unique");
			Utilities.addGlobalMessageToContext("user_mgnt_import_invalidEntry_duplicateNameInDatabase",
					"user_mgnt_import_invalidEntry_duplicateNameInDatabase", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (MailerException me) {
			// A mail failure still navigates to the user list, with a warning in place of the
			// success message.
			this.logger.error("could not send welcome mail", me);
			Utilities.addGlobalMessageToContext("user_mgnt_welcome_mail_could_not_be_sent", "user_mgnt_welcome_mail_could_not_be_sent",
					FacesMessage.SEVERITY_WARN);
			return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
		} catch (Exception e) {
			this.logger.error("could not import users", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		// Reached after a generic exception; the empty outcome keeps the user away from the list
		// page.
		return "";
	}

	public String onCancel() {
		this.logger.debug("onCancel()");

		//discard imported dataset
		this.importedUsers = null;

		return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
	}

	@PreDestroy
	public void destroy() {
		this.logger.debug("destroy()");
		// Each injected service's destroy is called when the view scope ends.
		this.customerService.destroy();
		this.internalUserService.destroy();
		this.internalGroupService.destroy();
	}

	public int getImportedUsersSize() {
		// Null-safe for the page before any upload and after onCancel.
		if (this.importedUsers == null) {
			return 0;
		}
		return this.importedUsers.size();
	}

	public boolean isSendWelcomeMail() {
		return this.sendWelcomeMail;
	}

	public void setSendWelcomeMail(boolean sendWelcomeMail) {
		this.sendWelcomeMail = sendWelcomeMail;
	}

	public UploadedFile getUploadedFile() {
		return this.uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public boolean isUserImportValid() {
		return this.userImportValid;
	}

	public void setUserImportValid(boolean userImportValid) {
		this.userImportValid = userImportValid;
	}

	public List<InternalUserImportEntry> getImportedUsers() {
		return this.importedUsers;
	}

	public void setImportedUsers(List<InternalUserImportEntry> importedUsers) {
		this.importedUsers = importedUsers;
	}

	public int getInvalidUserImportEntriesCount() {
		return this.invalidUserImportEntriesCount;
	}

	public void setInvalidUserImportEntriesCount(int invalidUserImportEntriesCount) {
		this.invalidUserImportEntriesCount = invalidUserImportEntriesCount;
	}
}
