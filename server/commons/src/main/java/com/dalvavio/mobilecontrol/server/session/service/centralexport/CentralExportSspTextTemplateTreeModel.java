package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for a self-service portal text template.
 */
public class CentralExportSspTextTemplateTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    public CentralExportSspTextTemplateTreeModel(Long id, String name) {
        super(id, name);
    }
}
