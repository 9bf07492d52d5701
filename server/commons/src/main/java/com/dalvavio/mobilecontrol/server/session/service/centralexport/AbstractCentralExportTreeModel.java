package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;

import java.io.Serializable;

/**
 * Data of a node in the central export tree: the id and name of the object it stands for.
 */
public abstract class AbstractCentralExportTreeModel implements HasId<Long>, HasName, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    protected AbstractCentralExportTreeModel(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
