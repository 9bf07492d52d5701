/*
 * Jackson-mapped response that adds the sign-up address and the completion token to the status and
 * error message inherited from JsonResponse.
 */
package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The sign up address and the token that completes the sign up later.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignUpRedirectUrlResponse extends JsonResponse {

    private String signUpRedirectUrl;

    /**
     * Null when the JSON has no such property. Nothing here checks it against the status.
     */
    private String completionToken;

    public String getSignUpRedirectUrl() {
        return signUpRedirectUrl;
    }

    public void setSignUpRedirectUrl(String signUpRedirectUrl) {
        this.signUpRedirectUrl = signUpRedirectUrl;
    }

    public String getCompletionToken() {
        return completionToken;
    }

    public void setCompletionToken(String completionToken) {
        this.completionToken = completionToken;
    }
}
