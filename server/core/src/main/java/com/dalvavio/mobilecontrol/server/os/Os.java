/*
 * JPA entity for one operating system version of a platform, stored in table "os" with a generated
 * id, a version and a name of up to 255 characters, and the platform as an enum name. One row per
 * platform can use the version "---" as that platform's default entry; isDefaultOs and the named
 * default-OS query both recognise it. The named queries look rows up by platform, by platform and
 * version, or list them all; each caller binds the platform to param1 and the version to param2.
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
 * This classes represents one specific operating system version.
 *
 */
@Entity
@Table(name = "os")
@NamedQueries({
        // The default query hard-codes '---', so it must stay equal to DEFAULT_OS_VERSION. Version
        // is a text column, so the ascending sort compares strings, which puts "10.0" before
        // "9.0".
        @NamedQuery(name = Os.NQ_LIST_FOR_PLATFORM, query = "Select this From Os this where this.platform=:param1 order by this.version asc"),
        @NamedQuery(name = Os.NQ_SELECT_DEFAULT_OS, query = "Select this From Os this where this.platform=:param1 and this.version='---'"),
        @NamedQuery(name = Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, query = "Select this From Os this where this.platform=:param1 and this.version=:param2"),
        @NamedQuery(name = Os.NQ_SELECT_ALL_OS, query = "Select this From Os this order by this.name asc")
})
public class Os extends Base {

    private static final long serialVersionUID = 3124235257577134982L;

    /**
     * Named query to list all OS for a given platform. Uses 'param1' for the platform as
     * {@link OsPlatform}.
     */
    public static final String NQ_LIST_FOR_PLATFORM = "Os.selectAllForPlatform";

    /**
     * Named query to list the default Os. Uses 'param1' for the platform as {@link OsPlatform}.
     */
    public static final String NQ_SELECT_DEFAULT_OS = "OS.selectDefaultOs";

    /**
     * Named query to select all OS.
     */
    public static final String NQ_SELECT_ALL_OS = "Os.selectAllOs";

    /**
     * Named query to match the version and platform. Uses 'param1' for the platform as {@link OsPlatform} and
     * 'param2' as String for the version.
     */
    public static final String NQ_SELECT_BY_VERSION_AND_PLATFORM = "Os.selectByVersionAndPlatform";

    /**
     * Identifies the default entry of a platform.
     */
    public static final String DEFAULT_OS_VERSION = "---";



    // Assigned by the database identity column, so it stays null until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "osid")
    private Long osId;

    // Holds either a real version or "---" for the platform default.
    @Column(name = "version", nullable = false)
    @Size(max = 255)
    @NotNull
    private String version;

    @Column(name = "name", nullable = false)
    @Size(max = 255)
    @NotNull
    private String name;

    // Stored as the enum constant's name, so renaming an OsPlatform constant stops it matching
    // rows already saved.
    @Basic
    @Column(name = "platform", nullable = false)
    @Enumerated(EnumType.STRING)
    private OsPlatform platform;
    
    // Each platform check compares the enum by identity and returns false when platform is null.
    @Transient
    public boolean isAndroidPlatform() {
        return (this.platform == OsPlatform.android) ? true : false;
    }

    @Transient
    public boolean isIosPlatform() {
        return (this.platform == OsPlatform.ios) ? true : false;
    }

    @Transient
    public boolean isWinPhonePlatform() {
        return (this.platform == OsPlatform.windowsphone) ? true : false;
    }

    // Covers the windowsdesktop and androidiot platforms; windowsiot and macos have no check of
    // their own.
    @Transient
    public boolean isWinDesktopPlatform() {
        return this.platform == OsPlatform.windowsdesktop;
    }

    @Transient
    public boolean isAndroidIotPlatform() {
        return this.platform == OsPlatform.androidiot;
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

    // Calls equals on the constant, so a null version gives false instead of throwing.
    @Transient
    public boolean isDefaultOs() {
        return DEFAULT_OS_VERSION.equals(version);
    }

    // The id, version and platform are each printed only when non-null, and name is never printed.
    // The inherited tan is always printed. If insertDate is null, the output ends with a trailing
    // ", " before "]".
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
