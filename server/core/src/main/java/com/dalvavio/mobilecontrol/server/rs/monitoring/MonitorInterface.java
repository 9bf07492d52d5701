/*
 * Serves the collected per-method timing statistics as a JSON array, but only to sessions whose
 * cached customer ID equals Customer.MTA_CUSTOMER_ID; every other caller gets 403. The session is
 * looked up from the same auth header the authorization filter checks. Each map entry from
 * MonitorSink becomes one JSON object.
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

@MireDotIgnore
@RequestScoped
@Path(value = "/statistics")
public class MonitorInterface {

    @Inject
    private MonitorSink ms;
    @Inject
    private LoginBean login;

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public JsonArray get(@HeaderParam(value = "X-SMCRS-Auth-Session") String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        JsonArrayBuilder arBuilder = Json.createArrayBuilder();
        // The constant is placed first in equals, so a null customer ID compares false and leads
        // to 403 rather than an exception.
        if (Customer.MTA_CUSTOMER_ID.equals(loginData.getCustomerId())) {
            Map<String, LongSummaryStatistics> statistics = ms.getStatistics();
            Iterator<Map.Entry<String, LongSummaryStatistics>> entries = statistics.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, LongSummaryStatistics> entry = entries.next();
                // Each entry becomes, for example, {"method": key, "invocationcount": 3,
                // "minduration": 5, "averageduration": 7.0, "maxduration": 10} for durations 5, 6
                // and 10. The average is a double and the other values are longs, in whatever unit
                // MonitorSink recorded.
                arBuilder.add(Json.createObjectBuilder().
                        add("method", entry.getKey()).
                        add("invocationcount", entry.getValue().getCount()).
                        add("minduration", entry.getValue().getMin()).
                        add("averageduration", entry.getValue().getAverage()).
                        add("maxduration", entry.getValue().getMax())
                );
            }
            return arBuilder.build();
        } else {
            throw new WebApplicationException(403);
        }
    }
}
