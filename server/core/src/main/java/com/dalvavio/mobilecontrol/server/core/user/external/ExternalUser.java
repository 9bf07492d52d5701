package com.dalvavio.mobilecontrol.server.core.user.external;

import com.dalvavio.mobilecontrol.server.core.user.User;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Users from an external directory, stored in table externaluser. Discriminator "0" separates them
 * from InternalUser ("1") within the User hierarchy. In NQ_GET_BY_LOGIN_AND_CUSTOMER, param1 is
 * the user name and param2 is the customer name, not its id. Both NACSTATE queries use an inner
 * join on devices, so users without devices never match. They use distinct so that a user with
 * several matching devices appears once. NQ_SELECT_ALL_BY_NACSTATE is not limited to one customer.
 */
@Entity
@DiscriminatorValue("0")
@Table(name = "externaluser")
@NamedQueries( { @NamedQuery(name = ExternalUser.NQ_GET_BY_GUID, query = "SELECT this FROM ExternalUser this WHERE this.guid=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = ExternalUser.NQ_GET, query = "SELECT this FROM ExternalUser this WHERE this.userId=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER, query = "SELECT this FROM ExternalUser this WHERE this.customer.name=:param2 AND this.userName=:param1"),
        @NamedQuery(name = ExternalUser.NQ_SELECT_ALL, query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1 ORDER BY this.displayName ASC"),
        @NamedQuery(name = ExternalUser.NQ_SELECT_ALL_WITHOUT_DEVICES, query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1 and this.devices IS EMPTY"),
        @NamedQuery(name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER, query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE, query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1 ") })
public class ExternalUser extends User {

    /**
     * Serial version UID for this class. Change it if this class should not be
     * compatible with the previous versions
     */
    private static final long serialVersionUID = -3269252123629368709L;

    /**
     * Name of the 'get by guid' query.
     */
    public static final String NQ_GET_BY_GUID = "ExternalUser.getByGuid";

    /**
     * Name of the 'get by customer' query.
     */
    public static final String NQ_GET = "ExternalUser.get";

    /**
     * Name of the 'select all by customer' query.
     */
    public static final String NQ_SELECT_ALL = "ExternalUser.selectAll";

    /**
     * Name of the 'select all by customer' query, but return only external
     * users without devices.
     */
    public static final String NQ_SELECT_ALL_WITHOUT_DEVICES = "ExternalUser.selectAllWithOutDevices";
    /**
     * Name of the 'get by login and customer' query.
     */
    public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER = "ExternalUser.getByLoginAndCustomer";

    /**
     * Name of the "get by nacstate and customer and distinct device" query.
     */
    public static final String NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER = "ExternalUser.selectAllByNacstateAndCustomer";
    /**
     * Name of the "get by nacstate and distinct device" query.
     */
    public static final String NQ_SELECT_ALL_BY_NACSTATE = "ExternalUser.selectAllByNacstate";

    // Required, at most 255 characters. NQ_GET_BY_GUID looks users up by it within one customer.
    @Column(name = "guid")
    @Size(max = 255)
    @NotNull
    private String guid;

    // Optional, at most 255 characters.
    @Column(name = "distinguishedname")
    @Size(max = 255)
    private String distinguishedName;

    // Matched by NQ_GET_BY_LOGIN_AND_CUSTOMER. At most 255 characters.
    @Column(name = "username")
    @Size(max = 255)
    private String userName;

    /**
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid
     *            the guid to set
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the distinguishedName
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * @param distinguishedName
     *            the distinguishedName to set
     */
    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    // Prints only non-null fields. userName is last and gets no trailing separator.
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ExternalUser [");
        builder.append(super.toString());
        if (guid != null) {
            builder.append("guid=");
            builder.append(guid);
            builder.append(", ");
        }
        if (distinguishedName != null) {
            builder.append("distinguishedName=");
            builder.append(distinguishedName);
            builder.append(", ");
        }
        if (userName != null) {
            builder.append("userName=");
            builder.append(userName);
        }
        builder.append("]");
        return builder.toString();
    }

}
