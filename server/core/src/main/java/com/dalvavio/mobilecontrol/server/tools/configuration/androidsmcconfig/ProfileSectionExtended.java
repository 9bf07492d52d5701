package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;

/**
 * A section of an Android profile together with what the admin UI shows of it: the section's display name, a
 * description and details. The parameters are those of the wrapped section.
 */
public class ProfileSectionExtended {

  private final ProfileSection section;
  private String sectionName;
  private String description;
  private String details;

  public ProfileSectionExtended(ProfileSection section) {
    this.section = section;
  }

  public ProfileSection getSection() {
    return section;
  }

  public String getType() {
    return section.getType();
  }

  public String getUuid() {
    return section.getUuid();
  }

  public Parameter getParameter(String name) {
    return section.getParameter(name);
  }

  public String getParameterValue(String name) {
    return section.getParameterValue(name);
  }

  public void addParameter(Parameter parameter) {
    section.addParameter(parameter);
  }

  public void addParameter(String name, String value) {
    section.addParameter(name, value);
  }

  public String getSectionName() {
    return sectionName;
  }

  public void setSectionName(String sectionName) {
    this.sectionName = sectionName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }
}
