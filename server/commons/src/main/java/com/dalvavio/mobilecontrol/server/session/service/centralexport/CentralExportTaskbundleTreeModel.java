package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central export tree node for a task bundle. profileNamesNotAssigned lists (as HTML lines) the
 * profiles the bundle refers to that are not assigned to the customer, or is null.
 */
public class CentralExportTaskbundleTreeModel extends AbstractCentralExportTreeModel {

    private static final long serialVersionUID = 1L;

    private String profileNamesNotAssigned;

    public CentralExportTaskbundleTreeModel(Long id, String name, String profileNamesNotAssigned) {
        super(id, name);
        this.profileNamesNotAssigned = profileNamesNotAssigned;
    }

    public String getProfileNamesNotAssigned() {
        return profileNamesNotAssigned;
    }

    public void setProfileNamesNotAssigned(String profileNamesNotAssigned) {
        this.profileNamesNotAssigned = profileNamesNotAssigned;
    }
}
