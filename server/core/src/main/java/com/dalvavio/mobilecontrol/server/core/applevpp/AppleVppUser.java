/*
 * Entity for one row of applevppuser: a user within a customer, identified by a client user id
 * string and carrying an invite URL, an invited flag and the invitation time. The table allows
 * each user and customer pair only once, and the two named queries fetch the row for such a pair
 * or all rows of one customer. A status string and a VppUser are transient, filled in memory and
 * never stored; isAssociated and isRegistered test only the status string.
 */
package com.dalvavio.mobilecontrol.server.core.applevpp;

import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUser;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(
    name = "applevppuser",
    uniqueConstraints =
        @UniqueConstraint(columnNames =
        {
            "userid", "customerid"
        })
)
@NamedQueries(
    {
        // The queries bind named parameters param1 and param2, which callers must set by those
        // names: user id then customer id, or only the customer id.
        @NamedQuery(
            name = AppleVppUser.NQ_GET_BY_USERID_AND_CUSTOMERID,
            query = "SELECT this FROM AppleVppUser this WHERE this.user.userId=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(
            name = AppleVppUser.NQ_SELECT_ALL_BY_CUSTOMERID,
            query = "SELECT this FROM AppleVppUser this WHERE this.customer.customerId=:param1")
    }
)
@SuppressWarnings(
{
    "PMD.CheckResultSet", "PMD.CompareObjectsWithEquals"
})
public class AppleVppUser extends Base
{
    private static final long serialVersionUID = 5964629762894233695L;

    public static final String NQ_GET_BY_USERID_AND_CUSTOMERID = "AppleVppUser.getByUserIdAndCustomerId";
    public static final String NQ_SELECT_ALL_BY_CUSTOMERID = "AppleVppUser.selectAllByCustomerId";

    // Assigned, not generated: the id string must be set through setClientUserIdStr before the
    // entity is persisted.
    @Id
    @Column(name = "clientuseridstr")
    private String clientUserIdStr;

    // Mapped one-to-one, but the join column is not unique on its own; only the user and customer
    // pair is unique, through the table constraint. Eager fetching loads the user with every row.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", unique = false, nullable = false)
    private User user;

    // Also eager, so the customer is loaded together with the row and toString can read its id.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", unique = false, nullable = false)
    private Customer customer;

    @Column(name = "inviteurl")
    private String inviteUrl;

    @Column(name = "invited")
    private boolean invited;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invitationdate")
    private Date invitationDate;

    // Must stay non-null for isAssociated and isRegistered, which call equals on it; the initial
    // empty text matches neither status.
    @Transient
    private String appleVppStatus = "";

    // Not persisted: the user as the VPP service's cached user list knows it, set by the VPP service.
    @Transient
    private VppUser vppUser;

    public AppleVppUser()
    {
        super();
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("AppleVppUser [");
        // Only the ids of the linked user and customer are printed, not the whole objects.
        if (user != null)
        {
            builder.append("userId=");
            builder.append(user.getUserId());
            builder.append(", ");
        }
        if (customer != null)
        {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        builder.append("invited=");
        builder.append(invited);
        builder.append(", ");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    public boolean isInvited()
    {
        return invited;
    }

    public void setInvited(boolean invited)
    {
        this.invited = invited;
    }

    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }

    public Date getInvitationDate()
    {
        return invitationDate;
    }

    public void setInvitationDate(Date invitationDate)
    {
        this.invitationDate = invitationDate;
    }

    public String getInviteUrl()
    {
        return inviteUrl;
    }

    public void setInviteUrl(String inviteUrl)
    {
        this.inviteUrl = inviteUrl;
    }

    public void setClientUserIdStr(String clientUserIdStr)
    {
        this.clientUserIdStr = clientUserIdStr;
    }

    public String getAppleVppStatus()
    {
        return this.appleVppStatus;
    }

    public void setAppleVppStatus(String appleVppStatus)
    {
        this.appleVppStatus = appleVppStatus;
    }

    public VppUser getVppUser()
    {
        return vppUser;
    }

    public void setVppUser(VppUser vppUser)
    {
        this.vppUser = vppUser;
    }

    public boolean isAssociated()
    {
        // An exact, case-sensitive match; any other text gives false.
        return appleVppStatus.equals("Associated");
    }

    public boolean isRegistered()
    {
        return appleVppStatus.equals("Registered");
    }
}
