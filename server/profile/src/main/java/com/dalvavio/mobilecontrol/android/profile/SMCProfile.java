/*
 * Models the root element of an SMC profile for Simple XML: optional profile attributes, one meta
 * section and the configuration sections, which are written in list order. A profile built in code
 * starts with an empty meta section and an empty, mutable section list. Callers fill the sections
 * through addProfileSection or the list from getProfileSections. Both paths change the same list,
 * and that list is what gets written. With strict set to false, elements and attributes the class
 * does not declare are skipped on read.
 */
package com.dalvavio.mobilecontrol.android.profile;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An Android profile as the SMC app receives it, written and read with Simple XML: the profile's
 * attributes, a meta section (version and description) and the configuration sections in order.
 */
@Root(name = "smcProfile", strict = false)
public class SMCProfile {

    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "identifier", required = false)
    private String identifier;

    @Attribute(name = "uuid", required = false)
    private String uuid;

    @Attribute(name = "formatVersion", required = false)
    private String formatVersion;

    /**
     * A primitive boolean has no null, so an absent attribute reads as false, and the attribute is
     * written even when it is false.
     */
    @Attribute(name = "containerProfile", required = false)
    private boolean isContainerProfile;

    /**
     * Starts with its own ProfileSection, so getMeta on a profile built in code never returns null
     * and meta parameters can be added at once.
     */
    @Element(name = "meta", required = false)
    private ProfileSection meta = new ProfileSection();

    /**
     * Inline means each section sits directly under the root as a section element with no wrapper,
     * in list order.
     */
    @ElementList(entry = "section", inline = true, required = false)
    private List<ProfileSection> profileSections = new ArrayList<>();

    /**
     * Package-private so that Simple XML can build the instance when reading, while other code
     * uses the public constructor.
     */
    SMCProfile() {
    }

    /**
     * Leaves identifier and formatVersion null, so they are left out when written, and
     * containerProfile false.
     */
    public SMCProfile(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public boolean getIsContainerProfile() {
        return isContainerProfile;
    }

    public void setIsContainerProfile(boolean isContainerProfile) {
        this.isContainerProfile = isContainerProfile;
    }

    public ProfileSection getMeta() {
        return meta;
    }

    /**
     * The live list of sections.
     */
    public List<ProfileSection> getProfileSections() {
        // The list itself is returned, so adding or removing through it changes what gets written.
        return profileSections;
    }

    public void addProfileSection(ProfileSection profileSection) {
        profileSections.add(profileSection);
    }
}
