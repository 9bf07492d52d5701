package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection of methods used to sync collections of received data by the client
 * to device related collections in the server.
 *
 * This methods will save all received data to the device object. But there won't
 * be a call to {@code EntityManager#persist(Object)}. You have to call this methode
 * by yourself after you called one of the synchronize methods.
 *
 */
public final class DeviceSyncTools {

    private DeviceSyncTools() {
        // helper class needs no instances - declare to prevent default public constructor
    }

    /**
     * Synchronize the collection of received {@link InstalledCertificate}s with the
     * installed certificates collection of the {@link Device}.
     *
     * If there is a new certificate, it will added to the collection of installed certificates
     * of the device. In this case, the certificate has to be saved. For checking this certificate exists
     * already, the fingerprint will be used. If there is no certificate with the
     * received certificates fingerprint, it will added to the device object.
     *
     * For every installed certificates of the device, the fingerprint will be checked
     * against every certificate with the received certificates fingerprint. If there is no
     * certificate with the same fingerprint, the device certificate will be removed from the device
     * object. The removed certificate will not deleted from the database.
     *
     * @param device the device object we are working on
     * @param receivedCerts the collection of received {@link InstalledCertificate}s
     */
    public static void synchronizeInstalledCertificates(final Device device, final Collection<InstalledCertificate> receivedCerts) {

        // Certificates match only by exact fingerprint. Received certificates are never copied
        // into existing ones, only added or ignored.
        for (InstalledCertificate receivedCertificate : receivedCerts) {
            boolean found = false;
            for (InstalledCertificate installedCertificate : device.getInstalledCertificates()) {
                // A null fingerprint on an installed certificate throws NullPointerException.
                if (installedCertificate.getFingerprint().equals(receivedCertificate.getFingerprint())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // certificate is not installed, so add it to the device
                receivedCertificate.setDevice(device);
                // The received instance itself becomes part of the device's collection. Because it
                // is now installed, a later received certificate with the same fingerprint is
                // treated as found, so duplicates are added once.
                device.getInstalledCertificates().add(receivedCertificate);
            }
            // else ignore certificate because it is already installed
        }

        // Removals are collected first and applied after the loop, because removing while
        // iterating the device collection would throw ConcurrentModificationException.
        List<InstalledCertificate> certificatesToRemove = new ArrayList<>();

        for (InstalledCertificate installedCertificate : device.getInstalledCertificates()) {

            boolean found = false;
            // Certificates added in the first loop always match here, so they are never removed
            // again. An empty received collection removes every installed certificate.
            for (InstalledCertificate receivedCertificate : receivedCerts) {
                if (installedCertificate.getFingerprint().equals(receivedCertificate.getFingerprint())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // device cert was not found in the received collection
                certificatesToRemove.add(installedCertificate);
            }
        }
        // This only detaches the certificates from the device. Nothing is deleted or persisted
        // here.
        device.getInstalledCertificates().removeAll(certificatesToRemove);
    }

    /**
     * Synchronize the collection of received {@link InstalledProfile}s with the
     * installed profiles collection of the {@link Device}.
     *
     * Every installed profile of the device, that is part of the received profile collection,
     * gets its properties updated from the received profile.
     *
     * If there is a new profile, it will added to the collection of installed profiles
     * of the device. In this case, the profile has to be saved. For checking this profile exists
     * already, the uuid will be used. If there is no profile within the installed profiles
     * with the received profiles uuid, it will added to the device object.
     * For every installed profile of the device, the uuid will be checked
     * against the uuid of every received profile.
     * If there is no received profile with the same uuid,
     * the profile will be removed from the device object.
     * The removed profile will not deleted from the database.
     *
     * @param device the device object we are working on
     * @param receivedProfiles the collection of received {@link InstalledProfile}s
     */
    public static void synchronizeInstalledProfiles(final Device device, final Collection<InstalledProfile> receivedProfiles) {
         // synchronize installed profiles list

        for (InstalledProfile jsonProfile : receivedProfiles) {

            // search for profile to be updated
            boolean found = false;
            // Profiles match by exact, case-sensitive uuid. A null uuid on a device profile throws
            // NullPointerException.
            for (InstalledProfile deviceProfile : device.getInstalledProfiles()) {
                if (deviceProfile.getUuid().equals(jsonProfile.getUuid())) {
                    // profile with same UUID already exists
                    found = true;

                    // update properties, if profile was installed/uninstalled or updated in between.
                    deviceProfile.setName(jsonProfile.getName());
                    deviceProfile.setDescription(jsonProfile.getDescription());
                    deviceProfile.setIdentifier(jsonProfile.getIdentifier());
                    // The uuid is already equal here, so this assignment changes no match result.
                    deviceProfile.setUuid(jsonProfile.getUuid());
                    deviceProfile.setIsManaged(jsonProfile.getIsManaged());
                    deviceProfile.setPayload(jsonProfile.getPayload());
                    deviceProfile.setVersion(jsonProfile.getVersion());
                    deviceProfile.setContainerProfile(jsonProfile.getContainerProfile());
                    break;
                }
            }
            if (!found) {
                jsonProfile.setDevice(device);
                // The received instance is linked to the device and added as is. A later received
                // profile with the same uuid then finds it and overwrites its fields.
                device.getInstalledProfiles().add(jsonProfile);
            }
        }

        // Collected first so that the device collection is not modified while it is being
        // iterated.
        List<InstalledProfile> profilesToRemove = new ArrayList<>();
        for (InstalledProfile deviceProfile : device.getInstalledProfiles()) {

            boolean found = false;
            for (InstalledProfile jsonProfile : receivedProfiles) {
                if (deviceProfile.getUuid().equals(jsonProfile.getUuid())) {
                    // device profile is part of the received collection
                    found = true;
                    break;
                }
            }
            if (!found) {
                // device profile was not found in the received collection
                profilesToRemove.add(deviceProfile);
            }
        }
        // An empty received collection removes all profiles. Removed profiles are only detached,
        // not deleted.
        device.getInstalledProfiles().removeAll(profilesToRemove);
    }

    /**
     * Synchronize the collection of received {@link InstalledApp}s with the
     * installed apps collection of the {@link Device}.
     *
     * If there is received app, that is missing in the installed apps collection,
     * it will added to the collection of installed apps of the device. In this case,
     * the application has to be saved. For checking this app exists
     * already, the identifier will be used. If there is no app within the installed apps
     * with the received apps identifier, it will added to the device object.<br>
     * For every installed app of the device, the identifier will be checked
     * against the identifier of every received app.
     * If there is no received app with the same identifier,
     * the app will be removed from the device object.
     * The removed app will not deleted from the database.
     *
     * @param device the device object we are working on
     * @param receivedApps the collection of received {@link InstalledApp}s
     */
    public static void synchronizeInstalledApps(final Device device, final Collection<InstalledApp> receivedApps) {

        // synchronize installed apps list
        for (InstalledApp jsonApp : receivedApps) {
            boolean found = false;
            for (InstalledApp installedApp : device.getInstalledApps()) {
                // Identifiers are compared ignoring case, so "Com.App" and "com.app" are the same
                // app. The stored identifier keeps its original case because it is never
                // overwritten.
                if (installedApp.getIdentifier().equalsIgnoreCase(jsonApp.getIdentifier())) {
                    // found existing app, so update it
                    found = true;
                    installedApp.setName(jsonApp.getName());
                    installedApp.setVersion(jsonApp.getVersion());
                    installedApp.setStatus(jsonApp.getStatus());
                    installedApp.setManagementFlags(jsonApp.getManagementFlags());
                    installedApp.setAppSize(jsonApp.getAppSize());
                    installedApp.setDataSize(jsonApp.getDataSize());
                    break;
                }
            }
            if (!found) {
                // not found, so add this app to installed apps
                jsonApp.setDevice(device);
                // The received instance is linked and added, so a later received duplicate, even
                // one differing only in case, updates this entry instead of being added again.
                device.getInstalledApps().add(jsonApp);
            }
        }

        // remove no longer installed apps
        List<InstalledApp> appsToRemove = new ArrayList<>();
        // Apps added above always match here, so only apps absent from the received collection are
        // removed. An empty received collection removes all apps.
        for (InstalledApp installedApp : device.getInstalledApps()) {
            boolean found = false;
            for (InstalledApp jsonApp : receivedApps) {
                if (installedApp.getIdentifier().equalsIgnoreCase(jsonApp.getIdentifier())) {
                    // found received app in installed apps list
                    found = true;
                    break;
                }
            }
            if (!found) {
                // not found, so this app has been removed
                appsToRemove.add(installedApp);
            }
        }
        // This only detaches the apps from the device. Persisting is left to the caller.
        device.getInstalledApps().removeAll(appsToRemove);
    }
}
