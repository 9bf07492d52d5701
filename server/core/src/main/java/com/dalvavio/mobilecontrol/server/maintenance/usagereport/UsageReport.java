/*
 * Builds a usage report for one host, stamped with its creation time and holding module entries
 * added one by one. Jackson renders it to JSON through its getters for created, fqdn and modules.
 */
package com.dalvavio.mobilecontrol.server.maintenance.usagereport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageReport implements Serializable {
    private static final long serialVersionUID = 1404201060102599761L;
    private long created = System.currentTimeMillis();
    private String fqdn;
    private List<UsageReportModule> modules;

    /**
     * A new ObjectMapper is built on every call. Any failure while writing is rewrapped as a
     * JsonGenerationException that carries the original cause.
     */
    public String toJsonString() throws JsonGenerationException {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, this);
        }
        catch (Exception e) {
            throw new JsonGenerationException("could not write json string for usage report", e);
        }
        return sw.toString();
    }

    public UsageReport(String fqdn) {
        this.fqdn = fqdn;
    }

    public void addModule(UsageReportModule module) {
        // The list is created lazily, so getModules returns null until the first addModule, and
        // the JSON then holds modules as null.
        if (modules == null) {
            modules = new ArrayList<UsageReportModule>();
        }
        modules.add(module);
    }

    public long getCreated() {
        return created;
    }

    public String getFqdn() {
        return fqdn;
    }

    public List<UsageReportModule> getModules() {
        return modules;
    }

}
