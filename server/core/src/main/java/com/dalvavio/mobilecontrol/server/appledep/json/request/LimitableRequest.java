package com.dalvavio.mobilecontrol.server.appledep.json.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A paged request to the device enrollment service: the cursor of the previous page (none for the first) and the
 * page size.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LimitableRequest {

    @JsonProperty("cursor")
    private String cursor;

    @JsonProperty("limit")
    private Integer limit;

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
