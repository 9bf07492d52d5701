package com.dalvavio.mobilecontrol.server.commons.jwk;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.UrlJwkProvider;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The public keys of the central Azure service locator (CASL), which signs the tokens of mobile threat defense
 * devices: read from its JSON web key set. The set's address is the system property "central.casl.jwks.uri"; it
 * defaults to this machine.
 */
@ApplicationScoped
public class CentralAzureServiceLocatorJsonWebKeyProvider {

    static final String JWKS_URI_KEY = "central.casl.jwks.uri";
    static final String DEFAULT_JWKS_URI = "https://127.0.0.1/casl/.well-known/jwks.json";

    @Inject
    SystemProperties systemProperties;

    public RSAPublicKey getPublicKeyByKid(String kid) throws JwkException {
        String uri = systemProperties.getProperty(JWKS_URI_KEY);
        try {
            return (RSAPublicKey) new UrlJwkProvider(new URL(StringUtils.isBlank(uri) ? DEFAULT_JWKS_URI : uri))
                    .get(kid).getPublicKey();
        } catch (MalformedURLException e) {
            throw new JwkException("invalid JSON web key set address \"" + uri + "\"", e);
        }
    }
}
