/*
 * Extends the device-group transfer object with audit data and the ids of member devices, for
 * detailed responses. The DeviceGroup constructor first runs the parent mapping, then copies the
 * insert and update dates and users. It then flattens the device collection into a list of ids.
 * valueOf parses JSON into this subclass the same way the parent does.
 */
package com.dalvavio.mobilecontrol.server.rs.devicegroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Web service class which takes the needed data for a DeviceGroup-Object.
 * This class is used, if processing and browsing objects.
 */
@XmlRootElement
@JsonIgnoreProperties( ignoreUnknown = true )
public class RSDeviceGroupResultDetail extends RSDeviceGroupResult {

    @JsonIgnore
    private final static Logger logger = Logger.getLogger(RSDeviceGroupResultDetail.class);

    @XmlElement(required = false, nillable = true)
    protected Date updateDate;

    @XmlElement(required = true, nillable = false)
    protected Date insertDate;

    @XmlElement(required = false, nillable = true)
    protected String updatedby;

    @XmlElement(required = false, nillable = true)
    protected String insertedby;

    /**
     * Only device ids are kept, not Device objects; the field stays null when the source group has
     * no device collection.
     */
    @XmlElement(required = false, nillable = true)
    protected List<Long> deviceIds;

    public RSDeviceGroupResultDetail() {
    }

    public RSDeviceGroupResultDetail(com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup deviceGroup) {    	
        // The parent mapping runs first, so the same requirement for both compliance criteria sets
        // applies here.
        super(deviceGroup);
        updateDate = deviceGroup.getUpdateDate();
        insertDate = deviceGroup.getInsertDate();
        updatedby = deviceGroup.getUpdatedBy();
        insertedby = deviceGroup.getInsertedBy();
        // A null collection leaves deviceIds null, while an empty one yields an empty list.
        // Devices with ids 4 and 9 give [4, 9], in the collection's iteration order.
        if (deviceGroup.getDevices() != null) {
            deviceIds = new ArrayList<Long>();
            for(Device dev : deviceGroup.getDevices()) {
                deviceIds.add(dev.getDeviceId());
            }
        }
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

    public List<Long> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<Long> deviceIds) {
        this.deviceIds = deviceIds;
    }

    /**
     * Hides the parent's valueOf so that JSON is read as the detailed type. Failures are logged
     * under this class and surface as HTTP 400.
     */
    public static RSDeviceGroupResultDetail valueOf(String deviceGroupDetailedResultAsString) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(deviceGroupDetailedResultAsString, RSDeviceGroupResultDetail.class);
        } catch(IOException e) {
            logger.error("could not read RSDeviceGroupResultDetail object", e);
            // throw appropriate exception in case of error
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }

}
