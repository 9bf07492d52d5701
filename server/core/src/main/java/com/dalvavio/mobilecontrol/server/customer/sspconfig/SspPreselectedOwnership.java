package com.dalvavio.mobilecontrol.server.customer.sspconfig;

/**
 * Defines the ownership preselection options for the first enrolment step
 */
public enum SspPreselectedOwnership {

    /**
     * No ownership is preselected
     */
    NO_PRESELECT,

    /**
     * Preselect the corporate ownership
     */
    CORPORATE_PRESELECTED,

    /**
     * Preselect the employee ownership
     */
    EMPLOYEE_PRESELECTED,

    /**
     * Make the corporate ownership mandatory
     */
    CORPORATE_FIXED,

    /**
     * Make the employee ownership mandatory
     */
    EMPLOYEE_FIXED
}
