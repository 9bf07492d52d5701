package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import java.io.Serializable;

/**
 * One OMA DM operation of a command: the command type (Add, Replace, Delete, Exec, Get...), the node URI, and the
 * format and value of the data sent to it.
 */
public class OmaDmCommandParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String node;
    private String format;
    private String value;

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getNode() {
        return node;
    }
    public void setNode(String node) {
        this.node = node;
    }
    public String getFormat() {
        return format;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
