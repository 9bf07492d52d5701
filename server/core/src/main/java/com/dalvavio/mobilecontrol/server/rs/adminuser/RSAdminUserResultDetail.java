/*
 * Detailed admin-user view for REST responses. It extends the summary with insert and update
 * dates, the audit user names, the failed-login count, the last login date and the user's
 * properties. The constructor copies all of these from an MdmUser, converting each MdmUserProperty
 * into an RSAdminUserProperty under the same key. The no-argument constructor and the setters let
 * Jackson rebuild the object, and valueOf parses JSON into this type with the same 400 handling as
 * the summary.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserProperty;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class RSAdminUserResultDetail extends RSAdminUserResult{
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAdminUserResultDetail.class);

    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    @XmlElement(required = false, nillable = true)
    protected String updatedby;

    @XmlElement(required = false, nillable = true)
    protected String insertedby;

    /**
     * This is a primitive int, so it reads 0 when no value is set, even though the XML mapping
     * marks it nillable.
     */
    @XmlElement(required = false, nillable = true)
    protected int failedLoginAttempts;

    @XmlElement(required = false, nillable = true)
    protected Date lastLoginDate;

    /**
     * Keyed by the same keys as the user's property map; it stays null when the user's map is
     * null.
     */
    @XmlElement(required = false, nillable = true)
    private Map<String, RSAdminUserProperty> adminUserProperties;

    /**
     * Constructor
     * @param user
     */
    public RSAdminUserResultDetail(MdmUser user) {
        // The superclass copies the summary fields, including the role id, so the same requirement
        // that the user has a role applies here.
        super(user);
        this.updateDate = user.getUpdateDate();
        this.insertDate = user.getInsertDate();
        this.updatedby = user.getUpdatedBy();
        this.insertedby = user.getInsertedBy();
        this.failedLoginAttempts = user.getFailedLoginAttempts();
        this.lastLoginDate = user.getLastLoginDate();
        // A null property map on the user leaves this field null, while an empty map gives an
        // empty HashMap, so clients can tell the two cases apart.
        if (user.getMdmUserProperties() != null) {
            adminUserProperties = new HashMap<String, RSAdminUserProperty>();
            for (Map.Entry<String, MdmUserProperty> entry : user.getMdmUserProperties().entrySet()) {
                RSAdminUserProperty rsProp = new RSAdminUserProperty(entry.getValue());
                // One RSAdminUserProperty is built per entry, so the returned map does not share
                // property objects with the entity.
                adminUserProperties.put(entry.getKey(), rsProp);
            }
        }
    }

    public RSAdminUserResultDetail() {
    } // required for JSON

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public String getUpdatedby() {
        return updatedby;
    }

    public void setUpdatedby(String updatedby) {
        this.updatedby = updatedby;
    }

    public String getInsertedby() {
        return insertedby;
    }

    public void setInsertedby(String insertedby) {
        this.insertedby = insertedby;
    }

    public int getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(int failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public Map<String, RSAdminUserProperty> getAdminUserProperties() {
        return adminUserProperties;
    }

    public void setAdminUserProperties(Map<String, RSAdminUserProperty> adminUserProperties) {
        this.adminUserProperties = adminUserProperties;
    }

    /**
     * Same string-to-object conversion as the superclass's valueOf, but it returns the detailed
     * type, so JSON with the extra fields keeps them.
     */
    public static RSAdminUserResultDetail valueOf(String s) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(s, RSAdminUserResultDetail.class);
        } catch (IOException e) {
            logger.error("could not read RSAdminUserResultDetail object", e);
            throw new WebApplicationException(400);
        }
    }
}
