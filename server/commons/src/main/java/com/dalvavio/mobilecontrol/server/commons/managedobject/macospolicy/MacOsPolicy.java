/*
 * JPA entity for a macOS policy: a managed object whose payload lives in one MdmFile and which
 * carries a policy identifier and type. The named queries scope reads by customer, either through
 * the assignments in ManagedObjectCustomerRel or through the owning customer field. The registered
 * MacOsPolicyListener takes part in its persist and update lifecycle. The platform is always
 * macos, whatever is stored.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Stored as the "10" subtype of ManagedObject in table macospolicy. The discriminator must
 * stay distinct from the other subtypes' values, such as "3" for WindowsPhoneProfile.
 */
@Entity
@EntityListeners(MacOsPolicyListener.class)
@DiscriminatorValue("10")
@Table(name = "macospolicy")
@NamedQueries({
        // param1 is the customer id; the left fetch join loads the file in the same query and
        // still returns policies without one; results are ordered by name.
        @NamedQuery(name = MacOsPolicy.NQ_SELECT_ALL_FOR_CUSTOMER,
                query = "SELECT this FROM MacOsPolicy this " + "LEFT JOIN FETCH this.mdmFile WHERE "
                        + "this.managedObjectId in (SELECT rel.id.managedObjectId FROM ManagedObjectCustomerRel rel WHERE rel.id.customerID=:param1) ORDER BY this.name"),
        @NamedQuery(name = MacOsPolicy.NQ_GET,
                query = "SELECT this From MacOsPolicy this where this.managedObjectId=:param1 AND "
                        + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = MacOsPolicy.NQ_GET_OWNED,
                query = "SELECT this From MacOsPolicy this where this.managedObjectId=:param1 AND "
                        + "this.customer.customerId=:param2"),
        @NamedQuery(name = MacOsPolicy.NQ_GET_BY_NAME_VERSION,
                query = "SELECT this From MacOsPolicy this where this.name=:param1 AND this.version=:param2 AND "
                        + "this.managedObjectId in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param3)"),
        @NamedQuery(name = MacOsPolicy.NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE,
                query = "select distinct this.customer from CustomerProperty this where this.id.propertyKey like :param1 "
                        + "and this.value=:param2"),
        @NamedQuery(name = MacOsPolicy.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM MacOsPolicy mo WHERE mo.customer.customerId IN :customerIdList")})
public class MacOsPolicy extends ManagedObject implements IsProfile {

    private static final long serialVersionUID = 1L;

    public static final String NQ_SELECT_ALL_FOR_CUSTOMER =
            "MacOsPolicy.select_all_for_customer";
    // Finds the policy with id param1 only if it is assigned to customer param2, while
    // NQ_GET_OWNED requires param2 to be its owning customer.
    public static final String NQ_GET = "MacOsPolicy.get";
    // Name param1 plus version param2 among the policies assigned to customer param3; the DAO uses
    // it to reject a duplicate name and version.
    public static final String NQ_GET_BY_NAME_VERSION =
            "MacOsPolicy.get_by_name_version";
    public static final String NQ_GET_OWNED = "MacOsPolicy.get_owned";

    // Queries CustomerProperty rather than policies: it returns each customer once whose property
    // key matches the LIKE pattern param1 and whose value equals param2.
    public static final String NQ_SELECT_ALL_CUSTOMERS_USING_PROPKEY_LIKE =
            "MacOsPolicy.select_all_customers_using_propkey_like";

    // A bulk JPQL delete of all policies owned by the listed customers; as a bulk operation it
    // skips entity listeners and cascades.
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST =
            "MacOsPolicy.deleteByCustomerIdList";

    // The cascade has no REMOVE, so persisting or merging a policy carries over to its file, but
    // removing the policy leaves the file row in place.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH,
            CascadeType.MERGE, CascadeType.REFRESH},
            targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    @Column(name = "macospolicyidentifier")
    private String macOsPolicyIdentifier;

    @Enumerated(EnumType.STRING)
    @Column(name = "macospolicytype")
    private MacOsPolicyType macOsPolicyType;

    // Setting the type here means every instance, including ones JPA creates when loading, starts
    // as macosPolicy.
    public MacOsPolicy() {
        setManagedObjectType(ManagedObjectType.macosPolicy);
    }

    @Override
    public MdmFile getMdmFile() {
        return mdmFile;
    }

    @Override
    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public String getMacOsPolicyIdentifier() {
        return macOsPolicyIdentifier;
    }

    public void setMacOsPolicyIdentifier(String macOsPolicyIdentifier) {
        this.macOsPolicyIdentifier = macOsPolicyIdentifier;
    }

    public MacOsPolicyType getMacOsPolicyType() {
        return macOsPolicyType;
    }

    public void setMacOsPolicyType(MacOsPolicyType macOsPolicyType) {
        this.macOsPolicyType = macOsPolicyType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MacOsPolicy [");
        builder.append(super.toString());
        // Prints only the file id, and only when a file is set.
        if (mdmFile != null) {
            builder.append("mdmFileId=");
            builder.append(mdmFile.getMdmFileId());
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.macos;
    }
}
