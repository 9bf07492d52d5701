package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Abstract base class for app data POJO classes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> {
	
	/** The app information */
	@JsonProperty(value = "app_information", required = true)
	private AppInformationJson appInformation;

	/** The app version */
	@JsonProperty(value = "version", required = true)
	private String version;

	/** Flag if the device is fully managed. */
	@JsonProperty(value = "device_fully_managed", required = false)
	private boolean deviceFullyManaged;

	/** The reason why the app is not active   */
	@JsonProperty(value = "unmanaged_reason", required = false)
	private String[] unmanagedReasons;

	/** The push registration information */
	@JsonProperty(value = "push_information", required = false)
	private PUSHINFORMATIONTYPE pushInformation;
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays.toString prints the reasons as elements instead of the array identity; a null
		// array prints as "null".
		return "AppDataJson [appInformation=" + appInformation + ", version="
				+ version + ", deviceFullyManaged=" + deviceFullyManaged + ", unmanagedReasons="
						+ Arrays.toString(unmanagedReasons) + ", pushInformation="
						+ pushInformation + "]";
	}

	/**
	 * @return the pushInformation
	 */
	public PUSHINFORMATIONTYPE getPushInformation() {
		return pushInformation;
	}

	/**
	 * @param pushInformation
	 *            the pushInformation to set
	 */
	public void setPushInformation(PUSHINFORMATIONTYPE pushInformation) {
		this.pushInformation = pushInformation;
	}
	
	public AppInformationJson getAppInformation() {
		return appInformation;
	}
	
	public void setAppInformation(AppInformationJson appInformation) {
		this.appInformation = appInformation;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Primitive boolean, so a request without device_fully_managed reads as false, not as unknown.
	 */
	public boolean isDeviceFullyManaged() {
		return deviceFullyManaged;
	}

	public void setDeviceFullyManaged(boolean deviceFullyManaged) {
		this.deviceFullyManaged = deviceFullyManaged;
	}

	/**
	 * Null when the client omits unmanaged_reason. The internal array is returned, so changes made
	 * by the caller show up in this object.
	 */
	public String[] getUnmanagedReasons() {
		return unmanagedReasons;
	}

	public void setUnmanagedReasons(String[] unmanagedReasons) {
		this.unmanagedReasons = unmanagedReasons;
	}

	/**
	 * Additional information about the app.
	 * 
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AppInformationJson {
		/** The root status of the device */
		@JsonProperty(value = "root_status", required = false)
		private String rootStatus;

        /** Flag if significant location changes are available to be used. */
        @JsonProperty(value = "significantLocationChangesAvailable", required = false)
        private Boolean significantLocationChangesAvailable;

        /** Flag if locate is allowed for this device*/
		@JsonProperty(value = "locateAllowed", required = false)
		private Boolean locateAllowed;

		/**
		 * Flag if an applicable setting or condition causes the Usage Access permission to be active.
		 */
		@JsonProperty(value = "usageAccessActive", required = false)
		private Boolean usageAccessActive;

		/** Flag if Usage Access permission is needed or not. */
		@JsonProperty(value = "usageAccessRelevant", required = false)
		private Boolean usageAccessRelevant;

        /**
         * Boxed like the usage access flags, so a missing value stays null and can be told apart
         * from false.
         */
        @JsonProperty(value = "ignoreBatteryOptimizationActive", required = false)
		private Boolean ignoreBatteryOptimizationActive;

        @JsonProperty(value = "ignoreBatteryOptimizationRelevant", required = false)
        private Boolean ignoreBatteryOptimizationRelevant;

		public String getRootStatus() {
			return rootStatus;
		}

		public void setRootStatus(String rootStatus) {
			this.rootStatus = rootStatus;
		}

		/**
		 * Boxed, so an absent value stays null; the same holds for locateAllowed.
		 */
		public Boolean isSignificantLocationChangesAvailable() {
            return significantLocationChangesAvailable;
        }

		public void setSignificantLocationChangesAvailable(Boolean significantLocationChangesAvailable) {
            this.significantLocationChangesAvailable = significantLocationChangesAvailable;
        }

		public Boolean isLocateAllowed() {
			return locateAllowed;
		}

		public void setLocateAllowed(Boolean locateAllowed) {
			this.locateAllowed = locateAllowed;
		}

		/**
		 * Returns a boxed Boolean that is null when not sent; unboxing it straight into a boolean
		 * throws NullPointerException.
		 */
		public Boolean isUsageAccessActive() {
			return usageAccessActive;
		}

		public void setUsageAccessActive(Boolean usageAccessActive) {
			this.usageAccessActive = usageAccessActive;
		}

		public Boolean isUsageAccessRelevant() {
			return usageAccessRelevant;
		}

		public void setUsageAccessRelevant(Boolean usageAccessRelevant) {
			this.usageAccessRelevant = usageAccessRelevant;
		}

        public Boolean isIgnoreBatteryOptimizationActive() {
            return ignoreBatteryOptimizationActive;
        }

        public Boolean isIgnoreBatteryOptimizationRelevant() {
            return ignoreBatteryOptimizationRelevant;
        }

        public void setIgnoreBatteryOptimizationActive(Boolean ignoreBatteryOptimizationActive) {
            this.ignoreBatteryOptimizationActive = ignoreBatteryOptimizationActive;
        }

        public void setIgnoreBatteryOptimizationRelevant(Boolean ignoreBatteryOptimizationRelevant) {
            this.ignoreBatteryOptimizationRelevant = ignoreBatteryOptimizationRelevant;
        }

		@Override
		public String toString() {
			return "AppInformationJson [rootStatus=" + rootStatus + ", significantLocationChangesAvailable=" + significantLocationChangesAvailable
			        + ", locateAllowed=" + locateAllowed + ", usageAccessActive=" + usageAccessActive + ", usageAccessRelevant=" + usageAccessRelevant
                    + ", ignoreBatteryOptimizationActive=" + ignoreBatteryOptimizationActive
                    + ", ignoreBatteryOptimizationRelevant=" + ignoreBatteryOptimizationRelevant+ "]";
		}

	}

	/**
	 * Wrapper class to send certificate data to server for parsing.
	 * 
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class InstalledCertificateJson {
		/**
		 * Jackson reads and writes byte[] as a Base64 string, so cert_info is expected
		 * Base64-encoded in the JSON.
		 */
		@JsonProperty(value = "cert_info", required = true)
		private byte[] certificateInformation;
		
		public byte[] getCertificateInformation() {
			return certificateInformation;
		}
		
		public void setCertificateInformation(byte[] certificateInformation) {
			this.certificateInformation = certificateInformation;
		}
		
		@Override
		public String toString() {
			// Prints every byte as a decimal number, so the text grows with the certificate size.
			return "InstalledCertificate "
				+ "[certificateInformation=" + Arrays.toString(certificateInformation) + "]";
		}
	}
	
	/**
	 * Wrapper class to send installed profile data to server for parsing.
	 * 
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class InstalledProfileJson {
		/**
		 * Also Base64 in the JSON, since Jackson maps byte[] that way.
		 */
		@JsonProperty(value = "profile", required = true)
		private byte[] profile;
		
		public byte[] getProfile() {
			return profile;
		}
		
		public void setProfile(byte[] profile) {
			this.profile = profile;
		}
		
		@Override
		public String toString() {
			// Like the certificate, the whole profile is printed byte by byte.
			return "InstalledProfile [profile=" + Arrays.toString(profile) + "]";
		}
	}
}
