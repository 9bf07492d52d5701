package com.dalvavio.mobilecontrol.server.commons.os;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * JPA entity for one row of table "os": an operating system version on a platform. Version "---"
 * marks the platform's default entry.
 */
@Entity
@Table(name = "os")
@NamedQueries({
    // Ordering is done by the database on the version string. OsUtils.sort compares versions
    // numerically instead.
    @NamedQuery(name = Os.NQ_LIST_FOR_PLATFORM, query = "Select this From Os this where this.platform=:param1 order by this.version asc"),
    @NamedQuery(name = Os.NQ_SELECT_DEFAULT_OS, query = "Select this From Os this where this.platform=:param1 and this.version='---'"),
    @NamedQuery(name = Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, query = "Select this From Os this where this.platform=:param1 and this.version=:param2"),
    @NamedQuery(name = Os.NQ_SELECT_ALL_OS, query = "Select this From Os this order by this.name asc"),    
	@NamedQuery(name = Os.NQ_SELECT_DEFUALT_PCI_HIPAA,
	            query = "SELECT os FROM Os os "
	                    + "WHERE    (os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.android "
	                    + "          AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.hipaaPciDefaultOsVersionAndroid)"
	                    + "OR (os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.ios "
	                    + "              AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.hipaaPciDefaultOsVersionIos)"
	                    + "OR (os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsphone "
	                    + "     AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.hipaaPciDefaultOsVersionWindowsPhone)"
	                    + "OR (os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsdesktop "
	                    + "   AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.hipaaPciDefaultOsVersionWindowsDesktop)") })

public class Os extends Base implements HasId
{

	private static final long serialVersionUID = 3124235257577134982L;
	
	// Versions seeded by OsDAO.createDefaultPciHipaaOss. Changing one adds a new row on the next
	// call, because the old row no longer matches the query. The old row is not updated.
	public static final String hipaaPciDefaultOsVersionAndroid = "5.0";
	public static final String hipaaPciDefaultOsVersionIos = "10.0";
	public static final String hipaaPciDefaultOsVersionWindowsPhone = "10.0";
	public static final String hipaaPciDefaultOsVersionWindowsDesktop = "10.0";

	public static final String NQ_LIST_FOR_PLATFORM = "Os.selectAllForPlatform";
	public static final String NQ_SELECT_DEFAULT_OS = "OS.selectDefaultOs";
	public static final String NQ_SELECT_ALL_OS = "Os.selectAllOs";
	public static final String NQ_SELECT_BY_VERSION_AND_PLATFORM = "Os.selectByVersionAndPlatform";
	public static final String NQ_SELECT_DEFUALT_PCI_HIPAA = "Os.select_defualt_pci_hipaa";

	// Marker version of a platform's default entry. isDefaultOs, the default-OS query and
	// OsUtils.DEFAULT_VERSION all rely on "---".
	public static final String DEFAULT_OS_VERSION = "---";
	
	// These prefixes overlap: "Android Things" starts with "Android", and every Windows prefix
	// starts with "Windows". A startsWith match must test the longer prefix first.
	public static final String OS_VERSION_PREFIX_ANDROID = "Android";

	public static final String OS_VERSION_PREFIX_ANDROID_IOT = "Android Things";

	public static final String OS_VERSION_PREFIX_IOS = "iOS";

	public static final String OS_VERSION_PREFIX_WINDOWS_GENERIC = "Windows";
	public static final String OS_VERSION_PREFIX_WINDOWS_PHONE = "Windows Phone";
	public static final String OS_VERSION_PREFIX_WINDOWS_MOBILE = "Windows Mobile";
	public static final String OS_VERSION_PREFIX_WINDOWS_DESKTOP = "Windows Desktop";
	public static final String OS_VERSION_PREFIX_WINDOWS_IOT = "Windows IoT";

	// IDENTITY generation leaves osId null until the row is inserted. getId returns it as is.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "osid")
	private Long osId;

	@Column(name = "version", nullable = false)
	@Size(max = 255)
	@NotNull
	private String version;

	@Column(name="name", nullable=false)
	@Size(max=255)
	@NotNull
	private String name;

	// Without @Enumerated, JPA stores the enum ordinal. Reordering OsPlatform changes the meaning
	// of stored rows.
	@Basic
	@Column(name = "platform", nullable = false)
	private OsPlatform platform;

	/**
	 * Returns whether or not this entity represents an android operating system.
	 * 
	 * @return true, if this entity represents an android os
	 */
	@Transient
	public boolean isAndroidPlatform(){
		// Comparing from the constant side returns false when platform is unset, instead of
		// throwing.
		return OsPlatform.android.equals(platform);
	}

	/**
	 * Returns whether or not this entity represents an android iot operating system.
	 * 
	 * @return true, if this entity represents an android iot os
	 */
	@Transient
	public boolean isAndroidIotPlatform(){
		return OsPlatform.androidiot.equals(platform);
	}

	/**
	 * Returns whether or not this entity represents an ios operating system.
	 * 
	 * @return true, if this entity represents an ios os
	 */
	@Transient
	public boolean isIosPlatform(){
		return OsPlatform.ios.equals(platform);
	}

	/**
	 * Returns whether or not this entity represents a windows phone operating system.
	 * 
	 * @return true, if this entity represents a windows phone os
	 */
	@Transient
	public boolean isWinPhonePlatform(){
		return OsPlatform.windowsphone.equals(platform);
	}

	/**
	 * Returns whether or not this entity represents a windows desktop operating system.
	 * 
	 * @return true, if this entity represents a windows desktop os
	 */
	@Transient
	public boolean isWinDesktopPlatform(){
		return OsPlatform.windowsdesktop.equals(platform);
	}

	/**
	 * Returns whether or not this entity represents a windows iot operating system.
	 * 
	 * @return true, if this entity represents a windows iot os
	 */
	@Transient
	public boolean isWinIotPlatform(){
		return OsPlatform.windowsiot.equals(platform);
	}

	/**
	 * It checks if the platform of this os is for a iot device,
	 * either android iot or windows iot.
	 * 
	 * @return true if handset platform is iot type
	 */
	@Transient
	public boolean isIotPlatform(){
		// Covers both IoT platforms: true for androidiot or windowsiot.
		return OsPlatform.windowsiot.equals(platform) || OsPlatform.androidiot.equals(platform);
	}
	
	/**
	 * @return the os id
	 */
	public Long getOsId()
	{
		return osId;
	}

	/**
	 * @param osId
	 *            the os id to set
	 */
	public void setOsId(Long osId)
	{
		this.osId = osId;
	}

	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @return the platform
	 */
	public OsPlatform getPlatform()
	{
		return platform;
	}

	/**
	 * @param platform
	 *            the platform to set
	 */
	public void setPlatform(OsPlatform platform)
	{
		this.platform = platform;
	}

	/**
	 * @return <tt>true</tt> if this OS is a default OS
	 */
	@Transient
	public boolean isDefaultOs()
	{
		// A null version is not a default OS.
		return DEFAULT_OS_VERSION.equals(version);
	}

	// Null fields are left out. tan, updateDate and insertDate come from Base.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Os [");
		if (osId != null) {
			builder.append("osId=");
			builder.append(osId);
			builder.append(", ");
		}
		if (version != null) {
			builder.append("version=");
			builder.append(version);
			builder.append(", ");
		}
		if (platform != null) {
			builder.append("platform=");
			builder.append(platform);
			builder.append(", ");
		}
		builder.append("tan=");
		builder.append(tan);
		builder.append(", ");
		if (updateDate != null) {
			builder.append("updateDate=");
			builder.append(updateDate);
			builder.append(", ");
		}
		if (insertDate != null) {
			builder.append("insertDate=");
			builder.append(insertDate);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	// Exposes osId for HasId.
	@Override
	public Object getId() {
		return osId;
	}
}
