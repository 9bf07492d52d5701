/*
 * Decodes the app list stored on an AppReputation into an AppReputationListJson and copies its
 * entries into several device configuration structures. loadAppReputationListJson is the first
 * step: it turns the stored Base64 text into bytes and parses them as JSON. The add methods then
 * take the parsed list and write its apps, in list order, into a profile section, an allow list or
 * app restrictions. Every add method dereferences the list it gets, so the null that loading can
 * return must be checked before calling one of them.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.android.profile.AppDescription;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.WhiteOrBlackListApps;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.AppRestrictions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class AppReputationUtils {
    private static Logger logger = Logger.getLogger( AppReputationUtils.class );
    /**
     * Returns null when appRep is null, its list is null or empty, or parsing fails. A failure is
     * logged at error level, but a missing list only at debug level.
     */
    public static AppReputationListJson loadAppReputationListJson(AppReputation appRep) {
        AppReputationListJson returner = null;

        if( appRep != null &&
                appRep.getAppList() != null &&
                !appRep.getAppList().isEmpty()
                ) {
            try {
                returner =
                        AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList().getBytes("UTF-8")));
            }catch (UnsupportedEncodingException | ParseException e) {
                logger.error("could not read app reputation app list",e);
            }
        } else {
            logger.debug("app reputation has not been set");
        }

        return returner;
    }

    public static void addAppReputationListAsAppDescriptionListToExtendedProfileSection(AppReputationListJson appRepListJson, ProfileSectionExtended pse, String appListKey) {
        // The second AppList argument is the entry count as text, so three apps give "3". Each app
        // keeps only its name and identifier.
        AppList appList = new AppList(appListKey, String.valueOf(appRepListJson.getApps().size()));
        ArrayList<AppDescription> appDescriptions = new ArrayList<>();
        for(AppReputationJson appRepJson : appRepListJson.getApps()) {
            appDescriptions.add( new AppDescription(appRepJson.getName(), appRepJson.getIdentifier()) );

        }
        appList.setAppDescriptions(appDescriptions);
        pse.addParameter(appList);
    }


    /**
     * Appends to the caller's list without clearing it or removing duplicates, so calling it twice
     * adds each app twice.
     */
    public static void addAppReputationListToSmSecConfiguration( AppReputationListJson appRepListJson, List<SmSecScanner.SmSecAllowListEntry> allowList) {
        for(AppReputationJson appRepJson : appRepListJson.getApps()) {
            allowList.add( new SmSecScanner.SmSecAllowListEntry(appRepJson.getName(), appRepJson.getIdentifier()) );
        }
    }

    /**
     * The JSON from WhiteOrBlackListApps.toJson is stored under sectionParamKey, and any exception
     * from that conversion propagates to the caller.
     */
    public static void addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(AppReputationListJson appRepListJson, ProfileSectionExtended pse, String sectionParamKey) throws Exception {
        WhiteOrBlackListApps whiteOrBlackListApps = new WhiteOrBlackListApps();
        List<WhiteOrBlackListApps.AndroidApp> androidAppsConverted = new ArrayList<>();
        for(AppReputationJson appRepJson : appRepListJson.getApps()) {
            androidAppsConverted.add(new
                    WhiteOrBlackListApps.AndroidApp(appRepJson.getName(), appRepJson.getIdentifier()));
        }
        whiteOrBlackListApps.setApps(androidAppsConverted);
        pse.addParameter(sectionParamKey, whiteOrBlackListApps.toJson());
    }

    /**
     * Only identifiers are kept, in list order, and names are dropped; the collected list is
     * handed to setGuids.
     */
    public static void addAppReputationListAsAppResrtictions(AppReputationListJson appRepListJson,
                                                             AppRestrictions ar) {
        List<String> guids = new ArrayList<>();

        for(AppReputationJson appRepJson : appRepListJson.getApps()) {
            guids.add(appRepJson.getIdentifier());
        }
        ar.setGuids(guids);
    }
}
