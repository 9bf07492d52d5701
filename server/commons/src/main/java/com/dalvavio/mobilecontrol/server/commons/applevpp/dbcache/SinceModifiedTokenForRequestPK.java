/*
 * Composite key of the sinceModifiedToken cache: the listing kind plus the stoken hash. equals and
 * hashCode compare both fields by value, as JPA requires of an embedded id. Both columns are
 * declared not null in the schema, yet the Java methods still accept null fields.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class SinceModifiedTokenForRequestPK implements Serializable {

    /** serial version uid */
    private static final long serialVersionUID = 6729956392459003980L;

    /** the SinceModifiedTokenRequest for which we will have a sinceModifiedToken */
    @Column(nullable = false, name = "sincemodifiedtokenrequest")
    @Enumerated(EnumType.STRING)
    private SinceModifiedTokenRequest sinceModifiedTokenRequest;

    /** the hash of the stoken */
    @Column(nullable = false, name = "stokenhash")
    private String sTokenHash;

    /**
     * for logging
     */
    @Override
    public String toString() {
        // Used for logging only; no other code depends on its format.
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP SinceModifiedTokenForRequest PK [");

        sb.append(" sinceModifiedTokenRequest=" + this.sinceModifiedTokenRequest);
        sb.append(", sTokenHash=" + this.sTokenHash);

        sb.append(" ]");

        return sb.toString();
    }

    //////////////////////
    // equals and hash //
    //////////////////////

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier scheme, and a null field adds 0. With both fields null:
        // result = 31*1+0 = 31, then 31*31+0 = 961.
        result = prime * result + ((sinceModifiedTokenRequest == null) ? 0 : sinceModifiedTokenRequest.hashCode());
        result = prime * result + ((sTokenHash == null) ? 0 : sTokenHash.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of the getClass comparison, an instance of a subclass never equals this key.
        if (getClass() != obj.getClass())
            return false;
        SinceModifiedTokenForRequestPK other = (SinceModifiedTokenForRequestPK) obj;
        // Null-safe: two null fields count as equal, while a null and a non-null field differ.
        if (sinceModifiedTokenRequest == null) {
            if (other.sinceModifiedTokenRequest != null)
                return false;
        } else if (!sinceModifiedTokenRequest.equals(other.sinceModifiedTokenRequest))
            return false;
        if (sTokenHash == null) {
            if (other.sTokenHash != null)
                return false;
        } else if (!sTokenHash.equals(other.sTokenHash))
            return false;
        return true;
    }

    //////////////////////////
    // standard get and set //
    //////////////////////////

    public SinceModifiedTokenRequest getSinceModifiedTokenRequest() {
        return sinceModifiedTokenRequest;
    }

    /**
     * The enum is stored by constant name, so renaming LICENSES or USERS would leave existing rows
     * unmappable.
     */
    public void setSinceModifiedTokenRequest(SinceModifiedTokenRequest sinceModifiedTokenRequest) {
        this.sinceModifiedTokenRequest = sinceModifiedTokenRequest;
    }

    public String getsTokenHash() {
        return sTokenHash;
    }

    /**
     * Changing a field after the key is used in a hash-based map or the persistence context
     * changes its hash, so the entry can no longer be found.
     */
    public void setsTokenHash(String sTokenHash) {
        this.sTokenHash = sTokenHash;
    }

}
