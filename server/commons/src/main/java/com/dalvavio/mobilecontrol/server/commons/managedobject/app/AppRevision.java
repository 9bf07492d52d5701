/*
 * Revision snapshot of an App, stored in table apprevision as the "0" subtype of
 * ManagedObjectRevision. The copying constructor takes the app's fields and puts the app's MdmFile
 * objects into a new list owned by the revision. The JPA callbacks stamp each linked file with the
 * revision's modifier before it is written. The category column also holds the recommended status,
 * read and written through the deprecated accessors.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;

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
import javax.persistence.Transient;
import javax.validation.constraints.Size;

@Entity
@DiscriminatorValue("0")
@Table(name = "apprevision")
public class AppRevision extends ManagedObjectRevision {
    private static final long serialVersionUID = 1807528132678428498L;

    /**
     * Many-to-many, so the same MdmFile rows can be linked from the app and from several of its
     * revisions; the copying constructor relies on this by adding the app's file objects rather
     * than copies.
     */
    @ManyToMany(targetEntity = MdmFile.class, fetch = FetchType.LAZY)
    @JoinTable(name = "apprevisionmdmfilerel", joinColumns = @JoinColumn(name = "managedobjectrevisionid", referencedColumnName = "managedobjectrevisionid"), 
    inverseJoinColumns = @JoinColumn(name = "mdmfileid", referencedColumnName = "mdmfileid"))
    protected List<MdmFile> mdmFiles;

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
    @Column(name = "category", nullable = true)
    @Size(max = 255)
    private String category;
    /**
     * Defaults to false so the non-null column has a value for revisions built with the no-arg
     * constructor; the copying constructor replaces it with the app's value.
     */
    @Column(name = "managed", nullable = false)
    private Boolean managed = false;

    /**
     * Needed by JPA to create instances when loading rows.
     */
    public AppRevision(){
        
    }

    public AppRevision( App app) {
        super( app);

        this.managed = app.getManaged();
        this.category = app.getCategory();
        this.identifier = app.getIdentifier();
        this.fileUrl = app.getFileUrl();
        this.appType = app.getAppType();
        // An app without a file list leaves mdmFiles null rather than empty, so the callbacks and
        // any caller of getMdmFiles must handle null.
        if( app.getMdmFiles() != null ) {
            this.mdmFiles = new ArrayList<MdmFile>(app.getMdmFiles().size());
            for( MdmFile f : app.getMdmFiles() ) {
                this.mdmFiles.add(f);
            }
        }
    }

    /**
     * Runs before an update and copies the revision's updatedBy onto every linked file, so the
     * files record the same modifier as the revision.
     */
    @PreUpdate
    public void preUpdatApp() {
        if (mdmFiles != null) {
            for (MdmFile file : mdmFiles) {
                file.setUpdatedBy(updatedBy);
            }
        }
    }

    /**
     * Runs before the first insert and copies insertedBy onto every linked file, in the same way
     * as preUpdatApp.
     */
    @PrePersist
    public void prePersitApp() {
        if (mdmFiles != null) {
            for (MdmFile file : mdmFiles) {
                file.setInsertedBy(insertedBy);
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    
    public Boolean getManaged() {
        return managed;
    }

    public void setManaged( Boolean managed ) {
        this.managed = managed;
    }

    @Transient
    @Deprecated
    public AppRecommendedStatus getRecommendedStatus() {
        AppRecommendedStatus returner = AppRecommendedStatus.none;
        try {
            // valueOf throws for a category that names no constant and for a null category; both
            // cases are caught, so category "foo" or null yields none.
            returner = AppRecommendedStatus.valueOf(this.category);
        } catch( Exception e ) {
            returner = AppRecommendedStatus.none;
        }
        return returner;
    }

    @Transient
    @Deprecated
    public void setRecommendedStatus( AppRecommendedStatus recommendedStatus ) {
        // Stores the constant's name, so getRecommendedStatus returns the same status afterwards;
        // passing null clears the category, which then reads back as none.
        category = ( recommendedStatus != null ? recommendedStatus.toString() : null ); 
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppRevision [");
        builder.append(super.toString());
        
        // Only non-null fields are appended, so an unset field leaves no "name=null" entry.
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
        if (category != null) {
            builder.append("category=");
            builder.append(category);
        }
        if (managed != null) {
            builder.append("managed=");
            builder.append(managed);
        }
        builder.append("]");
        return builder.toString();
    }

}
