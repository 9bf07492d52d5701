package com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB property <category> in the SMC: namespace whose text is the document's category.
 */
@XmlRootElement(namespace="SMC:", name="category")
public final class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlValue
    private final String category;

    /** used by JaxB */
    @SuppressWarnings("unused")
    private Category() {
        this.category = null;
    }

    public Category(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "Category [category=" + category + "]";
    }
}
