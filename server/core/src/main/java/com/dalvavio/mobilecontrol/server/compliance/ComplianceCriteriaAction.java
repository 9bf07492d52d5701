/*
 * Action keys a violation can trigger, held in ComplianceViolationAction's key.
 */
package com.dalvavio.mobilecontrol.server.compliance;

public enum ComplianceCriteriaAction {
	disallow_eas_traffic, email_admin, transfer_taskbundle, disallow_network_access, disallow_document_access
}
