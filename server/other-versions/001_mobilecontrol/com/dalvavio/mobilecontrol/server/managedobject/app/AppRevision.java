/*
 * Records a revision of an App in table apprevision. The copying constructor snapshots the app's
 * recommended status, identifier, file URL, type and file list on top of the base revision fields.
 * JPA callbacks on the entity itself stamp the revision's user onto every linked MdmFile before
 * each insert or update. Files are linked through the join table apprevisionmdmfilerel.
 */
package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.validation.constraints.Size;

@Entity
@DiscriminatorValue("0")
@Table(name = "apprevision")
public class AppRevision extends ManagedObjectRevision {


    private static final long serialVersionUID = 1807528132678428498L;


    /**
     * Lazy many-to-many with no cascade: loading a revision need not load its files, and the files
     * are not saved or deleted along with it.
     */
    @ManyToMany(targetEntity = MdmFile.class, fetch = FetchType.LAZY)
    @JoinTable(name = "apprevisionmdmfilerel", joinColumns = {
            @JoinColumn(name = "managedobjectrevisionid", referencedColumnName = "managedobjectrevisionid")},
            inverseJoinColumns = {
                    @JoinColumn(name = "mdmfileid", referencedColumnName = "mdmfileid")})
    protected List<MdmFile> mdmFiles;

    /**
     * fileUrl, identifier and recommendedStatus may be null, while appType is required and, like
     * recommendedStatus, is stored by enum name.
     */
    @Column(name = "fileurl", nullable = true)
    @Size(max = 255)
    private String fileUrl;

    @Basic
    @Column(name = "apptype", nullable = false)
    @Enumerated(EnumType.STRING)
    private AppType appType;

    @Column(name = "identifier", nullable = true)
    @Size(max = 255)
    private String identifier;

    @Basic
    @Column(name = "recommendedstatus", nullable = true)
    @Enumerated(EnumType.STRING)
    private AppRecommendedStatus recommendedStatus;

    public AppRevision() {
        super();
    }

    /**
     * The list is copied into a new ArrayList sized to the source, so adding or removing files on
     * the app later leaves this revision's list unchanged, while the MdmFile objects themselves
     * are shared. For example, an app with three files yields a new list holding those same three
     * objects; a null list leaves mdmFiles null.
     */
    public AppRevision(App app) {
        super(app);
        this.recommendedStatus = app.getRecommendedStatus();
        this.identifier = app.getIdentifier();
        this.fileUrl = app.getFileUrl();
        this.appType = app.getAppType();
        if (app.getMdmFiles() != null) {
            this.mdmFiles = new ArrayList<>(app.getMdmFiles().size());
            for (MdmFile f : app.getMdmFiles()) {
                this.mdmFiles.add(f);
            }
        }
    }


    /**
     * Runs before the revision row is updated. A null list is skipped; otherwise each file
     * receives the revision's updatedBy, and iterating may load the lazy list.
     */
    @PreUpdate
    public void preUpdatApp() {
        if (mdmFiles != null) {
            for (MdmFile file : mdmFiles) {
                file.setUpdatedBy(this.updatedBy);
            }
        }
    }

    /**
     * Follows the same pattern before the first insert, copying insertedBy; an empty list changes
     * nothing.
     */
    @PrePersist
    public void prePersitApp() {
        if (mdmFiles != null) {
            for (MdmFile file : mdmFiles) {
                file.setInsertedBy(this.insertedBy);
            }
        }
    }

    public List<MdmFile> getMdmFiles() {
        return mdmFiles;
    }

    public void setMdmFiles(List<MdmFile> mdmFiles) {
        this.mdmFiles = mdmFiles;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public AppRecommendedStatus getRecommendedStatus() {
        return recommendedStatus;
    }

    public void setRecommendedStatus(AppRecommendedStatus recommendedStatus) {
        this.recommendedStatus = recommendedStatus;
    }

    @Override
    public String toString() {
        // Reports only the number of files rather than their contents, and leaves out null fields.
        StringBuilder builder = new StringBuilder();
        builder.append("AppRevision [");
        builder.append(super.toString());
        if (mdmFiles != null) {
            builder.append("mdmFilesSize=");
            builder.append(mdmFiles.size());
            builder.append(", ");
        }
        if (fileUrl != null) {
            builder.append("fileUrl=");
            builder.append(fileUrl);
            builder.append(", ");
        }
        if (appType != null) {
            builder.append("appType=");
            builder.append(appType);
            builder.append(", ");
        }
        if (identifier != null) {
            builder.append("identifier=");
            builder.append(identifier);
            builder.append(", ");
        }
        if (recommendedStatus != null) {
            builder.append("recommendedStatus=");
            builder.append(recommendedStatus);
        }
        builder.append("]");
        return builder.toString();
    }

}
