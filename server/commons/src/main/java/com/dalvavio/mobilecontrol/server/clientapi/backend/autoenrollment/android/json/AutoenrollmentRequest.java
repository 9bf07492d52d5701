package com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request of an Android device enrolling itself through zero-touch, Knox Mobile Enrollment or a QR
 * code: its serial number and whether it is set up as Android Enterprise device owner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoenrollmentRequest {

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("android_enterprise_device_owner")
    private Boolean androidEnterpriseDeviceOwner;

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return null when the device did not say
     */
    public Boolean isAndroidEnterpriseDeviceOwner() {
        return androidEnterpriseDeviceOwner;
    }

    @Override
    public String toString() {
        return "AutoenrollmentRequest [serialNumber=" + serialNumber + ", androidEnterpriseDeviceOwner="
                + androidEnterpriseDeviceOwner + "]";
    }
}
