/*
 * Builds the detailed response for one app group from a stored entity. The base fields come from
 * RSAppGroupResult, and the audit dates and user names are copied over. The app list is decoded
 * from the Base64 JSON text that RSAppGroupBean.parseAppListJsonToString stores. The no-argument
 * constructor leaves every field of this class unset so binding frameworks can fill them in.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;

/**
 * This class represents a restful response object with app group related
 * details
 *
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAppGroupDetailedResult extends RSAppGroupResult {

    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    @XmlElement(required = false, nillable = true)
    protected String updatedBy;

    @XmlElement(required = false, nillable = true)
    protected String insertedBy;

    /**
     * Filled by the constructor from the decoded stored list; it stays null when that list reads
     * as null.
     */
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected List<AppReputationJson> appList;

    /**
     * Any failure while decoding or reading the stored list is logged and becomes 400, so a group
     * whose stored list cannot be read is never returned.
     */
    public RSAppGroupDetailedResult(AppReputation appRep, Long customerId) {
        super(appRep, customerId);
        this.updateDate = appRep.getUpdateDate();
        this.updatedBy = appRep.getUpdatedBy();
        this.insertDate = appRep.getInsertDate();
        this.insertedBy = appRep.getInsertedBy();
        try {
            final AppReputationListJson appRepList = AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList()));
            // A null read result leaves appList null instead of failing the request.
            if (appRepList != null) {
                this.appList = appRepList.getApps();
            }
        } catch (Exception e) {
            logger.error("could not read AppReputationListJson object", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * JAXB and Jackson use this to create the object before they set its fields.
     */
    public RSAppGroupDetailedResult() {
    }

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

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getInsertedBy() {
        return insertedBy;
    }

    public void setInsertedBy(String insertedBy) {
        this.insertedBy = insertedBy;
    }

    public List<AppReputationJson> getAppList() {
        return appList;
    }

    public void setAppList(List<AppReputationJson> appList) {
        this.appList = appList;
    }

    @Override
    @SuppressWarnings("nls")
    public String toString() {

        // Prints the number of apps rather than the entries themselves, and "-" when the list is
        // null; a group of 3 apps shows appList=3.
        String appListStr = "-";
        if (appList != null) {
            appListStr = String.valueOf(appList.size());
        }
        return "RSAppGroupDetailedResult [updateDate=" + updateDate + ", insertDate=" + insertDate + ", updatedBy=" + updatedBy + ", insertedBy="
                + insertedBy + ", appList=" + appListStr + ", appGroupId=" + appGroupId + ", name=" + name + ", editable=" + editable + "]";
    }

}
