/*
 * Maps a customer (tenant) row of the customer table as a JPA entity, along with a library of
 * named JPQL queries that select, count or update customers by their key/value CustomerProperty
 * rows, device counts and stored file sizes. Properties live in a lazily loaded map keyed by
 * property key. getPropertyValue, getProperty, setProperty and deleteProperty read and change that
 * map in memory, and JPA cascading writes the changes at flush. Deleted properties are parked in a
 * transient map so that setting the same key again revives the same instance. The customer with id
 * 0 is set apart as the MTA customer, and most queries filter it out with customerId > 0.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment.ThirdPartyEnrollmentConfiguration;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.tools.PropertyValidator;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.annotations.BatchSize;

/**
 * Most queries take positional-style named parameters called param1 and param2. The file-size
 * queries and the disable update use :customerId instead. Property keys are mostly written as
 * fully qualified Java constants inside the JPQL, which Hibernate resolves to their values when it
 * parses the query. A few queries use literal key strings instead.
 */
@Entity
@NamedQueries({
        // Counts every customer row, including the MTA customer with id 0, because there is no
        // customerId filter here.
        @NamedQuery(name = Customer.NQ_COUNT_ALL, query = "select COUNT(this.customerId) from Customer this"),
        @NamedQuery(name = Customer.NQ_FIND_BY_CLOUDID, query = "select cust from Customer cust " +
                "where cust.customerId in " +
                "(" +
                "select prop.id.customerId From CustomerProperty prop " +
                "where prop.id.customerId=cust.customerId " +
                "and prop.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                ".CLOUD_CUSTOMER_ID " +
                "and prop.value=:param1" +
                ")"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL, query = "select this from Customer this order by this.name asc"),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_NO_NAME_SORT, query = "select this from Customer this"),
        @NamedQuery(name = Customer.NQ_SELECT_BY_NAME_EQUALS,
                query = "select this from Customer this " +
                        "where lower(this.name)=lower(:param1)"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_NON_MTA, query = "select this from Customer this " +
                "where this.customerId > 0 " +
                "order by this.name asc"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_WHERE_PROPERTY_KEY_NOT_EXISTS,
                query = "SELECT c from Customer c WHERE c.customerId > 0 " +
                        "AND NOT EXISTS (SELECT p.id.customerId FROM CustomerProperty p " +
                        "WHERE p.id.customerId=c.customerId AND p.id.propertyKey=:param1)"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_CUSTOMER_IDS_WHERE_PROPERTY_KEY_NOT_EXISTS,
                query = "SELECT c.customerId from Customer c WHERE c.customerId > 0 " +
                        "AND NOT EXISTS (SELECT p.id.customerId FROM CustomerProperty p " +
                        "WHERE p.id.customerId=c.customerId AND p.id.propertyKey=:param1)"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_NON_MTA_IDS_WITH_VALID_APNS_SETTINGS,
                query = "SELECT c.customerId FROM Customer c "
                        + "WHERE "
                        // PUSH_SERVER_PKCS12_KEYSTORE is not empty
                        + " EXISTS (SELECT p.id.customerId FROM CustomerProperty p "
                        + "WHERE p.id.customerId=c.customerId "
                        + "AND p.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer." +
                        "CustomerPropertyKeys.APPLE_PUSHSERVER_PKCS12_KEYSTORE "
                        + "AND p.value IS NOT NULL AND p.value <> '') "
                        // APNS_EXPIRY_DATE is empty or not expired
                        + "AND (EXISTS (SELECT p.id.customerId FROM CustomerProperty p "
                        + "WHERE p.id.customerId=c.customerId "
                        + "AND p.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".APNS_EXPIRY_DATE "
                        + "AND (p.value IS NULL OR CAST(p.value AS long) > :param1)) OR "
                        + "      NOT EXISTS (SELECT p.id.customerId FROM CustomerProperty p "
                        + "WHERE p.id.customerId=c.customerId "
                        + "AND p.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".APNS_EXPIRY_DATE)) "
                        + "     AND (EXISTS (SELECT p.id.customerId FROM CustomerProperty p "
                        + "WHERE p.id.customerId=c.customerId "
                        + "AND p.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".APNS_REVOKED "
                        + "AND (p.value IS NULL OR LOWER(p.value) IN ("
                        + "                                                                                                                          com" +
                        ".dalvavio.mobilecontrol.server.tools.BooleanParser.STRING_VALUE_0,"
                        + "                                                                                                                          com" +
                        ".dalvavio.mobilecontrol.server.tools.BooleanParser.STRING_VALUE_FALSE"
                        + "                                                                                                               )"
                        + ")) OR "
                        + "      NOT EXISTS (SELECT p.id.customerId FROM CustomerProperty p "
                        + "WHERE p.id.customerId=c.customerId "
                        + "AND p.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".APNS_REVOKED)) "
                        + "AND c.customerId > 0"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_BY_PROPERTY,
                query = "select cust from Customer cust " +
                        "where cust.customerId in " +
                        "(" +
                        "select prop.customer.customerId " +
                        "FROM CustomerProperty prop " +
                        "WHERE " +
                        "prop.id.propertyKey=:param1 " +
                        "and prop.value=:param2)"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_BY_PROPERTY_VALUE,
                query = "select cust from Customer cust " +
                        "where cust.customerId in " +
                        "(" +
                        "select prop.customer.customerId " +
                        "FROM CustomerProperty prop " +
                        "WHERE " +
                        "prop.value=:param1)"
        ),
        @NamedQuery(name = Customer.NQ_COUNT_ALL_BY_PROPERTY,
                query = "select count(theCustomer.customerId) from Customer theCustomer " +
                        "where theCustomer.customerId in " +
                        "(" +
                        "select prop.customer " +
                        "from CustomerProperty prop " +
                        "where prop.id.propertyKey=:param1 and prop.value=:param2" +
                        ")"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_ALL_BY_PROPERTY_NOT_EMPTY,
                query = "select prop.customer " +
                        "from CustomerProperty prop " +
                        "where prop.id.propertyKey=:param1 and prop.value <> ''"
        ),
        @NamedQuery(name = Customer.NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY,
                query = "select count(this.customerId) from Customer this " +
                        "where this.customerId in " +
                        "(" +
                        "select prop.customer " +
                        "from CustomerProperty prop " +
                        "where prop.id.propertyKey=:param1 and prop.value <> ''" +
                        ")")
        ,
        @NamedQuery(name = Customer.NQ_COUNT_ALL_BY_PROPERTY_VALUE,
                query = "select count(this.customerId) from Customer this " +
                        "where this.customerId in " +
                        "(" +
                        "select prop.customer " +
                        "from CustomerProperty prop " +
                        "where prop.id.propertyKey=:param1 and prop.value=:param2" +
                        ")"
        ),
        @NamedQuery(name = Customer.NQ_GET_ENTITY_VERSION,
                query = "select this.tan from Customer this where this.customerId=:param1"
        ),
        /**
         * Select customer ID of the specified customer fingerprint
         */
        @NamedQuery(name = Customer.NQ_SELECT_BY_LEGACY_NAC_FINGERPRINT_V1,
                query = "select prop.id.customerId from CustomerProperty prop where prop.value=:param1 " +
                        "and prop.id.propertyKey like 'nac.cert.fingerprint.%'"
        ),
        /**
         * Select all non-MTA customers and their object counts.
         * <p>
         * First are 3 counts of devices, filtered by platform: android, ios, windowsphone. <br>
         * <p>
         * Then is the user management mode of the customer. <br>
         * <p>
         * Then follows the count of all devices of the customer, and at last the device counts
         * for the platforms windowsdesktop, androidiot and windowsiot.
         */
        @NamedQuery(name = Customer.NQ_SELECT_ALL_NON_MTA_EXTENDED,
                query = "select c.customerId," +
                        "c.name," +
                        "c.disabled," +
                        "c.validUntil," +
                        "c.smcLicenses," +
                        "c.advancedLicense," +
                        // first the count of the devices filtered by platform android
                        // note that the sum may return <null> instead of 0
                        "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.android then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")," +
                        // next the count of the devices filtered by platform ios
                        // note that the sum may return <null> instead of 0
                        "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.ios then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")," +
                        // next the count of the devices filtered by platform windowsphone
                        // note that the sum may return <null> instead of 0
                        "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsphone then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")," +
                        // next the user management mode of this customer
                        "(select prop.value from CustomerProperty prop "
                        + "where prop.customer=c AND prop.id.propertyKey='"
                        + "general.usermanagement.mode"
                        + "'"
                        + "),"
                        // then the count of all devices
                        + "(select count(d) from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ") "
                        + ", "
                        // the count of the devices filtered by platform windowsdesktop
                        // note that the sum may return <null> instead of 0
                        + "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsdesktop then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")"
                        + ","
                        + "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.androidiot then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")"
                        + ", "
                        + "(select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsiot then 1 else 0 end) "
                        + "from Device d left join d.deviceGroup dg "
                        + "where dg.customer=c "
                        + ")"
                        + "from Customer c where c.customerId > 0 "
                        + "group by c.customerId,c.name,c.disabled,c.validUntil,c.smcLicenses,c.advancedLicense order by " +
                        "c.name asc"
        ),
        /**
         * selects the total media size of all android file apps of a customer. if there are no results the media size is 0.
         */
        @NamedQuery(name = Customer.NQ_SELECT_APP_UPLOAD_FILE_SIZE_ANDROID,
                query = "select" +
                        "       (select case when sum(app_file.size) is null then" +
                        "           0L" +
                        "       else" +
                        "           sum(app_file.size)" +
                        "       end" +
                        "       from App" +
                        "       app left join app.customer customer left join app.mdmFiles files, MdmFile app_file" +
                        "       where app.appType=com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType.androidFile" +
                        "       and app_file.mdmFileId in (files.mdmFileId)" +
                        "       and customer=c) from Customer c" +
                        "       where c.customerId=:customerId"
        ),
        /**
         * selects the total media size of all iOS file apps of a customer. if there are no results the media size is 0.
         */
        @NamedQuery(name = Customer.NQ_SELECT_APP_UPLOAD_FILE_SIZE_IOS,
                query = "select" +
                        "       (select case when sum(app_file.size) is null then" +
                        "           0L" +
                        "       else" +
                        "           sum(app_file.size)" +
                        "       end" +
                        "       from App" +
                        "       app left join app.customer customer left join app.mdmFiles files, MdmFile app_file" +
                        "       where app.appType=com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType.iosFile" +
                        "       and app_file.mdmFileId in (files.mdmFileId)" +
                        "       and customer=c) from Customer c" +
                        "       where c.customerId=:customerId"
        ),
        /**
         * selects the sum of all file sizes of the Documents of a customer.
         */
        @NamedQuery(name = Customer.NQ_SELECT_DOCS_UPLOAD_FILE_SIZE,
                query = "select" +
                        "       (select case when sum(doc_file.size) is null then" +
                        "           0l" +
                        "       else" +
                        "           sum(doc_file.size)" +
                        "       end" +
                        "       from ManagedDocument doc left join doc.mdmFile doc_file" +
                        "       where doc.customer=c) from Customer c" +
                        "       where c.customerId=:customerId"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_CUSTOMER_FOR_EVENT_HISTORY_MAIL,
                query = "SELECT c.customerId,c.name, cpRecipient.value, "
                        + "(SELECT cpLocale.value FROM CustomerProperty cpLocale "
                        + "WHERE cpLocale.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer." +
                        "CustomerPropertyKeys.EMAIL_SETTINGS_DEFAULT_LANGUAGE "
                        + "AND cpLocale.id.customerId=c.customerId), "
                        + "(SELECT cpPersonalName.value FROM CustomerProperty cpPersonalName "
                        + "WHERE cpPersonalName.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer" +
                        ".CustomerPropertyKeys.EMAIL_SETTINGS_PERSONALNAME "
                        + "AND cpPersonalName.id.customerId=c.customerId) "
                        + "FROM Customer c LEFT JOIN c.customerProperties cp, CustomerProperty cpRecipient "
                        + "WHERE cpRecipient.id.customerId=c.customerId "
                        + "AND cpRecipient.id.propertyKey="
                        + "com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_RECIPIENTS "
                        + "AND cpRecipient.value IS NOT NULL AND cpRecipient.value <> '' AND cp.id.propertyKey="
                        + "com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys" +
                        ".EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_TIMETABLE AND cp.value LIKE :param1 "
        ),
        @NamedQuery(name = Customer.NQ_SELECT_CUSTOMER_AND_VIOLATED_DEVICE_INFO,
                query = "SELECT c.customerId, c.name, cpRecipient.value, "
                        + "(SELECT cpLocale.value FROM CustomerProperty cpLocale "
                        + "WHERE cpLocale.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer." +
                        "CustomerPropertyKeys.EMAIL_SETTINGS_DEFAULT_LANGUAGE "
                        + "AND cpLocale.id.customerId=c.customerId), "
                        + "d.deviceId, d.name, d.description, cv.type, cv.info "
                        + "FROM ComplianceViolation cv JOIN cv.device d JOIN d.deviceGroup dg JOIN dg.customer c, "
                        + "CustomerProperty cpTimetable, CustomerProperty cpRecipient "
                        + "WHERE cv.actionEmailAdmin=true AND cv.resolvedDate IS NULL "
                        + "AND cpTimetable.id.customerId=c.customerId "
                        + "AND cpTimetable.id.propertyKey='compliance.adminmail.timetable' AND cpTimetable.value LIKE :param1 "
                        + "AND cpRecipient.id.customerId=c.customerId "
                        + "AND cpRecipient.id.propertyKey='compliance.adminmail.recipients' "
                        + "AND cpRecipient.value IS NOT NULL AND cpRecipient.value <> ''"
        ),
        /**
         * Select all customer IDs with the given nac fingerprint V2
         */
        @NamedQuery(name = Customer.NQ_SELECT_BY_NAC_FINGERPRINT_V2,
                query = "select prop.id.customerId from CustomerProperty prop where prop.value=:param1 " +
                        "and prop.id.propertyKey like 'nac.cert.v2.fingerprint.%'"
        ),
        @NamedQuery(name = Customer.NQ_SELECT_BY_PROPKEY_AND_LIKE_PROPVALUE,
                query = "select cp.customer from CustomerProperty cp where cp.id.propertyKey=:param1 and " +
                        "cp.value like :param2"),
        @NamedQuery(name = Customer.NQ_UPDATE_SET_DISABLED,
                query = "UPDATE Customer this SET disabled=true WHERE this.customerId=:customerId")
})
@Table(name = "customer",
        uniqueConstraints = {@UniqueConstraint(columnNames = "name")}
)
public class Customer extends Base implements HasId {
    // Customer is Serializable through its Base superclass, so this pins the serialized form's
    // version.
    private static final long serialVersionUID = 7169432977025208655L;

    // Queries filter this customer out with customerId > 0, so id 0 never shows up in the non-MTA
    // result lists.
    public static final Long MTA_CUSTOMER_ID = Long.valueOf(0);
    // Returns all customers, including id 0, sorted by name ascending.
    public static final String NQ_SELECT_ALL = "Customer.selectAllCustomers";
    // Same rows as NQ_SELECT_ALL but without an ORDER BY, so the database decides the row order.
    public static final String NQ_SELECT_ALL_NO_NAME_SORT = "Customer.selectAllCustomersNoNameSort";
    // Returns customers whose CLOUD_CUSTOMER_ID property value equals param1 exactly. Several
    // customers can come back if more than one holds the same value.
    public static final String NQ_FIND_BY_CLOUDID = "Customer.findByCloudId";
    public static final String NQ_SELECT_ALL_WITH_PROPERTIES = "Customer.selectAllWithProperties";
    public static final String NQ_COUNT_ALL = "Customer.countAllCustomers";
    // Compares lower(name) with lower(param1), so "Acme" finds a customer stored as "ACME". A
    // caller expecting one result should be ready for several only if the database's unique
    // constraint on name is case-sensitive.
    public static final String NQ_SELECT_BY_NAME_EQUALS = "Customer.selectCustomerByNameEquals";
    // customerId > 0 drops the MTA customer with id 0 and sorts the rest by name ascending.
    public static final String NQ_SELECT_ALL_NON_MTA = "Customer.selectAllNonMta";
    // Returns ids of non-MTA customers that meet three tests. First, they have an
    // APPLE_PUSHSERVER_PKCS12_KEYSTORE property that is neither null nor ''. Second, their
    // APNS_EXPIRY_DATE property is missing, null, or casts to a long strictly greater than param1.
    // Third, their APNS_REVOKED property is missing, null, or lower-cases to one of two
    // BooleanParser constants. For example, an expiry value of 2000 with param1 1000 passes, while
    // a value of 1000 fails. A non-numeric expiry value makes the CAST fail in the database.
    public static final String NQ_SELECT_ALL_NON_MTA_IDS_WITH_VALID_APNS_SETTINGS = "Customer" +
            ".selectAllNonMtaWithValidApnsSettings";
    // Reads only the tan field inherited from Base for the customer with id param1, without
    // loading the entity itself.
    public static final String NQ_GET_ENTITY_VERSION = "Customer.getEntityVersion";
    // Customers having a property whose key equals param1 and whose value equals param2.
    public static final String NQ_SELECT_ALL_BY_PROPERTY = "Customer.selectAllByProperty";
    // Matches param1 against property values under any key. A customer can therefore match through
    // an unrelated property that happens to share the value.
    public static final String NQ_SELECT_ALL_BY_PROPERTY_VALUE = "Customer.selectAllByPropertyValue";
    // Counts customers having the key param1 with the value exactly param2. Each customer is
    // counted once because the filter is an IN subquery.
    public static final String NQ_COUNT_ALL_BY_PROPERTY = "Customer.countAllByProperty";
    // Counts customers whose param1 property value is not ''. A NULL value also fails the <> ''
    // comparison under SQL three-valued logic, so it is not counted.
    public static final String NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY = "Customer.countAllByPropertyNotEmpty";
    // Takes the key as param1 and the value as param2, with the same query text as
    // NQ_COUNT_ALL_BY_PROPERTY.
    public static final String NQ_COUNT_ALL_BY_PROPERTY_VALUE = "Customer.countAllByPropertyValue";
    // Returns customer ids, not entities, for property keys starting with "nac.cert.fingerprint."
    // whose value equals param1. The prefix does not match "nac.cert.v2.fingerprint.*" keys,
    // because the character after "nac.cert." differs.
    public static final String NQ_SELECT_BY_LEGACY_NAC_FINGERPRINT_V1 = "Customer.selectByFingerprint";
    // Each row is an Object[] with these entries: 0 id, 1 name, 2 disabled, 3 validUntil, 4
    // smcLicenses, 5 advancedLicense, 6 android, 7 ios and 8 windowsphone counts, 9 the
    // general.usermanagement.mode value (null when absent), 10 the total device count, 11
    // windowsdesktop, 12 androidiot and 13 windowsiot counts. For a customer without devices, the
    // sum columns come back null while column 10 is 0. The WHERE dg.customer=c filter turns the
    // left join into an inner one, so devices without a group are never counted.
    public static final String NQ_SELECT_ALL_NON_MTA_EXTENDED = "Customer.selectAllNonMtaExtended";
    // Returns one long, 0 when the customer has no androidFile app files. If no customer has the
    // given :customerId, no row is returned at all rather than a 0.
    public static final String NQ_SELECT_APP_UPLOAD_FILE_SIZE_ANDROID = "Customer.selectAppUploadFileSizeAndroid";
    // Same as the Android variant but limited to apps of type iosFile. Again the result is 0 for
    // no files and no row for an unknown :customerId.
    public static final String NQ_SELECT_APP_UPLOAD_FILE_SIZE_IOS = "Customer.selectAppUploadFileSizeIos";
    // Sums the size of the file of each ManagedDocument owned by :customerId. The CASE turns a
    // null sum into 0, so a customer without documents gets 0.
    public static final String NQ_SELECT_DOCS_UPLOAD_FILE_SIZE = "Customer.selectDocUploadFileSize";
    // Returns prop.customer directly rather than through an IN subquery. A customer appears once
    // per matching property row, and the id is made of customer id and key. A NULL value fails <>
    // '' and is excluded as well.
    public static final String NQ_SELECT_ALL_BY_PROPERTY_NOT_EMPTY = "Customer.selectAllByPropertyNotEmpty";
    // param2 is a LIKE pattern, so the caller adds any % or _ wildcards. For example, "abc%"
    // matches values starting with abc for the key param1.
    public static final String NQ_SELECT_BY_PROPKEY_AND_LIKE_PROPVALUE = "Customer.selectByPropKeyAndLikePropValue";
    // Rows are 0 customer id, 1 name, 2 recipients value, 3 default language, 4 personal name.
    // Entries 3 and 4 are null when the property is missing. Only customers whose event-history
    // recipients are non-empty and whose timetable value matches LIKE param1 qualify. The WHERE on
    // cp turns the left join into an inner join.
    public static final String NQ_SELECT_CUSTOMER_FOR_EVENT_HISTORY_MAIL = "Customer" +
            ".select_customer_for_event_history_mail";
    // Rows: 0 customer id, 1 name, 2 recipients, 3 default language (null when missing), 4 device
    // id, 5 device name, 6 device description, 7 violation type, 8 violation info; one row per
    // unresolved violation flagged for the admin mail, of customers with non-empty compliance mail
    // recipients and a compliance mail timetable value matching LIKE param1.
    public static final String NQ_SELECT_CUSTOMER_AND_VIOLATED_DEVICE_INFO = "Customer" +
            ".select_customer_and_violated_device_info";
    // Like the v1 lookup but for keys starting with "nac.cert.v2.fingerprint.". It returns ids,
    // with one entry per matching key, so the same customer can repeat.
    public static final String NQ_SELECT_BY_NAC_FINGERPRINT_V2 = "Customer.selectByNacFingerprintV2";
    // Non-MTA customers without any row for key param1. A row holding an empty or null value still
    // counts as present and excludes the customer.
    public static final String NQ_SELECT_ALL_WHERE_PROPERTY_KEY_NOT_EXISTS = "Customer" +
            ".selectAllWherePropertyKeyNotExists";
    // Same filter as NQ_SELECT_ALL_WHERE_PROPERTY_KEY_NOT_EXISTS but returns only the ids, which
    // avoids loading the entities.
    public static final String NQ_SELECT_ALL_CUSTOMER_IDS_WHERE_PROPERTY_KEY_NOT_EXISTS = "Customer" +
            ".selectAllCustomerIdsWherePropertyKeyNotExists";
    // A bulk JPQL update runs directly in the database. Customer instances already loaded in a
    // persistence context keep their old disabled value until they are refreshed or reloaded.
    public static final String NQ_UPDATE_SET_DISABLED = "Customer.updateSetDisabled";

    // IDENTITY generation lets the database assign the id on insert. The field is null before
    // persist, so isMtaCustomer returns false for a new instance.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "customerid")
    private Long customerId;

    // The column rejects null, but the field has no default. A new Customer must have setDisabled
    // called before it is persisted, otherwise the insert fails.
    @Column(name = "disabled", nullable = false)
    private Boolean disabled;

    // The column is limited to 100 characters and declared not-null, but there is no @Size check,
    // so an oversized value only fails in the database.
    @Column(name = "externalid", nullable = false, length = 100)
    private String externalId;

    // The column is unique, so inserting a second customer with the same name fails with a
    // constraint violation at flush. @Size(max = 100) catches overlong names earlier, at bean
    // validation.
    @Column(name = "name", nullable = false, length = 100, unique = true)
    @SmcName
    @Size(max = 100)
    private String name;

    // Bean validation allows up to 500 characters. The column rejects null, so an empty string is
    // needed when there is no description.
    @Column(name = "description", nullable = false)
    @Size(max = 500)
    private String description;
    // The map is keyed by the propertykey column. Cascade ALL makes properties persist and delete
    // together with the customer. orphanRemoval deletes a property row at flush once it has been
    // taken out of the map, which is what deleteProperty relies on. BatchSize lets Hibernate load
    // the maps of up to 25 customers in one query.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    @BatchSize(size = 25)
    private Map<String, CustomerProperty> customerProperties;

    // removed properties are kept here so that the same instances are reused
    // when a removed property is set again
    @Transient
    private Map<String, CustomerProperty> removedCustomerProperties;

    // orphanRemoval deletes an MdmUser dropped from this set. Without a persist cascade, new
    // MdmUsers added here must be persisted on their own.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true)
    private Set<MdmUser> mdmUsers;

    // Mapped by the customer side with no cascade. Only a getter exists, so this collection is
    // read-only from this class.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY)
    private Set<ThirdPartyEnrollmentConfiguration> thirdPartyEnrollmentConfigurations;

    // Persisting a customer also persists the new groups added here. There is no REMOVE cascade
    // and no orphan removal, so deleting a customer does not delete its groups through this
    // mapping.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    private Set<DeviceGroup> deviceGroups;

    // Users are persisted and deleted together with the customer, and a user taken out of this set
    // is deleted at flush.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true,
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    private Set<User> users;

    // A certificate removed from this set is deleted at flush. New certificates are not persisted
    // through this mapping.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true)
    private Set<UserCertificate> userCertificates;

    // Cascades persist and remove like users. orphanRemoval deletes criteria sets that are taken
    // out of the set.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true,
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    private Set<ComplianceCriteriaSet> complianceCriteriaSets;

    // The ORDER BY name is applied by the SQL that loads the collection. Hibernate keeps that
    // order in the set it builds.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("name ASC")
    private Set<InternalUserGroup> internalUserGroups;

    // Loaded sorted by name. orphanRemoval deletes a managed object once it is removed from this
    // set.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("name ASC")
    private Set<ManagedObject> managedObjects;

    // Loaded sorted by name. An app reputation taken out of the set is deleted at flush.
    @OneToMany(mappedBy = "customer", fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("name ASC")
    private Set<AppReputation> appReputations;

    // Stored with date and time. Null is allowed and reaches the extended query as a null column
    // 3.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validuntil", nullable = true)
    private Date validUntil;

    // Nullable. toString leaves it out when it is null.
    @Column(name = "smclicenses", nullable = true)
    private Long smcLicenses;

    // New instances start as false, but the nullable column can load null. For that reason
    // getAdvancedLicense maps null to false.
    @Column(name = "advancedlicense", nullable = true)
    private Boolean advancedLicense = false;

    // JPA also creates entities through this no-argument constructor, so removedCustomerProperties
    // is never null for loaded customers. customerProperties stays null until JPA fills it or
    // setProperty creates it.
    public Customer() {
        this.removedCustomerProperties = new HashMap<>();
    }

    @Transient
    public String getPropertyValue(String propKey) {
        if (customerProperties == null) {
            return null;
        }
        CustomerProperty prop = customerProperties.get(propKey);
        if (prop == null) {
            return null;
        }

        return prop.getValue();
    }

    @Transient
    public CustomerProperty getProperty(String propKey) {
        if (customerProperties == null) {
            return null;
        }
        CustomerProperty prop = customerProperties.get(propKey);
        if (prop == null) {
            return null;
        }
        return prop;
    }

    @Transient
    public void setProperty(String propKey, String propValue) {
        PropertyValidator.validate(CustomerPropertyKeys.class, propKey, propValue, 500000);

        // A new customer has no map yet. Creating it here lets properties be set before the first
        // persist.
        if (customerProperties == null) {
            customerProperties = new HashMap<>();
        }
        CustomerProperty prop = customerProperties.get(propKey);
        // Removing from the parked map happens even when a live property exists, so a key is never
        // in both maps. For example, after setProperty("k", "a"), deleteProperty("k") and
        // setProperty("k", "b"), the original instance is back in the live map holding "b".
        CustomerProperty removedProp = removedCustomerProperties.remove(propKey);

        if (prop != null) {
            // An existing or revived property keeps its stored type. Only properties created from
            // scratch get the internal type below.
            prop.setValue(propValue);
        } else {
            if (removedProp != null) {
                removedProp.setValue(propValue);
                customerProperties.put(propKey, removedProp);
            } else {
                // there is currently no property with that key
                prop = new CustomerProperty();
                prop.setCustomer(this);
                prop.setValue(propValue);
                prop.setPropertyKey(propKey);
                prop.setType(CustomerPropertyType.internal);
                customerProperties.put(propKey, prop);
            }
        }
    }

    @Transient
    public void setProperty(String propKey, String propValue, CustomerPropertyType type) {
        if (customerProperties == null) {
            customerProperties = new HashMap<>();
        }
        CustomerProperty prop = customerProperties.get(propKey);

        // The type argument is ignored when the key already exists. Only the value is replaced.
        if (prop != null) {
            prop.setValue(propValue);
        } else {
            // there is currently no property with that key
            prop = new CustomerProperty();
            prop.setCustomer(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            prop.setType(type);

            customerProperties.put(propKey, prop);
        }
    }

    @Transient
    public void deleteProperty(String propKey) {
        if (customerProperties != null) {
            CustomerProperty removed = customerProperties.remove(propKey);
            if (removed != null) {
                // The parked map is filed under the property's own key, which is what setProperty
                // later looks up.
                removedCustomerProperties.put(removed.getPropertyKey(), removed);
            }
        }
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Returns the live map, which can be null. Changes made through it skip PropertyValidator and
    // the parked-property bookkeeping of setProperty and deleteProperty.
    public Map<String, CustomerProperty> getCustomerProperties() {
        return customerProperties;
    }

    // Replaces the whole map but leaves removedCustomerProperties alone. A key parked earlier can
    // still be revived by the two-argument setProperty.
    public void setCustomerProperties(Map<String, CustomerProperty> customerProperties) {
        this.customerProperties = customerProperties;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public Long getSmcLicenses() {
        return smcLicenses;
    }

    public void setSmcLicenses(Long smcLicenses) {
        this.smcLicenses = smcLicenses;
    }

    public Set<DeviceGroup> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(Set<DeviceGroup> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Set<UserCertificate> getUserCertificates() {
        return userCertificates;
    }

    public void setUserCertificates(Set<UserCertificate> userCertificates) {
        this.userCertificates = userCertificates;
    }

    public Set<ComplianceCriteriaSet> getComplianceCriteriaSets() {
        return complianceCriteriaSets;
    }

    public void setComplianceCriteriaSets(Set<ComplianceCriteriaSet> complianceCriteriaSets) {
        this.complianceCriteriaSets = complianceCriteriaSets;
    }

    public Set<MdmUser> getMdmUsers() {
        return mdmUsers;
    }

    public void setMdmUsers(Set<MdmUser> mdmUsers) {
        this.mdmUsers = mdmUsers;
    }

    public Set<InternalUserGroup> getInternalUserGroups() {
        return internalUserGroups;
    }

    public void setInternalUserGroups(Set<InternalUserGroup> internalUserGroups) {
        this.internalUserGroups = internalUserGroups;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    @Transient
    public boolean isMtaCustomer() {
        return MTA_CUSTOMER_ID.equals(customerId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Customer [");
        if (customerId != null) {
            builder.append("customerid=");
            builder.append(customerId);
            builder.append(", ");
        }
        builder.append("disabled=");
        builder.append(disabled);
        builder.append(", ");
        if (externalId != null) {
            builder.append("externalId=");
            builder.append(externalId);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(StringUtils.obfuscate(name));
            builder.append(", ");
        }
        // tan and the dates come from the Base superclass fields.
        builder.append("tan=");
        builder.append(tan);
        builder.append(", ");
        if (updateDate != null) {
            builder.append("updateDate=");
            builder.append(updateDate);
            builder.append(", ");
        }
        if (insertDate != null) {
            builder.append(", insertDate=");
            builder.append(insertDate);
        }
        if (validUntil != null) {
            builder.append(", validUntil=");
            builder.append(validUntil);
        }
        if (smcLicenses != null) {
            builder.append(", smcLicenses=");
            builder.append(smcLicenses);
        }
        // Reads the raw field, so this prints null for a loaded null value, whereas
        // getAdvancedLicense would report false.
        if (advancedLicense != null) {
            builder.append(", advancedLicense=");
            builder.append(advancedLicense);
        }
        builder.append("]");
        return builder.toString();
    }

    public Set<ManagedObject> getManagedObjects() {
        return managedObjects;
    }

    public void setManagedObjects(Set<ManagedObject> managedObjects) {
        this.managedObjects = managedObjects;
    }

    public Boolean getAdvancedLicense() {
        // Turns a null from the nullable column into false, so callers can unbox the result
        // without a null check.
        if (advancedLicense == null) {
            return false;
        }
        return advancedLicense;
    }

    public void setAdvancedLicense(Boolean advancedLicense) {
        this.advancedLicense = advancedLicense;
    }

    public Set<AppReputation> getAppReputations() {
        return appReputations;
    }

    public void setAppReputations(Set<AppReputation> appReputations) {
        this.appReputations = appReputations;
    }


    @Override
    public Object getId() {
        return getCustomerId();
    }
    // Only a getter exists for this collection, and there is no cascade, so configurations are
    // changed through their own entities.
    public Set<ThirdPartyEnrollmentConfiguration> getThirdPartyEnrollmentConfigurations() {
        return thirdPartyEnrollmentConfigurations;
    }
}
