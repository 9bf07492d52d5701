/*
 * Extends the shared v1 check-in response and its SMC app block with three more JSON fields.
 * EnrollmentBean builds this backend SMCApp in both check-in paths. It always sets the platform
 * from the device OS platform name. Only the token-based check-in also sets the enrollment type
 * and the AFW token.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * v1 check-in answer; its SMC app part also names the device's platform, the enrollment type and
 * the Android Enterprise authentication token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentCheckInResponse
        extends com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SMCApp
            extends com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentCheckInResponse.SMCApp {

        /**
         * Unlike the two fields below, this one has no NON_NULL rule, so it is serialized even
         * when unset.
         */
        @JsonProperty("platform")
        private String platform;

        /**
         * Left out of the JSON while null. The auto-enroll check-in never sets it, so its answers
         * have no enrollment_type key.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("enrollment_type")
        private String enrollmentType;

        /**
         * Stays null, and so is omitted, for every check-in except an AFW EMM-managed user
         * enrollment.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("afw_authentication_token")
        private String afwAuthenticationToken;

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getEnrollmentType() {
            return enrollmentType;
        }

        public void setEnrollmentType(String enrollmentType) {
            this.enrollmentType = enrollmentType;
        }

        public String getAfwAuthenticationToken() {
            return afwAuthenticationToken;
        }

        public void setAfwAuthenticationToken(String afwAuthenticationToken) {
            this.afwAuthenticationToken = afwAuthenticationToken;
        }
    }
}
