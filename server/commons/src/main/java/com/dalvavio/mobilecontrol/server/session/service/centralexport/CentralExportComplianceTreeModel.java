package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for a compliance criteria set.
 */
public class CentralExportComplianceTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    public CentralExportComplianceTreeModel(Long id, String name) {
        super(id, name);
    }
}
