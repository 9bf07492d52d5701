/*
 * Simple XML mapping for one entry of an <Applications> document. With strict=false the reader
 * skips unknown child elements, and the accessors only pass the three string fields through.
 */
package com.dalvavio.mobilecontrol.server.compliance.applist;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of the {@link Applications} roster: an app by name, identifier and version.
 */
@Root(name = "Application", strict = false)
public class Application {

    /**
     * All three elements are optional, so an entry that lacks one leaves that field null after
     * reading, and a null field is left out when writing.
     */
    @Element(name = "Name", required = false)
    private String name;

    @Element(name = "Identifier", required = false)
    private String identifier;

    @Element(name = "Version", required = false)
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
