/*
 * Android variant of SsbConfigContainer: it supplies an empty SsbConfigurationAndroid whenever the
 * base class asks for a new config and reports "androidProfileFormV3" as its UI form id.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer.SsbConfigContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.android.SsbConfigurationAndroid;

public class AndroidSsbConfigContainer extends SsbConfigContainer<SsbConfigurationAndroid>
{
    public AndroidSsbConfigContainer(SsbConfigurationAndroid ssbConfig)
    {
        super(ssbConfig);
    }

    /**
     * Assigns the inherited config field rather than returning a value.
     */
    @Override
    protected void createConfig()
    {
        config = new SsbConfigurationAndroid();
    }

    @Override
    public String getUIFormId()
    {
        return "androidProfileFormV3";
    }
}
