/*
 * Pairs one Apple VPP user with an app's license list so the user can appear as a row in a
 * selection list. The constructor sets the row's selected and selectable flags from the licenses.
 * The name getters read through to the user's record.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppLicense;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;

import java.util.List;

public class SelectableVppUserForApp
{
  private AppleVppUser appleVppUser;
  private List<AppleVppLicense> licenses;
  private boolean selectable;

  private boolean selected;

  public SelectableVppUserForApp(List<AppleVppLicense> licenses, AppleVppUser appleVppUser)
  {
    this.licenses = licenses;
    this.appleVppUser = appleVppUser;
    this.selected = false;
    this.selectable = true;
    // Only the first license whose user has the same client user id counts, because the loop
    // breaks on it. With no match, or an empty list, the user stays unselected and selectable.
    for (AppleVppLicense lic : licenses)
    {
      if( lic.getAppleVppUser() != null &&
              lic.getAppleVppUser().getClientUserIdStr().equals(appleVppUser.getClientUserIdStr()) )
      {
        // A matching irrevocable license locks the row: it is shown as selected but cannot be
        // toggled. A revocable match stays selectable.
        selectable = !lic.getVppLicenseWithUser().isIsIrrevocable();
        selected = true;
        break;
      }
    }
  }

  public boolean isSelectable()
  {
    return selectable;
  }

  public String getName()
  {
    // Gives last name, a comma, first name, then the email in parentheses; for example last name
    // Doe and first name Jane start the text as "Doe, Jane (".
    return appleVppUser.getUser().getLastName()+", "+appleVppUser.getUser().getFirstName()+" ("+appleVppUser.getUser().getEmail()+")";
  }

  public String getFirstName()
  {
    return appleVppUser.getUser().getFirstName();
  }

  public String getLastName()
  {
    return appleVppUser.getUser().getLastName();
  }

  public String getEmail()
  {
    return appleVppUser.getUser().getEmail();
  }

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Does not consult selectable, so any lock has to be respected by the caller.
   */
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }


  public List<AppleVppLicense> getLicenses()
  {
    return licenses;
  }

  public void setLicenses(List<AppleVppLicense> licenses)
  {
    this.licenses = licenses;
  }

  public AppleVppUser getAppleVppUser()
  {
    return appleVppUser;
  }

  public void setAppleVppUser(AppleVppUser appleVppUser)
  {
    this.appleVppUser = appleVppUser;
  }
}
