/*
 * Maps the join table that links an app revision to an MDM file and carries the JPQL bulk deletes
 * that clear those links. Callers run the deletes by name through the constants below. Each delete
 * matches link rows on the revision id held in the embedded key. Each removes link rows only and
 * leaves the revision and file rows in place. Because these are bulk JPQL deletes, JPA cascades
 * and entity listeners do not run for the rows they remove.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Each query takes its name from a constant declared in the class, so the name string is written
 * once and callers using the constant stay in step with the annotation.
 */
@NamedQueries({
        // A subquery first resolves every revision owned by the customer bound to :customerId, so
        // one statement drops the links of all of that customer's revisions.
        @NamedQuery(
                name = AppRevisionMdmFileRel.NQ_DELETE_BY_CUSTOMER_ID,
                query = "DELETE FROM AppRevisionMdmFileRel fileRel WHERE fileRel.id.managedObjectRevisionId IN " +
                        "(SELECT theAppRevision.managedObjectRevisionId " +
                        "FROM ManagedObjectRevision theAppRevision " +
                        "WHERE theAppRevision.customer.customerId=:customerId" +
                        ")"
        ),
        @NamedQuery(
                name = AppRevisionMdmFileRel.NQ_DELETE_MDMFILEREL_OF_UNUSED_REVISIONS,
                query = "DELETE FROM AppRevisionMdmFileRel mfRelToDelete " +
                        "WHERE mfRelToDelete.id.managedObjectRevisionId IN " +
                        "(SELECT revToDelete.managedObjectRevisionId " +
                        "FROM ManagedObjectRevision revToDelete " +
                        "WHERE revToDelete.revision <> " +
                        "( SELECT MAX(revMax.revision) " +
                        "FROM ManagedObjectRevision revMax " +
                        "WHERE revMax.managedObjectId=revToDelete.managedObjectId " +
                        ") " +
                        "AND NOT EXISTS " +
                        "( SELECT t.managedObjectRevision.managedObjectRevisionId " +
                        "FROM Transition t " +
                        "WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId " +
                        ") " +
                        "AND NOT EXISTS " +
                        "( SELECT aao.active.managedObjectRevisionId " +
                        "FROM ActiveAssignedObject aao " +
                        "WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId " +
                        ") " +
                        "AND revToDelete.managedObjectId IN " +
                        "( SELECT mo.managedObjectId " +
                        "FROM ManagedObject mo " +
                        ") " + 
                        "OR NOT EXISTS " +
                        "( SELECT t.managedObjectRevision.managedObjectRevisionId " +
                        "FROM Transition t " +
                        "WHERE revToDelete.managedObjectRevisionId=t.managedObjectRevision.managedObjectRevisionId " +
                        ") " +
                        "AND NOT EXISTS " +
                        "( SELECT aao.active.managedObjectRevisionId " +
                        "FROM ActiveAssignedObject aao " +
                        "WHERE revToDelete.managedObjectRevisionId=aao.active.managedObjectRevisionId " +
                        ") " +
                        "AND (revToDelete.managedObjectId NOT IN " +
                        "( SELECT mo.managedObjectId " +
                        "FROM ManagedObject mo " +
                        ") " +
                        "OR revToDelete.managedObjectId IS NULL) " +
                        ")"
        ),
        @NamedQuery(
                name = AppRevisionMdmFileRel.NQ_DELETE_MDMFILEREL_BY_REVISIONIDS,
                query = "DELETE FROM AppRevisionMdmFileRel mfRelToDelete " +
                        "WHERE mfRelToDelete.id.managedObjectRevisionId IN :param1"
        ),
        @NamedQuery(
                name = AppRevisionMdmFileRel.NQ_DELETE_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM AppRevisionMdmFileRel fileRel WHERE fileRel.id.managedObjectRevisionId IN " +
                        "(SELECT theAppRevision.managedObjectRevisionId " +
                        "FROM ManagedObjectRevision theAppRevision " +
                        "WHERE theAppRevision.customer.customerId IN :customerIdList" +
                        ")"
        )
})
@Entity
@Table(name = "apprevisionmdmfilerel")
public class AppRevisionMdmFileRel implements Serializable {
	private static final long serialVersionUID = -7968534512365952236L;
	
	public static final String NQ_DELETE_BY_CUSTOMER_ID = "AppRevisionMdmFileRel.deleteByCustomerId";
	// In this query AND binds tighter than OR, so a link is deleted when its revision fits either
	// of two groups. In the first group, the revision is not the highest revision number of its
	// managed object, no Transition or ActiveAssignedObject points at it, and its object still
	// exists in ManagedObject. In the second group, no Transition or ActiveAssignedObject points
	// at it, and its object id is null or missing from ManagedObject. For example, take an
	// existing object with revisions 1, 2 and 3, where only 2 is in a transition: only revision 1
	// loses its links.
	public static final String NQ_DELETE_MDMFILEREL_OF_UNUSED_REVISIONS = "ManagedObjectRevision.delete_mdmfilerel_of_unused_revisions";
	// :param1 is bound to a collection of revision ids, and only the links of exactly those
	// revisions are removed.
	public static final String NQ_DELETE_MDMFILEREL_BY_REVISIONIDS = "ManagedObjectRevision.delete_mdmfilerel_by_revisionids";
	// Same as the single-customer delete, but :customerIdList takes a collection, so links for
	// several customers go in one statement.
	public static final String NQ_DELETE_BY_CUSTOMER_ID_LIST = "AppRevisionMdmFileRel.deleteByCustomerIdList";

    // The queries reach the revision through this key as id.managedObjectRevisionId, so renaming
    // that key field means changing all four query strings.
    @EmbeddedId
    private AppRevisionMdmFileRelPK id;

    // JPA needs a public no-argument constructor to create instances when it loads rows.
    public AppRevisionMdmFileRel() {
    }

    public void setId(AppRevisionMdmFileRelPK id) {
        this.id = id;
    }

    public AppRevisionMdmFileRelPK getId() {
        return id;
    }
}
