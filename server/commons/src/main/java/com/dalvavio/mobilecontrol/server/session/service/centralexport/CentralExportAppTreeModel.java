package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for an app.
 */
public class CentralExportAppTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    public CentralExportAppTreeModel(Long id, String name) {
        super(id, name);
    }
}
