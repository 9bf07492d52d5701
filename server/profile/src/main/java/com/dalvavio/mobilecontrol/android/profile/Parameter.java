package com.dalvavio.mobilecontrol.android.profile;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One named value of a profile section, written as {@code <param name="" value=""/>}. A section
 * holds at most one parameter of a name.
 */
@Root(name = "param", strict = false)
public class Parameter {

    @Attribute(name = "name")
    private String name;

    @Attribute(name = "value", required = false)
    private String value;

    /**
     * Written only by the four-argument constructor, for values such as certificate content.
     */
    @Attribute(name = "encrypted", required = false)
    private Boolean encrypted;

    /**
     * How the value is encoded, e.g. "b64" for Base64.
     */
    @Attribute(name = "encoding", required = false)
    private String encoding;

    Parameter() {
    }

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Parameter(String name, String value, boolean encrypted, String encoding) {
        this(name, value);
        this.encrypted = encrypted;
        this.encoding = encoding;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
