/*
 * Supplies the iOS variant of the generic SSB config container: it creates a fresh empty
 * SsbConfigurationIos when the base class needs one and names the UI form it binds to.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.SsbConfigContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.ios.SsbConfigurationIos;

public class IosSsbConfigContainer extends SsbConfigContainer<SsbConfigurationIos> {

    public IosSsbConfigContainer(SsbConfigurationIos ssbConfig) {
        super(ssbConfig);
    }

    @Override
    protected void createConfig() {
        config = new SsbConfigurationIos();
    }

    @Override
    public String getUIFormId() {
        return "iosProfileFormV3";
    }
}
