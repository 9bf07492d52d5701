/*
 * Stores one key/value entry of a customer as its own row, identified by the customer id together
 * with the key. Customer.setProperty creates these and keys its map by the same key, so rows are
 * normally inserted and deleted through that map's cascade and orphan removal. Before insert,
 * update or remove, lifecycle callbacks copy the owning customer's user fields into this row.
 */
package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * A customer property entity.
 *
 * This is a simple key value store for free form entries.
 */
@Entity
@NamedQueries({
        // The first query returns only the value string, so one setting can be read without
        // loading the customer's property map. It yields no row for an unknown key, and a null for
        // a key stored without a value. The second returns whole entities of one type for one
        // customer.
        @NamedQuery(
                name = CustomerProperty.NQ_SELECT_VALUE_BY_CUSTOMER_AND_KEY,
                query = "select this.value from CustomerProperty this where this.id.customerId=:param1 and this.id.propertyKey=:param2"),
        @NamedQuery(
                name = CustomerProperty.NQ_SELECT_ALL_VALUE_BY_TYPE,
                query = "select this from CustomerProperty this where this.id.customerId=:param1 and this.type=:param2")})
@Table(name = "customerproperty")
public class CustomerProperty extends Base implements Serializable {
    private static final long serialVersionUID = -9117941147750440860L;

    public static final String NQ_SELECT_VALUE_BY_CUSTOMER_AND_KEY = "CustomerProperty.selectValueByCustomerAndKey";
    public static final String NQ_SELECT_ALL_VALUE_BY_TYPE = "CustomerProperty.selectAllByType";

    // A composite key. @MapsId fills its customerId from the customer field, while setPropertyKey
    // supplies the key and creates the id object if needed.
    @EmbeddedId
    private CustomerPropertyPK id;

    /**
     * The property value.
     */
    // Values hold certificates and key stores as well: a text column, longer than a plain string column.
    @Column(name = "value", nullable = true, length = 1048576)
    private String value;
    
    /**
     * The property type.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private CustomerPropertyType type;
    

    // The customer must be set before the property is persisted, updated or removed, because the
    // callbacks below read it without a null check. updatable=false keeps the join column from
    // being rewritten on update.
    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable=false)
    @MapsId("customerId")
    private Customer customer;

    //-------------------------------------------------------
    // getters and setters
    //-------------------------------------------------------

    public CustomerPropertyPK getId() {
		return id;
	}

	public void setId(CustomerPropertyPK id) {
		this.id = id;
	}

	public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getPropertyKey() {
        // A property with no id yet has no key, so this returns null instead of throwing.
        if(id==null){
            return null;
        }
        return id.getPropertyKey();
    }

    public void setPropertyKey(String propertyKey) {
        // Creating the id here lets a new property get its key before the customer part of the id
        // is known.
        if(id==null){
            id = new CustomerPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }


    //-------------------------------------------------------
    // events
    //-------------------------------------------------------

    @PreRemove
    @PreUpdate
    public void preUpdateCustomerProperty(){
        //get updatedBy from owner of this CustomerProperty
        if(customer.getUpdatedBy()!=null){
            // The customer's last updater becomes this row's updater, so a property change made
            // through the customer records who changed the customer. The customer's inserter is
            // used only when it has no updater.
            updatedBy = customer.getUpdatedBy();

        }else{
            //as fallback use insertedBy
            updatedBy = customer.getInsertedBy();
        }
   }

   // Applies the same choice to the inserter field: the customer's updater if set, otherwise the
   // customer's inserter.
   @PrePersist
   public void prePersistCustomerProperty(){
       //get insertedBy from owner of this CustomerProperty
       if(customer.getUpdatedBy()!=null){
           insertedBy = customer.getUpdatedBy();

       }else{
           //as fallback use insertedBy
           insertedBy = customer.getInsertedBy();
       }
   }




    // Any non-null value is printed as ***, so no property value appears in the text, and a null
    // value leaves the entry out. Only the customer's id is printed, not the whole customer.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CustomerProperty [");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (value != null) {
            builder.append("value=");
            builder.append("***");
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
            builder.append("insertDate=");
            builder.append(insertDate);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
        }
        builder.append("]");
        return builder.toString();
    }

    public CustomerPropertyType getType() {
        return type;
    }

    public void setType(CustomerPropertyType type) {
        this.type = type;
    }

}
