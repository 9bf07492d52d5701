/*
 * Enrollment types a client can support, each paired with the lowercase name used when the value
 * is transferred as 'supported_enrollment_type'.
 */
package com.dalvavio.mobilecontrol.server.commons.clientapi.backend;

/*
 * Enumeration of the possible values of 'supported_enrollment_type'.
 *
 */
public enum SupportedEnrollmentType {
    FULL("full"),
    DALVAVIO_CONTAINER("sophoscontainer"),
    AFW_PROFILE_OWNER("afwprofileowner"),
    AFW_DEVICE_OWNER("afwdeviceowner"),
    SMSEC("smsec");

    private String transferName = null;


    SupportedEnrollmentType(final String aTransferName) {
        transferName = aTransferName;
    }

    public String transferName() {
        return transferName;
    }

    /**
     * Returns the transfer name, not the constant name, so string concatenation yields for example
     * "afwdeviceowner".
     */
    @Override
    public String toString() {
        return transferName;
    }
}
