package com.dalvavio.mobilecontrol.server.commons.appreputation;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.android.profile.AppDescription;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.WhiteOrBlackListApps;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Contains util methods to handle app reputation
 */
public class AppReputationUtils
{

    private static Logger LOGGER = Logger.getLogger(AppReputationUtils.class);

    private AppReputationUtils()
    {
        // do nothing
    }

    /**
     * Loads the Base64 encoded app list of the given app reputation.
     *
     * @param appRep the appreputation entity
     * @return AppreputationJson or null if no app list is set or an exception occurs
     */
    public static AppReputationListJson loadAppReputationListJson(AppReputation appRep)
    {
        AppReputationListJson returner = null;
        // Null or empty app lists return null without any decoding.
        if (appRep == null || appRep.getAppList() == null || appRep.getAppList().isEmpty())
        {
            LOGGER.debug("app reputation has not been set");
        }
        else
        {
            try
            {
                // The stored text is Base64-decoded from its UTF-8 bytes before it is parsed as
                // JSON. A parse failure is only logged, so callers get null for both a missing
                // list and an unreadable one.
                returner = AppReputationListJson.readFromBytes(
                        Base64.decodeBase64(appRep.getAppList().getBytes(StandardCharsets.UTF_8)));
            }
            catch (ParseException e)
            {
                LOGGER.error("could not read app reputation app list", e);
            }
        }
        return returner;
    }

    /**
     * Add the given list of {@link AppReputationJson} as
     * app description list to a given {@link ProfileSectionExtended}.<br/>
     * An {@link AppList} with the name <code>appListKey</code> is created,
     * its value is the count of entries (=App's).<br/>
     * Every entry is added as {@link AppDescription}:
     * <li/>The field <code>name</code> as display name
     * <li/>And the <code>identifier</code> as id
     *
     * @param appRepListJson json representation of reputation list
     * @param pse            extended profile section to add the app list to
     * @param appListKey     the key for the app list, e.g. blacklist or whitelist
     */
    public static void addAppReputationListAsAppDescriptionListToExtendedProfileSection(
            AppReputationListJson appRepListJson, ProfileSectionExtended pse, String appListKey)
    {
        // create for every appreputation one app description
        AppList appList = new AppList(appListKey, String.valueOf(appRepListJson.getApps().size()));
        ArrayList<AppDescription> appDescriptions = new ArrayList<>();
        for (AppReputationJson appRepJson : appRepListJson.getApps())
        {
            appDescriptions.add(new AppDescription(appRepJson.getName(), appRepJson.getIdentifier()));
        }
        // The AppList value is the app count as text: for three apps it is "3". appRepListJson and
        // its app list must not be null, or the size call throws.
        appList.setAppDescriptions(appDescriptions);
        // add the app list to pse
        pse.addParameter(appList);
    }

    /**
     * Adds every app of the reputation list as allow list entry.
     *
     * @param appRepListJson json representation of reputation list
     * @param allowList      the allow list to add the entries to
     */
    public static void addAppReputationListToSmSecConfiguration(AppReputationListJson appRepListJson,
                                                                List<SmSecScanner.SmSecAllowListEntry> allowList)
    {
        for (AppReputationJson appRepJson : appRepListJson.getApps())
        {
            // Appends to the caller's list; existing entries stay, and duplicates are not
            // filtered.
            allowList.add(new SmSecScanner.SmSecAllowListEntry(appRepJson.getName(), appRepJson.getIdentifier()));
        }
    }

    /**
     * Add the list of appreputations as {@link WhiteOrBlackListApps} json
     * to a given {@link ProfileSectionExtended}.
     *
     * @param appRepListJson   json representation of reputation list
     * @param pse              extended profile section to add json representation
     * @param sectionParamKey  the section parameter key where json should added
     */
    public static void addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(
            AppReputationListJson appRepListJson, ProfileSectionExtended pse, String sectionParamKey) throws Exception
    {
        // create WhiteOrBlack object with apps as in app reputation list
        WhiteOrBlackListApps whiteOrBlackListApps = new WhiteOrBlackListApps();
        List<WhiteOrBlackListApps.AndroidApp> androidAppsConverted = new ArrayList<>();
        for (AppReputationJson appRepJson : appRepListJson.getApps())
        {
            // Each app becomes an entry built from its name and identifier, in list order. The
            // section parameter gets the serialized JSON, not the object.
            androidAppsConverted.add(new WhiteOrBlackListApps.AndroidApp(appRepJson.getName(),
                    appRepJson.getIdentifier()));
        }
        whiteOrBlackListApps.setApps(androidAppsConverted);
        // add json string to pse
        pse.addParameter(sectionParamKey, whiteOrBlackListApps.toJson());
    }

    /**
     * Adds the given list of {@link AppReputationJson} as
     * <code>GUID List</code> to a given {@link AppRestrictions}.<br/>
     *
     * @param appRepListJson json representation of reputation list
     * @param ar windows only app restrictions object
     */
    public static void addAppReputationListAsAppRestrictions(AppReputationListJson appRepListJson, AppRestrictions ar)
    {
        List<String> guids = new ArrayList<>();
        for (AppReputationJson appRepJson : appRepListJson.getApps())
        {
            guids.add(appRepJson.getIdentifier());
        }

        // Only identifiers are kept and names are dropped; the previous GUID list of ar is
        // replaced, not extended.
        ar.setGuids(guids);
    }

    /**
     * return the application identifiers of the appreputation list as a string array
     *
     * @param appRepListJson the appreputationlist
     * @return the application identifiers as a string array
     */
    public static String[] getAppidentifiersAsArray(AppReputationListJson appRepListJson)
    {
        // The array has one slot per app, in list order; an empty list gives an empty array.
        String[] tmpArray = new String[appRepListJson.getApps().size()];
        // collect all identifiers
        for (int i = 0; i < appRepListJson.getApps().size(); i++)
        {
            tmpArray[i] = appRepListJson.getApps().get(i).getIdentifier();
        }
        return tmpArray;
    }

    /**
     * Creates a SHA-256 checksum of the given data.
     *
     * @return Checksum as hex string.
     */
    public static String generateChecksum(String data)
    {
        try
        {
            // SHA-256 is one of the digests every Java platform must provide, so the
            // IllegalStateException path is not expected in practice.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(StringUtils.getBytesUtf8(data));
            // The same input always gives the same hex string, so two checksums can be compared as
            // strings.
            return StringUtils.byteToHexStr(digest.digest());
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("Checksum creation algorithm is not supported.", e);
        }
    }
}
