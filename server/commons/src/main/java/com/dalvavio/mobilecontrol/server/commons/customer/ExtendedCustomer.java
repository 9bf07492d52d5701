/*
 * Wraps an existing Customer together with per-platform device counts and a user management mode,
 * and presents the pair as a Customer of its own. Identity, dates, name, properties, validity,
 * licences and the disabled flag are read and written through the wrapped original. Changes made
 * with these setters therefore land on that shared object, while the fields this instance inherits
 * from Customer stay as the no-argument constructor leaves them. The counts are plain values
 * supplied by the caller and are not recomputed here.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import java.util.Date;
import java.util.Map;

public class ExtendedCustomer extends Customer {

	private static final long serialVersionUID = -5855580309838861161L;

	private Customer original;

	private long totalDevices;

	private long androidCount;

	private long iosCount;

	private long winPhoneCount;

	private long winDesktopCount;

	private long androidIotCount;

	private long windowsIotCount;

	private String userManagementMode;

	/**
	 * Delegates to the seven-argument constructor and then fills in the two IoT counts. Callers of
	 * the shorter constructors get zero for every count they omit, the default for long fields.
	 */
	public ExtendedCustomer(Customer original,
			long totalDevices, long androidCount, long iosCount,
			long winPhoneCount, long winDesktopCount, long androidIotCount, long windowsIotCount,
			String userManagementMode) {
		this(original, totalDevices, androidCount, iosCount, winPhoneCount, winDesktopCount, userManagementMode);
		this.androidIotCount = androidIotCount;
		this.windowsIotCount = windowsIotCount;
	}

	public ExtendedCustomer(Customer original,
			long totalDevices, long androidCount, long iosCount,
			long winPhoneCount, long winDesktopCount, String userManagementMode) {
		this(original, totalDevices, androidCount, iosCount, winPhoneCount, userManagementMode);
		this.winDesktopCount = winDesktopCount;
	}

	public ExtendedCustomer(Customer original,
			long totalDevices, long androidCount, long iosCount,
			long winPhoneCount, String userManagementMode) {
		// super() builds an empty Customer. The data that matters comes from original, which must
		// be non-null because the delegating accessors dereference it.
		super();
		this.original = original;
		this.totalDevices = totalDevices;
		this.androidCount = androidCount;
		this.iosCount = iosCount;
		this.winPhoneCount = winPhoneCount;
		this.userManagementMode = userManagementMode;
	}

	@Override
	public Date getUpdateDate() {
		return original.getUpdateDate();
	}

	@Override
	public Date getInsertDate() {
		return original.getInsertDate();
	}

	@Override
	public Long getCustomerId() {
		return original.getCustomerId();
	}

	@Override
	public Boolean getDisabled() {
		return original.getDisabled();
	}

	@Override
	public void setDisabled(Boolean disabled) {
		original.setDisabled(disabled);
	}

	public boolean isActive() {
		// Negates the wrapped disabled flag, so a customer with disabled false reports true. The
		// Boolean is unboxed and needs a non-null value.
		return !original.getDisabled();
	}

	@Override
	public String getExternalId() {
		return original.getExternalId();
	}

	@Override
	public void setExternalId(String externalId) {
		original.setExternalId(externalId);
	}

	@Override
	public String getName() {
		return original.getName();
	}

	@Override
	public void setName(String name) {
		original.setName(name);
	}

	@Override
	public Map<String, CustomerProperty> getCustomerProperties() {
		return original.getCustomerProperties();
	}

	@Override
	public void setCustomerProperties(Map<String, CustomerProperty> customerProperties) {
		original.setCustomerProperties(customerProperties);
	}

	@Override
	public Date getValidUntil() {
		return original.getValidUntil();
	}

	@Override
	public void setValidUntil(Date validUntil) {
		original.setValidUntil(validUntil);
	}

	@Override
	public Long getSmcLicenses() {
		return original.getSmcLicenses();
	}

	@Override
	public void setSmcLicenses(Long smcLicenses) {
		original.setSmcLicenses(smcLicenses);
	}

	@Override
	public String toString() {
		// Returns the original's text, so the counts and the management mode never appear when
		// this object is logged.
		return original.toString();
	}

	/**
	 * Widens the int into the long field and behaves the same as the long overload below.
	 */
	public void setWinPhoneCount(int winPhoneCount) {
		this.winPhoneCount = winPhoneCount;
	}

	public boolean isAdvancedLicenseActive() {
		// Unboxes the original's advanced licence flag, so it needs a non-null value there.
		return original.getAdvancedLicense();
	}

	public String getUserManagementMode() {
		return userManagementMode;
	}

	public void setUserManagementMode(String userManagementMode) {
		this.userManagementMode = userManagementMode;
	}

	public long getTotalDevices() {
		return totalDevices;
	}

	public void setTotalDevices(long totalDevices) {
		this.totalDevices = totalDevices;
	}

	public long getAndroidCount() {
		return androidCount;
	}

	public void setAndroidCount(long androidCount) {
		this.androidCount = androidCount;
	}

	public long getIosCount() {
		return iosCount;
	}

	public void setIosCount(long iosCount) {
		this.iosCount = iosCount;
	}

	public long getWinPhoneCount() {
		return winPhoneCount;
	}

	public long getWinDesktopCount() {
		return winDesktopCount;
	}

	public void setWinPhoneCount(long winPhoneCount) {
		this.winPhoneCount = winPhoneCount;
	}

	public long getAndroidIotCount() {
		return androidIotCount;
	}

	public long getWindowsIotCount() {
		return windowsIotCount;
	}
}
