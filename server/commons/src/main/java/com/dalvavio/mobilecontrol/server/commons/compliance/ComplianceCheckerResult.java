/*
 * Carries the outcome of one compliance check of a device: whether the check was skipped, whether
 * the compliance status or the container access state changed, the task bundle ids to run, the
 * violations to remove and to add, and the resulting severity. ComplianceEvent pairs it with the
 * device for the event handlers. Values come in through the four-argument constructor or the
 * setters; only createdDate is fixed when the object is built.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;

import java.util.Date;
import java.util.List;

public class ComplianceCheckerResult {
	private boolean complianceCheckSkipped;
	private boolean complianceStatusChanged;
	private boolean containerAccessStateChanged;
	private List<Long> taskbundleIdToExecute;
	private List<ComplianceViolation> violationsToRemove;
	private List<ComplianceViolation> violationsToAdd;
	private ComplianceViolationSeverity complianceViolationSeverity;
	/**
	 * Set once when the result is constructed and never changed, so it records when the result was
	 * built, not when it is read.
	 */
	private final Date createdDate = new Date();

	/**
	 * Leaves every flag false and every list and the severity null, for callers that fill the
	 * result through the setters.
	 */
	public ComplianceCheckerResult() {}

	/**
	 * Sets only the status flag and the three lists; complianceCheckSkipped and
	 * containerAccessStateChanged stay false and the severity stays null. The lists are stored as
	 * passed, not copied.
	 */
	public ComplianceCheckerResult(boolean complianceStatusChanged,
	                              List<Long> taskbundleIdToExecute,
	                              List<ComplianceViolation> violationsToRemove,
	                              List<ComplianceViolation> violationsToAdd) {
		this.complianceStatusChanged = complianceStatusChanged;
		this.taskbundleIdToExecute = taskbundleIdToExecute;
		this.violationsToRemove = violationsToRemove;
		this.violationsToAdd = violationsToAdd;
	}

	public boolean isComplianceStatusChanged() {
		return complianceStatusChanged;
	}

	public void setComplianceStatusChanged(boolean complianceStatusChanged) {
		this.complianceStatusChanged = complianceStatusChanged;
	}

	public boolean isContainerAccessStateChanged() {
		return containerAccessStateChanged;
	}

	public void setContainerAccessStateChanged(boolean containerAccessStateChanged) {
		this.containerAccessStateChanged = containerAccessStateChanged;
	}

	public List<Long> getTaskbundleIdToExecute() {
		return taskbundleIdToExecute;
	}

	public void setTaskbundleIdToExecute(List<Long> taskbundleIdToExecute) {
		this.taskbundleIdToExecute = taskbundleIdToExecute;
	}

	public List<ComplianceViolation> getViolationsToRemove() {
		return violationsToRemove;
	}

	public void setViolationsToRemove(List<ComplianceViolation> violationsToRemove) {
		this.violationsToRemove = violationsToRemove;
	}

	public List<ComplianceViolation> getViolationsToAdd() {
		return violationsToAdd;
	}

	public void setViolationsToAdd(List<ComplianceViolation> violationsToAdd) {
		this.violationsToAdd = violationsToAdd;
	}

	public boolean isComplianceCheckSkipped() {
		return complianceCheckSkipped;
	}

	public void setComplianceCheckSkipped(boolean complianceCheckskipped) {
		this.complianceCheckSkipped = complianceCheckskipped;
	}

	/** The device's overall violation severity after the check; null when the check did not set it. */
	public ComplianceViolationSeverity getComplianceViolationSeverity() {
		return complianceViolationSeverity;
	}

	public void setComplianceViolationSeverity(ComplianceViolationSeverity complianceViolationSeverity) {
		this.complianceViolationSeverity = complianceViolationSeverity;
	}

	/** When this result was created, i.e. when the check ran. */
	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public String toString() {
		// The three flags are always printed, and each list only when it is not null, so a fresh
		// no-argument result prints just the flags; severity and createdDate are not part of the
		// text.
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceCheckerResult [complianceCheckSkipped=");
		builder.append(this.complianceCheckSkipped);
		builder.append(", complianceStatusChanged=");
		builder.append(this.complianceStatusChanged);
		builder.append(", containerAccessStateChanged=");
		builder.append(this.containerAccessStateChanged);
		builder.append(", ");
		if (this.taskbundleIdToExecute != null) {
			builder.append("taskbundleIdToExecute=");
			builder.append(this.taskbundleIdToExecute);
			builder.append(", ");
		}
		if (this.violationsToRemove != null) {
			builder.append("violationsToRemove=");
			builder.append(this.violationsToRemove);
			builder.append(", ");
		}
		if (this.violationsToAdd != null) {
			builder.append("violationsToAdd=");
			builder.append(this.violationsToAdd);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
