/*
 * Maps an externally sourced user onto its own table as a subtype of User, whose rows carry the
 * discriminator value "0" (InternalUser uses "1"). The named queries are the lookups
 * ExternalUserDAO runs by their constants, and each query is scoped to one customer except the
 * plain NAC-state query. The guid is the required key that, together with the customer id,
 * identifies a user. The distinguished name and login name are optional strings, and toString
 * keeps them out of plain text.
 */
package com.dalvavio.mobilecontrol.server.commons.user.external;

import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * <p>
 * Represents a user of the managed mobile devices whose data comes from an
 * external directory (LDAP).
 * </p>
 */
@Entity
@DiscriminatorValue(value = "0")
@Table(name = "externaluser")
@NamedQueries({
    // Every query binds positional-style names param1, param2. In the login query, param1 is the
    // user name and param2 the customer name, even though the text lists the customer first. The
    // two NAC-state queries inner join devices and use distinct, so a user with two matching
    // devices comes back once, and users without devices never match.
    @NamedQuery(
        name = ExternalUser.NQ_GET_BY_GUID,
        query = "SELECT this FROM ExternalUser this WHERE this.guid=:param1 AND this.customer.customerId=:param2"),
    @NamedQuery(
        name = ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER,
        query = "SELECT this FROM ExternalUser this WHERE this.customer.name=:param2 AND this.userName=:param1"),
    @NamedQuery(
        name = ExternalUser.NQ_SELECT_ALL,
        query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1 ORDER BY this.displayName ASC"),
    @NamedQuery(
        name = ExternalUser.NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES,
        query = "SELECT e FROM ExternalUser e WHERE e.customer.customerId=:param1 AND e.distinguishedName IN :param2"),
    @NamedQuery(
                name = ExternalUser.NQ_SELECT_ALL_WITHOUT_DEVICES,
                query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1 and this.devices IS EMPTY"),
    @NamedQuery(
                name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER,
                query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1 AND this.customer.customerId=:param2"),
    @NamedQuery(
                name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE,
                query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1 ") })
public class ExternalUser extends User implements HasOwner {

    /** Serial Version UID */
    private static final long serialVersionUID = -3269252123629368709L;

    /** NamedQuery Constant. Parameter: guid (String), customerId (Long) */
    public static final String NQ_GET_BY_GUID = "ExternalUser.getByGuid";

    /** NamedQuery Constant. Parameter: customerId (Long) */
    public static final String NQ_SELECT_ALL = "ExternalUser.selectAll";

    /** NamedQuery Constant. Parameter: customerId (Long), distinguished names (Collection) */
    public static final String NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES =
                                                                       "ExternalUser.selectByNamesInDistinguishedNames";

    // Parameter: customerId (Long). It selects users whose devices collection is empty.
    public static final String NQ_SELECT_ALL_WITHOUT_DEVICES =
                                                             "ExternalUser.selectAllWithOutDevices";

    // Parameter: userName (String) as param1 and customer name (String) as param2. The customer is
    // matched by name, not by id.
    public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER =
                                                            "ExternalUser.getByLoginAndCustomer";


    // Parameters: a collection of NAC states as param1 and customerId (Long) as param2.
    public static final String NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER = "ExternalUser.selectAllByNacstateAndCustomer";
    
    // Parameter: a collection of NAC states only. It spans all customers.
    public static final String NQ_SELECT_ALL_BY_NACSTATE = "ExternalUser.selectAllByNacstate";
    
    // Together with the customer id, this is the lookup key for NQ_GET_BY_GUID. Bean validation
    // rejects null and values over 255 characters.
    @Column(name = "guid")
    @Size(max = 255)
    @NotNull
    private String guid;

    // Optional; it may hold up to 500 characters. It is the value matched by
    // NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES.
    @Column(name = "distinguishedname")
    @Size(max = 500)
    private String distinguishedName;
    
    /**
     * The login name of the user.
     */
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
     * @param guid the guid to set
     */
    public void setGuid(final String guid) {

        this.guid = guid;
    }

    /**
     * @return the distinguishedName
     */
    public String getDistinguishedName() {

        return distinguishedName;
    }

    /**
     * @param distinguishedName the distinguishedName to set
     */
    public void setDistinguishedName(final String distinguishedName) {

        this.distinguishedName = distinguishedName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {

        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(final String userName) {

        this.userName = userName;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {

        // Fields that are null are left out entirely. For example, with only guid "g1" set, the
        // output is "ExternalUser [" + the User text + "guid=g1, ]".
        final StringBuilder builder = new StringBuilder();
        builder.append("ExternalUser [");
        // The parent's text goes first, with no separator of its own added here.
        builder.append(super.toString());
        if (guid != null) {
            builder.append("guid=");
            builder.append(guid);
            builder.append(", ");
        }
        if (distinguishedName != null) {
            builder.append("distinguishedName=");
            builder.append(StringUtils.obfuscate(distinguishedName));
            builder.append(", ");
        }
        if (userName != null) {
            // No trailing ", " is added after the last field, unlike the two fields above.
            builder.append("userName=");
            builder.append(StringUtils.obfuscate(userName));
        }
        builder.append("]");
        return builder.toString();
    }
}
