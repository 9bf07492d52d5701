package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ApplicationRules;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.NetworkUsageRules;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/*
 * Save and edit handlers for iOS profile configurations: APN, cellular, network usage rules,
 * CalDAV, CardDAV, IMAP, global proxy, SCEP and web content filter.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    // Main Mobile config persistent object
    private MobileConfig mobileConfig;
    private List<SelectItem> profileClientCertificates;
    private boolean showProxyManually;
    private boolean showProxyAutomatic;

    /* ------- APN  ---------*/

    private String apnProxyPort;

    /* ------- Cellular  ---------*/
    private String cellularProxyPort;

    /* ------- Webcontent Filter  ---------*/
    private WebContentFilter tmpWebcontentFilter;
    private String webcontentFilterType;
    private List<WhiteListedBookmark> webContentFilterWhiteListedBookmarkList;
    private String webContentFilterBlacklist;

    /* ------- Global Proxy  ---------*/
    private String globalProxy;
    private String globalProxyPort;

    /* ------- SCEP  ---------*/
    private String scepAlternativeSubjectType;
    private String scepRetries;
    private String scepRetryDelay;
    private String scepAlternativeSubjectValue;
    private String scepAlternativeSubjectNtUserName;
    private boolean scepUseDigitalSignature;
    private boolean scepUseForKeyEncryption;
    private String scepKeySize;

    /*---------- CalDAV ------------*/
    private CalDAV tmpCalDAV;
    private String calDAVProxyPort;

    /*---------- CardDAV ------------*/
    private CardDAV tmpCardDAV;
    private String cardDAVProxyPort;

    /*---------- IMAP ------------*/
    private IMAP tmpIMAP;
    private String imapIncomingProxyPort;
    private String imapOutgoingProxyPort;

    /*---------- Network usage rules ------------*/
    private List<ApplicationRulesContainer> applicationRulesContainer;
    private String networkUsageRulesAppReputationSelected;
    private boolean networkUsageRulesAllowCellular;
    private boolean networkUsageRulesAllowRoamingCellularData;
    private boolean showApplicationRules;
    private boolean modifyExistingApplicationRules;
    private boolean networkUsageRulesForAllAppsAllowCellular;
    private boolean networkUsageRulesForAllAppsAllowRoamingCellularData;
    /**
     * This holds the table row currently being edited. It is only used when
     * modifyExistingApplicationRules is true.
     */
    private ApplicationRulesContainer oldApplicationRules;

    public void onSaveApn() {
        logger.debug( "onSaveApn()" );

        // The port is only parsed once it is known to be an integer. A blank or non-numeric entry
        // leaves the previous port untouched.
        Integer proxyPort = IosProfileUtils.getIntegerOrNull( apnProxyPort );
        if( proxyPort != null ) {
            mobileConfig.getApn().setDefaultsDataApnsProxyPort( Integer.parseInt( apnProxyPort ) );
        }

        IosProfileUtils.setDescriptionForApnConfig( mobileConfig.getApn() );

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveCellular() {
        logger.debug( "onSaveCellular()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( cellularProxyPort );
        if( proxyPort != null ) {
            mobileConfig.getCellular().setProxyPort( Integer.parseInt( cellularProxyPort ) );
        }
        IosProfileUtils.setDescriptionForCellularConfig( mobileConfig.getCellular() );

        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveNetworkUsageRules() {
        logger.debug( "onSaveNetworkUsageRules()" );

        List<Long> allAppGroupIds = applicationRulesContainer.stream().map( c -> c.getAppGroupId() ).collect( Collectors.toList() );
        List<Long> duplicateIds = applicationRulesContainer.stream().map( c -> c.getAppGroupId() ).filter( i -> Collections.frequency( allAppGroupIds, i ) > 1 ).collect( Collectors.toList() );
        // Each occurrence of a repeated group id is collected, so one repeated id already gives a
        // size of 2. For example, ids [3, 5, 3] give [3, 3], and the save is refused while the
        // user stays on the rules page.
        if( duplicateIds.size() > 1 ) {
            Utilities.addGlobalMessageToContext( "config_ios_profile_network_usage_rule_name_duplicate",
            "config_ios_profile_network_usage_rule_name_duplicate", FacesMessage.SEVERITY_ERROR );
            currentPage = "/content/profiles/ios/configs/networkUsageRules.xhtml";
            return;
        }

        NetworkUsageRules networkUsageRules = new NetworkUsageRules();
        networkUsageRules.setApplicationRules( new ArrayList<>() );

        AppReputation tmpAppReputation = null;
        StringBuilder sb = new StringBuilder();

        // The leading separator makes the stored string start and end with ";". For example,
        // groups 3 and 7 give ";3;7;". An empty table stores "".
        if( !applicationRulesContainer.isEmpty() ) {
            sb.append( ";" );
        }

        // The first entry has no app identifier matches and carries the "all apps" cellular and
        // roaming switches. The per-group rules follow it in table order.
        ApplicationRules appRules = new ApplicationRules();
        appRules.setAllowCellularData( networkUsageRulesForAllAppsAllowCellular );
        appRules.setAllowRoamingCellularData( networkUsageRulesForAllAppsAllowRoamingCellularData );
        networkUsageRules.getApplicationRules().add( appRules );

        for( ApplicationRulesContainer appRuleContainer : applicationRulesContainer ) {
            appRules = new ApplicationRules();
            appRules.setAllowCellularData( appRuleContainer.isAllowCellularData() );
            appRules.setAllowRoamingCellularData( appRuleContainer.isAllowRoamingCellularData() );

            tmpAppReputation = loadAppReputation( appRuleContainer.getAppGroupId() );
            AppReputationListJson appRepListJson = loadAppReputationListJson( tmpAppReputation );

            // Every app in the group contributes its identifier, so a group with no apps yields an
            // empty match array.
            String[] appIdentifierMatches = new String[appRepListJson.getApps().size()];
            for( int i = 0; i < appRepListJson.getApps().size(); i++ ) {
                appIdentifierMatches[i] = ( (AppReputationJson) appRepListJson.getApps().get( i ) ).getIdentifier();
            }

            appRules.setAppIdentifierMatches( appIdentifierMatches );

            // Store app reputation ids as semicolon separated string in profile to restore user friendly tables in the gui
            // when opening network usage rules again after closing the page
            sb.append( appRuleContainer.getAppGroupId() + ";" );

            networkUsageRules.getApplicationRules().add( appRules );
        }

        mobileConfig.setNetworkUsageRules( networkUsageRules );
        // This must stay in step with the rule entries above, because the group ids are read back
        // to rebuild the table when the page is reopened.
        profile.setProperty( "AppReputationIdIosNetworkUsageRules", sb.toString() );

        IosProfileUtils.setDescriptionForNetworkUsageRulesConfig( mobileConfig );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onAddApplicationRules() {
        logger.info( "onAddApplicationRules" );

        // Add settings to list of ApplicationRules
        if( networkUsageRulesAppReputationSelected != null && !networkUsageRulesAppReputationSelected.isEmpty() ) {
            String appRepName = null;
            // The label is taken from the last matching select item. If nothing matches, the row
            // is added with a null name.
            for( SelectItem selectItem : appReputationsIos ) {
                if( Long.valueOf( networkUsageRulesAppReputationSelected ).equals( selectItem.getValue() ) ) {
                    appRepName = selectItem.getLabel();
                }
            }

            // When editing, the original row is removed by reference before the new one is added.
            // The edited rule therefore moves to the end of the table.
            if( modifyExistingApplicationRules ) {
                applicationRulesContainer.remove( oldApplicationRules );
                oldApplicationRules = null;
            }

            applicationRulesContainer.add( new ApplicationRulesContainer( networkUsageRulesAllowCellular, networkUsageRulesAllowRoamingCellularData,
            appRepName, Long.valueOf( networkUsageRulesAppReputationSelected )
            ) );

            showApplicationRules = false;

        } else {
            Utilities.addGlobalMessageToContext( "config_appleiphone_editConfiguration_networkUsageRules_selectAppGroup",
            "config_appleiphone_editConfiguration_networkUsageRules_selectAppGroup", FacesMessage.SEVERITY_ERROR );
        }
    }

    public void onShowApplicationRules( ApplicationRulesContainer appRulesContainer ) {
        logger.info( "onShowApplicationRules(appRulesContainer)" );

        showApplicationRules = true;
        networkUsageRulesAllowCellular = appRulesContainer.isAllowCellularData();
        networkUsageRulesAllowRoamingCellularData = appRulesContainer.isAllowRoamingCellularData();
        networkUsageRulesAppReputationSelected = String.valueOf( appRulesContainer.getAppGroupId() );
        modifyExistingApplicationRules = true;
        // This keeps the very object from the table, so that adding later can remove it by
        // reference.
        oldApplicationRules = appRulesContainer;
    }

    public void onShowApplicationRules() {
        logger.info( "onShowApplicationRules()" );

        showApplicationRules = true;
        networkUsageRulesAllowCellular = false;
        networkUsageRulesAllowRoamingCellularData = false;
        networkUsageRulesAppReputationSelected = null;
        // The old row reference is not cleared here, but with the modify flag false it is ignored
        // on add.
        modifyExistingApplicationRules = false;
    }

    public void onDeletNetworkUsageRules( ApplicationRulesContainer appRulesContainer ) {
        logger.info( "onDeletNetworkUsageRules" );
        applicationRulesContainer.remove( appRulesContainer );
    }

    public void onCancelApplicationRules() {
        logger.debug( "onCancelApplicationRules()" );
        showApplicationRules = false;
    }

    public void onSaveCalDAV() {
        logger.debug( "onSaveCalDAV()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( calDAVProxyPort );
        if( proxyPort != null ) {
            tmpCalDAV.setPort( Integer.parseInt( calDAVProxyPort ) );
        }

        if( modifyPayload ) {
            List<CalDAV> caldavList = mobileConfig.getCalDAVs();

            for( int i = 0; i < caldavList.size(); i++ ) {
                // Editing replaces the entry with the same payload UUID in place, which keeps its
                // position. If no entry has that UUID, the list is left as it was.
                if( caldavList.get( i ).getPayloadUUID().equals( tmpCalDAV.getPayloadUUID() ) ) {
                    caldavList.set( i, tmpCalDAV );
                    break;
                }
            }

        } else {
            // A new payload is appended. Its description is set afterwards through the same object
            // that is held in the list.
            mobileConfig.addCalDAV( tmpCalDAV );
        }

        IosProfileUtils.setDescriptionForCalDAV( tmpCalDAV );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveCardDAV() {
        logger.debug( "onSaveCardDAV()" );

        Integer proxyPort = IosProfileUtils.getIntegerOrNull( cardDAVProxyPort );
        if( proxyPort != null ) {
            tmpCardDAV.setPort( Integer.parseInt( cardDAVProxyPort ) );
        }

        if( modifyPayload ) {
            List<CardDAV> carddavList = mobileConfig.getCardDAVs();

            for( int i = 0; i < carddavList.size(); i++ ) {
                if( carddavList.get( i ).getPayloadUUID().equals( tmpCardDAV.getPayloadUUID() ) ) {
                    carddavList.set( i, tmpCardDAV );
                    break;
                }
            }

        } else {
            mobileConfig.addCardDAV( tmpCardDAV );
        }

        IosProfileUtils.setDescriptionForCardDAV( tmpCardDAV );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveIMAP() {
        logger.debug( "onSaveIMAP()" );

        // reset smime uuid in case of disabled properties
        if( !tmpIMAP.getSmimeEnabled() ) {
            tmpIMAP.setSmimeEnablePerMessageSwitch( false );
            tmpIMAP.setSmimeSigningCertificateUUID( null );
            tmpIMAP.setSmimeEncryptionCertificateUUID( null );
        } else {
            // An empty selection is stored as null, so a blank choice is never kept as a
            // certificate UUID.
            if( tmpIMAP.getSmimeSigningCertificateUUID() == null
                || tmpIMAP.getSmimeSigningCertificateUUID().isEmpty() ) {
                tmpIMAP.setSmimeSigningCertificateUUID( null );
            }

            if( tmpIMAP.getSmimeEncryptionCertificateUUID() == null
                || tmpIMAP.getSmimeEncryptionCertificateUUID().isEmpty() ) {
                tmpIMAP.setSmimeEncryptionCertificateUUID( null );
            }
        }

        // The outgoing password is dropped when it is the same as the incoming one, so only one
        // copy is kept.
        if( tmpIMAP.getOutgoingPasswordSameAsIncomingPassword() ) {
            tmpIMAP.setOutgoingPassword( null );
        }

        Integer incomingProxyPort = IosProfileUtils.getIntegerOrNull( imapIncomingProxyPort );
        Integer outgoingProxyPort = IosProfileUtils.getIntegerOrNull( imapOutgoingProxyPort );
        if( incomingProxyPort != null ) {
            tmpIMAP.setIncomingMailServerPortNumber( Integer.parseInt( imapIncomingProxyPort ) );
        }
        if( outgoingProxyPort != null ) {
            tmpIMAP.setOutgoingMailServerPortNumber( Integer.parseInt( imapOutgoingProxyPort ) );
        }

        // gui switches show the inverted values
        if( tmpIMAP.getPreventMove() != null ) {
            tmpIMAP.setPreventMove( !tmpIMAP.getPreventMove() );
        }

        if( tmpIMAP.getDisableMailRecentsSyncing() != null ) {
            tmpIMAP.setDisableMailRecentsSyncing( !tmpIMAP.getDisableMailRecentsSyncing() );
        }

        if( modifyPayload ) {
            List<IMAP> imapList = mobileConfig.getIMAPs();

            for( int i = 0; i < imapList.size(); i++ ) {
                if( imapList.get( i ).getPayloadUUID().equals( tmpIMAP.getPayloadUUID() ) ) {
                    imapList.set( i, tmpIMAP );
                    break;
                }
            }

        } else {
            mobileConfig.addIMAP( tmpIMAP );
        }

        IosProfileUtils.setDescriptionForIMAP( tmpIMAP );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveGlobalProxyConfig() {
        logger.debug( "onSaveGlobalProxyConfig()" );

        mobileConfig.getProfileGlobalProxy().setProxyType( globalProxy );

        // Manual mode drops the PAC URL, and automatic mode drops the server, port and
        // credentials. If neither flag is set, only the proxy type changes.
        if( showProxyManually ) {
            mobileConfig.getProfileGlobalProxy().setPacUrl( null );
            mobileConfig.getProfileGlobalProxy().setServerPort( Integer.parseInt( globalProxyPort ) );
        } else if( showProxyAutomatic ) {
            mobileConfig.getProfileGlobalProxy().setServerPort( null );
            mobileConfig.getProfileGlobalProxy().setServer( null );
            mobileConfig.getProfileGlobalProxy().setUsername( null );
            mobileConfig.getProfileGlobalProxy().setPassword( null );
        }

        IosProfileUtils.setDescriptionForGlobalProxyConfig( mobileConfig.getProfileGlobalProxy() );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveScep() {
        logger.debug( "onSaveScep()" );

        // VALIDATION
        if( mobileConfig.getScep().getSubject() != null
            && !mobileConfig.getScep().getSubject().contains( "CN=" ) ) {

            Utilities.addGlobalMessageToContext( "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN",
            "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR );
            return;
        }
        // Key type is always RSA
        mobileConfig.getScep().setKeyType( "RSA" );

        if( scepRetries != null ) {
            mobileConfig.getScep().setRetries( IosProfileUtils.getIntegerOrNull( scepRetries ) );
        }
        if( scepKeySize != null ) {
            mobileConfig.getScep().setKeySize( IosProfileUtils.getIntegerOrNull( scepKeySize ) );
        }

        if( scepRetryDelay != null ) {
            mobileConfig.getScep().setRetryDelay( IosProfileUtils.getIntegerOrNull( scepRetryDelay ) );
        }

        if( mobileConfig.getScep().getKeySize() != null ) {
            mobileConfig.getScep().setKeySize( IosProfileUtils.getIntegerOrNull( mobileConfig.getScep().getKeySize() ) );
        }

        //Key Usage allowed values: 1: Digital Signature, 4: Key Encipherment 5: Both
        if( scepUseForKeyEncryption && scepUseDigitalSignature ) {
            mobileConfig.getScep().setKeyUsage( 5 );
        } else if( scepUseForKeyEncryption ) {
            mobileConfig.getScep().setKeyUsage( 4 );
        } else if( scepUseDigitalSignature ) {
            mobileConfig.getScep().setKeyUsage( 1 );
        } else {
            mobileConfig.getScep().setKeyUsage( 0 );
        }

        // create subjectAlternativeNames
        // null all values
        mobileConfig.getScep().setSubjectAltNameRfc822Name( null );
        mobileConfig.getScep().setSubjectAltNameDNSName( null );
        mobileConfig.getScep().setSubjectAltNameUniformResourceIdentifier( null );
        mobileConfig.getScep().setSubjectAltNameNtPrincipalName( null );

        if( scepAlternativeSubjectType != null ) {
            if( "rfc822".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameRfc822Name( scepAlternativeSubjectValue );
            } else if( "dns".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameDNSName( scepAlternativeSubjectValue );
            } else if( "uri".equals( scepAlternativeSubjectType ) ) {
                mobileConfig.getScep().setSubjectAltNameUniformResourceIdentifier( scepAlternativeSubjectValue );
            }

            // The NT principal name is only written when a type is chosen, and it is kept
            // alongside whichever of the other names is set.
            if( scepAlternativeSubjectNtUserName != null ) {
                mobileConfig.getScep().setSubjectAltNameNtPrincipalName( scepAlternativeSubjectNtUserName );
            }
        }

        // Remove scep item from clientCertItems
        SelectItem clientCertItem = null;
        // Entries are matched by payload UUID, and the last match wins. Removing before adding
        // keeps one entry per SCEP payload, labelled with its current name.
        for( SelectItem item : profileClientCertificates ) {
            if( item.getValue().equals( mobileConfig.getScep().getPayloadUUID() ) ) {
                clientCertItem = item;
            }
        }
        if( clientCertItem != null ) {
            profileClientCertificates.remove( clientCertItem );
        }

        // Add modified scep item to clientCertItems
        profileClientCertificates.add( new SelectItem( mobileConfig.getScep().getPayloadUUID(), mobileConfig.getScep().getName() ) );

        IosProfileUtils.setDescriptionForScepConfig( mobileConfig.getScep() );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onSaveWebcontentFilter() {
        logger.debug( "onSaveWebcontentFilter()" );

        if( "blacklist".equals( webcontentFilterType ) ) {

            // An empty list is refused and the page stays open, so no filter is saved without
            // entries.
            if( webContentFilterBlacklist.isEmpty() ) {
                Utilities.addGlobalMessageToContext( "general_empty_list_not_allowed", "general_empty_list_not_allowed",
                FacesMessage.SEVERITY_ERROR );
                return;
            }

            // Blacklist and whitelisted bookmarks exclude each other, so the list for the other
            // mode is cleared. Any other filter type changes nothing but the description.
            tmpWebcontentFilter.setWhitelistedBooksmarkList( null );
            tmpWebcontentFilter.setAutoFilterEnabled( true );

            webContentFilterBlacklist = Utilities.cleanUrlList( webContentFilterBlacklist );
            // The list is split on newlines after cleaning, so each non-empty line becomes one
            // blocked URL.
            String[] blackListedUrls = webContentFilterBlacklist.split( "\n" );
            blackListedUrls = IosProfileUtils.checkBlacklistedUrlsForPrefix( blackListedUrls );
            tmpWebcontentFilter.setBlacklistedURLs( blackListedUrls );
        } else if( "whitelistedbookmarks".equals( webcontentFilterType ) ) {

            if( webContentFilterWhiteListedBookmarkList.isEmpty() ) {
                Utilities.addGlobalMessageToContext( "general_empty_list_not_allowed", "general_empty_list_not_allowed",
                FacesMessage.SEVERITY_ERROR );
                return;
            }

            tmpWebcontentFilter.setBlacklistedURLs( null );
            tmpWebcontentFilter.setAutoFilterEnabled( true );

            List<String[]> tmpWebContentFilterWHiteListedBookmarks = new ArrayList<>();
            for( WhiteListedBookmark bookmark : webContentFilterWhiteListedBookmarkList ) {
                // Each bookmark is stored as an array in the fixed order URL, bookmark path,
                // title.
                tmpWebContentFilterWHiteListedBookmarks.add( new String[] { bookmark.getUrl(), bookmark.getBookmarkPath(), bookmark.getTitle() } );
            }
            tmpWebcontentFilter.setWhitelistedBooksmarkList( tmpWebContentFilterWHiteListedBookmarks );

        }

        IosProfileUtils.setDescriptionForWebcontentFilterConfig( tmpWebcontentFilter );
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onCancelWebContentFilterBlackListedUrl() {
        logger.debug( "onCancelWebContentFilterBlackListedUrl()" );
        currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
    }
}
