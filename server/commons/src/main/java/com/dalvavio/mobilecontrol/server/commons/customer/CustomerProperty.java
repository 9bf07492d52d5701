package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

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
 * This entity represents a property for a customer.
 * A customer can have several properties with different keys and values.
 * The values can have different data types.
 *
 */
@Entity
@NamedQueries( {
    // In every query, param1 is the customer id. param2 is the key, the type or a LIKE pattern,
    // and the caller supplies any wildcards. The VPP query returns (customerId, value) pairs and
    // skips null or empty values. The bulk delete bypasses the entity lifecycle callbacks below.
    @NamedQuery(
        name = CustomerProperty.NQ_SELECT_VALUE_BY_CUSTOMER_AND_KEY,
        query = "select this.value from CustomerProperty this where this.id.customerId=:param1 and this.id.propertyKey=:param2"),
    @NamedQuery(
        name = CustomerProperty.NQ_SELECT_ALL_VALUE_BY_TYPE,
        query = "select this from CustomerProperty this where this.id.customerId=:param1 and this.type=:param2"),
    @NamedQuery(
        name = CustomerProperty.NQ_SELECT_ALL_APPLE_VPP_STOKENHASHES,
        query = "SELECT prop.id.customerId, prop.value FROM CustomerProperty prop WHERE prop.id.propertyKey='apple.vpp.stoken' AND prop.value IS NOT NULL AND prop.value <> ''"),
    @NamedQuery(
        name = CustomerProperty.NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY_LIKE,
        query = "delete from CustomerProperty this where this.id.customerId=:param1 and this.id.propertyKey like :param2"),
    @NamedQuery(
        name = CustomerProperty.NQ_SELECT_BY_CUSTOMER_AND_PROPERTYKEY_LIKE,
        query = "select this from CustomerProperty this where this.id.customerId=:param1 and this.id.propertyKey like :param2")
})
@Table(name = "customerproperty")
public class CustomerProperty extends Base implements Serializable {

  private static final long serialVersionUID = -9117941147750440860L;



  /**
   * Named Query for the selection of the value of a property of a customer identified by a key.
   */
  public final static String NQ_SELECT_VALUE_BY_CUSTOMER_AND_KEY = "CustomerProperty.selectValueByCustomerAndKey";

  /**
   * Named Query for selection of the all properties of certain type.
   */
  public final static String NQ_SELECT_ALL_VALUE_BY_TYPE = "CustomerProperty.selectAllByType";
  
  /**
   * Named Query for selection of all apple vpp stoken hashes
   */
  public static final String NQ_SELECT_ALL_APPLE_VPP_STOKENHASHES = "CustomerProperty.select_all_apple_vpp_stokenhashes";

  /**
   * Named Query for deletion of customer properties for a customer by property key.
   */
  public final static String NQ_DELETE_BY_CUSTOMER_AND_PROPERTYKEY_LIKE = "CustomerProperty.deleteByCustomerAndPropertyKeyLike";

  /**
   * Named Query for selection of customer properties for a customer by property key.
   */
  public final static String NQ_SELECT_BY_CUSTOMER_AND_PROPERTYKEY_LIKE = "CustomerProperty.selectByCustomerAndPropertyKeyLike";

  // The key is (customerId, propertyKey), so a customer holds at most one value per key. @MapsId
  // fills customerId from the customer field.
  @EmbeddedId
  private CustomerPropertyPK id;

  /**
   * the value of the property
   */
  // Values hold certificates and key stores as well: a text column, longer than a plain string column.
  @Column(name = "value", nullable = true, length = 1048576)
  private String              value;

  /**
   * the type of the value
   */
  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private CustomerPropertyType type;

  /**
   * the customer this property belongs to
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "customerid", updatable = false)
  @MapsId("customerId")
  private Customer            customer;

  /**
   * @return the id
   */
  public CustomerPropertyPK getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(CustomerPropertyPK id) {
    this.id = id;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * @return the customer
   */
  public Customer getCustomer() {
    return customer;
  }

  /**
   * @param customer the customer to set
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  /**
   * @return the propertyKey
   */
  public String getPropertyKey() {
    // This returns null rather than throwing while no key object exists.
    if (id == null) {
      return null;
    }
    return id.getPropertyKey();
  }

  /**
   * @param propertyKey the propertyKey to set
   */
  public void setPropertyKey(String propertyKey) {
    // The key object is created on demand. Its customerId part comes from the customer via
    // @MapsId.
    if (id == null) {
      id = new CustomerPropertyPK();
    }
    id.setPropertyKey(propertyKey);
  }

  // Audit user for updates and removals is taken from the owning customer, preferring its
  // updatedBy over insertedBy. The customer must be set or this throws.
  @PreRemove
  @PreUpdate
  public void preUpdateCustomerProperty() {
    if (customer.getUpdatedBy() != null) {
      this.updatedBy = customer.getUpdatedBy();
    } else {
      this.updatedBy = customer.getInsertedBy();
    }
  }

  // Same rule as above, applied to insertedBy on first persist.
  @PrePersist
  public void prePersistCustomerProperty() {
    if (customer.getUpdatedBy() != null) {
      this.insertedBy = customer.getUpdatedBy();
    } else {
      this.insertedBy = customer.getInsertedBy();
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CustomerProperty [");
    if (this.id != null) {
      builder.append("id=");
      builder.append(this.id);
      builder.append(", ");
    }
    if (this.value != null) {
      builder.append("value=");
      builder.append("***");
      builder.append(", ");
    }
    // tan is always written, even when null, unlike the other fields.
    builder.append("tan=");
    builder.append(this.tan);
    builder.append(", ");
    if (this.updateDate != null) {
      builder.append("updateDate=");
      builder.append(updateDate);
      builder.append(", ");
    }
    if (this.insertDate != null) {
      builder.append("insertDate=");
      builder.append(insertDate);
      builder.append(", ");
    }
    if (this.customer != null) {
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
