/*
 * Turns a stored app reputation into its parsed app list and copies that list into several device
 * configuration targets. loadAppReputationListJson decodes the Base64 text held on an
 * AppReputation and parses it. Its result feeds the other helpers, which write name and identifier
 * pairs, or identifiers alone, into a profile section, a scanner allow list, app restrictions or a
 * plain array. Those helpers read the apps with no null check, so callers must skip them when
 * loading returned null.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.android.profile.AppDescription;
import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.WhiteOrBlackListApps;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class AppReputationUtils
{
	private static Logger logger = Logger.getLogger(AppReputationUtils.class);
	
	public static AppReputationListJson loadAppReputationListJson(AppReputation appRep)
	{
		AppReputationListJson returner = null;
		// A null reputation, a null app list and an empty app list all return null without any
		// attempt to decode.
		if(appRep == null || appRep.getAppList() == null || appRep.getAppList().isEmpty())
		{
			logger.debug("app reputation has not been set");
		}
		else
		{
			try
			{
				// The stored text is Base64: its UTF-8 bytes are decoded before parsing. Any
				// encoding or parse failure is logged and also yields null.
				returner = AppReputationListJson.readFromBytes(Base64.decodeBase64(appRep.getAppList().getBytes("UTF-8")));
			}
			catch(UnsupportedEncodingException | ParseException e)
			{
				logger.error("could not read app reputation app list", e);	
			}
		}
		return returner;
	}
	
	public static void addAppReputationListAsAppDescriptionListToExtendedProfileSection(AppReputationListJson appRepListJson,
			ProfileSectionExtended pse,
			String appListKey)
	{
		// The second argument is the app count as text; for example, three apps give "3",
		// alongside the descriptions added below.
		final AppList appList = new AppList(appListKey, String.valueOf(appRepListJson.getApps().size()));
		final ArrayList<AppDescription> appDescriptions = new ArrayList<>();
		for(final AppReputationJson appRepJson : appRepListJson.getApps())
		{
			appDescriptions.add(new AppDescription(appRepJson.getName(), appRepJson.getIdentifier()));
		}
		appList.setAppDescriptions(appDescriptions);
		pse.addParameter(appList);
	}
	
	public static void addAppReputationListToSmSecConfiguration(AppReputationListJson appRepListJson,
			List<SmSecScanner.SmSecAllowListEntry> allowList)
	{
		for(final AppReputationJson appRepJson : appRepListJson.getApps())
		{
			// Entries are appended, so anything already in the caller's list is kept.
			allowList.add(new SmSecScanner.SmSecAllowListEntry(appRepJson.getName(), appRepJson.getIdentifier()));
		}
	}
	
	public static void addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(AppReputationListJson appRepListJson, ProfileSectionExtended pse, String sectionParamKey) throws Exception
	{
		final WhiteOrBlackListApps whiteOrBlackListApps = new WhiteOrBlackListApps();
		
		final List<WhiteOrBlackListApps.AndroidApp> androidAppsConverted = new ArrayList<>();
		for(final AppReputationJson appRepJson : appRepListJson.getApps())
		{
			androidAppsConverted.add(new WhiteOrBlackListApps.AndroidApp(appRepJson.getName(), appRepJson.getIdentifier()));
		}
		
		whiteOrBlackListApps.setApps(androidAppsConverted);
		
		// The list is stored under sectionParamKey as JSON text; a serialization failure
		// propagates through the throws clause.
		pse.addParameter(sectionParamKey, whiteOrBlackListApps.toJson());
	}
	
	public static void addAppReputationListAsAppRestrictions(AppReputationListJson appRepListJson, AppRestrictions ar)
	{
		final List<String> guids = new ArrayList<>();
		for(final AppReputationJson appRepJson : appRepListJson.getApps())
		{
			// Only identifiers are kept; app names are dropped.
			guids.add(appRepJson.getIdentifier());
		}
		ar.setGuids(guids);
	}
	
	public static String[] getAppidentifiersAsArray(AppReputationListJson appRepListJson)
	{
		final String[] tmpArray = new String[appRepListJson.getApps().size()];
		for(int i = 0; i < appRepListJson.getApps().size(); i++)
		{
			// The array keeps the list order, so index i holds the identifier of the i-th app.
			tmpArray[i] = (appRepListJson.getApps().get(i).getIdentifier());
		}
		return tmpArray;
	}
}
