/*
 * Answers a GET on the application root with an empty 200 OK response, and a new instance is
 * created for each request.
 */
package com.dalvavio.mobilecontrol.server.health.alivecheck;

import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@RequestScoped
@Path("")
public class HealthInterface {
    public HealthInterface() {
    }

    @GET
    @Path("")
    public Response getStatus() {
        return Response.status(HttpServletResponse.SC_OK).build();
    }
}
