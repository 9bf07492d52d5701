/*
 * Builds an object holding a single token string from a JSON enrollment payload in one of two
 * layouts. fromKmeByteArray reads the token from the top-level field "t". fromZeroTouchByteArray
 * reads it from the same field inside the nested provisioning admin extras object. Both factories
 * reject null input with IllegalArgumentException.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json;

import java.io.ByteArrayInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class AndroidAutoEnrollmentData {
    static final String FIELD_TOKEN = "t";
    static final String FIELD_ADMIN_EXTRAS_BUNDLE = "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE";

    private String token;

    public AndroidAutoEnrollmentData(String token) {
        this.token = token;
    }

    /**
     * JsonObject.getString throws if "t" is absent or not a JSON string, so a payload like {"t":5}
     * fails instead of yielding a token.
     */
    public static AndroidAutoEnrollmentData fromKmeByteArray(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Bytes must not be null");
        }
        AndroidAutoEnrollmentData autoEnrollmentData;
        JsonObject root;

        // The reader is closed by try-with-resources; malformed or non-object JSON makes
        // readObject throw out of this method.
        try (JsonReader reader = Json.createReader(new ByteArrayInputStream(bytes))) {
            root = reader.readObject();
            autoEnrollmentData = new AndroidAutoEnrollmentData(root.getString(FIELD_TOKEN));
        }

        return autoEnrollmentData;
    }

    public static AndroidAutoEnrollmentData fromZeroTouchByteArray(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Bytes must not be null");
        }
        AndroidAutoEnrollmentData autoEnrollmentData;
        JsonObject root;
        JsonObject extrasBundle;

        try (JsonReader reader = Json.createReader(new ByteArrayInputStream(bytes))) {
            root = reader.readObject();
            // getJsonObject yields null when the bundle key is missing, and the next line then
            // fails on the null.
            extrasBundle = root.getJsonObject(FIELD_ADMIN_EXTRAS_BUNDLE);
            autoEnrollmentData = new AndroidAutoEnrollmentData(extrasBundle.getString(FIELD_TOKEN));
        }

        return autoEnrollmentData;
    }

    public String getToken() {
        return token;
    }
}
