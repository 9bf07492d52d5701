package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.exception.ParseException;

import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;

/**
 * detailed information about single app reputation with (of course) app list
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class RSAppReputationDetailedResult extends RSAppReputationResult {
    
    /** date of last update */
	@XmlElement(required = false, nillable = true)
    protected Date updateDate;
    
    /** date of entity creation */
    @XmlElement(required = true, nillable = false)
    protected Date insertDate;
    
    /** person which has updated an entitiy */
	@XmlElement(required = false, nillable = true)
    protected String updatedBy;
    
    /** person which has inserted an entity */
	@XmlElement(required = false, nillable = true)
    protected String insertedBy;

    /** decoded app reputation app list */
    @XmlElement(required = false, nillable = true)
    protected AppReputationListJson appList;

    /**
     * constructor using app reputation
     * @param appRep for copying
     * @param customerId of current tenant
     */
    public RSAppReputationDetailedResult(final AppReputation appRep, final Long customerId) {
        // The superclass copies id and name and computes editable; the audit fields are copied
        // here.
        super(appRep, customerId);
        this.updateDate = appRep.getUpdateDate();
        this.updatedBy = appRep.getUpdatedBy();
        this.insertDate = appRep.getInsertDate();
        this.insertedBy = appRep.getInsertedBy();

        try {
            // Reverses parseAppListJsonToString: Base64 decode first, then parse the JSON bytes. A
            // stored list that does not parse ends the request with 400, both in getDetailed and
            // right after a create.
            this.appList = AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList()));
        } catch (final ParseException e) {
            // logger is the static one inherited from RSAppReputationResult.
            this.logger.error("could not read AppReputationListJson object", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }

    /**
     * default constructor
     */
    public RSAppReputationDetailedResult() {

    }

    /**
     * gets update date
     * @return date of last update
     */
    public Date getUpdateDate() {
        return this.updateDate;
    }
    
    /**
     * sets date of last update
     * @param updateDate of last update
     */
    public void setUpdateDate(final Date updateDate) {
        this.updateDate = updateDate;
    }
    
    /**
     * gets insert date
     * @return date of creation
     */
    public Date getInsertDate() {
        return this.insertDate;
    }
    /**
     * sets date of creation
     * @param insertDate of creation
     */
    public void setInsertDate(final Date insertDate) {
        this.insertDate = insertDate;
    }
    
    /**
     * gets user name who has updated app reputation
     * @return user name of last update
     */
    public String getUpdatedBy() {
        return this.updatedBy;
    }
    
    /**
     * sets user name who has updated app reputation
     * @param updatedBy of last update
     */
    public void setUpdatedBy(final String updatedBy) {
        this.updatedBy = updatedBy;
    }
    
    /**
     * gets insert user name
     * @return insert user name
     */
    public String getInsertedBy() {
        return this.insertedBy;
    }
    
    /**
     * sets insert user name
     * @param insertedBy user name
     */
    public void setInsertedBy(final String insertedBy) {
        this.insertedBy = insertedBy;
    }

    /**
     * gets decoded app list
     * @return app list
     */
    public AppReputationListJson getAppList() {
        return this.appList;
    }

    /**
     * sets app list
     * @param appList to set
     */
    public void setAppList(final AppReputationListJson appList) {
        this.appList = appList;
    }

    @Override
    public String toString() {
        // Only the number of apps is logged, not their content; "-" is shown when the list or its
        // apps are null.
        String appListStr = "-";
        if (this.appList != null && this.appList.getApps() != null) {
            appListStr = String.valueOf(this.appList.getApps().size());
        }
        return "RSAppReputationDetailedResult [updateDate=" + this.updateDate + ", insertDate=" + this.insertDate
                + ", updatedBy=" + this.updatedBy + ", insertedBy=" + this.insertedBy + ", appList=" + appListStr + ", appReputationId=" + appReputationId
                + ", name=" + name + ", editable=" + editable + "]";
    }
}
