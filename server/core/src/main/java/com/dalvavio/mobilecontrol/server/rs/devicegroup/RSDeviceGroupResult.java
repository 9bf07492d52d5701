/*
 * Carries the REST view of a device group. The DeviceGroup constructor copies the id, name,
 * description, auto-enrollment settings and the ids of the two compliance criteria sets into plain
 * fields. The no-argument constructor and bean accessors let Jackson or JAXB fill and read the
 * same fields. valueOf offers another way in, parsing a JSON string into an instance.
 * RSDeviceGroupResultDetail extends this class and reuses its mapping constructor.
 */
package com.dalvavio.mobilecontrol.server.rs.devicegroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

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
public class RSDeviceGroupResult {

    /**
     * Used only by valueOf, to record a parse failure before the HTTP 400 is thrown.
     */
    @JsonIgnore
    private final static Logger logger = Logger.getLogger(RSDeviceGroupResult.class);

    @XmlElement(required = true, nillable = false)
    protected Long devicegroupId;

    @XmlElement(required = true, nillable = false)     
    protected String name;

    @XmlElement(required = true, nillable = false)           
    protected String description;

    /**
     * This is a primitive, so it can never hold null here; the constructor turns a missing source
     * value into false.
     */
    @XmlElement(required = true, nillable = true)        
    protected boolean autoEnrollmentEnabled;

    @XmlElement(required = true, nillable = true)        
    protected String autoEnrollmentUrl;

    /**
     * Holds only the id of the linked criteria set, not the set itself, so the serialized group
     * carries a plain number.
     */
    @XmlElement(required = true, nillable = false)    
    protected Long corporateComplianceCriteriaSetId;

    @XmlElement(required = true, nillable = false)             
    protected Long employeeComplianceCriteriaSetId;

    public Long getDevicegroupId() {
        return devicegroupId;
    }

    /**
     * Default-constructor for this class.
     */
    public RSDeviceGroupResult() {
    }


    /**
     * Constructor for this class.
     *
     * @param deviceGroup DeviceGroup-Object, which is the base of this mapping.
     */
    public RSDeviceGroupResult(com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup deviceGroup) {

        // Every value is read once, here, so a later change to the DeviceGroup's fields does not
        // show up in this object.
        devicegroupId = deviceGroup.getDeviceGroupId();

        name = deviceGroup.getName();

        description = deviceGroup.getDescription();

        // A null Boolean from the group maps to false instead of failing on unboxing; null gives
        // false and TRUE gives true.
        autoEnrollmentEnabled = (deviceGroup.getAutoEnrollmentEnabled() != null) ? deviceGroup.getAutoEnrollmentEnabled() : false;

        autoEnrollmentUrl = deviceGroup.getAutoEnrollmentUrl();

        // Both criteria sets are dereferenced directly, so the group must have a corporate and an
        // employee set; if either is null, a NullPointerException is thrown and no object is
        // built.
        corporateComplianceCriteriaSetId = deviceGroup.getCorporateComplianceCriteriaSet().getComplianceCriteriaSetId();

        employeeComplianceCriteriaSetId = deviceGroup.getEmployeeComplianceCriteriaSet().getComplianceCriteriaSetId();

    }




    public void setDevicegroupId(Long devicegroupId) {
        this.devicegroupId = devicegroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }


    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public boolean isAutoEnrollmentEnabled() {
        return autoEnrollmentEnabled;
    }

    public void setAutoEnrollmentEnabled(boolean autoEnrollmentEnabled) {
        this.autoEnrollmentEnabled = autoEnrollmentEnabled;
    }

    public String getAutoEnrollmentUrl() {
        return autoEnrollmentUrl;
    }

    public void setAutoEnrollmentUrl(String autoEnrollmentUrl) {
        this.autoEnrollmentUrl = autoEnrollmentUrl;
    }

    public Long getCorporateComplianceCriteriaSetId() {
        return corporateComplianceCriteriaSetId;
    }

    public void setCorporateComplianceCriteriaSetId(Long corporateComplianceCriteriaSetId) {
        this.corporateComplianceCriteriaSetId = corporateComplianceCriteriaSetId;
    }

    public Long getEmployeeComplianceCriteriaSetId() {
        return employeeComplianceCriteriaSetId;
    }

    public void setEmployeeComplianceCriteriaSetId(Long employeeComplianceCriteriaSetId) {
        this.employeeComplianceCriteriaSetId = employeeComplianceCriteriaSetId;
    }

    public static RSDeviceGroupResult valueOf(String deviceGroupResultAsString) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(deviceGroupResultAsString, RSDeviceGroupResult.class);
        } catch(IOException e) {
            logger.error("could not read RSDeviceGroupResult object", e);
            // throw appropriate exception in case of error
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }
        
}
