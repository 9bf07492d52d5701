// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: the request base class of that client, with the members the project
// calls.
package com.google.api.services.androidenterprise;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

public abstract class AndroidEnterpriseRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    protected AndroidEnterpriseRequest(AndroidEnterprise client, String method, String uriTemplate, Object content,
            Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public AndroidEnterprise getAbstractGoogleClient() {
        return (AndroidEnterprise) super.getAbstractGoogleClient();
    }
}
