/*
 * Persists a cached Apple VPP user in table vppusercache, keyed by the composite VppUserPK made of
 * a client user id string and an sToken hash. fromJson is the way in from the JSON layer: it
 * copies the JSON fields and builds the key from the JSON's client user id plus a hash the caller
 * supplies. The two named queries read or bulk-delete every cached row for one sToken hash. The
 * licenses list is not a column, so it is empty (null) after loading until a caller sets it.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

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
 * Cache of Apple VPP users, keyed by client user id string and sToken hash
 *
 */
@Entity
@Table(name = "vppusercache")
@NamedQueries({
   // Both queries bind the parameter sTokenHash against the sTokenHash part of the embedded key;
   // the delete is a bulk JPQL statement, so already managed VppUser instances in the persistence
   // context are not updated by it.
   @NamedQuery(name = VppUser.NQ_SELECT_ALL_FOR_STOKEN_HASH,
               query = "select this from VppUser this where this.id.sTokenHash=:sTokenHash"),
   @NamedQuery(name = VppUser.NQ_DELETE_BY_STOKEN_HASH,
               query = "DELETE FROM VppUser vu WHERE vu.id.sTokenHash=:sTokenHash")
})
public class VppUser extends Base implements HasId
{
   private static final long serialVersionUID = -6771945170594016590L;

   public static final String NQ_SELECT_ALL_FOR_STOKEN_HASH = "VppUser.selectAllForStokenHash";
   public static final String NQ_DELETE_BY_STOKEN_HASH = "VppUser.delete_by_stoken_hash";

   // Known status values; the status column is a plain string and nothing in this class limits it
   // to these three.
   public static final String STATUS_REGISTERED = "Registered";
   public static final String STATUS_ASSOCIATED = "Associated";
   public static final String STATUS_RETIRED = "Retired";

   // Composite primary key; fromJson always sets both parts, and setId replaces the whole key
   // object.
   @EmbeddedId
   private VppUserPK id;

   @Column(name = "userid")
   private String userId;

   @Column(name = "email")
   private String email;

   // Required both as a database column and by bean validation, and fromJson copies the JSON
   // status as-is, so a null status from JSON is rejected once the entity is validated or written.
   @Column(name = "status", nullable = false)
   @NotNull
   private String status;

   @Column(name = "inviteurl")
   private String inviteUrl;

   // Transient, so never stored or loaded; a caller must fill it after reading the entity.
   @Transient
   private List<VppLicense> licenses;

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append("Apple VPP User [");

      sb.append( "id=" + this.id);
      sb.append( "userId=" + this.userId);
      // Only the email goes through StringUtils before being appended; id, userId, status and
      // inviteUrl are printed as they are.
      sb.append( ", email=" + StringUtils.obfuscate( this.email));
      sb.append( ", status=" + this.status);
      sb.append( ", inviteUrl=" + this.inviteUrl);
      sb.append( "]");

      return sb.toString();
   }

   // The sToken hash is not read from the JSON; the caller passes it in, and it becomes part of
   // the primary key next to the JSON's clientUserIdStr.
   public static VppUser fromJson( VppUserJson json, String sTokenHash)
   {
      VppUser newVppUser = new VppUser();

      newVppUser.setEmail( json.getEmail());
      newVppUser.setInviteUrl( json.getInviteUrl());
      newVppUser.setStatus( json.getStatus());
      newVppUser.setUserId( json.getUserId());

      VppUserPK id = new VppUserPK();
      id.setClientUserIdStr( json.getClientUserIdStr());
      id.setsTokenHash( sTokenHash);
      newVppUser.setId( id);

      return newVppUser;
   }

   /* (non-Javadoc)
    * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
    */
   @Override
   public VppUserPK getId()
   {
      return this.id;
   }

   /**
    * @param id the id to set
    */
   public void setId( VppUserPK id)
   {
      this.id = id;
   }

   /**
    * @return the userId
    */
   public String getUserId()
   {
      return this.userId;
   }

   /**
    * @param userId the userId to set
    */
   public void setUserId( String userId)
   {
      this.userId = userId;
   }

   /**
    * @return the email
    */
   public String getEmail()
   {
      return this.email;
   }

   /**
    * @param email the email to set
    */
   public void setEmail( String email)
   {
      this.email = email;
   }

   /**
    * @return the status
    */
   public String getStatus()
   {
      return this.status;
   }

   /**
    * @param status the status to set
    */
   public void setStatus( String status)
   {
      this.status = status;
   }

   /**
    * @return the inviteUrl
    */
   public String getInviteUrl()
   {
      return this.inviteUrl;
   }

   /**
    * @param inviteUrl the inviteUrl to set
    */
   public void setInviteUrl( String inviteUrl)
   {
      this.inviteUrl = inviteUrl;
   }

   /**
    * @return the licenses
    */
   public List<VppLicense> getLicenses()
   {
      return this.licenses;
   }

   /**
    * @param licenses the licenses to set
    */
   public void setLicenses( List<VppLicense> licenses)
   {
      this.licenses = licenses;
   }

}
