/*
 * JPA entity for an Android app approved in the enterprise store for one customer, stored in its
 * own table under discriminator 7 of the managed-object hierarchy. Named queries list a customer's
 * apps by name, collect product ids, fetch one app by id within a customer, and bulk-delete by a
 * list of customer ids. Other named queries offer LIKE-based suggestions for category and page
 * values. The customer and id accessors use fields inherited from ManagedObject, and the platform
 * is always Android.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The application imported from the enterprise app store.
 */
@Entity
@Table(name = "approvedafwapp")
@DiscriminatorValue("7")
@NamedQueries({
        // Results come back ordered by name ascending, and both DAO listing methods return this
        // order unchanged.
        @NamedQuery(name = ApprovedAfwApp.NQ_SELECT_ALL_BY_CUSTOMER,
                query = "SELECT this FROM ApprovedAfwApp this WHERE this.customer.customerId=:customerId"
                        + " order by this.name asc"),
        @NamedQuery(name = ApprovedAfwApp.NQ_SELECT_APP_CATEGROY_SUGGESTION,
                query = "SELECT DISTINCT this.category"
                        + " FROM ApprovedAfwApp this"
                        + " WHERE this.customer.customerId = :customerId"
                        + " AND this.category IS NOT NULL"
                        + " AND this.category <> ''"
                        + " AND this.category LIKE :query"),
        @NamedQuery(name = ApprovedAfwApp.NQ_SELECT_APP_PAGE_SUGGESTION,
                query = "SELECT DISTINCT this.page"
                        + " FROM ApprovedAfwApp this"
                        + " WHERE this.customer.customerId = :customerId"
                        + " AND this.category IS NOT NULL"
                        + " AND this.page <> ''"
                        + " AND this.page LIKE :query"),
        @NamedQuery(name = ApprovedAfwApp.NQ_SELECT_ALL_PRODUCT_IDS_BY_CUSTOMER,
                query = "SELECT this.productId FROM ApprovedAfwApp this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = ApprovedAfwApp.NQ_GET_BY_ID,
                query = "SELECT this From ApprovedAfwApp this"
                         + " where this.managedObjectId=:param1"
                         + " and this.customer.customerId=:customerId"),
        @NamedQuery(name = ApprovedAfwApp.NQ_DELETE_MO_BY_CUSTOMER_ID_LIST,
                query = "DELETE FROM ApprovedAfwApp mo WHERE mo.customer.customerId IN :customerIdList")})
public class ApprovedAfwApp extends ManagedObject implements HasId, HasOwner {

    private static final long serialVersionUID = 7662545402496444838L;

    // Expects param1 (the managed object id) and customerId, so an id that belongs to another
    // customer yields no row.
    public static final String NQ_GET_BY_ID = "ApprovedAfwApp.getById";

    public static final String NQ_SELECT_ALL_BY_CUSTOMER = "ApprovedAfwApp.selectAllByCustomer";

    // Returns the distinct, non-null, non-empty categories of one customer that match the LIKE
    // pattern in query; callers supply any wildcards.
    public static final String NQ_SELECT_APP_CATEGROY_SUGGESTION = "ApprovedAfwApp.selectCategorySuggestion";

    // Returns the distinct, non-empty pages of one customer that match the LIKE pattern in query.
    public static final String NQ_SELECT_APP_PAGE_SUGGESTION = "ApprovedAfwApp.selectPageSuggestion";

    // Returns only the productId strings of a customer's apps, not the entities.
    public static final String NQ_SELECT_ALL_PRODUCT_IDS_BY_CUSTOMER = "ApprovedAfwApp.selectAllProductIdsByCustomer";

    // A bulk JPQL delete over a customerIdList collection parameter. As a query, it does not go
    // through the DAO's delete or its revision handling.
    public static final String NQ_DELETE_MO_BY_CUSTOMER_ID_LIST = "ApprovedAfwApp.deleteByCustomerIdList";

    // A required store product identifier of at most 255 characters, enforced by both bean
    // validation and the column definition.
    @Column(nullable = false, name = "productid", length = 255)
    @Size(max = 255)
    @NotNull
    private String productId;

    // A required pricing value of up to 50 characters.
    @Column(name = "productpricing", nullable = false, length = 50)
    @Size(max = 50)
    @NotNull
    private String productPricing;

    @Column(name = "detailsurl", length = 255)
    @Size(max = 255)
    private String detailsUrl;

    @Column(name = "workdetailsurl", length = 255)
    @Size(max = 255)
    private String workDetailsUrl;

    // Feeds the category suggestion query, which skips null and empty values.
    @Column(name = "category", nullable = false, length = 255)
    @Size(max = 255)
    private String category;

    // Required; the page suggestion query skips empty values.
    @Column(name = "page", nullable = false, length = 255)
    @Size(max = 255)
    @NotNull
    private String page;

    // Optional, and printed last in toString without a trailing separator.
    @Column(name = "distributionChannel", length = 255)
    @Size(max = 255)
    private String distributionChannel;

    // customer is inherited from ManagedObject; these overrides satisfy HasOwner.
    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    /**
     * @return the productPricing
     */
    public String getProductPricing() {
        return productPricing;
    }

    /**
     * @param productPricing the productPricing to set
     */
    public void setProductPricing(final String productPricing) {
        this.productPricing = productPricing;
    }

    /**
     * @return the detailsUrl
     */
    public String getDetailsUrl() {
        return detailsUrl;
    }

    /**
     * @param detailsUrl the detailsUrl to set
     */
    public void setDetailsUrl(final String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    /**
     * @return the workDetailsUrl
     */
    public String getWorkDetailsUrl() {
        return workDetailsUrl;
    }

    /**
     * @param workDetailsUrl the workDetailsUrl to set
     */
    public void setWorkDetailsUrl(final String workDetailsUrl) {
        this.workDetailsUrl = workDetailsUrl;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * @return the page
     */
    public String getPage() {
        return page;
    }

    /**
     * @param page the page to set
     */
    public void setPage(final String page) {
        this.page = page;
    }

    /**
     * @return the productId
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @param productId the productId to set
     */
    public void setProductId(final String productId) {
        this.productId = productId;
    }

    // The HasId identifier is the inherited managedObjectId, and the DAO's save treats a null
    // value as a new entity.
    @Override
    public Object getId() {
        return managedObjectId;
    }

    public String getDistributionChannel() {
        return distributionChannel;
    }

    public void setDistributionChannel(final String distributionChannel) {
        this.distributionChannel = distributionChannel;
    }

    // Only non-null fields are printed, and every one except distinctionChannel is followed by ",
    // ". For example, productId "a" and page "p" alone give "ApprovedAfwApp [productId=a, page=p,
    // ]". Neither the customer nor the id is printed.
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ApprovedAfwApp [");
        if (productId != null) {
            builder.append("productId=");
            builder.append(productId);
            builder.append(", ");
        }
        if (productPricing != null) {
            builder.append("productPricing=");
            builder.append(productPricing);
            builder.append(", ");
        }
        if (detailsUrl != null) {
            builder.append("detailsUrl=");
            builder.append(detailsUrl);
            builder.append(", ");
        }
        if (workDetailsUrl != null) {
            builder.append("workDetailsUrl=");
            builder.append(workDetailsUrl);
            builder.append(", ");
        }
        if (category != null) {
            builder.append("category=");
            builder.append(category);
            builder.append(", ");
        }
        if (page != null) {
            builder.append("page=");
            builder.append(page);
            builder.append(", ");
        }
        if (distributionChannel != null) {
            builder.append("distributionChannel=");
            builder.append(distributionChannel);
        }
        builder.append("]");
        return builder.toString();
    }

    // A constant: every approved app reports the Android platform.
    @Override
    public OsPlatform getOsPlatform() {
        return OsPlatform.android;
    }
}
