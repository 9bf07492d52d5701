package com.dalvavio.mobilecontrol.server.health.errorcheck;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@RequestScoped
@Path("error")
public class ErrorInterface {
    @Resource(lookup = "java:/smc_jpa")
    private DataSource dataSource;

    public ErrorInterface() {
    }

    /**
     * Unlike the alive check, this one checks what the server needs to work: 200 while the database
     * answers, 503 when it doesn't.
     */
    @GET
    public Response getStatus() {
        try (Connection connection = dataSource.getConnection()) {
            return Response.status(connection.isValid(5) ? 200 : 503).build();
        } catch (SQLException e) {
            return Response.status(HttpServletResponse.SC_SERVICE_UNAVAILABLE).build();
        }
    }
}
