/*
 * Builds two parts of a check-in response for the enrollment beans that extend this class: the
 * SCEP request for the app's client certificate and the app information. generateSCEPPayload also
 * changes the device by storing the challenge it puts in the payload, so the payload and the
 * stored property hold the same value. generateAppInfo reads the injected configuration for the
 * push sender id and derives the enrollment type from the transition.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.AppInfoJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinResponseJson;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import java.util.UUID;

import javax.inject.Inject;

/**
 * What the v2 enrollments share: the SCEP request and app information of a check-in response (as
 * EnrollmentBeanV2 builds them for a manual enrollment).
 */
public abstract class AbstractEnrollmentBeanV2 {

    /**
     * Read only by generateAppInfo, for the push sender id of Android devices.
     */
    @Inject
    protected MdmSystemConfiguration config;

    /**
     * The SCEP request for the app's client certificate, with a fresh challenge stored on the device.
     */
    protected CheckinResponseJson.SCEP generateSCEPPayload(final Device device, final String customerFqdn,
                                                           final String appIdentifier) {
        // A new random challenge on each call, stored under the same property name and returned in
        // the same payload, so the value the device sends back can be compared with the stored
        // one.
        final String challenge = UUID.randomUUID().toString();
        device.setProperty("SCEP SMC App challenge", challenge, DevicePropertyType.server);
        final CheckinResponseJson.SCEP scep = new CheckinResponseJson.SCEP();
        // The SCEP URL is built from the customer's FQDN and the device id.
        scep.setScepUrl(EnrollmentUtils.generateScepUrl(customerFqdn, device.getDeviceId()));
        // Asks the device for a 2048-bit RSA key pair.
        scep.setKeySize(2048);
        scep.setKeyUsage(5);
        scep.setKeyType("RSA");
        scep.setChallenge(challenge);
        final CheckinResponseJson.SCEPSubject subject = new CheckinResponseJson.SCEPSubject();
        scep.setSubject(subject);
        // The common name ends in the app identifier, ".client" and the device id: appIdentifier
        // "x" and device id 42 give a name ending in "x.client.42".
        subject.setCommonName("com.dalvavio." + appIdentifier + ".client" + "." + device.getDeviceId());
        subject.setOrganization("Dalvavio Ltd.");
        return scep;
    }

    /**
     * The app information: the push configuration of Android devices and the enrollment type.
     */
    protected AppInfoJson generateAppInfo(final Transition transition, final Device device, final Customer customer,
                                          final boolean smcInCentral) {
        final AppInfoJson appInfo = new AppInfoJson();
        // Only Android and Android IoT devices get a push configuration, and other platforms leave
        // it unset.
        if (device.getOs().isAndroidPlatform() || device.getOs().isAndroidIotPlatform()) {
            final AppInfoJson.GCMConfiguration gcmConfiguration = new AppInfoJson.GCMConfiguration();
            gcmConfiguration.setSenderId(config.getCoreGCMProjectId());
            appInfo.setGcmConfiguration(gcmConfiguration);
        }
        // A null transition, or any transition that is not a container enrollment, gives the FULL
        // type.
        appInfo.setEnrollmentType(transition != null && TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)
                ? SupportedEnrollmentType.DALVAVIO_CONTAINER.transferName()
                : SupportedEnrollmentType.FULL.transferName());
        return appInfo;
    }
}
