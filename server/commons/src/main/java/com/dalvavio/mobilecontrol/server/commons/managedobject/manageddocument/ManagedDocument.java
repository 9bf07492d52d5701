/*
 * Maps a document managed object to the manageddocument table as a subtype of ManagedObject. It
 * adds an optional category, a link to its stored file, three nullable DLP flags and a lazily
 * loaded set of assigned device groups. The named queries scope reads either by customer, through
 * ManagedObjectCustomerRel, or by device group membership. Callers pass the name constants to
 * createNamedQuery and must bind the parameters under the names each query uses: param1, param2 or
 * customerIdList.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * Rows of this subtype carry discriminator value 5, the same value ManagedDocumentRevision uses in
 * its own hierarchy.
 */
@Entity
@Table(name = "manageddocument")
@DiscriminatorValue("5")
@NamedQueries({
        // The customer queries keep a document only if its id appears in ManagedObjectCustomerRel
        // for that customer, so a document without that row is invisible to them. NQ_GET needs
        // both the id and the customer, and an id belonging to another customer returns no row.
        // The device-group queries check only membership, not the customer. For example, category
        // rows HR, null, HR and Finance give Finance, HR.
        @NamedQuery(
                name = ManagedDocument.NQ_SELECT_ALL_FOR_CUSTOMER,
                query = "Select this from ManagedDocument this where this.managedObjectId " +
                        "in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) " +
                        "order by this.name"
        ),
        @NamedQuery(
                name = ManagedDocument.NQ_GET,
                query = "SELECT this from ManagedDocument this " +
                        "where this.managedObjectId=:param1 and this.managedObjectId " +
                        "in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"
        ),
        @NamedQuery(
                name = ManagedDocument.NQ_GET_BY_NAME_AND_DEVICE_GROUP,
                query = "Select this from ManagedDocument this where this.name=:param1 and :param2 member of this.assignedDeviceGroups"
        ),
        @NamedQuery(
                name = ManagedDocument.NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER,
                query = "Select distinct(this.category) from ManagedDocument this where this.managedObjectId in " +
                        "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) " +
                        "and this.category is not null order by this.category"
        ),
        @NamedQuery(
                name = ManagedDocument.NQ_SELECT_ALL_FOR_DEVICE_GROUP,
                query = "Select this from ManagedDocument this where :param1 member of this.assignedDeviceGroups"
        ),
        @NamedQuery(
                name = ManagedDocument.NQ_GET_BY_NAME,
                query = "Select this from ManagedDocument this where this.name=:param1 and this.managedObjectId " +
                        "in (Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"
        ),
        @NamedQuery(name = ManagedDocument.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST, query = "DELETE FROM ManagedDocument mo WHERE mo.customer.customerId IN :customerIdList")

})
public class ManagedDocument extends ManagedObject {

    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "ManagedDocument.select_all_for_customer";

    public static final String NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER = "ManagedDocument.select_all_category_for_customer";

    public static final String NQ_SELECT_ALL_FOR_DEVICE_GROUP = "ManagedDocument.select_all_for_group";
    public static final String NQ_GET = "ManagedDocument.get";
    public static final String NQ_GET_BY_NAME_AND_DEVICE_GROUP = "ManagedDocument.get_by_name_and_group";
    // ManagedDocumentDAO.listByName binds this query with the name and the customer of the
    // document being saved, to find name clashes within one customer.
    public static final String NQ_GET_BY_NAME = "ManagedDocument.get_by_name";

    // A bulk JPQL delete, so it skips JPA cascades and does not update entities already loaded in
    // the entity manager.
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST = "ManagedDocument.deleteByCustomerIdList";

    private static final long serialVersionUID = 1799427488617362370L;

    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    // REMOVE is not cascaded, so removing a document leaves its file in place, while persist,
    // merge, detach and refresh carry over to the file.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // The DLP flags are Boolean wrappers, so each is true, false or null.
    @Column(name = "dlptakeoffline")
    private Boolean dlpTakeOffline;

    @Column(name = "dlpshare")
    private Boolean dlpShare;

    @Column(name = "dlpcopycontent")
    private Boolean dlpCopyContent;

    // Each link is a managedobjectid and devicegroupid pair in manageddocdevicegrouprel, and the
    // set loads on first access.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "manageddocdevicegrouprel",
            joinColumns = @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid"),
            inverseJoinColumns = @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid")
    )
    protected Set<DeviceGroup> assignedDeviceGroups;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public Boolean getDlpTakeOffline() {
        return dlpTakeOffline;
    }

    public void setDlpTakeOffline(Boolean dlpTakeOffline) {
        this.dlpTakeOffline = dlpTakeOffline;
    }

    public Boolean getDlpShare() {
        return dlpShare;
    }

    public void setDlpShare(Boolean dlpShare) {
        this.dlpShare = dlpShare;
    }

    public Boolean getDlpCopyContent() {
        return dlpCopyContent;
    }

    public void setDlpCopyContent(Boolean dlpCopyContent) {
        this.dlpCopyContent = dlpCopyContent;
    }

    public Set<DeviceGroup> getAssignedDeviceGroups() {
        return assignedDeviceGroups;
    }

    public void setAssignedDeviceGroups(Set<DeviceGroup> assignedDeviceGroups) {
        this.assignedDeviceGroups = assignedDeviceGroups;
    }

    // Appends only the non-null fields, each followed by a comma and space except dlpCopyContent.
    // For example, category HR with all flags null gives ManagedDocument [<base>category=HR, ].
    // The file and device groups are never printed.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ManagedDocument [");
        builder.append(super.toString());

        if (category != null) {
            builder.append("category=");
            builder.append(category);
            builder.append(", ");
        }

        if (dlpTakeOffline != null) {
            builder.append("dlpTakeOffline=");
            builder.append(dlpTakeOffline);
            builder.append(", ");
        }

        if (dlpShare != null) {
            builder.append("dlpShare=");
            builder.append(dlpShare);
            builder.append(", ");
        }

        if (dlpCopyContent != null) {
            builder.append("dlpCopyContent=");
            builder.append(dlpCopyContent);
        }

        builder.append("]");
        return builder.toString();
    }

}
