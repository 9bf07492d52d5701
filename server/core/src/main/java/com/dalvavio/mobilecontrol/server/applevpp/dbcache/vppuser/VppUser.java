/*
 * Caches Apple VPP users in the vppusercache table, keyed by the client user id string together
 * with the token hash. fromJson builds an unmanaged entity from the user JSON, and
 * NQ_SELECT_ALL_FOR_STOKEN_HASH loads every cached user for one token. The licenses list is
 * transient: it is never stored, stays null after loading, and is filled only by whoever calls
 * setLicenses.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser;

import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * This JPA Entity maps VPP user Entities to/from the server db
 */
@Entity
@Table(name = "vppusercache")
@NamedQueries({
        // Returns all users for the bound :sTokenHash with no other filter, so a hash with no
        // stored users yields an empty list.
        @NamedQuery(name = VppUser.NQ_SELECT_ALL_FOR_STOKEN_HASH,
                query = "select this from VppUser this where this.id.sTokenHash=:sTokenHash")
})
public class VppUser extends Base
{
    private static final long serialVersionUID = -6771945170594016590L;

    public static final String NQ_SELECT_ALL_FOR_STOKEN_HASH = "VppUser.selectAllForStokenHash";

    // Status values for comparing against getStatus. fromJson stores whatever status string the
    // JSON holds, so other values can appear.
    public static final String STATUS_REGISTERED = "Registered";
    public static final String STATUS_ASSOCIATED = "Associated";
    public static final String STATUS_RETIRED = "Retired";

    @EmbeddedId
    private VppUserPK id;

    @Column(name = "userid")
    private String userId;

    @Column(name = "email")
    private String email;

    @Column(name = "status", nullable = false)
    @NotNull
    private String status;

    @Column(name = "inviteurl")
    private String inviteUrl;

    @Transient
    private List<VppLicense> licenses;


    @Override
    public String toString()
    {
        // Leaves out licenses, so printing a user never walks its license list.
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP User [");
        sb.append("id=" + id);
        sb.append(", userId=" + userId);
        sb.append(", email=" + email);
        sb.append(", status=" + status);
        sb.append(", inviteUrl=" + inviteUrl);
        sb.append("]");
        return sb.toString();
    }

    // Unlike in VppLicense, clientUserIdStr here is part of the key rather than a plain column, so
    // two JSON users with the same clientUserIdStr and the same token map to one row. userId is
    // copied as an ordinary column.
    public static VppUser fromJson(VppUserJson json, String sTokenHash)
    {
        VppUser newVppUser = new VppUser();
        newVppUser.setEmail(json.getEmail());
        newVppUser.setInviteUrl(json.getInviteUrl());
        newVppUser.setStatus(json.getStatus());
        newVppUser.setUserId(json.getUserId());

        VppUserPK id = new VppUserPK();
        id.setClientUserIdStr(json.getClientUserIdStr());
        id.setsTokenHash(sTokenHash);

        newVppUser.setId(id);

        return newVppUser;
    }


    public VppUserPK getId()
    {
        return id;
    }


    public void setId(VppUserPK id)
    {
        this.id = id;
    }


    public String getUserId()
    {
        return userId;
    }


    public void setUserId(String userId)
    {
        this.userId = userId;
    }


    public String getEmail()
    {
        return email;
    }


    public void setEmail(String email)
    {
        this.email = email;
    }


    public String getStatus()
    {
        return status;
    }


    public void setStatus(String status)
    {
        this.status = status;
    }


    public String getInviteUrl()
    {
        return inviteUrl;
    }


    public void setInviteUrl(String inviteUrl)
    {
        this.inviteUrl = inviteUrl;
    }

    public List<VppLicense> getLicenses()
    {
        return licenses;
    }

    public void setLicenses(List<VppLicense> licenses)
    {
        this.licenses = licenses;
    }
}
