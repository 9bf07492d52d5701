/*
 * Holds the state of a multi-step APNS keystore flow on one admin page: the Apple ID and password
 * entered, the uploaded keystore bytes, the upload, download and keystore DTOs, the initial
 * keystore topic, and three flags that choose which dialog the page shows. Values set during one
 * request stay available to later postbacks on the same view.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.commons.apns.ApnsService;

import java.io.Serializable;
import java.util.Arrays;

import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * As a named view-scoped bean, one instance serves a single JSF view and is reachable from page
 * expressions by its bean name; it must be Serializable because view state may be serialized.
 */
@Named
@ViewScoped
public class ApnsConversationState implements Serializable {

    /**
     * Keeping this value fixed keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 285220258380074315L;

    private String appleId;
    /**
     * clearApnsUploadedBytes leaves this value untouched.
     */
    private String password;
    private byte[] uploadedKeystoreBytes;
    private ApnsService.ApnsRawDataDTO uploadDTO;
    private ApnsService.ApnsRawDataDTO downloadDTO;
    private ApnsService.ApnsKeystoreDTO keystoreDTO;
    private String initialKeystoreTopic;

    /**
     * These three flags are set independently; nothing here stops more than one from being true at
     * once.
     */
    private boolean showAPNSCertPasswordDialog;
    private boolean showAPNSConfirmationDialog;
    private boolean showAPNSUpdateRelatedCustomersDialog;

    /**
     * Clears the uploaded apns keystore bytes.
     */
    public void clearApnsUploadedBytes() {
        // The null check lets this be called repeatedly, or before any upload, without failing.
        if (uploadedKeystoreBytes != null) {
            // Zeroing the array in place means any other holder of the same array, such as a
            // caller of the getter, also sees only zeros afterwards.
            Arrays.fill(uploadedKeystoreBytes, (byte) 0);
        }
        uploadedKeystoreBytes = null;
    }

    public String getAppleId() {
        return appleId;
    }

    public void setAppleId(String appleId) {
        this.appleId = appleId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public byte[] getUploadedAPNSKeystoreBytes() {
        return uploadedKeystoreBytes;
    }

    /**
     * Stores the caller's array by reference, so a later clearApnsUploadedBytes zeroes the
     * caller's array as well.
     */
    public void setUploadedAPNSKeystoreBytes(byte[] uploadedAPNSKeystoreBytes) {
        this.uploadedKeystoreBytes = uploadedAPNSKeystoreBytes;
    }

    public boolean isShowAPNSCertPasswordDialog() {
        return showAPNSCertPasswordDialog;
    }

    public void setShowAPNSCertPasswordDialog(boolean showAPNSCertPasswordDialog) {
        this.showAPNSCertPasswordDialog = showAPNSCertPasswordDialog;
    }

    public boolean isShowAPNSConfirmationDialog() {
        return showAPNSConfirmationDialog;
    }

    public void setShowAPNSConfirmationDialog(boolean showAPNSConfirmationDialog) {
        this.showAPNSConfirmationDialog = showAPNSConfirmationDialog;
    }

    public boolean isShowAPNSUpdateRelatedCustomersDialog() {
        return showAPNSUpdateRelatedCustomersDialog;
    }

    public void setShowAPNSUpdateRelatedCustomersDialog(boolean showAPNSUpdateRelatedCustomersDialog) {
        this.showAPNSUpdateRelatedCustomersDialog = showAPNSUpdateRelatedCustomersDialog;
    }

    public ApnsService.ApnsRawDataDTO getUploadDTO() {
        return uploadDTO;
    }

    public void setUploadDTO(ApnsService.ApnsRawDataDTO uploadDTO) {
        this.uploadDTO = uploadDTO;
    }

    public ApnsService.ApnsKeystoreDTO getKeystoreDTO() {
        return keystoreDTO;
    }

    public void setKeystoreDTO(ApnsService.ApnsKeystoreDTO keystoreDTO) {
        this.keystoreDTO = keystoreDTO;
    }

    public String getInitialKeystoreTopic() {
        return initialKeystoreTopic;
    }

    public void setInitialKeystoreTopic(String initialKeystoreTopic) {
        this.initialKeystoreTopic = initialKeystoreTopic;
    }

    public void setDownloadDTO(ApnsService.ApnsRawDataDTO downloadDTO) {
        this.downloadDTO = downloadDTO;
    }

    public ApnsService.ApnsRawDataDTO getDownloadDTO() {
        return downloadDTO;
    }

}
