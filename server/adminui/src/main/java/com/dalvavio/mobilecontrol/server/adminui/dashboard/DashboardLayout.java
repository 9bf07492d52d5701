/*
 * Holds a dashboard's columns and converts the layout to and from JSON with Jackson's
 * ObjectMapper. Properties in the JSON that the class does not know are skipped on read instead of
 * failing the parse.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardLayout {

    private List<DashboardLayoutColumn> columns;

    public void addColumn(DashboardLayoutColumn column) {
        // Creates the list lazily, so columns stays null until the first add or a setColumns call,
        // and getColumns can return null.
        if(columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(column);
    }

    public List<DashboardLayoutColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DashboardLayoutColumn> columns) {
        this.columns = columns;
    }

    static public DashboardLayout fromJson(String json) throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, DashboardLayout.class);
        } catch (Exception e) {
            // Any parse failure is rethrown as a plain Exception that keeps the Jackson error as
            // its cause.
            throw new Exception("could not read dash board layout from json", e);
        }
    }

    public String toJson() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Writes through the getColumns bean property; a write failure is wrapped in an
            // Exception with the original as cause.
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new Exception("could not write dash board layout to json", e);
        }
    }
}
