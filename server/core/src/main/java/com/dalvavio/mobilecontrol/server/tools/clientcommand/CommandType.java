/*
 * Maps long client command names to their short codes and tells whether a string is one of the
 * known long names. Each command is a pair of constants, a long name and a short code, and a
 * static initializer loads all 41 pairs into one HashMap keyed by the long name. After class
 * initialization the map is only read: toShortName returns the stored code and isCommandType tests
 * whether a code exists. Lookups are exact and case-sensitive, so any long name added later needs
 * both constants and a put in the static block.
 */
package com.dalvavio.mobilecontrol.server.tools.clientcommand;

import java.util.HashMap;
import java.util.Map;

public class CommandType
{
    /**
     * Long names mix leading upper and lower case, for example "copyFile" and
     * "CheckInstallationDirectory"; callers must pass them exactly as written here.
     */
    public final static String CMD_CHECKINSTALLATIONDIRECTORY = "CheckInstallationDirectory";
    private final static String CMDSHT_CHECKINSTALLATIONDIRECTORY = "CID";

    public final static String CMD_COPYFILE = "copyFile";
    private final static String CMDSHT_COPYFILE = "CF";

    public final static String CMD_CREATEINSTALLATIONENTRY = "CreateInstallationEntry";
    private final static String CMDSHT_CREATEINSTALLATIONENTRY = "CIE";

    public final static String CMD_INSTALLPACKAGE = "installPackage";
    private final static String CMDSHT_INSTALLPACKAGE = "IP";

    public final static String CMD_REMOVEINSTALLATIONENTRY = "RemoveInstallationEntry";
    private final static String CMDSHT_REMOVEINSTALLATIONENTRY = "RIE";

    public final static String CMD_SETVERSIONINFO = "setVersionInfo";
    private final static String CMDSHT_SETVERSIONINFO = "SVI";

    public final static String CMD_REMOVEPACKAGE = "removePackage";
    private final static String CMDSHT_REMOVEPACKAGE = "RP";

    public final static String CMD_UPDATEPACKAGE = "updatePackage";
    private final static String CMDSHT_UPDATEPACKAGE = "UP";

    public final static String CMD_UPDATEAPPLICATIONFILES = "UpdateApplicationFiles";
    private final static String CMDSHT_UPDATEAPPLICATIONFILES = "UAF";

    public final static String CMD_ACTIVATEPROCESS = "activateProcess";
    /**
     * Short codes are not limited to letters: the activate and deactivate process pair use "P+"
     * and "P-".
     */
    private final static String CMDSHT_ACTIVATEPROCESS = "P+";

    public final static String CMD_DEACTIVATEPROCESS = "deactivateProcess";
    private final static String CMDSHT_DEACTIVATEPROCESS = "P-";

    public final static String CMD_UPDATEDEVICEFILES = "UpdateDeviceFiles";
    private final static String CMDSHT_UPDATEDEVICEFILES = "UDF";

    public final static String CMD_GETCONFIGURATION = "getConfiguration";
    private final static String CMDSHT_GETCONFIGURATION = "GC";

    public final static String CMD_RELOADDLLS = "ReloadDlls";
    private final static String CMDSHT_RELOADDLLS = "RD";

    public final static String CMD_NEWCONFIGURATION = "newConfiguration";
    private final static String CMDSHT_NEWCONFIGURATION = "NC";

    public final static String CMD_SETCONFIGURATION = "setConfiguration";
    private final static String CMDSHT_SETCONFIGURATION = "SC";

    public final static String CMD_CHECKFORCOMMANDFILE = "CheckForCommandFile";
    private final static String CMDSHT_CHECKFORCOMMANDFILE = "CFCF";

    public final static String CMD_PARSECOMMANDFILE = "ParseCommandFile";
    private final static String CMDSHT_PARSECOMMANDFILE = "PCF";

    public final static String CMD_SYNCHRONIZE = "Synchronize";
    private final static String CMDSHT_SYNCHRONIZE = "S";

    public final static String CMD_UNZIPCOMMANDFILE = "UnzipCommandFile";
    private final static String CMDSHT_UNZIPCOMMANDFILE = "UCF";

    public final static String CMD_UPDATEDEVICEDATAFILES = "UpdateDeviceDataFiles";
    private final static String CMDSHT_UPDATEDEVICEDATAFILES = "UDDF";

    public final static String CMD_AUTOSTARTADD = "AutostartAdd";
    private final static String CMDSHT_AUTOSTARTADD = "ASA";

    public final static String CMD_AUTOSTARTREMOVE = "AutostartRemove";
    private final static String CMDSHT_AUTOSTARTREMOVE = "ASR";

    public final static String CMD_AUTOSTARTLIST = "AutostartList";
    private final static String CMDSHT_AUTOSTARTLIST = "ASL";

    public final static String CMD_SHOWMSGBOX = "ShowMsgBox";
    private final static String CMDSHT_SHOWMSGBOX = "SMB";

    public final static String CMD_CONFIGBACKUP = "ConfigureBackup";
    private final static String CMDSHT_CONFIGBACKUP = "CB";

    public final static String CMD_RESTOREBACKUP = "RestoreBackup";
    private final static String CMDSHT_RESTOREBACKUP = "RB";

    public final static String CMD_BACKUP = "Backup";
    /**
     * Unlike most short codes, this one and several below are public, so other classes can refer
     * to them directly without going through toShortName.
     */
    public final static String CMDSHT_BACKUP = "BKP";
    
    public final static String CMD_HARDRESET = "HardReset";
    public final static String CMDSHT_HARDRESET = "HR";

    public final static String CMD_LOCKDEVICE = "LockDevice";
    private final static String CMDSHT_LOCKDEVICE = "LD";

    public final static String CMD_LOCATE = "Locate";
    private final static String CMDSHT_LOCATE = "LOC";

    public final static String CMD_OPENURL = "OpenUrl";
    private final static String CMDSHT_OPENURL = "OURL";

    public final static String CMD_ANDROID_DEVICE_ADMIN_ACTIVATE = "androidDeviceAdminActivate";
    public final static String CMDSHT_ANDROID_DEVICE_ADMIN_ACTIVATE = "ADAA";

    public final static String CMD_ANDROID_DEVICE_ADMIN_DEACTIVATE = "androidDeviceAdminDeactivate";
    public final static String CMDSHT_ANDROID_DEVICE_ADMIN_DEACTIVATE = "ADAD";

    public final static String CMD_ANDROID_SET_PASSWORD = "androidSetPassword";
    public final static String CMDSHT_ANDROID_SET_PASSWORD = "ASP";

    public final static String CMD_ANDROID_GCM_UNREGISTER = "gcmUnregister";
    public final static String CMDSHT_ANDROID_GCM_UNREGISTER = "GUR";

    public final static String CMD_ANDROID_APPLYCONFIGPROFILE = "applyConfigProfile";
    public final static String CMDSHT_ANDROID_APPLYCONFIGPROFILE = "ACP";

    public final static String CMD_ANDROID_REMOVECONFIGPROFILE = "removeConfigProfile";
    public final static String CMDSHT_ANDROID_REMOVECONFIGPROFILE = "RCP";

    public final static String CMD_ANDROID_RESET_APP_PROTECTION_PASSWORD = "resetAppProtectionPassword";
    public final static String CMDSHT_ANDROID_RESET_APP_PROTECTION_PASSWORD = "RAPP";

    public final static String CMD_DECOMMISSION = "Decommission";
    public final static String CMDSHT_DECOMMISSION = "CDE";

    /**
     * Not a command and not in the map: a prefixed name such as "Delayed_Backup" gives null from
     * toShortName and false from isCommandType unless the prefix is removed first.
     */
    public final static String PREFIX_DELAYED_EXECUTION = "Delayed_";

    public final static String CMD_TRIGGER_SMSEC_SCAN = "triggerSmSecScan";
    public final static String CMDSHT_TRIGGER_SMSEC_SCAN = "TSSS";
    

    /**
     * Key is the long command name and value its short code. Every short code in the table is
     * distinct, so each code leads back to exactly one long name.
     */
    private static final Map<String, String> nameMap = new HashMap<String, String>();

    /**
     * Runs once when the class is initialized; class initialization makes every entry visible to
     * any thread that calls the static methods afterwards.
     */
    static
    {
        nameMap.put(CMD_CHECKINSTALLATIONDIRECTORY, CMDSHT_CHECKINSTALLATIONDIRECTORY);
        nameMap.put(CMD_COPYFILE, CMDSHT_COPYFILE);
        nameMap.put(CMD_CREATEINSTALLATIONENTRY, CMDSHT_CREATEINSTALLATIONENTRY);
        nameMap.put(CMD_INSTALLPACKAGE, CMDSHT_INSTALLPACKAGE);
        nameMap.put(CMD_REMOVEINSTALLATIONENTRY, CMDSHT_REMOVEINSTALLATIONENTRY);
        nameMap.put(CMD_SETVERSIONINFO, CMDSHT_SETVERSIONINFO);
        nameMap.put(CMD_REMOVEPACKAGE, CMDSHT_REMOVEPACKAGE);
        nameMap.put(CMD_UPDATEPACKAGE, CMDSHT_UPDATEPACKAGE);
        nameMap.put(CMD_UPDATEAPPLICATIONFILES, CMDSHT_UPDATEAPPLICATIONFILES);
        nameMap.put(CMD_ACTIVATEPROCESS, CMDSHT_ACTIVATEPROCESS);
        nameMap.put(CMD_DEACTIVATEPROCESS, CMDSHT_DEACTIVATEPROCESS);
        nameMap.put(CMD_UPDATEDEVICEFILES, CMDSHT_UPDATEDEVICEFILES);
        nameMap.put(CMD_GETCONFIGURATION, CMDSHT_GETCONFIGURATION);
        nameMap.put(CMD_RELOADDLLS, CMDSHT_RELOADDLLS);
        nameMap.put(CMD_NEWCONFIGURATION, CMDSHT_NEWCONFIGURATION);
        nameMap.put(CMD_SETCONFIGURATION, CMDSHT_SETCONFIGURATION);
        nameMap.put(CMD_CHECKFORCOMMANDFILE, CMDSHT_CHECKFORCOMMANDFILE);
        nameMap.put(CMD_PARSECOMMANDFILE, CMDSHT_PARSECOMMANDFILE);
        nameMap.put(CMD_SYNCHRONIZE, CMDSHT_SYNCHRONIZE);
        nameMap.put(CMD_UNZIPCOMMANDFILE, CMDSHT_UNZIPCOMMANDFILE);
        nameMap.put(CMD_UPDATEDEVICEDATAFILES, CMDSHT_UPDATEDEVICEDATAFILES);
        nameMap.put(CMD_AUTOSTARTADD, CMDSHT_AUTOSTARTADD);
        nameMap.put(CMD_AUTOSTARTREMOVE, CMDSHT_AUTOSTARTREMOVE);
        nameMap.put(CMD_AUTOSTARTLIST, CMDSHT_AUTOSTARTLIST);
        nameMap.put(CMD_SHOWMSGBOX, CMDSHT_SHOWMSGBOX);
        nameMap.put(CMD_CONFIGBACKUP, CMDSHT_CONFIGBACKUP);
        nameMap.put(CMD_RESTOREBACKUP, CMDSHT_RESTOREBACKUP);
        // The order of puts does not matter, since every key is a different long name and none is
        // overwritten.
        nameMap.put(CMD_BACKUP, CMDSHT_BACKUP);
        nameMap.put(CMD_LOCKDEVICE, CMDSHT_LOCKDEVICE);
        nameMap.put(CMD_HARDRESET, CMDSHT_HARDRESET);
        nameMap.put(CMD_LOCATE, CMDSHT_LOCATE);
        nameMap.put(CMD_OPENURL, CMDSHT_OPENURL);
        nameMap.put(CMD_ANDROID_DEVICE_ADMIN_ACTIVATE, CMDSHT_ANDROID_DEVICE_ADMIN_ACTIVATE);
        nameMap.put(CMD_ANDROID_DEVICE_ADMIN_DEACTIVATE, CMDSHT_ANDROID_DEVICE_ADMIN_DEACTIVATE);
        nameMap.put(CMD_ANDROID_SET_PASSWORD, CMDSHT_ANDROID_SET_PASSWORD);
        nameMap.put(CMD_DECOMMISSION, CMDSHT_DECOMMISSION);
        nameMap.put(CMD_ANDROID_GCM_UNREGISTER, CMDSHT_ANDROID_GCM_UNREGISTER);
        nameMap.put(CMD_ANDROID_APPLYCONFIGPROFILE, CMDSHT_ANDROID_APPLYCONFIGPROFILE);
        nameMap.put(CMD_ANDROID_REMOVECONFIGPROFILE, CMDSHT_ANDROID_REMOVECONFIGPROFILE);
        nameMap.put(CMD_ANDROID_RESET_APP_PROTECTION_PASSWORD, CMDSHT_ANDROID_RESET_APP_PROTECTION_PASSWORD);
        // Last of the 41 pairs; every CMD_ constant above has its entry here, while the
        // delayed-execution prefix has none.
        nameMap.put(CMD_TRIGGER_SMSEC_SCAN, CMDSHT_TRIGGER_SMSEC_SCAN);
    }

    /**
     * Private constructor: the class only offers static constants and lookups and is never
     * instantiated.
     */
    private CommandType()
    {
    }

    /**
     * Returns the short code for an exact long name, for example "installPackage" gives "IP". An
     * unknown name, a short code passed in by mistake, or null gives null, since HashMap.get
     * returns null for any key that is absent.
     */
    public static String toShortName(String commandType)
    {
        // A plain read of the map, so calls never change it and need no locking after
        // initialization.
        return nameMap.get(commandType);
    }

    /**
     * True only when the argument is one of the long names in the map; "Locate" is accepted but
     * its short code "LOC" is not, because short codes are values, not keys.
     */
    public static boolean isCommandType(String commandType)
    {
        // get short name
        if (nameMap.get(commandType) != null)
        {
            // A non-null lookup is enough, since every value put in the map is a non-null string
            // constant.
            return true;
        }

        // Reached for unknown names, for names with a different case such as "locate", and for
        // null.
        return false;
    }
}
