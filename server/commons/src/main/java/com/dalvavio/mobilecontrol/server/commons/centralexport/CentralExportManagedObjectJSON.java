/*
 * Abstract base of the exported profile and policy forms. It holds the fields every managed object
 * shares, and its static fromEntity, which subclasses call on a fresh instance, copies them from
 * the entity. For objects that implement IsProfile it also records the MDM file's name suffix and
 * MIME type. Each entry of the entity's property map becomes a
 * CentralExportManagedObjectPropertyJSON.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic class for profiles do be centrally exported
 */
public abstract class CentralExportManagedObjectJSON implements HasName {

    private String name;
    
    private String description;
    
    private String version;

    private String checksum;

    /**
     * fromEntity leaves this null; only the setter fills it.
     */
    private String profileContentB64;

    /**
     * Holds the file extension without its dot, for example "xml" for "settings.xml". It stays
     * null when the file name is empty or has no dot.
     */
    private String mdmFileNameSuffix;

    private String mdmFileMimeType;

    private ManagedObjectType managedObjectType;

    /**
     * Starts empty, and fromEntity only appends, so calling fromEntity twice on the same object
     * lists each property twice.
     */
    private List<CentralExportManagedObjectPropertyJSON> managedObjectProperties = new LinkedList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public List<CentralExportManagedObjectPropertyJSON> getManagedObjectProperties() {
        return managedObjectProperties;
    }

    @SuppressWarnings({ "PMD.UselessOverridingMethod", "PMD.ShortVariable" })
    public void setManagedObjectProperties(List<CentralExportManagedObjectPropertyJSON> managedObjectProperties) {
        this.managedObjectProperties = managedObjectProperties;
    }
    
    public String getProfileContentB64() {
        return profileContentB64;
    }

    public void setProfileContentB64(String profileContentB64) {
        this.profileContentB64 = profileContentB64;
    }

    public String getMdmFileNameSuffix() {
        return mdmFileNameSuffix;
    }

    public void setMdmFileNameSuffix(String mdmFileNameSuffix) {
        this.mdmFileNameSuffix = mdmFileNameSuffix;
    }

    public String getMdmFileMimeType() {
        return mdmFileMimeType;
    }

    public void setMdmFileMimeType(String mdmFileMimeType) {
        this.mdmFileMimeType = mdmFileMimeType;
    }

    /**
     * Overwrites the five scalar fields on json with the entity's values, nulls included; a null
     * managedObject or json throws NullPointerException.
     */
    public static void fromEntity(ManagedObject managedObject, CentralExportManagedObjectJSON json) {
        json.setChecksum(managedObject.getChecksum());
        json.setDescription(managedObject.getDescription());
        json.setManagedObjectType(managedObject.getManagedObjectType());
        json.setVersion(managedObject.getVersion());
        json.setName(managedObject.getName());

        if (managedObject instanceof IsProfile) {

            MdmFile mdmFile = ((IsProfile) managedObject).getMdmFile();

            String mdmFileName = mdmFile.getFileName();
            // Example: "policy.tar.gz" yields "gz", since only the last dot counts. "name." yields
            // an empty string, because the index after the dot equals the length.
            if (StringUtils.isNotEmpty(mdmFileName) && mdmFileName.contains(".")) {
                // suffix is the part after the last dot
                json.setMdmFileNameSuffix(mdmFileName.substring(mdmFileName.lastIndexOf('.') + 1));
            }

            // The MIME type is copied even when no suffix could be derived.
            json.setMdmFileMimeType(mdmFile.getMimeType());
        }

        // Each property is exported as its map key plus the ManagedObjectProperty's value, in the
        // map's iteration order.
        for (Map.Entry<String, ManagedObjectProperty> entry : managedObject.getManagedObjectProperties().entrySet()) {
            CentralExportManagedObjectPropertyJSON propJson =
                    new CentralExportManagedObjectPropertyJSON(entry.getKey(), entry.getValue().getValue());
            json.getManagedObjectProperties().add(propJson);
        }
    }
}
