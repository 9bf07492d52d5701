/*
 * Builds the version response for the meta endpoint as a stateless bean that runs outside any
 * transaction. It resolves the caller's cached login data for logging, then copies the version
 * reported by ServerInformation into a new RSVersion.
 */
package com.dalvavio.mobilecontrol.server.rs.meta;

import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSMetaBean implements Serializable {

    private static final long serialVersionUID = -7973662344798261474L;

    @Inject
    private Logger logger;

    @Inject
    private LoginBean login;

    @Inject
    ServerInformation serverInformation;

    public RSVersion getVersion(String authToken) {
        // The login data serves only the log line below and never affects the returned version.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        // String concatenation prints "null" if no login data is found, so logging itself does not
        // fail.
        logger.info(loginData + " get server version");

        RSVersion version = new RSVersion();
        version.setVersion(serverInformation.getServerVersion());

        return version;
    }

}
