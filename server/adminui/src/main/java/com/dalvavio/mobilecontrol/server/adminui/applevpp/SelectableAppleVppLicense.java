package com.dalvavio.mobilecontrol.server.adminui.applevpp;

import com.dalvavio.mobilecontrol.server.managedobject.app.App;

/**
 * A class that allows to select a {@link com.dalvavio.mobilecontrol.server.managedobject.app.App} Apple VPP app 
 */
public class SelectableAppleVppLicense {

    /**
     * Plain holder with no logic. It does not derive adamId, pricingParam, inUse or irrevocable
     * from app; whoever builds it sets each value separately.
     */
    private String adamId;
    private String pricingParam;
    private App app;
    /**
     * Both flags are only stored here, and nothing in this class keeps them consistent with each
     * other.
     */
    private boolean inUse;
    private boolean irrevocable;

    /**
     * @return the app
     */
    public App getApp() {
        return app;
    }

    /**
     * @param app the app to set
     */
    public void setApp(App app) {
        this.app = app;
    }

    /**
     * @return the inUse
     */
    public boolean isInUse() {
        return inUse;
    }

    /**
     * @param inUse the inUse to set
     */
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    /**
     * @return the adamId
     */
    public String getAdamId() {
        return adamId;
    }

    /**
     * @param adamId the adamId to set
     */
    public void setAdamId(String adamId) {
        this.adamId = adamId;
    }

    /**
     * @return the pricingParam
     */
    public String getPricingParam() {
        return pricingParam;
    }

    /**
     * @param pricingParam the pricingParam to set
     */
    public void setPricingParam(String pricingParam) {
        this.pricingParam = pricingParam;
    }
    
    /**
     * @return the irrevocable
     */
    public boolean isIrrevocable() {
        return irrevocable;
    }
    
    /**
     * @param irrevocable the irrevocable to set
     */
    public void setIrrevocable(boolean irrevocable) {
        this.irrevocable = irrevocable;
    }

}
