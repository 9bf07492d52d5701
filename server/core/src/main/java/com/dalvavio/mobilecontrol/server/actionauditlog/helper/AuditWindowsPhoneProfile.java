/*
 * Builds the audit-log text for inserting, updating and deleting a Windows phone profile. Each
 * entry starts with a bracketed header that names the profile, its customer and the acting user.
 * Insert and delete append directly to the caller's builder. Update works in a local builder and
 * forwards the text only when the inherited AuditStrings helpers appended content past the header.
 * The class is static-only and shares one logger with those helper calls.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;

import java.util.Set;

import org.jboss.logging.Logger;

/**
 * @see AuditStrings
 */
public class AuditWindowsPhoneProfile extends AuditStrings {
	/**
	 * Handed to every inherited helper invoked by the methods below.
	 */
	private static Logger logger = Logger.getLogger(AuditWindowsPhoneProfile.class);

	/**
	 * Blocks instantiation; only the static methods are meant to be used.
	 */
	private AuditWindowsPhoneProfile() {
	}

	/**
	 * Text already in the caller's builder stays ahead of this entry. The header closes with a
	 * colon, after which the helper calls add their output.
	 */
	public static void createInsertEntry(StringBuilder logEntry, WindowsPhoneProfile entity,
			Set<String> winphoneProfileMember, Set<String> mdmFileMember,
			MdmSystemConfiguration config) {
		// Basic information of the logEntry
		logEntry.append("[WindowsPhoneProfile(ID=");
		logEntry.append(entity.getManagedObjectId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(entity.getName());
		logEntry.append(")]");

		// Customer information of the logEntry
		logEntry.append(" of ");
		logEntry.append("[Customer(ID=");
		logEntry.append(entity.getCustomer().getCustomerId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(getCustomerName(entity));
		logEntry.append(")]");

		// Information about the insertion
		logEntry.append(" by ");
		logEntry.append("[User(Name=");
		logEntry.append(entity.getInsertedBy());
		logEntry.append(")]:");

		// The subclass-level call comes first, then ManagedObject, both with the same member set,
		// and the file helper comes last. Reordering these calls reorders the entry's content.
		insertEntryCreator(WindowsPhoneProfile.class, winphoneProfileMember, entity, logEntry,
				logger);
		insertEntryCreator(ManagedObject.class, winphoneProfileMember, entity, logEntry, logger);
		decryptAndLogMdmFile(logEntry, entity, mdmFileMember, config, logger);
	}

	public static void createUpdateEntry(StringBuilder builder, WindowsPhoneProfile entity,
			Object[] currentState, Object[] previousState, String[] propertyNames,
			Set<String> winphoneProfileMember, Set<String> mdmFileMember,
			MdmSystemConfiguration config) {

		// Kept apart from the caller's builder, so an update that yields no details leaves that
		// builder untouched.
		StringBuilder logEntry = new StringBuilder();
		// Basic information of the logEntry
		logEntry.append("[WindowsPhoneProfile(ID=");
		logEntry.append(entity.getManagedObjectId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(entity.getName());
		logEntry.append(")]");

		// Customer information of the logEntry
		logEntry.append(" of ");
		logEntry.append("[Customer(ID=");
		logEntry.append(entity.getCustomer().getCustomerId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(getCustomerName(entity));
		logEntry.append(")]");

		// Information about the update
		logEntry.append(" by ");
		logEntry.append("[User(Name=");
		logEntry.append(entity.getUpdatedBy());
		logEntry.append(")]:");

		// Records where the header ends, for example at 75 characters. The entry is forwarded only
		// if updateEntryCreator pushes the length beyond 75.
		int prefixLength = logEntry.length();

		updateEntryCreator(winphoneProfileMember, mdmFileMember, config, entity, previousState,
				currentState, propertyNames, logEntry, logger);

		if (logEntry.length() > prefixLength) {
			builder.append(logEntry.toString());
		}
	}

	/**
	 * Uses getUpdatedBy for the user and omits the trailing colon that insert and update add.
	 */
	public static void createDeleteEntry(StringBuilder logEntry, WindowsPhoneProfile entity) {
		// Basic information of the logEntry
		logEntry.append("[WindowsPhoneProfile(ID=");
		logEntry.append(entity.getManagedObjectId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(entity.getName());
		logEntry.append(")]");

		// Customer information of the logEntry
		logEntry.append(" of ");
		logEntry.append("[Customer(ID=");
		logEntry.append(entity.getCustomer().getCustomerId());
		logEntry.append(", ");
		logEntry.append("Name=");
		logEntry.append(getCustomerName(entity));
		logEntry.append(")]");

		// Information about the update
		logEntry.append(" by ");
		logEntry.append("[User(Name=");
		logEntry.append(entity.getUpdatedBy());
		logEntry.append(")]");
	}

	/**
	 * Qualifying the call with AuditStrings selects the base method. An unqualified call would
	 * resolve to this more specific overload and call itself endlessly.
	 */
	public static String getCustomerName(WindowsPhoneProfile entity) {
		return AuditStrings.getCustomerName(entity);
	}

}
