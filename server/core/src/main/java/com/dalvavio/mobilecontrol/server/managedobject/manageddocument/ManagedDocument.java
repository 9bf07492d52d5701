/*
 * Persists a managed object of document kind in its own table, joined to the inherited managed
 * object row under discriminator value 5. It adds a file link, an optional category, three
 * nullable dlp flags and the device groups the document is assigned to. Callers run the named
 * queries below by passing the NQ_ constants. The customer-scoped queries filter through the
 * ManagedObjectCustomerRel link table. The device-group queries match only through the assignment
 * join table and apply no customer filter.
 */
package com.dalvavio.mobilecontrol.server.managedobject.manageddocument;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.util.List;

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

@Entity
@Table(name = "manageddocument")
@DiscriminatorValue("5")
@NamedQueries({

        // NQ_GET returns a row only when the id in param1 belongs to a document linked to the
        // customer id in param2, so a valid id paired with another customer's id gives an empty
        // result, not that customer's document.
        @NamedQuery(name = ManagedDocument.NQ_SELECT_ALL_FOR_CUSTOMER,
                query = "Select this from ManagedDocument this where this.managedObjectId in " +
                        "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1) order by this.name"),
        @NamedQuery(name = ManagedDocument.NQ_GET,
                query = "SELECT this from ManagedDocument this where this.managedObjectId=:param1 " +
                        "and this.managedObjectId in " +
                        "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),
        @NamedQuery(name = ManagedDocument.NQ_GET_BY_NAME_AND_DEVICE_GROUP,
                query = "Select this from ManagedDocument this where this.name=:param1 and :param2 member of this.assignedDeviceGroups"),
        @NamedQuery(name = ManagedDocument.NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER,
                query = "Select distinct(this.category) from ManagedDocument this where this.managedObjectId in " +
                        "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param1)" +
                        " and this.category is not null order by this.category"),
        @NamedQuery(name = ManagedDocument.NQ_SELECT_ALL_FOR_DEVICE_GROUP,
                query = "Select this from ManagedDocument this where :param1 member of this.assignedDeviceGroups"),
        @NamedQuery(name = ManagedDocument.NQ_GET_BY_NAME,
                query = "Select this from ManagedDocument this where this.name=:param1 and this.managedObjectId in " +
                        "(Select rel.id.managedObjectId from ManagedObjectCustomerRel rel where rel.id.customerID=:param2)"),})
public class ManagedDocument extends ManagedObject {

    private static final long serialVersionUID = 1799427488617362370L;

    // Lists all documents linked to the customer id in param1, sorted by name.
    public static final String NQ_SELECT_ALL_FOR_CUSTOMER = "ManagedDocument.select_all_for_customer";
    // Yields each distinct non-null category of one customer's documents in sort order, so
    // documents without a category add nothing to the list.
    public static final String NQ_SELECT_ALL_CATEGORY_FOR_CUSTOMER = "ManagedDocument.select_all_category_for_customer";
    // Finds documents whose assigned groups contain the device group in param1, across all
    // customers.
    public static final String NQ_SELECT_ALL_FOR_DEVICE_GROUP = "ManagedDocument.select_all_for_group";
    public static final String NQ_GET = "ManagedDocument.get";
    // Matches an exact name in param1 within the device group in param2, again without a customer
    // filter.
    public static final String NQ_GET_BY_NAME_AND_DEVICE_GROUP = "ManagedDocument.get_by_name_and_group";

    // Matches an exact name in param1 among the documents of the customer id in param2.
    public static final String NQ_GET_BY_NAME = "ManagedDocument.get_by_name";

    // Optional label of up to 255 characters; null means no category, and such documents are
    // skipped by the category list query.
    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;

    // The cascade set leaves out REMOVE, so deleting a document leaves its MdmFile row in place,
    // while persisting, merging, refreshing or detaching the document carries the file along.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH }, targetEntity = MdmFile.class)
    private MdmFile mdmFile;

    // The three dlp flags are Boolean objects, so each can be true, false or unset; unboxing a
    // null one into a boolean throws NullPointerException.
    @Column(name = "dlptakeoffline")
    private Boolean dlpTakeOffline;

    @Column(name = "dlpshare")
    private Boolean dlpShare;

    @Column(name = "dlpcopycontent")
    private Boolean dlpCopyContent;

    // Owning side of the link to device groups through manageddocdevicegrouprel; the list is
    // loaded lazily on first access, which needs an open persistence context.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "manageddocdevicegrouprel", joinColumns = { @JoinColumn(name = "managedobjectid", referencedColumnName = "managedobjectid") }, inverseJoinColumns = { @JoinColumn(name = "devicegroupid", referencedColumnName = "devicegroupid") } )
    protected List<DeviceGroup> assignedDeviceGroups;

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public MdmFile getMdmFile() {
        return mdmFile;
    }

    public void setMdmFile(final MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }

    public void setDlpTakeOffline(Boolean dlpTakeOffline) {
        this.dlpTakeOffline = dlpTakeOffline;
    }

    public Boolean getDlpTakeOffline() {
        return dlpTakeOffline;
    }

    public void setDlpShare(Boolean dlpShare) {
        this.dlpShare = dlpShare;
    }

    public Boolean getDlpShare() {
        return dlpShare;
    }

    public void setDlpCopyContent(Boolean dlpCopyContent) {
        this.dlpCopyContent = dlpCopyContent;
    }

    public Boolean getDlpCopyContent() {
        return dlpCopyContent;
    }

    // Returns the field itself, so adding or removing groups on a managed entity changes the
    // stored assignment when it is flushed.
    public List<DeviceGroup> getAssignedDeviceGroups() {
        return assignedDeviceGroups;
    }

    // Replaces the whole assignment; the join rows are rewritten to match the new list on flush.
    public void setAssignedDeviceGroups(List<DeviceGroup> assignedDeviceGroups) {
        this.assignedDeviceGroups = assignedDeviceGroups;
    }

    @Override
    public String toString() {
        // Appends only non-null fields, each followed by a separator; mdmFile and the device
        // groups are not printed, so logging never triggers the lazy group load.
        final StringBuilder builder = new StringBuilder();
        builder.append("ManagedDocument [");
        // The parent's text comes first inside the brackets, before this class's fields.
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
