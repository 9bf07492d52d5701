package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static JPA metamodel for AppleDepProfile, filled by the persistence provider when it starts. The
 * fields stay null before that. The names must match the entity attributes. depDevices is a
 * SetAttribute because the entity maps it as a Set. The transient devicesCount and newProfile have
 * no entry here.
 */
@StaticMetamodel(AppleDepProfile.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class AppleDepProfile_ extends Base_ {

    /**
     * Id of the profile.
     */
    public static volatile SingularAttribute<AppleDepProfile, Long> profileId;

    /**
     * Profile UUID of the profile.
     */
    public static volatile SingularAttribute<AppleDepProfile, String> profileUUID;

    /**
     * Customer the profile belongs to.
     */
    public static volatile SingularAttribute<AppleDepProfile, Customer> customer;

    /**
     * List of devices that are assigned to the {@code AppleDepProfile}.
     */
    public static volatile SetAttribute<AppleDepProfile, AppleDepDevice> depDevices;

    /**
     * Name of the profile.
     */
    public static volatile SingularAttribute<AppleDepProfile, String> profileName;

    /**
     * Description of the profile.
     */
    public static volatile SingularAttribute<AppleDepProfile, String> description;

    /**
     * Device group the {@code AppleDepProfile} is assigned to.
     */
    public static volatile SingularAttribute<AppleDepProfile, DeviceGroup> deviceGroup;

    /**
     * JSON representation of the {@code AppleDepProfile}.
     */
    public static volatile SingularAttribute<AppleDepProfile, String> json;

    /**
     * If the profile requires user authentication.
     */
    public static volatile SingularAttribute<AppleDepProfile, Boolean> userAuthentication;

    /**
     * If the Dalvavio MDM Client should be installed after enrollment.
     */
    public static volatile SingularAttribute<AppleDepProfile, Boolean> installClientAfterEnrollment;

    /**
     * The task bundle linked to this profile.
     */
    public static volatile SingularAttribute<AppleDepProfile, TaskBundle> taskBundle;

}
