/*
 * Jackson bean for an exported SSP text template. It holds the name, for the HasName interface it
 * implements, and the template type. Through the getter and setter pair, the type is read and
 * written under the property name "sspTextTemplateType". Unknown properties are skipped when the
 * JSON is read.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An exported SSP text template.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportSspTextTemplateJSON implements HasName {

    private String name;

    private SspTextTemplateType sspTextTemplateType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SspTextTemplateType getSspTextTemplateType() {
        return sspTextTemplateType;
    }

    public void setSspTextTemplateType(SspTextTemplateType sspTextTemplateType) {
        this.sspTextTemplateType = sspTextTemplateType;
    }
}
