/*
 * Serves a GET endpoint at /jwks/migration that returns the migration JSON Web Key Set string
 * taken from the system configuration. Only a central backend answers with the key set. Other
 * installations get 404, and a missing key prerequisite is logged and turned into 500.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.jwks;

import com.dalvavio.mobilecontrol.server.commons.exception.KeyPrerequisiteMissingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Path("/jwks")
@Stateless
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class JsonWebKeySetInterface {

    private static final Logger LOGGER = Logger.getLogger(JsonWebKeySetInterface.class);

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private MdmSystemConfiguration config;

    @Path("/migration")
    @GET
    public Response getMigrationJsonWebKeySet() {
        // Non-central backends answer 404, so the path behaves on them as if it did not exist.
        if (!systemProperties.isCentralBackend()) {
            return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
        }
        try {
            final String migrationJwks = config.getMigrationJwks();
            // The key set string is the response body as returned by the configuration, and no
            // media type is set here.
            return Response.ok(migrationJwks).build();
        } catch (KeyPrerequisiteMissingException e) {
            // The caller sees only the status code, and the cause goes to the server log.
            LOGGER.error("Failed to retrieve JWKS", e);
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
        }
    }
}
