package com.dalvavio.mobilecontrol.server.managedobject.app;

import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodel for {@link App}
 *
 */
@StaticMetamodel(App.class)
public class App_ {


    /**
     * Attribute mdmFiles of {@link App}
     */
    public static volatile ListAttribute<App, MdmFile> mdmFiles;

    /**
     * Attribute fileUrl of {@link App}
     */
    public static volatile SingularAttribute<App, String> fileUrl;
    /**
     * Attribute appType of {@link App}
     */
    public static volatile SingularAttribute<App, AppType> appType;
    /**
     * Attribute identifier of {@link App}
     */
    public static volatile SingularAttribute<App, String> identifier;
    /**
     * Attribute recommendedStatus of {@link App}
     */
    public static volatile SingularAttribute<App, AppRecommendedStatus> recommendedStatus;
    /**
     * Attribute assignedRecommendedDeviceGroups of {@link App}
     */
    public static volatile ListAttribute<App, DeviceGroup> assignedRecommendedDeviceGroups;

}
