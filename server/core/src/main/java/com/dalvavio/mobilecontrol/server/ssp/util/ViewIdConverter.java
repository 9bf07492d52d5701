/*
 * Turns the view id of the current JSF request into the anchor that SspUserBean appends to help
 * links. Four page paths from Pages map to fixed short names, and every other view id passes
 * through unchanged.
 */
package com.dalvavio.mobilecontrol.server.ssp.util;

import javax.faces.context.FacesContext;

/**
 * This is the ViewIdConverter class.
 *
 */
public class ViewIdConverter {
    
    public static final String CHANGE_PASSWORD = "changepassword";
    public static final String REGISTER_DEVICE_WIZARD = "registerdevice";
    public static final String USER_HOME = "userhome";
    public static final String RECONFIGURE_SMC_APP = "reconfiguresmcapp";
    
    private ViewIdConverter(){
    }
    
    /**
     * Converts the current viewId into the help page section id
     * 
     * @return the help page section id
     */
    public static String getConvertedId(){
        String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
        // A null or empty view id gives an empty anchor, so the help link ends in a bare #.
        if(viewId==null || viewId.isEmpty()){
            return "";
        }
        else{
            // Matching is exact against the Pages constants, so /content/index.xhtml becomes
            // userhome.
            if (viewId.equals(Pages.CHANGE_PASSWORD)){
                return CHANGE_PASSWORD;
            }
            else if(viewId.equals(Pages.REGISTER_DEVICE_WIZARD)){
                return REGISTER_DEVICE_WIZARD;
            }
            else if(viewId.equals(Pages.USER_HOME)){
                return USER_HOME;
            }
            else if(viewId.equals(Pages.RECONFIGURE_SMC_APP)){
                return RECONFIGURE_SMC_APP;
            }
            else{
                // Unlisted views such as /login.xhtml come back unchanged, with the leading slash
                // and the suffix included.
                return viewId;
            } 
        }
        
    }
    
}
