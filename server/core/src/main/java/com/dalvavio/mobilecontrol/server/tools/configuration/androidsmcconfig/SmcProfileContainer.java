/*
 * Holds one SMCProfile together with a list of extended sections keyed by UUID string. Lookup,
 * replace and remove scan the list in order and act only on the first section whose UUID matches.
 * Plain add does not check for duplicates, while addOrReplace keeps at most one entry per call by
 * removing the old match first.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;

import java.util.ArrayList;
import java.util.List;

public class SmcProfileContainer {

  private SMCProfile smcProfile;
  /**
   * Starts empty and is returned live by the getter, so callers' changes affect the container; the
   * setter swaps the whole list.
   */
  private List<ProfileSectionExtended> extendedProfileSections = new ArrayList<>();

  public SmcProfileContainer(SMCProfile smcProfile) {
    this.smcProfile = smcProfile;
  }

  public SMCProfile getSmcProfile() {
    return smcProfile;
  }

  public void setSmcProfile(SMCProfile smcProfile) {
    this.smcProfile = smcProfile;
  }

  public List<ProfileSectionExtended> getExtendedProfileSections() {
    return extendedProfileSections;
  }

  public void setExtendedProfileSections(List<ProfileSectionExtended> extendedProfileSections) {
    this.extendedProfileSections = extendedProfileSections;
  }

  /**
   * Returns null when no section has the given UUID.
   */
  public ProfileSectionExtended getProfileSectionExtended(String uuid) {
    ProfileSectionExtended ret = null;
    for (ProfileSectionExtended ps : extendedProfileSections) {
      if (ps.getUuid().equals(uuid)) {
        ret = ps;
        break;
      }
    }
    return ret;
  }

  public void addProfileSectionExtended(ProfileSectionExtended pse) {
    extendedProfileSections.add(pse);
  }

  /**
   * Replacement is not in place: the match is removed and the new section appended, so with
   * sections [A, B, C], replacing B gives [A, C, B'].
   */
  public void addOrReplaceProfileSectionExtended(ProfileSectionExtended pse) {
    boolean found = false;
    int index = 0;
    for (int i = 0; i < extendedProfileSections.size(); i++) {
      if (extendedProfileSections.get(i).getUuid().equals(pse.getUuid())) {
        index = i;
        found = true;
        break;

      }
    }
    if (found) {
      extendedProfileSections.remove(index);
    }
    extendedProfileSections.add(pse);
  }

  /**
   * Does nothing when no UUID matches; only the first match is removed.
   */
  public void removeProfileSectionExtended(String uuid) {
    boolean found = false;
    int index = 0;
    for (int i = 0; i < extendedProfileSections.size(); i++) {
      if (extendedProfileSections.get(i).getUuid().equals(uuid)) {
        index = i;
        found = true;
        break;

      }
    }
    if (found) {
      extendedProfileSections.remove(index);
    }
  }

}
