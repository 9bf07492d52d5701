/*
 * Serves per-method call statistics at /statistics as a JSON array, but only to the customer whose
 * id equals Customer.MTA_CUSTOMER_ID; every other caller gets 403 Forbidden. It reads a map from
 * MonitorSink that pairs each method name with a LongSummaryStatistics. Each entry becomes one
 * object holding the count, minimum, average and maximum durations.
 */
package com.dalvavio.mobilecontrol.server.rs.monitoring;

import com.qmino.miredot.annotations.MireDotIgnore;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.monitoring.MonitorSink;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.Iterator;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@MireDotIgnore
@RequestScoped
@Path("/statistics")
public class Monitor {

    @Inject
    private MonitorSink ms;

    @Inject
    private LoginBean login;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JsonArray get(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        JsonArrayBuilder arBuilder = Json.createArrayBuilder();

        // The constant is the receiver of equals, so a null customer id yields false and falls
        // through to the 403.
        if (Customer.MTA_CUSTOMER_ID.equals(loginData.getCustomerId())) {
            Map<String, LongSummaryStatistics> statistics = ms.getStatistics();

            Set<Entry<String, LongSummaryStatistics>> entrySet = statistics.entrySet();
            Iterator<Entry<String, LongSummaryStatistics>> entries = entrySet.iterator();

            while (entries.hasNext()) {
                Entry<String, LongSummaryStatistics> entry = entries.next();

                // Example: durations 10 and 30 give invocationcount 2, minduration 10,
                // averageduration 20.0 and maxduration 30. An entry that has recorded nothing
                // reports Long.MAX_VALUE as its min, Long.MIN_VALUE as its max and 0.0 as its
                // average. Array order follows the iteration order of the map returned by
                // getStatistics.
                arBuilder.add(Json.createObjectBuilder()
                                  .add("method", entry.getKey())
                                  .add("invocationcount", entry.getValue().getCount())
                                  .add("minduration", entry.getValue().getMin())
                                  .add("averageduration", entry.getValue().getAverage())
                                  .add("maxduration", entry.getValue().getMax()));
            }
            return arBuilder.build();
        }

        // Reached only by callers who are not the MTA customer. The thrown exception maps to HTTP
        // 403 with no body.
        throw new WebApplicationException(Response.Status.FORBIDDEN);

    }
}
