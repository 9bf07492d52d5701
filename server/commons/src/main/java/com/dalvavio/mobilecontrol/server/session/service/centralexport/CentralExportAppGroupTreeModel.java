package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for an app group.
 */
public class CentralExportAppGroupTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    public CentralExportAppGroupTreeModel(Long id, String name) {
        super(id, name);
    }
}
