package com.dalvavio.mobilecontrol.server.commons.os;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "os")
@NamedQueries({
        // These queries compare version as a string. The default row is found by the literal
        // '---', which must stay equal to DEFAULT_OS_VERSION. Because 'order by version' is
        // lexical, "10.0" sorts before "5.0". The PCI/HIPAA query names the platform enum and the
        // HIPAA_PCI constants by fully qualified name inside the string, so renaming the package,
        // class, enum or constants breaks it without a compile error.
        @NamedQuery(name = Os.NQ_LIST_FOR_PLATFORM, query = "Select this From Os this where this.platform=:param1 order by this.version asc"),
        @NamedQuery(name = Os.NQ_SELECT_DEFAULT_OS, query = "Select this From Os this where this.platform=:param1 and this.version='---'"),
        @NamedQuery(name = Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, query = "Select this From Os this where this.platform=:param1 and this.version=:param2"),
        @NamedQuery(name = Os.NQ_SELECT_ALL_OS, query = "Select this From Os this order by this.name asc"),
        @NamedQuery(name = Os.NQ_SELECT_DEFUALT_PCI_HIPAA, query = "SELECT os FROM Os os "
                +"WHERE    "
                          +"(os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.android           AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.HIPAA_PCI_DEFAULT_OS_VERSION_ANDROID)"
                +"OR "
                          +"(os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.ios               AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.HIPAA_PCI_DEFAULT_OS_VERSION_IOS)"
                +"OR "
                          +"(os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsphone      AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSPHONE)"
                +"OR "
                          +"(os.platform=com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsdesktop    AND os.version=com.dalvavio.mobilecontrol.server.commons.os.Os.HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSDESKTOP)")
})
public class Os extends Base implements HasId {

    private static final long serialVersionUID = 3124235257577134982L;

    // These four versions are used both by the named query and by OsDAO.createDefaultPciHipaaOss.
    // Changing one changes which row counts as present and which row gets created.
    public static final String HIPAA_PCI_DEFAULT_OS_VERSION_ANDROID = "5.0";

    public static final String HIPAA_PCI_DEFAULT_OS_VERSION_IOS = "10.0";

    public static final String HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSPHONE = "10.0";

    public static final String HIPAA_PCI_DEFAULT_OS_VERSION_WINDOWSDESKTOP = "10.0";

    public static final String NQ_LIST_FOR_PLATFORM = "Os.selectAllForPlatform";

    public static final String NQ_SELECT_DEFAULT_OS = "OS.selectDefaultOs";

    public static final String NQ_SELECT_ALL_OS = "Os.selectAllOs";

    public static final String NQ_SELECT_BY_VERSION_AND_PLATFORM = "Os.selectByVersionAndPlatform";

    public static final String NQ_SELECT_DEFUALT_PCI_HIPAA = "Os.select_defualt_pci_hipaa";

    // Placeholder version that marks the per-platform default row; see isDefaultOs.
    public static final String DEFAULT_OS_VERSION = "---";

    public static final String OS_VERSION_PREFIX_ANDROID = "Android";

    public static final String OS_VERSION_PREFIX_ANDROID_IOT = "Android Things";

    public static final String OS_VERSION_PREFIX_IOS = "iOS";

    public static final String OS_VERSION_PREFIX_MACOS = "macOS";

    // The phone, mobile, IoT and desktop Windows prefixes all begin with "Windows", and "Android
    // Things" begins with "Android". A prefix match must therefore try the longer prefixes first
    // to tell them apart.
    public static final String OS_VERSION_PREFIX_WINDOWS_GENERIC = "Windows";

    public static final String OS_VERSION_PREFIX_WINDOWS_PHONE = "Windows Phone";

    public static final String OS_VERSION_PREFIX_WINDOWS_MOBILE = "Windows Mobile";

    public static final String OS_VERSION_PREFIX_WINDOWS_DESKTOP = OS_VERSION_PREFIX_WINDOWS_GENERIC;

    public static final String OS_VERSION_PREFIX_WINDOWS_IOT = "Windows IoT";

    // IDENTITY means the database assigns osId on insert; until then both osId and getId() are
    // null.
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    @Column(name = "osid")
    private Long osId;

    @Column(name = "version", nullable = false)
    @Size(max = 255)
    @NotNull
    private String version;

    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    private String name;

    // Stored by name, as in the rest of the schema.
    @Basic
    @Column(name = "platform", nullable = false)
    @Enumerated(EnumType.STRING)
    private OsPlatform platform;

    /**
     * Returns true if the OS is a version of android
     * 
     * @return false if os is null or os is not android else true
     */
    @Transient
    public boolean isAndroidPlatform() {
        // Each platform check compares the constant against the field, so a null platform gives
        // false instead of throwing.
        return OsPlatform.android.equals(platform);
    }
    
    /**
     * Returns true if the OS is a version of android iot
     * 
     * @return false if os is null or os is not android iot else
     *         true
     */

    @Transient
    public boolean isAndroidIotPlatform(){     return OsPlatform.androidiot.equals(platform);}

    /**
     * Returns true if the OS is a version of ios
     * 
     * @return false if os is null or os is not ios else true
     */
    @Transient
    public boolean isIosPlatform() {
        return OsPlatform.ios.equals(platform);
    }

    /**
     * Returns true if the OS is a version of windows phone
     * 
     * @return false if os is null or os is not windows else true
     */
    @Transient
    public boolean isWinPhonePlatform() {
        return OsPlatform.windowsphone.equals(platform);
    }

    /**
     * Returns true if the OS is a version of windows desktop
     * 
     * @return false if os is null or os is not windows else true
     */
    @Transient
    public boolean isWinDesktopPlatform() {
        return OsPlatform.windowsdesktop.equals(platform);
    }

    /**
     * Returns true if the OS is a version of windows iot
     *
     * @return false if os is null or os is not windows iot else
     *          true
     */
    @Transient
    public boolean isWinIotPlatform() {return OsPlatform.windowsiot.equals(platform);}

    /**
     * Returns true if the OS is a version of iot
     *
     * @return false if os is null or os is not iot else true
     */
    @Transient
    public boolean isIotPlatform() {
        // Covers both IoT platforms; isAndroidPlatform and isWinDesktopPlatform are false for
        // them.
        return OsPlatform.windowsiot.equals(platform) || OsPlatform.androidiot.equals(platform);
    }

    /**
     * Returns true if the OS is a version of macos
     * 
     * @return false if os is null or os is not macos else true
     */
    @Transient
    public boolean isMacOsPlatform() {
        return OsPlatform.macos.equals(platform);
    }

    public Long getOsId() {
        return osId;
    }

    public void setOsId(Long osId) {
        this.osId = osId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }

    @Transient
    public boolean isDefaultOs() {
        return DEFAULT_OS_VERSION.equals(version);
    }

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
        // tan is printed unconditionally; the other fields appear only when non-null.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getId() {
        return osId;
    }
}
