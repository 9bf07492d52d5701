/*
 * JPA entity for the vppmtokencache table. Each row stores the latest since-modified token for one
 * pair of request kind and stoken hash. The embedded key SinceModifiedTokenForRequestPK holds that
 * pair. SinceModifiedTokenForRequestGateway.merge removes any row with the same key before writing
 * this entity, so each key has at most one row.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "vppmtokencache")
public class SinceModifiedTokenForRequest extends Base {

    /** serial version uid */
    private static final long serialVersionUID = 2283461135024269446L;

    /**
     * Composite key of request kind and stoken hash, compared through the key class's equals and
     * hashCode.
     */
    @EmbeddedId
    private SinceModifiedTokenForRequestPK id;

    /**
     * the sincemodifiedtoken string received from apple web service for a specific stoken and request
     */
    private String sinceModifiedToken;

    /**
     * for logging
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP SinceModifiedTokenForRequest [");

        sb.append(" id=" + this.id);
        sb.append(", sinceModifiedToken=" + this.sinceModifiedToken);

        sb.append(" ]");

        return sb.toString();
    }

    public String getSinceModifiedToken() {
        return this.sinceModifiedToken;
    }

    public void setSinceModifiedToken(String sinceModifiedToken) {
        this.sinceModifiedToken = sinceModifiedToken;
    }

    public SinceModifiedTokenForRequestPK getId() {
        return id;
    }

    public void setId(SinceModifiedTokenForRequestPK id) {
        this.id = id;
    }

}
