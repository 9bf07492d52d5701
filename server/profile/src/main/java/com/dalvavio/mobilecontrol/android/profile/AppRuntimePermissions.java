/*
 * Holds one app's runtime permission settings as an XML element, reading and writing each field as
 * an optional attribute through Simple XML's annotations. Because strict is false, unknown
 * attributes or child elements are skipped on read. Any attribute left out reads back as null
 * rather than as one of the permission states.
 */
package com.dalvavio.mobilecontrol.android.profile;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The runtime permission states of one app, each "0" (selectable), "1" (granted) or "2" (denied).
 * The admin UI edits an instance in its dialog, so every field has a setter.
 */
@Root(name = "appRuntimePermissions", strict = false)
public class AppRuntimePermissions {

    /**
     * Name and identifier are both optional here, unlike AppDescription, where identifier is
     * required, so an entry can lack either one.
     */
    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "identifier", required = false)
    private String identifier;

    /**
     * Each permission is kept as a string and passes through unchanged: the setters accept any
     * value. An absent attribute stays null, which is distinct from "0".
     */
    @Attribute(name = "calendar", required = false)
    private String permissionCalendar;

    @Attribute(name = "camera", required = false)
    private String permissionCamera;

    @Attribute(name = "contacts", required = false)
    private String permissionContacts;

    @Attribute(name = "location", required = false)
    private String permissionLocation;

    @Attribute(name = "microphone", required = false)
    private String permissionMicrophone;

    @Attribute(name = "phone", required = false)
    private String permissionPhone;

    @Attribute(name = "sensor", required = false)
    private String permissionSensor;

    /**
     * The XML attribute is lower-case sms, while the field, getter and setter use the upper-case
     * SMS spelling.
     */
    @Attribute(name = "sms", required = false)
    private String permissionSMS;

    @Attribute(name = "storage", required = false)
    private String permissionStorage;

    /**
     * Leaves every field null, the same state that reading an element with no attributes produces.
     */
    public AppRuntimePermissions() {
    }

    /**
     * Sets only the app's name and identifier. Every permission stays null until its setter runs
     * or an XML read fills it.
     */
    public AppRuntimePermissions(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPermissionCalendar() {
        return permissionCalendar;
    }

    public void setPermissionCalendar(String permissionCalendar) {
        this.permissionCalendar = permissionCalendar;
    }

    public String getPermissionCamera() {
        return permissionCamera;
    }

    public void setPermissionCamera(String permissionCamera) {
        this.permissionCamera = permissionCamera;
    }

    public String getPermissionContacts() {
        return permissionContacts;
    }

    public void setPermissionContacts(String permissionContacts) {
        this.permissionContacts = permissionContacts;
    }

    public String getPermissionLocation() {
        return permissionLocation;
    }

    public void setPermissionLocation(String permissionLocation) {
        this.permissionLocation = permissionLocation;
    }

    public String getPermissionMicrophone() {
        return permissionMicrophone;
    }

    public void setPermissionMicrophone(String permissionMicrophone) {
        this.permissionMicrophone = permissionMicrophone;
    }

    public String getPermissionPhone() {
        return permissionPhone;
    }

    public void setPermissionPhone(String permissionPhone) {
        this.permissionPhone = permissionPhone;
    }

    public String getPermissionSensor() {
        return permissionSensor;
    }

    public void setPermissionSensor(String permissionSensor) {
        this.permissionSensor = permissionSensor;
    }

    public String getPermissionSMS() {
        return permissionSMS;
    }

    public void setPermissionSMS(String permissionSMS) {
        this.permissionSMS = permissionSMS;
    }

    public String getPermissionStorage() {
        return permissionStorage;
    }

    public void setPermissionStorage(String permissionStorage) {
        this.permissionStorage = permissionStorage;
    }
}
