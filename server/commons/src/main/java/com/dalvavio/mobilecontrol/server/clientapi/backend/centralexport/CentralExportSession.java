package com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport;

import java.io.Serializable;

/**
 * State of a validated central export token: the customer and migration it was issued for, when it
 * expires (epoch millis) and the unique flag of the current request.
 */
public class CentralExportSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customerUuid;
    private String migrationUuid;
    private long expiresAt;
    private String uniqueFlag;

    public String getCustomerUuid() {
        return customerUuid;
    }

    public void setCustomerUuid(String customerUuid) {
        this.customerUuid = customerUuid;
    }

    public String getMigrationUuid() {
        return migrationUuid;
    }

    public void setMigrationUuid(String migrationUuid) {
        this.migrationUuid = migrationUuid;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getUniqueFlag() {
        return uniqueFlag;
    }

    public void setUniqueFlag(String uniqueFlag) {
        this.uniqueFlag = uniqueFlag;
    }
}
