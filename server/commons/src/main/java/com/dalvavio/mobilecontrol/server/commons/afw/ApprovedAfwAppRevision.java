/*
 * A persisted revision of an approved app that stores the app's product id next to whatever the
 * ManagedObjectRevision base copies from the app. The product id is copied once, when the revision
 * is built, so later changes to the app do not reach an existing revision.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * Snapshot of an approved managed Google Play app, the revision a transition installs.
 */
@Entity
@Table(name = "approvedafwapprevision")
@DiscriminatorValue("7")
public class ApprovedAfwAppRevision extends ManagedObjectRevision {

    private static final long serialVersionUID = 1L;

    /**
     * Limited to 255 characters by validation. The no-argument constructor leaves it null until
     * setProductId runs.
     */
    @Column(name = "productid")
    @Size(max = 255)
    private String productId;

    /**
     * JPA needs a no-argument constructor to load rows.
     */
    public ApprovedAfwAppRevision() {
    }

    /**
     * The base class copies its part first, then the product id is read. A null app fails here
     * with a NullPointerException at the latest.
     */
    public ApprovedAfwAppRevision(final ApprovedAfwApp app) {
        super(app);
        productId = app.getProductId();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
