/*
 * Reconciles a device's stored certificate, profile and app collections with a freshly reported
 * collection of the same kind. Each method makes two passes with nested loops. The first walks the
 * reported items: a missing one is linked to the device and added, and for profiles and apps a
 * matching stored entry gets its fields copied over. The second pass drops stored entries whose
 * key no longer appears in the report. Keys are the certificate fingerprint, the profile uuid, and
 * the app identifier compared without case.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DeviceSyncTools {
    /**
     * Not instantiable; every member is static.
     */
    private DeviceSyncTools() {}
    
    /**
     * Certificates are matched by fingerprint only, and a matching stored certificate is left
     * untouched, so the reported duplicate is discarded. Example: stored A,B and reported B,C
     * gives stored B,C once C is added and A removed. A null fingerprint on a stored certificate
     * makes equals throw NullPointerException.
     */
    public static void synchronizeInstalledCertificates(Device toDevice, Collection<InstalledCertificate> certificates) {
        
        //Add the missing certificates
        for(InstalledCertificate ic : certificates) {
            boolean statusFound = false;
            for(InstalledCertificate existing : toDevice.getInstalledCertificates()) {
                if(existing.getFingerprint().equals(ic.getFingerprint())) {
                    statusFound = true;
                    break;
                }
            }
            
            if(!statusFound) {
                // The reported object itself becomes the device's entry, linked back to the device
                // before it is added.
                ic.setDevice(toDevice);
                toDevice.getInstalledCertificates().add(ic);
            }
        }

        //Remove deleted certificates
        List<InstalledCertificate> toRemove = new ArrayList<>();
        // Runs after the add pass, so newly added certificates are scanned too and find their own
        // fingerprint in the report.
        for(InstalledCertificate existing : toDevice.getInstalledCertificates()) {
            boolean statusFound = false;
            for(InstalledCertificate ic : certificates) {
                if(existing.getFingerprint().equals(ic.getFingerprint())) {
                    statusFound = true;
                    break;
                }
            }
            if(!statusFound) {
                toRemove.add(existing);
            }
        }
        // Removals are collected first and applied here, so the device collection is not changed
        // while it is being iterated.
        toDevice.getInstalledCertificates().removeAll(toRemove);
    }
    
    /**
     * An empty report removes every stored profile. A report holding two profiles with the same
     * uuid adds the first, then copies the second's fields onto it.
     */
    public static void synchronizeInstalledProfiles(Device toDevice, Collection<InstalledProfile> profiles) {
        
        //Add the missing profiles
        for(InstalledProfile p : profiles) {
            boolean statusFound = false;
            for(InstalledProfile existing : toDevice.getInstalledProfiles()) {
                if(existing.getUuid().equals(p.getUuid())) {
                    // status update?
                    statusFound = true;
                    
                    // Leaving the "id" out of the update to ensure that this does not mess up an existing database
                    // I really hope this really is an update for the existing settings profile and not a different profile that's reusing an already existing "uuid"
                    existing.setName(p.getName());
                    existing.setDescription(p.getDescription());
                    existing.setIdentifier(p.getIdentifier());
                    existing.setUuid(p.getUuid());
                    existing.setIsManaged(p.getIsManaged());
                    existing.setPayload(p.getPayload());
                    existing.setVersion(p.getVersion());
                    existing.setContainerProfile(p.getContainerProfile());
                    // Stops at the first uuid match, so any later stored entry with the same uuid
                    // is not updated.
                    break;
                }
            }
            
            if(!statusFound) {
                p.setDevice(toDevice);
                toDevice.getInstalledProfiles().add(p);
            }
        }

        //Remove deleted profiles
        List<InstalledProfile> toRemove = new ArrayList<>();
        for(InstalledProfile existing : toDevice.getInstalledProfiles()) {
            boolean statusFound = false;
            for(InstalledProfile p : profiles) {
                if(existing.getUuid().equals(p.getUuid())) {
                    statusFound = true;
                    break;
                }
            }
            if(!statusFound) {
                toRemove.add(existing);
            }
        }
        toDevice.getInstalledProfiles().removeAll(toRemove);
    }

    /**
     * Identifiers match case-insensitively, so a reported app differing only in letter case
     * updates the stored one instead of being added. The stored entry keeps its own identifier
     * spelling, since the identifier is not copied.
     */
    public static void synchronizeInstalledApps(Device toDevice, Collection<InstalledApp> apps) {
        
        //Add the missing apps
        for(InstalledApp a : apps) {
            boolean statusFound = false;
            for(InstalledApp existing : toDevice.getInstalledApps()) {
                if(existing.getIdentifier().equalsIgnoreCase(a.getIdentifier())) {
                    // status update?
                    statusFound = true;
                    // Only these six fields are refreshed; the stored object and its device link
                    // stay in place.
                    existing.setName(a.getName());
                    existing.setVersion(a.getVersion());
                    existing.setStatus(a.getStatus());
                    existing.setManagementFlags(a.getManagementFlags());
                    existing.setAppSize(a.getAppSize());
                    existing.setDataSize(a.getDataSize());
                    break;
                }
            }
            
            if(!statusFound) {
                a.setDevice(toDevice);
                toDevice.getInstalledApps().add(a);
            }
        }

        //Remove deleted apps
        List<InstalledApp> toRemove = new ArrayList<>();
        for(InstalledApp existing : toDevice.getInstalledApps()) {
            boolean statusFound = false;
            for(InstalledApp a : apps) {
                if(existing.getIdentifier().equalsIgnoreCase(a.getIdentifier())) {
                    statusFound = true;
                    break;
                }
            }
            if(!statusFound) {
                toRemove.add(existing);
            }
        }
        // Same deferred removal as above, with the same case-insensitive match as the add pass, so
        // updated apps are kept.
        toDevice.getInstalledApps().removeAll(toRemove);
    }
}
