/*
 * Embeddable composite primary key for VppUser, made of the client user id string and the token
 * hash, both stored in non-null columns. equals and hashCode compare both fields null-safely, as
 * JPA needs for an embedded id it uses in identity lookups.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class VppUserPK implements Serializable
{
    private static final long serialVersionUID = 1179206279971425127L;

    @Column(name = "clientuseridstr", nullable = false)
    private String clientUserIdStr;
    @Column(name = "stokenhash", nullable = false)
    private String sTokenHash;

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP User PK [");
        sb.append(" clientUserIdStr=" + clientUserIdStr);
        sb.append(", sTokenHash=" + sTokenHash);
        sb.append(" ]");
        return sb.toString();
    }


    /**
     * Combines the two hashes as 31*(31*1 + h(clientUserIdStr)) + h(sTokenHash), counting a null
     * as 0. With both fields null the result is 31*31 = 961, and equal keys always hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((clientUserIdStr == null) ? 0 : clientUserIdStr.hashCode());
        result = prime * result + ((sTokenHash == null) ? 0 : sTokenHash.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses an exact class comparison, so an instance of a subclass never equals a VppUserPK.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        VppUserPK other = (VppUserPK) obj;
        // Each field matches when both sides are null or both hold equal strings.
        if (clientUserIdStr == null)
        {
            if (other.clientUserIdStr != null)
            {
                return false;
            }
        }
        else if (!clientUserIdStr.equals(other.clientUserIdStr))
        {
            return false;
        }
        if (sTokenHash == null)
        {
            if (other.sTokenHash != null)
            {
                return false;
            }
        }
        else if (!sTokenHash.equals(other.sTokenHash))
        {
            return false;
        }
        return true;
    }


    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }


    /**
     * Changing a field of a key that is already in a hash-based collection changes its hash and
     * makes it unfindable there.
     */
    public void setClientUserIdStr(String clientUserIdStr)
    {
        this.clientUserIdStr = clientUserIdStr;
    }


    public String getsTokenHash()
    {
        return sTokenHash;
    }


    public void setsTokenHash(String sTokenHash)
    {
        this.sTokenHash = sTokenHash;
    }

}
