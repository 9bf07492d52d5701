/*
 * A JPA entity for the vendor messages stored in table dalvaviomessage, which is also read from
 * JSON with unknown keys ignored. Its one named query selects the messages whose validity window
 * contains a given instant, newest start first. DalvavioMessageList narrows that result by
 * version, and DalvavioMessageMaintenance deletes all rows and persists freshly fetched ones.
 */
package com.dalvavio.mobilecontrol.server.sophosmessage;

import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A news message of the vendor for the MTA, shown between its validity dates to servers whose
 * version lies between the message's minimum and maximum version (both optional, inclusive).
 */
@Entity
@Table(name = "dalvaviomessage")
@NamedQueries({
    // The query tests validFrom <= param1 and validTo >= param2, so passing the same instant to
    // both returns the messages valid at that instant, with both bounds inclusive. A row with a
    // null validFrom or validTo fails its comparison and is never returned.
    @NamedQuery(name = DalvavioMessage.NQ_SELECT_ALL_WITH_VALIDFROM_AND_VALIDTO, query = "select this from DalvavioMessage this where this.validFrom <= :param1 and this.validTo >= :param2 order by this.validFrom desc")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class DalvavioMessage extends Base {

    private static final long serialVersionUID = -4633861542059316305L;

    // This constant is both the query name in the annotation and the key that callers pass to
    // createNamedQuery, so the two cannot drift apart.
    public static final String NQ_SELECT_ALL_WITH_VALIDFROM_AND_VALIDTO = "DalvavioMessage.NQ_SELECT_ALL_WITH_VALIDFROM_AND_VALIDTO";

    // The database assigns the id on insert (IDENTITY). Any id that arrives with the JSON has to
    // be cleared before persisting.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "messageid")
    private Long messageId;

    @Column(name = "header")
    private String header;

    // @Lob maps the body to a large-object column, so it is not limited to an ordinary string
    // column's length.
    @Lob
    @Column(name = "body")
    private String body;

    // The version bounds are stored as free text and are parsed only when DalvavioMessageList
    // filters. A null or empty value means no bound.
    @Column(name = "minversion")
    private String minVersion;

    @Column(name = "maxversion")
    private String maxVersion;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validfrom")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "validto")
    private Date validTo;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    @Override
    public String toString() {
        // Only the id and header are printed, so the body stays out of log output.
        return "DalvavioMessage [messageId=" + messageId + ", header=" + header + "]";
    }
}
