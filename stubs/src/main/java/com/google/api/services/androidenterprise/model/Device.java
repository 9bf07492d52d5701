// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API (a user's device, read as a list entry).
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;

public final class Device extends GenericJson {
}
