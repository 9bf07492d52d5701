package com.dalvavio.mobilecontrol.server.core.applevpp;

import com.dalvavio.mobilecontrol.server.appsearch.IosResult;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;

/**
 * With this class the information about one AppleVppUser, the corresponding VPP license and the corresponding {@link IosResult} are held together
 *
 */
public class AppleVppLicense {

    /**
     * an AppleVppUser in our System, may be null
     */
    private AppleVppUser appleVppUser;
    /**
     * all information we have about one VPPLicense from Apple
     */
    private VPPLicenseWithUser vppLicenseWithUser;

    /**
     * the AppSearchResult information connected to this VPPLicense if known
     */
    private IosResult iosAppSearchResult;

    /**
     * boolean whether the license is already in use in the corresponding VPP account
     */
    private boolean inUse;

    /**
     * Constructor
     * @param _appleVppUser
     * @param _vppLicenseWithUser
     * @param _iosAppSearchResult
     */
    public AppleVppLicense(AppleVppUser _appleVppUser, VPPLicenseWithUser
	    _vppLicenseWithUser, IosResult _iosAppSearchResult) {
	appleVppUser = _appleVppUser;
	vppLicenseWithUser = _vppLicenseWithUser;
	iosAppSearchResult = _iosAppSearchResult;
	// inUse is derived only from the status at construction, using an exact, case-sensitive match.
	// "Associated" gives true, any other value gives false. Both the license and its status must
	// be non-null here.
	inUse = vppLicenseWithUser.getStatus().equals("Associated") ;
    }

    public AppleVppUser getAppleVppUser() {
	return appleVppUser;
    }

    public void setAppleVppUser(AppleVppUser appleVppUser) {
	this.appleVppUser = appleVppUser;
    }

    public VPPLicenseWithUser getVppLicenseWithUser() {
	return vppLicenseWithUser;
    }

    public void setVppLicenseWithUser(VPPLicenseWithUser vppLicenseWithUser) {
	this.vppLicenseWithUser = vppLicenseWithUser;
    }

    public boolean isInUse() {
	return inUse;
    }

    /**
     * Setting inUse does not touch the license status, so the two can differ afterwards.
     */
    public void setInUse(boolean inUse) {
	this.inUse = inUse;
    }

    /**
     * A license whose user is null exists in the VPP account but has no AppleVppUser in this
     * system.
     */
    public boolean isKnownInSystem(){
	return appleVppUser != null;
    }

    public IosResult getIosAppSearchResult() {
	return iosAppSearchResult;
    }

    public void setIosAppSearchResult(IosResult iosAppSearchResult) {
	this.iosAppSearchResult = iosAppSearchResult;
    }
}
