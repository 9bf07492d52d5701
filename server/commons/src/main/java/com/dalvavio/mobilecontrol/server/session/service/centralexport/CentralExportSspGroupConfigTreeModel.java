package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for a self-service portal group configuration.
 */
public class CentralExportSspGroupConfigTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    public CentralExportSspGroupConfigTreeModel(Long id, String name) {
        super(id, name);
    }
}
