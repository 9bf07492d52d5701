package com.dalvavio.mobilecontrol.server.commons.autoenrollment.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Android Enterprise QR code provisioning data as stored (encrypted) in the auto enrollment settings.
 * Only the admin extras bundle, which carries the mdm token, is read; the other provisioning keys are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AndroidEnterpriseQrCodeEnrollmentData {

    @JsonProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE")
    private AdminExtraBundle adminExtraBundle;

    public AdminExtraBundle getAdminExtraBundle() {
        return adminExtraBundle;
    }

    public void setAdminExtraBundle(AdminExtraBundle adminExtraBundle) {
        this.adminExtraBundle = adminExtraBundle;
    }

    /**
     * Extras handed to the device admin app; "t" holds the mdm token.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdminExtraBundle {

        @JsonProperty("t")
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
