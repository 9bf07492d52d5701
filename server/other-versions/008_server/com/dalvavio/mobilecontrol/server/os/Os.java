/*
 * JPA entity for the "os" table, with one row per operating-system version of a platform. A row
 * whose version is "---" is the platform's default entry: isDefaultOs and the default-OS named
 * query both detect it, and OsUtils treats such an entry as covering every version of its
 * platform. The platform is stored as the enum constant's name, and the four isXxxPlatform helpers
 * test it against single constants.
 */
package com.dalvavio.mobilecontrol.server.os;

import com.dalvavio.mobilecontrol.server.jpa.Base;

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

/**
 * Operating system version of a platform.
 */
@Entity
@Table(name = "os")
@NamedQueries({
    // Platform is always bound as param1; the list query orders by the version text as the
    // database sorts strings, not by numeric version value.
    @NamedQuery(name = Os.NQ_LIST_FOR_PLATFORM, query = "Select this From Os this where this.platform=:param1 order by this.version asc"),
    @NamedQuery(name = Os.NQ_SELECT_DEFAULT_OS, query = "Select this From Os this where this.platform=:param1 and this.version='---'"),
    @NamedQuery(name = Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, query = "Select this From Os this where this.platform=:param1 and this.version=:param2"),
    @NamedQuery(name = Os.NQ_SELECT_ALL_OS, query = "Select this From Os this order by this.name asc")
})
public class Os extends Base {

    private static final long serialVersionUID = 3124235257577134982L;

    /**
     * query name to list all OS for a platform
     */
    public static final String NQ_LIST_FOR_PLATFORM = "Os.selectAllForPlatform";

    /**
     * query name to select the default '---' os version for a platform
     */
    public static final String NQ_SELECT_DEFAULT_OS = "OS.selectDefaultOs";

    // Query name listing every Os of all platforms, sorted by name.
    public static final String NQ_SELECT_ALL_OS = "Os.selectAllOs";

    // Query name for one platform and version pair: param1 is the platform, param2 the version
    // string.
    public static final String NQ_SELECT_BY_VERSION_AND_PLATFORM = "Os.selectByVersionAndPlatform";

    // Marks a platform's default entry; the NQ_SELECT_DEFAULT_OS query text repeats the literal
    // '---' instead of using this constant, so both must change together.
    public static final String DEFAULT_OS_VERSION = "---";

    // Filled by the database identity column on insert, so it stays null until the entity is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "osid")
    private Long osId;

    // Limited to 255 characters and non-null both by bean validation and by the column definition.
    @Column(name = "version", nullable = false)
    @Size(max = 255)
    @NotNull
    private String version;
    
    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    private String name;

    // Stored as the enum constant name, so renaming an OsPlatform constant stops existing rows
    // from mapping back.
    @Basic
    @Column(name = "platform", nullable = false)
    @Enumerated(EnumType.STRING)
    private OsPlatform platform;

    // Each of these four checks compares platform by identity with one constant; a null platform
    // makes all of them false.
    @Transient
    public boolean isAndroidPlatform() {
        return OsPlatform.android == platform;
    }

    @Transient
    public boolean isIosPlatform() {
        return OsPlatform.ios == platform;
    }
    
    @Transient
    public boolean isWinPhonePlatform() {
        return OsPlatform.windowsphone == platform;
    }

    @Transient
    public boolean isWinDesktopPlatform() {
        return OsPlatform.windowsdesktop == platform;
    }

    /**
     * @return the osId
     */
    public Long getOsId() {
        return osId;
    }

    /**
     * @param osId the osId to set
     */
    public void setOsId(Long osId) {
        this.osId = osId;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform platform) {
        this.platform = platform;
    }

    // Only an exact "---" counts; a null version yields false because equals is called on the
    // constant.
    @Transient
    public boolean isDefaultOs() {
        return DEFAULT_OS_VERSION.equals(version);
    }

    @Override
    public String toString() {
        // Prints only non-null fields, each followed by ", ", while the inherited tan is always
        // printed; with both dates null the text ends in ", ]", and name never appears.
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

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }    
}
