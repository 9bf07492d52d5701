/*
 * Pairs a profile identifier with its MdmFile; both are set only in the constructor and read
 * through getters, with no setters.
 */
package com.dalvavio.mobilecontrol.server.rs.iosprofile;

import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

public class IosMobileConfig {

	private String profileIdentifier;
	private MdmFile mdmFile;

	public IosMobileConfig(String profileIdentifier, MdmFile mdmFile) {
		this.profileIdentifier = profileIdentifier;
		this.mdmFile = mdmFile;
	}
	
	public String getProfileIdentifier() {
		return profileIdentifier;
	}
	
	public MdmFile getMdmFile() {
		return mdmFile;
	}

}
