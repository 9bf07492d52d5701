package com.dalvavio.mobilecontrol.server.adminui.profiles.android;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;

/**
 * View-scoped JSF bean for the Android profile editor, covering the passcode, certificate and
 * kiosk mode sections. It is Serializable because view-scoped state may be serialized between
 * requests.
 */
@Named( "androidProfileModelManager" )
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable
{
    private SmcProfileContainer smcProfileContainer;
    private ProfileSectionExtended tmpProfileSectionExtended;


    // code
    private String passwordType;
    private List<SelectItem> selectablePasswordType;
    private String passwordPolicyMinLength;
    private List<SelectItem> selectablePasswordPolicyMinLength;
    private String passwordPolicyMaxInactivity;
    private List<SelectItem> selectablePasswordPolicyMaxInactivitiy;
    private String passwordPolicyExpirationTimeInDay;
    private String passwordPolicyMinLetters;
    private List<SelectItem> selectablePasswordPolicyMinLetters;
    private String passwordPolicyMinLowerCase;
    private List<SelectItem> selectablePasswordPolicyMinLowerCase;
    private String passwordPolicyMinNonLetter;
    private List<SelectItem> selectablePasswordPolicyMinNonLetter;
    private String passwordPolicyMinNumeric;
    private List<SelectItem> selectablePasswordPolicyMinNumeric;
    private String passwordPolicyMinSymbol;
    private List<SelectItem> selectablePasswordPolicyMinSymbol;
    private String passwordPolicyMinUpperCase;
    private List<SelectItem> selectablePasswordPolicyMinUpperCase;
    private String passwordPolicyMinHistoryLength;
    private List<SelectItem> selectablePasswordPolicyMinHistoryLength;
    private String passwordPolicyMaxFailedAttempts;
    private List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;
    private boolean showCodeLength;
    private boolean showCodeComplex;

    // certificates
    private List<SelectItem> profileClientCertificates;
    private List<SelectItem> profileRootCertificates;

    // kiosk mode
    private List<SelectItem> selectableAppsAndroid;
    private String selectedApp;
    private Map<String, String> mapIdentifierToName = new HashMap<>();

    private List<SelectItem> selectableKioskModeTypes;
    private String kioskModeType;
    private String kioskModeIdentifier;
    private boolean kioskModeConfigured;
    private boolean kioskAllowHomeKey;
    private boolean kioskAllowMenuKey;
    private boolean kioskAllowBackKey;
    private boolean kioskAllowPowerKey;
    private boolean kioskAllowVolumeUp;
    private boolean kioskAllowVolumeDown;
    private boolean kioskAllowVolumeMute;
    private boolean kioskAllowMultipleWindow;
    private boolean kioskAllowTaskManager;
    private boolean kioskHideNavigationBar;
    private boolean kioskHideSystemUI;
    private boolean kioskAllowAirCommandMode;
    private boolean kioskAllowAirViewMode;

    private void initKioskModeSelectables()
    {
        selectableKioskModeTypes = new ArrayList<>();

        // These values must match the "-1", "0" and "1" checks on kioskModeType in
        // onSaveKioskMode.
        selectableKioskModeTypes.add( new SelectItem( "-1", Utilities.getLocalizedMessage( "general_none" ) ) );
        selectableKioskModeTypes.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_selectCustomApp" ) ) );
        selectableKioskModeTypes.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_selectAppsFromList" ) ) );

        // The app list is kept across calls, so only the first call queries the services.
        if ( selectableAppsAndroid == null )
        {
            selectableAppsAndroid = Utilities.getListOfUniqueApps( deviceService, applicationService, OsPlatform.android, mapIdentifierToName, null );
        }
    }

    private void initKioskModeFromProfile( ProfileSectionExtended pse )
    {
        logger.debug( "initKioskModeFromProfile()" );

        tmpProfileSectionExtended = pse;

        // Each field is set only when its parameter is present. Otherwise it keeps whatever value
        // it already held, so defaults must be set before loading to avoid carrying over state.
        if ( pse.getParameter( "kioskPackage" ) != null ) kioskModeIdentifier = pse.getParameterValue( "kioskPackage" );

        if ( pse.getParameter( "kioskAllowHomeKey" ) != null ) kioskAllowHomeKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowHomeKey" )) ;

        if ( pse.getParameter( "kioskAllowMenuKey" ) != null ) kioskAllowMenuKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowMenuKey" )) ;

        if ( pse.getParameter( "kioskAllowBackKey" ) != null ) kioskAllowBackKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowBackKey" )) ;

        // The field kioskAllowPowerKey is stored under the parameter name "kioskAllowShutdown",
        // here and in onSaveKioskMode.
        if ( pse.getParameter( "kioskAllowShutdown" ) != null ) kioskAllowPowerKey = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowShutdown" )) ;

        if ( pse.getParameter( "kioskAllowVolumeUp" ) != null ) kioskAllowVolumeUp = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeUp" )) ;

        if ( pse.getParameter( "kioskAllowVolumeDown" ) != null ) kioskAllowVolumeDown = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeDown" )) ;

        if ( pse.getParameter( "kioskAllowVolumeMute" ) != null ) kioskAllowVolumeMute = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowVolumeMute" )) ;

        if ( pse.getParameter( "kioskAllowMultipleWindow" ) != null ) kioskAllowMultipleWindow = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowMultipleWindow" )) ;

        if ( pse.getParameter( "kioskAllowTaskManager" ) != null ) kioskAllowTaskManager = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowTaskManager" )) ;

        // The stored flag is the negation of the field, so a stored "false" loads as true here;
        // onSaveKioskMode negates it back. Both sides must change together or the setting flips on
        // every round trip.
        if ( pse.getParameter( "kioskHideNavigationBar" ) != null ) kioskHideNavigationBar = !Boolean.parseBoolean(pse.getParameterValue( "kioskHideNavigationBar" )) ;

        if ( pse.getParameter( "kioskHideSystemUI" ) != null ) kioskHideSystemUI = !Boolean.parseBoolean(pse.getParameterValue( "kioskHideSystemUI" )) ;

        if ( pse.getParameter( "kioskAllowAirCommandMode" ) != null ) kioskAllowAirCommandMode = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowAirCommandMode" )) ;

        if ( pse.getParameter( "kioskAllowAirViewMode" ) != null ) kioskAllowAirViewMode = Boolean.parseBoolean(pse.getParameterValue( "kioskAllowAirViewMode" )) ;

        // Loading yields only "0" or "-1", never "1". An app chosen from the list was saved under
        // the same "kioskPackage" key, so it reloads as a custom identifier.
        if ( kioskModeIdentifier != null )
        {
            kioskModeType = "0";
        }
        else
            kioskModeType = "-1";
    }

    private void initKioskModeDefault()
    {
        logger.debug( "initKioskModeDefault()" );

        // Defaults allow every key and feature. Both hide flags are true, and they are saved
        // negated as "false".
        kioskModeIdentifier = null;
        kioskAllowHomeKey = true;
        kioskAllowMenuKey = true;
        kioskAllowBackKey = true;
        kioskAllowPowerKey =  true;
        kioskAllowVolumeUp = true;
        kioskAllowVolumeDown = true;
        kioskAllowVolumeMute = true;
        kioskAllowMultipleWindow = true;
        kioskAllowTaskManager = true;
        kioskHideNavigationBar =  true;
        kioskHideSystemUI = true;
        kioskAllowAirCommandMode= true;
        kioskAllowAirViewMode = true;
        kioskModeType = "-1";
    }

    public void onSaveKioskMode()
    {
        logger.debug( "onSaveKioskMode()" );

        if ( !validateKioskMode() ) return ;

        if ( tmpProfileSectionExtended != null )
        {
            // Reusing the existing UUID lets addOrReplaceProfileSectionExtended replace the
            // section rather than add a second one. A fresh section starts empty, so parameters
            // from the old section are never carried over.
            tmpProfileSectionExtended = new ProfileSectionExtended( new ProfileSection( "kioskmode", "1", tmpProfileSectionExtended.getUuid(),
                                                                    "Kiosk mode Configuration" ) );
        }
        else
        {
            tmpProfileSectionExtended = new ProfileSectionExtended( new ProfileSection( "kioskmode", "1", UUID.randomUUID().toString(),
                                                                    "Kiosk mode Configuration" ) );
        }

        // Type "-1" writes no "kioskPackage", which is what makes a reload fall back to "-1". Type
        // "0" needs a non-null kioskModeIdentifier, since trim() is called on it.
        if ( "0".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.addParameter( "kioskPackage", kioskModeIdentifier.trim() );
        }
        else if ( "1".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.addParameter( "kioskPackage", selectedApp );
        }

        tmpProfileSectionExtended.addParameter( "kioskAllowHomeKey", String.valueOf( kioskAllowHomeKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowMenuKey", String.valueOf( kioskAllowMenuKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowBackKey", String.valueOf( kioskAllowBackKey ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowShutdown", String.valueOf( kioskAllowPowerKey) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeUp", String.valueOf( kioskAllowVolumeUp ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeDown", String.valueOf( kioskAllowVolumeDown ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowVolumeMute", String.valueOf( kioskAllowVolumeMute ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowMultipleWindow", String.valueOf( kioskAllowMultipleWindow ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowTaskManager", String.valueOf( kioskAllowTaskManager ) );
        // Written negated to match the load in initKioskModeFromProfile: a field value of true is
        // stored as "false".
        tmpProfileSectionExtended.addParameter( "kioskHideNavigationBar", String.valueOf( ! kioskHideNavigationBar ) );
        tmpProfileSectionExtended.addParameter( "kioskHideSystemUI", String.valueOf( ! kioskHideSystemUI ) );
        tmpProfileSectionExtended.addParameter( "kioskAllowAirCommandMode", String.valueOf( kioskAllowAirCommandMode) );
        tmpProfileSectionExtended.addParameter( "kioskAllowAirViewMode", String.valueOf( kioskAllowAirViewMode ) );

        // The section name and the description are set after the parameters. The description shows
        // the same package that was written to "kioskPackage".
        tmpProfileSectionExtended.setSectionName( Utilities.getLocalizedMessage( "config_android_editConfiguration_generalKioskMode" ) );
        if ( "0".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.setDescription( kioskModeIdentifier.trim() );
        }
        else if ( "1".equals( kioskModeType ) )
        {
            tmpProfileSectionExtended.setDescription( selectedApp );
        }

        // The section is replaced by UUID in the container before the page switches back to the
        // profile overview.
        smcProfileContainer.addOrReplaceProfileSectionExtended( tmpProfileSectionExtended );
        kioskModeConfigured = true;
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    private String calculateHash( String certValue ) throws Exception
    {
        // The input is Base64 text of a single X.509 certificate.
        byte[] decodedValue = Base64.decodeBase64( certValue );
        InputStream in = null;

        try
        {
            in = new ByteArrayInputStream( decodedValue );
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            X509Certificate cert = (X509Certificate) cf.generateCertificate( in );

            MessageDigest mDigest = MessageDigest.getInstance( "SHA256" );
            // The digest covers the certificate's re-encoded form from getEncoded(), not the raw
            // decoded input bytes.
            byte[] result = mDigest.digest( cert.getEncoded() );

            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < result.length; i++ )
            {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
                // leading zeros survive. For example, byte 0x0a gives 10 + 256 = 266, which is
                // "10a" and becomes "0a". Byte -1 masks to 255 + 256 = 511, which is "1ff" and
                // becomes "ff". A 32-byte digest yields 64 characters.
                sb.append( Integer.toString( ( result[ i ] & 0xff ) + 0x100, 16 ).substring( 1 ) );
            }

            return sb.toString();
        }
        finally
        {
            // The stream is closed even when parsing or digesting throws; the exception itself
            // still reaches the caller.
            IOUtils.closeQuietly( in );
        }

    }

    private void initProfileCertificates()
    {
        logger.debug( "initProfileCertificates()" );

        profileClientCertificates = new ArrayList<>();
        profileRootCertificates = new ArrayList<>();

        for ( ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections() )
        {
            if ( pse.getType().equals( "certificate" ) )
            {
                String certName = pse.getParameterValue( "name" );
                // A section whose "type" parameter is "certificate" is listed as a root
                // certificate, and any other type as a client certificate.
                if ( pse.getParameterValue( "type" ).equals( "certificate" ) )
                {
                    profileRootCertificates.add( new SelectItem( certName, certName ) );
                }
                else
                {
                    profileClientCertificates.add( new SelectItem( certName, certName ) );
                }
            }
            else if ( pse.getType().equals( "scep" ) )
            {
                // SCEP sections are always listed as client certificates, keyed by their alias.
                final String alias = pse.getParameterValue( "alias" );

                profileClientCertificates.add( new SelectItem( alias, alias ) );
            }
        }
        Collections.sort( profileClientCertificates, new SelectItemComparator() );
        Collections.sort( profileRootCertificates, new SelectItemComparator() );
        // Inserted after sorting so the "none" entry stays first; " - - - " is the value that
        // stands for no certificate.
        profileClientCertificates.add( 0, new SelectItem( " - - - ", Utilities.getLocalizedMessage( "general_none" ) ) );
        profileRootCertificates.add( 0, new SelectItem( " - - - ", Utilities.getLocalizedMessage( "general_none" ) ) );
    }


    private void initCodeSelectables()
    {
        logger.debug( "initCodeSelectables()" );

        selectablePasswordType = new ArrayList<>();
        // The values are complexity codes and are deliberately not in numeric order. "2" is the
        // default set by initCodeDefault and hides the length fields.
        selectablePasswordType.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAny" ) ) );
        selectablePasswordType.add( new SelectItem( "3", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAlphabetic" ) ) );
        selectablePasswordType.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typePin" ) ) );
        selectablePasswordType.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeAlphanumeric" ) ) );
        selectablePasswordType.add( new SelectItem( "4", Utilities.getLocalizedMessage( "config_android_editConfiguration_code_typeComplex" ) ) );

        selectablePasswordPolicyMinLength = new ArrayList<>();
        // Minimum length can be 4 to 16 and has no "none" entry.
        for ( int i = 4; i <= 16; i++ )
        {
            selectablePasswordPolicyMinLength.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMaxInactivitiy = new ArrayList<>();
        // The values are seconds, for example "60" is one minute and "3600" one hour; "0" shows as
        // "--" for no limit.
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "15", Utilities.getLocalizedMessage( "general_interval_15seconds" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "30", Utilities.getLocalizedMessage( "general_interval_30seconds" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "60", Utilities.getLocalizedMessage( "general_interval_1minute" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "120", Utilities.getLocalizedMessage( "general_interval_2minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "180", Utilities.getLocalizedMessage( "general_interval_3minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "240", Utilities.getLocalizedMessage( "general_interval_4minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "300", Utilities.getLocalizedMessage( "general_interval_5minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "600", Utilities.getLocalizedMessage( "general_interval_10minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "900", Utilities.getLocalizedMessage( "general_interval_15minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "1800", Utilities.getLocalizedMessage( "general_interval_30minutes" ) ) );
        selectablePasswordPolicyMaxInactivitiy.add( new SelectItem( "3600", Utilities.getLocalizedMessage( "general_interval_1hour" ) ) );

        selectablePasswordPolicyMaxFailedAttempts = new ArrayList<>();
        selectablePasswordPolicyMaxFailedAttempts.add( new SelectItem( "0", "--" ) );
        // The choices are "0" for none, or 4 to 10 attempts.
        for ( int i = 4; i <= 10; i++ )
        {
            selectablePasswordPolicyMaxFailedAttempts.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMinLetters = new ArrayList<>();
        selectablePasswordPolicyMinHistoryLength = new ArrayList<>();
        selectablePasswordPolicyMinHistoryLength.add( new SelectItem( "0", "--" ) );
        // Minimum letters runs from 1 to 10 with no "0" entry, while history length also offers
        // "0" as none.
        for ( int i = 1; i <= 10; i++ )
        {
            selectablePasswordPolicyMinLetters.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
            selectablePasswordPolicyMinHistoryLength.add( new SelectItem( String.valueOf( i ), String.valueOf( i ) ) );
        }

        selectablePasswordPolicyMinLowerCase = new ArrayList<>();
        selectablePasswordPolicyMinLowerCase.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinUpperCase = new ArrayList<>();
        selectablePasswordPolicyMinUpperCase.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinNonLetter = new ArrayList<>();
        selectablePasswordPolicyMinNonLetter.add( new SelectItem( "0", "--" ) );
        selectablePasswordPolicyMinNumeric = new ArrayList<>();
        selectablePasswordPolicyMinSymbol = new ArrayList<>();
        // One SelectItem instance is shared by all five lists. The numeric and symbol lists get no
        // "0" entry, so they start at 1.
        for ( int i = 1; i <= 5; i++ )
        {
            String val = String.valueOf( i );
            SelectItem item = new SelectItem( val, val );
            selectablePasswordPolicyMinLowerCase.add( item );
            selectablePasswordPolicyMinUpperCase.add( item );
            selectablePasswordPolicyMinNonLetter.add( item );
            selectablePasswordPolicyMinNumeric.add( item );
            selectablePasswordPolicyMinSymbol.add( item );
        }
    }

    private void initCodeFromProfile( ProfileSectionExtended pse )
    {
        logger.debug( "initCodeFromProfile()" );

        // This field is shared with the kiosk section. Whichever init...FromProfile call ran last
        // decides the UUID that onSaveKioskMode reuses.
        tmpProfileSectionExtended = pse;

        if ( pse.getParameter( "complexity" ) != null )
        {
            passwordType = pse.getParameterValue( "complexity" );
            // Complexity "4" shows both the length and the complexity fields, and "2" shows
            // neither; every other value shows length only. Flags are only ever set true here, so
            // they must already be false, as initCodeDefault leaves them.
            if ( "4".equals( passwordType ) )
            {
                showCodeLength = true;
                showCodeComplex = true;
            }
            else if ( !"2".equals( passwordType ) )
            {
                showCodeLength = true;
            }
        }

        if ( pse.getParameter( "expirationTimeout" ) != null )
        {
            passwordPolicyExpirationTimeInDay = pse.getParameterValue( "expirationTimeout" );
        }

        if ( pse.getParameter( "historyLength" ) != null )
        {
            passwordPolicyMinHistoryLength = pse.getParameterValue( "historyLength" );
        }

        if ( pse.getParameter( "maximumTimeToLock" ) != null )
        {
            passwordPolicyMaxInactivity = pse.getParameterValue( "maximumTimeToLock" );
        }

        if ( pse.getParameter( "minimumLength" ) != null )
        {
            passwordPolicyMinLength = pse.getParameterValue( "minimumLength" );
        }

        if ( pse.getParameter( "minimumLetters" ) != null )
        {
            passwordPolicyMinLetters = pse.getParameterValue( "minimumLetters" );
        }

        if ( pse.getParameter( "minimumLowerCase" ) != null )
        {
            passwordPolicyMinLowerCase = pse.getParameterValue( "minimumLowerCase" );
        }

        if ( pse.getParameter( "minimumNonLetter" ) != null )
        {
            passwordPolicyMinNonLetter = pse.getParameterValue( "minimumNonLetter" );
        }

        if ( pse.getParameter( "minimumNumeric" ) != null )
        {
            passwordPolicyMinNumeric = pse.getParameterValue( "minimumNumeric" );
        }

        if ( pse.getParameter( "minimumSymbols" ) != null )
        {
            passwordPolicyMinSymbol = pse.getParameterValue( "minimumSymbols" );
        }

        if ( pse.getParameter( "minimumUpperCase" ) != null )
        {
            passwordPolicyMinUpperCase = pse.getParameterValue( "minimumUpperCase" );
        }

        if ( pse.getParameter( "deviceWipeThreshold" ) != null )
        {
            passwordPolicyMaxFailedAttempts = pse.getParameterValue( "deviceWipeThreshold" );
        }

    }

    private void initCodeDefault()
    {
        logger.debug( "initCodeDefault()" );

        passwordType = "2";
        showCodeLength = false;
        showCodeComplex = false;

        // A null value means no choice has been made for that field.
        passwordPolicyMinLength = null;
        passwordPolicyMaxInactivity = null;
        passwordPolicyExpirationTimeInDay = null;
        passwordPolicyMinLetters = null;
        passwordPolicyMinLowerCase = null;
        passwordPolicyMinNonLetter = null;
        passwordPolicyMinNumeric = null;
        passwordPolicyMinSymbol = null;
        passwordPolicyMinUpperCase = null;
        passwordPolicyMinHistoryLength = null;
        passwordPolicyMaxFailedAttempts = null;
    }
}
