/*
 * Maps one customer row as a JPA entity. It also carries the named JPQL queries that list, count
 * and look up customers, and a map of key/value properties that the customer owns. Callers read
 * and write properties through getPropertyValue, getProperty, setProperty and deleteProperty.
 * These build the map on first write and create each new CustomerProperty already tied to this
 * customer under its key, so the map's cascade saves and deletes properties together with the
 * customer. The customer whose id equals MTA_CUSTOMER_ID is set apart: isMtaCustomer tests for it,
 * and the non-MTA queries skip it by selecting only ids above zero.
 */
package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * This entity stores customer information.
 *
 */
@Entity
@NamedQueries({
        // Name lookup lowercases both sides, so "Sales" and "SALES" find the same customer. The
        // property queries go through CustomerProperty, whose id includes the key, so a customer
        // matches a given key at most once. The not-empty variants skip both empty strings and
        // null values, because SQL does not treat null <> '' as true. The upload-size queries wrap
        // the sum in coalesce, so a customer without files gets 0 instead of null.
        @NamedQuery(
                name = Customer.NQ_COUNT_ALL,
                query = "select COUNT(this.customerId) from Customer this"),
        @NamedQuery(
                name = Customer.NQ_SELECT_ALL,
                query = "select this from Customer this order by this.name asc"),
        @NamedQuery(
                name = Customer.NQ_SELECT_BY_NAME_EQUALS,
                query = "select this from Customer this where lower(this.name)=lower(:param1)"),
        @NamedQuery(
                name = Customer.NQ_SELECT_ALL_NON_MTA,
                query = "select this from Customer this where this.customerId > 0 order by this.name asc"),
        @NamedQuery(
                name = Customer.NQ_SELECT_ALL_BY_PROPERTY,
                query = "select prop.customer from CustomerProperty prop where " +
                "prop.id.propertyKey=:param1 and prop.value=:param2"),
        @NamedQuery(
                name = Customer.NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY,
                query = "select count(this.customerId) from Customer this where " +
                		"this.customerId in (select prop.customer from " +
                		"CustomerProperty prop " +
                         "where prop.id.propertyKey=:param1 and " +
                         "prop.value <> '')"),
        @NamedQuery(
                name = Customer.NQ_GET_ENTITY_VERSION,
                query = "select this.tan from Customer this where this.customerId=:param1"),
        @NamedQuery(
                name = Customer.NQ_SELECT_BY_FINGERPRINT,
                query = "select prop.customer.customerId from CustomerProperty prop where prop.value=:param1 and prop.id.propertyKey like 'nac.cert.fingerprint.%'"),
        @NamedQuery(name = "Customer.countAllByPropertyValue", query = "select count(this.customerId) from Customer this where this.customerId in (select prop.customer from CustomerProperty prop where prop.id.propertyKey=:param1 and prop.value=:param2)"),
        @NamedQuery(name = "Customer.selectAllByPropertyNotEmpty", query = "select prop.customer from CustomerProperty prop where prop.id.propertyKey=:param1 and prop.value <> ''"),
        @NamedQuery(name = "Customer.selectByPropKeyAndLikePropValue", query = "select cp.customer from CustomerProperty cp where cp.id.propertyKey=:param1 and cp.value like :param2"),
        // Columns of selectAllNonMtaExtended: id, name, disabled, validUntil, licences, advanced, android, ios, winphone, user management mode, all devices, windesktop (sums are null without devices).
        @NamedQuery(name = "Customer.selectAllNonMtaExtended", query = "select c.customerId, c.name, c.disabled, c.validUntil, c.smcLicenses, c.advancedLicense, (select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.os.OsPlatform.android then 1 else 0 end) from Device d left join d.deviceGroup dg where dg.customer=c), (select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.os.OsPlatform.ios then 1 else 0 end) from Device d left join d.deviceGroup dg where dg.customer=c), (select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.os.OsPlatform.windowsphone then 1 else 0 end) from Device d left join d.deviceGroup dg where dg.customer=c), (select prop.value from CustomerProperty prop where prop.customer=c and prop.id.propertyKey='general.usermanagement.mode'), (select count(d) from Device d left join d.deviceGroup dg where dg.customer=c), (select sum(case when d.os.platform=com.dalvavio.mobilecontrol.server.os.OsPlatform.windowsdesktop then 1 else 0 end) from Device d left join d.deviceGroup dg where dg.customer=c) from Customer c where c.customerId > 0 group by c.customerId, c.name, c.disabled, c.validUntil, c.smcLicenses, c.advancedLicense order by c.name asc"),
        // Bytes of the uploaded app and document files of the customer.
        @NamedQuery(name = "Customer.selectAppUploadFileSizeAndroid", query = "select coalesce(sum(f.size), 0L) from App app join app.mdmFiles f where app.appType=com.dalvavio.mobilecontrol.server.managedobject.app.AppType.androidFile and app.customer.customerId=:customerId"),
        @NamedQuery(name = "Customer.selectAppUploadFileSizeIos", query = "select coalesce(sum(f.size), 0L) from App app join app.mdmFiles f where app.appType=com.dalvavio.mobilecontrol.server.managedobject.app.AppType.iosFile and app.customer.customerId=:customerId"),
        @NamedQuery(name = "Customer.selectDocUploadFileSize", query = "select coalesce(sum(f.size), 0L) from ManagedDocument doc join doc.mdmFile f where doc.customer.customerId=:customerId"),
        // Drops the stored APNS certificate expiry dates, so the push connection reads them from the certificates again.
        @NamedQuery(name = "Customer.deleteAllExpiryDateProperties", query = "delete from CustomerProperty p where p.id.propertyKey='APNS expiry date'")
})
@Table(name = "customer",
	uniqueConstraints={
		@UniqueConstraint(columnNames="name")
		})

public class Customer extends Base {
    private static final long serialVersionUID = 7169432977025208655L;


    // isMtaCustomer compares against this id. NQ_SELECT_ALL_NON_MTA and selectAllNonMtaExtended
    // leave it out by keeping only ids greater than zero, which would also leave out any negative
    // id.
    public static final Long MTA_CUSTOMER_ID = 0L;

    // The annotation above refers to these constants, so a query's name and its lookups stay in
    // step. Queries declared with a literal name, such as Customer.countAllByPropertyValue, have
    // no constant here and must be looked up by that exact string.
    public static final String NQ_SELECT_ALL = "Customer.selectAllCustomers";
    public static final String NQ_COUNT_ALL = "Customer.countAllCustomers";
    public static final String NQ_SELECT_BY_NAME_EQUALS = "Customer.selectCustomerByNameEquals";
    public static final String NQ_SELECT_ALL_NON_MTA = "Customer.selectAllNonMta";
    // Reads only the tan value that toString also prints, for one customer id, without loading the
    // whole entity or its collections.
    public static final String NQ_GET_ENTITY_VERSION =  "Customer.getEntityVersion";
    public static final String NQ_SELECT_ALL_BY_PROPERTY =  "Customer.selectAllByProperty";
    public static final String NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY =  "Customer.countAllByPropertyNotEmpty";
    // Yields customer ids, not entities, for any property whose key starts with
    // nac.cert.fingerprint. and whose value equals param1. One customer holding the same value
    // under several such keys comes back more than once.
    public static final String NQ_SELECT_BY_FINGERPRINT = "Customer.selectByFingerprint";
    


    // Assigned by the database identity column when the row is inserted, so it is null on a new,
    // unsaved customer. isMtaCustomer then returns false.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "customerid")
    private Long customerId;


    // Boxed, but the column is not nullable, so a new customer needs a value before it is
    // inserted. toString prints it even when it is null.
    @Column(name = "disabled", nullable = false)
    private Boolean disabled;


    /**
     * An external ID of the customer.
     */
    @Column(name = "externalid", nullable = false, length = 100)
    private String externalId;


    /**
     * The name of the customer.
     *
     * Must be unique
     */
    @Column(name = "name", nullable = false, length = 100, unique=true)
    @Size(max=100)
    @NotNull
    private String name;
    
    /**
     * The description of the customer.
     */
    @Column(name = "description", nullable = false)
    @Size(max=500)
    private String description;


    /**
     * The properties of this customer, keyed by property key.
     *
     */
    @OneToMany(
        mappedBy = "customer",
        fetch=FetchType.LAZY,
        orphanRemoval=true,
        cascade=CascadeType.ALL)
    @MapKeyColumn(
            name="propertykey")
    private Map<String,CustomerProperty> customerProperties;


    // Removing an entry from this list deletes that user at flush because of orphanRemoval. No
    // cascade is declared, so persisting the customer does not persist new users added here.
    // userCertificates, internalUserGroups, managedObjects and appReputations below are mapped the
    // same way, and the last three are ordered by name when loaded.
    @OneToMany(
            mappedBy = "customer",
            fetch=FetchType.LAZY,
            orphanRemoval=true)
    private List<MdmUser> mdmUsers;

    /**
     * The device groups assigned to this customer.
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
    private List<DeviceGroup> deviceGroups;

    /**
     * Users of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,
            orphanRemoval=true,
            cascade={ CascadeType.PERSIST, CascadeType.REMOVE})
    private List<User> users;

    /**
     * User Certificates of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,
    		orphanRemoval=true)
    private List<UserCertificate> userCertificates;



    /**
     * Compliance Policies of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,orphanRemoval=true,
            cascade={ CascadeType.PERSIST, CascadeType.REMOVE})
    private List<ComplianceCriteriaSet> complianceCriteriaSets;


    /**
     * InternalUserGroups of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,
            orphanRemoval=true)
    @OrderBy("name ASC")
    private List<InternalUserGroup> internalUserGroups;

    /**
     * ManagedObjects of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,orphanRemoval=true)
    @OrderBy("name ASC")
    private List<ManagedObject> managedObjects;
    
    /**
     * AppReputations of this customer
     */
    @OneToMany(mappedBy = "customer", fetch=FetchType.LAZY,orphanRemoval=true)
    @OrderBy("name ASC")
    private List<AppReputation> appReputations;

    /**
     * The date until which this customer is valid.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validuntil", nullable = true)
    private Date validUntil;

    /**
     * Smart Mobile Control licenses.
     *
     */
    @Column(name = "smclicenses", nullable = true)
    private Long smcLicenses;
    
    /**
     * Dalvavio Mobile Control Advanced
     * 
     * Boolean value to determine if the client has the license for advanced Mobile Control features
     */
    @Column(name = "advancedlicense", nullable = true)
    private Boolean advancedLicense = false;


    //-------------------------------------------------------
    //   Property magic
    //-------------------------------------------------------

    /**
     * Get the value of the property with the given key.
     *
     * @param propKey
     * @return the property value or <code>null</code>
     */
    @Transient
    public String getPropertyValue(String propKey){
        // A new customer that never had a property set has no map, so every key yields null here
        // instead of throwing.
        if(customerProperties==null){
            return null;
        }

        // Exact, case-sensitive key match; a key that is not present gives null.
        CustomerProperty prop = customerProperties.get(propKey);

        if(prop==null){
            return null;

        }else{
            // May itself be null when the property exists but was stored without a value, so a
            // null result does not prove the key is absent; getProperty tells the two cases apart.
            return prop.getValue();
        }
    }

    /**
     * Get the property with the given key.
     *
     * @param propKey
     * @return the property or <code>null</code>
     */
    @Transient
    public CustomerProperty getProperty(String propKey){
        // Same lookup as getPropertyValue, but returns the entity itself, so a caller can read its
        // type or change it in place.
        if(customerProperties==null){
            return null;
        }

        CustomerProperty prop = customerProperties.get(propKey);

        if(prop==null){
            return null;

        }else{
            return prop;
        }
    }

    /**
     * Set a property.
     *
     * @param propKey
     * @param propValue
     */
    @Transient
    public void setProperty(String propKey, String propValue){
        // The map is only created when missing. On a loaded customer the provider's map is kept,
        // so its change tracking still sees the new entry.
        if(customerProperties==null){
            customerProperties = new HashMap<String,CustomerProperty>();
        }

        CustomerProperty prop = customerProperties.get(propKey);

        // An existing property keeps its type and only its value changes. For example, a key first
        // stored with type x and later set through this overload stays type x.
        if(prop!=null){
            prop.setValue(propValue);

        }else{
            // The customer is set before the key. setPropertyKey creates the embedded id on
            // demand, and @MapsId fills the id's customer part from the customer when the property
            // is persisted.
            prop = new CustomerProperty();
            prop.setCustomer(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            // New properties made through this overload always get the internal type; the
            // three-argument overload sets any other type.
            prop.setType(CustomerPropertyType.internal);

            // Putting the property into the map is what lets CascadeType.ALL insert it with the
            // customer. The map key equals the property key, which @MapKeyColumn reads back from
            // the propertykey column on load.
            customerProperties.put(propKey, prop);
        }
    }

    /**
     * Set a property.
     *
     * @param propKey
     * @param propValue
     * @param type
     */
    @Transient
    public void setProperty(String propKey, String propValue, CustomerPropertyType type){
        if(customerProperties==null){
            customerProperties = new HashMap<String,CustomerProperty>();
        }

        CustomerProperty prop = customerProperties.get(propKey);

        // As in the two-argument setter, type is applied only to a new property, so passing a
        // different type for an existing key leaves the stored type unchanged.
        if(prop!=null){
            prop.setValue(propValue);

        }else{
            prop = new CustomerProperty();
            prop.setCustomer(this);
            prop.setValue(propValue);
            prop.setPropertyKey(propKey);
            // A null type is stored as null, and NQ_SELECT_ALL_VALUE_BY_TYPE then matches it for
            // no type value.
            prop.setType(type);

            customerProperties.put(propKey, prop);
        }
    }


    /**
     * Remove a property.
     * @param propKey
     */
    @Transient
    public void deleteProperty(String propKey){
        if(customerProperties==null){
            customerProperties = new HashMap<String,CustomerProperty>();
        }

        // Removing the entry orphans the property, so orphanRemoval deletes its row at the next
        // flush. An absent key changes nothing.
        customerProperties.remove(propKey);
    }




    //-------------------------------------------------------
    //  Getters and setters
    //-------------------------------------------------------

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

    // Returns the live map: entries removed through it are deleted as with deleteProperty. Entries
    // put in directly must already carry this customer and a key equal to the map key.
    public Map<String, CustomerProperty> getCustomerProperties() {
        return customerProperties;
    }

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

    // Device groups cascade only on persist, so removing the customer does not remove them, and
    // dropping one from this list does not delete it.
    public List<DeviceGroup> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(List<DeviceGroup> deviceGroups) {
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


    public List<UserCertificate> getUserCertificates() {
		return userCertificates;
	}

	public void setUserCertificates(List<UserCertificate> userCertificates) {
		this.userCertificates = userCertificates;
	}



	// Compliance criteria sets, like users, are saved and removed with the customer and deleted
	// when dropped from the list.
	public List<ComplianceCriteriaSet> getComplianceCriteriaSets() {
		return complianceCriteriaSets;
	}

	public void setComplianceCriteriaSets(
			List<ComplianceCriteriaSet> complianceCriteriaSets) {
		this.complianceCriteriaSets = complianceCriteriaSets;
	}



	public List<MdmUser> getMdmUsers() {
        return mdmUsers;
    }

    public void setMdmUsers(List<MdmUser> mdmUsers) {
        this.mdmUsers = mdmUsers;
    }

    public List<InternalUserGroup> getInternalUserGroups() {
        return internalUserGroups;
    }

    public void setInternalUserGroups(List<InternalUserGroup> internalUserGroups) {
        this.internalUserGroups = internalUserGroups;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    @Transient
    public boolean isMtaCustomer(){
        // Long.equals is false for a null id, so an unsaved customer is never reported as the MTA
        // customer.
        return MTA_CUSTOMER_ID.equals(this.customerId);
    }




	// Optional fields are left out when null, while disabled and tan are always printed. No
	// property map or child collection is read, so building the text does not trigger lazy
	// loading.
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
			builder.append(name);
			builder.append(", ");
		}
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
		if (advancedLicense != null) {
		    builder.append(", advancedLicense=");
		    builder.append(advancedLicense);
		}
		if (description != null) {
            builder.append(", description=");
            builder.append(description);
        }
		builder.append("]");
		return builder.toString();
	}

	public List<ManagedObject> getManagedObjects() {
        return managedObjects;
    }

    public void setManagedObjects(List<ManagedObject> managedObjects) {
        this.managedObjects = managedObjects;
    }

    // A loaded row may hold null in the nullable column even though the field starts as false, so
    // null is turned into false here. toString reads the field and can still show null.
    public Boolean getAdvancedLicense() {
        if(advancedLicense == null){
            return false;
        }
        return advancedLicense;
    }

    public void setAdvancedLicense(Boolean advancedLicense) {
        this.advancedLicense = advancedLicense;
    }

    public List<AppReputation> getAppReputations() {
        return appReputations;
    }

    public void setAppReputations(List<AppReputation> appReputations) {
        this.appReputations = appReputations;
    }
}
