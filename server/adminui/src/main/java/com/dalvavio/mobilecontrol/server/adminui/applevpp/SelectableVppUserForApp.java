package com.dalvavio.mobilecontrol.server.adminui.applevpp;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;

import java.io.Serializable;
import java.util.List;

/**
 * A class that allows to select a {@link AppleVppUser} for a dedicated Apple VPP app 
 */
public class SelectableVppUserForApp implements Serializable{

    private static final long serialVersionUID = 2795405188245922400L;
    
    private List<VppLicense> licenses;
    private boolean selected;
    private AppleVppUser appleVppUser;
    private boolean selectable;
    
    /**
     * adamId and appleVppUser must not be null, and appleVppUser must return a VPP user. A user
     * who already holds a license for adamId starts as selected. If that license is irrevocable,
     * the user is not selectable, so the selection cannot be removed. Only the first matching
     * license counts.
     */
    public SelectableVppUserForApp(String adamId, AppleVppUser appleVppUser) {
        licenses = appleVppUser.getVppUser().getLicenses();
        this.appleVppUser = appleVppUser;
        selected = false;
        selectable = true;
        
        for (VppLicense lic : licenses) {
            if (adamId.equals(lic.getAdamId())) {
                selectable = !lic.isIrrevocable();
                selected = true;
                break;
            }
        }        
    }
    
    /**
     * Method that returns the state of a user, whether it is selectable for a dedicated app or not
     * @return
     */
    public boolean isSelectable() {
        return selectable;
    }
    
    /**
     * Format is "Last, First (email)". Any missing part prints as "null", which follows from
     * string concatenation.
     */
    public String getName() {
        return appleVppUser.getUser().getLastName() + ", " + 
               appleVppUser.getUser().getFirstName() + " (" + 
               appleVppUser.getUser().getEmail() + ")";
    }
    
    public String getFirstName() {
        return appleVppUser.getUser().getFirstName();
    }
    
    public String getLastName() {
        return appleVppUser.getUser().getLastName();
    }
    
    public String getEmail() {
        return appleVppUser.getUser().getEmail();
    }
    
    public Long getUserId() {
        return appleVppUser.getUser().getUserId();
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the appleVppUser
     */
    public AppleVppUser getAppleVppUser() {
        return appleVppUser;
    }

    /**
     * @param appleVppUser the appleVppUser to set
     */
    public void setAppleVppUser(AppleVppUser appleVppUser) {
        this.appleVppUser = appleVppUser;
    }

    /**
     * @return the licenses
     */
    public List<VppLicense> getLicenses() {
        return licenses;
    }

    /**
     * @param licenses the licenses to set
     */
    public void setLicenses(List<VppLicense> licenses) {
        this.licenses = licenses;
    }
    
}
