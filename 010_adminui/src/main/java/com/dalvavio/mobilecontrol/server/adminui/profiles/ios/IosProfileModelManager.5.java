package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.apache.commons.lang.StringUtils;

/**
 * View-scoped form bean for editing the VPN and per-app VPN payloads of an iOS mobile config. The
 * vpn* fields back the form and are copied into tmpVpn or tmpPerAppVpn only when the matching save
 * handler runs.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private MobileConfig mobileConfig;

    /**
     * Payload under edit. It is put into mobileConfig only by a save handler.
     */
    private PerAppVpn tmpPerAppVpn;
    private Vpn tmpVpn;

    // temporary variable used in VPN and per-app VPN
    private String vpnDeviceAuthentication;
    private boolean vpnUseHybridAuthentication;
    private boolean vpnRequestKey;
    private boolean ipV4OverridePrimary;
    private String vpnProxy;
    private String vpnProxyServer;
    private String vpnProxyPort;
    private String vpnProxyUsername;
    private String vpnProxyPassword;
    private String vpnProxyServerURL;

    private String vpnIdentifier;
    /**
     * Key and value pairs that become the vendor custom parameters for the custom SSL type.
     */
    private List<VpnCustomSSLData> vpnCustomSSLData;
    private String vpnType;
    private boolean perAppVpnOnDemandEnabled;
    /**
     * Newline-separated domain list, cleaned before it is split.
     */
    private String perAppVpnSafariDomains;

    /**
     * EventHandler for Save VPN settings button
     */
    public void onSaveVpn()
    {
        logger.debug( "onSaveVpn()" );

        // The checkbox is stored as 1 or 0, not as a boolean.
        tmpVpn.setIpV4OverridePrimary( ipV4OverridePrimary ? 1 : 0 );

        // vpnType picks the branch. An unmatched type changes none of the type fields, but proxy
        // settings and the save below still apply.
        if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            tmpVpn.setVpnType( "VPN" );

            /** clear VPN ipsec password, because we are now using VPN **/
            try
            {
                tmpVpn.setIpSecSharedSecret( null );
            }
            catch( IOException e )
            {
                logger.warn( "could not reset VPN password", e );
            }

            tmpVpn.setIpSecPromptForVpnPin( null );
            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.cisco.anyconnect.applevpn.plugin" );

            tmpVpn.setVpnType( "VPN" );

            // The Cisco branch sets an empty string here, while the F5, Check Point and IPSec
            // branches set null.
            tmpVpn.setVpnAuthPasswordEncryption( "" );

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "com.f5.F5-Edge-Client.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN Vendor config */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.f5.F5-Edge-Client.vpnplugin" );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "com.checkpoint.CheckPoint-VPN.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN Vendor config */
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpVpn.setVpnSubType( "com.checkpoint.CheckPoint-VPN.vpnplugin" );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "IPSec".equals( vpnType ) )
        {
            /* reset not needed values */
            tmpVpn.setVpnAuthenticationMethod( null );

            tmpVpn.setVpnAuthPassword( null );

            tmpVpn.setVpnPayloadCertificateUUID( null );

            tmpVpn.setVendorConfigGroup( null );

            tmpVpn.setVpnSubType( null );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            tmpVpn.setVpnType( "IPSec" );

            /* set values for ipSecPayload */

            if( vpnDeviceAuthentication != null && "0".equals( vpnDeviceAuthentication ) )
            {
                tmpVpn.setIpSecOnDemandEnabled( -1 );

                tmpVpn.setIpSecAuthenticationMethod( "SharedSecret" );

                tmpVpn.setIpSecPayloadCertificateUUID( null );

                tmpVpn.setIpSecLocalIdentifierType( "KeyID" );

                if( vpnUseHybridAuthentication )
                {
                    // The suffix is added to the identifier already on the payload, so it relies
                    // on that identifier being filled in before save.
                    tmpVpn.setIpSecLocalIdentifier( tmpVpn.getIpSecLocalIdentifier() + "[hybrid]" );
                }
            }

            if( vpnDeviceAuthentication != null && "1".equals( vpnDeviceAuthentication ) )
            {
                // Certificate authentication needs no shared secret. The setter can throw
                // IOException, which is only logged, so the save still goes on.
                try
                {
                    tmpVpn.setIpSecSharedSecret( null );
                }
                catch( IOException e )
                {
                    logger.warn( "could not set encode VPN password", e );
                }

                tmpVpn.setIpSecOnDemandEnabled( 0 );

                tmpVpn.setIpSecAuthenticationMethod( "Certificate" );

                /* reset values */
                tmpVpn.setIpSecLocalIdentifierType( null );

                tmpVpn.setIpSecLocalIdentifier( null );
            }

            /* set XAuth fields */
            tmpVpn.setIpSecXAuthEnabled( 1 );

            // The address and user name move from the VPN fields into the IPSec fields. Each is
            // read before its VPN field is cleared, so the clear must stay after the copy.
            tmpVpn.setIpSecRemoteAddress( tmpVpn.getVpnRemoteAddress() );

            tmpVpn.setVpnRemoteAddress( null );

            tmpVpn.setIpSecXAuthName( tmpVpn.getVpnAuthName() );

            tmpVpn.setVpnAuthName( null );

            if( vpnRequestKey )
            {
                tmpVpn.setIpSecXAuthPasswordEncryption( "Prompt" );
            }
            else
            {
                tmpVpn.setIpSecXAuthPasswordEncryption( null );
            }

            tmpVpn.setPayloadDescription( "Configures VPN settings, including authentication." );
        }
        else if( "vpn_custom_ssl".equals( vpnType ) ) {
            tmpVpn.setIpSecOnDemandEnabled( null );

            tmpVpn.setIpSecAuthenticationMethod( null );

            tmpVpn.setIpSecPayloadCertificateUUID( null );

            tmpVpn.setIpSecLocalIdentifierType( null );

            tmpVpn.setIpSecLocalIdentifier( null );

            tmpVpn.setIpSecRemoteAddress( null );

            tmpVpn.setIpSecXAuthEnabled( null );

            tmpVpn.setIpSecXAuthName( null );

            tmpVpn.setIpSecXAuthPasswordEncryption( null );

            tmpVpn.setVendorConfigGroup( null );

            /** set this new user defined vendor id for custom ssl **/
            tmpVpn.setVpnSubType( vpnIdentifier );

            tmpVpn.setVpnType( "VPN" );

            tmpVpn.setVpnAuthPasswordEncryption( null );

            Map<String, String> customDataMap = new HashMap<String, String>();
            // vpnCustomSSLData must not be null here. With duplicate keys, the later pair
            // overwrites the earlier one in the map.
            for( VpnCustomSSLData pair : vpnCustomSSLData )
            {
                customDataMap.put( pair.getKey(), pair.getValue() );
            }

            tmpVpn.setVendorConfigCustomParams( customDataMap );

            tmpVpn.setPayloadDescription( "Configures VPN settings (custom SSL), including authentication." );
        }
        /** end if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) ) **/

        if( "Manual".equals( vpnProxy ) )
        {
            tmpVpn.setProxiesProxyAutoConfigEnable( -1 );
            tmpVpn.setProxiesProxyAutoConfigURLString( null );

            /* TODO: use variables here? */
            tmpVpn.setProxiesHttpEnable( 1 );
            tmpVpn.setProxiesHttpsEnable( 1 );

            tmpVpn.setProxiesHttpProxy( vpnProxyServer );
            tmpVpn.setProxiesHttpsProxy( vpnProxyServer );
            // Only null is guarded. The port text must otherwise be numeric, or Integer.parseInt
            // throws NumberFormatException out of this handler. The same port is used for HTTP and
            // HTTPS.
            if( vpnProxyPort != null )
            {
                tmpVpn.setProxiesHttpPort( Integer.parseInt( vpnProxyPort ) );
                tmpVpn.setProxiesHttpsPort( Integer.parseInt( vpnProxyPort ) );
            }
            tmpVpn.setProxiesHttpProxyPassword( vpnProxyPassword );
            tmpVpn.setProxiesHttpProxyUsername( vpnProxyUsername );

        }
        else if( "Auto".equals( vpnProxy ) )
        {
            tmpVpn.setProxiesProxyAutoConfigEnable( 1 );
            tmpVpn.setProxiesProxyAutoConfigURLString( vpnProxyServerURL );

            tmpVpn.setProxiesHttpEnable( -1 );
            tmpVpn.setProxiesHttpsEnable( -1 );

            tmpVpn.setProxiesHttpProxy( null );
            tmpVpn.setProxiesHttpsProxy( null );
            tmpVpn.setProxiesHttpPort( -1 );
            tmpVpn.setProxiesHttpsPort( -1 );
            tmpVpn.setProxiesHttpProxyPassword( null );
            tmpVpn.setProxiesHttpProxyUsername( null );
        }
        /** end if( "Manual".equals( vpnProxy ) ) **/

        /** check if current vpn config is already part of mobile config **/
        if( modifyPayload )
        {
            List<Vpn> vpnList = mobileConfig.getVpns();
            for( int i = 0; i < vpnList.size(); i++ )
            {
                /** found and replace **/
                if( vpnList.get( i ).getPayloadUUID().equals( tmpVpn.getPayloadUUID() ) )
                {
                    vpnList.set( i, tmpVpn );
                    break;
                }
            }
        }
        else
        {
            mobileConfig.addVpn( tmpVpn );
        }

        /** add a suitable description **/
        IosProfileUtils.setDescriptionForVpnConfig( tmpVpn );

        /** change the xhtml page **/
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    /**
     * EventHandler for Save per-App VPN button
     */
    public void onSavePerAppVpn()
    {
        logger.debug( "onSavePerAppVpn()" );

        /* check id: update of an existing config or new policy needed? */
        if( tmpPerAppVpn.getVpnUUID() == null )
        {
            tmpPerAppVpn.setVpnUUID( UUID.randomUUID().toString().toUpperCase() );
        }

        // The checkbox is stored as 1 or 0, not as a boolean.
        tmpPerAppVpn.setIpV4OverridePrimary( ipV4OverridePrimary ? 1 : 0 );

        // vpnType picks the branch. An unmatched type changes none of the type fields, but proxy
        // settings, Safari domains and the save below still apply.
        if( "com.cisco.anyconnect.applevpn.plugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            tmpPerAppVpn.setVpnType( null );

            /** clear VPN ipsec password, because we are now using VPN api **/
            try
            {
                tmpPerAppVpn.setIpSecSharedSecret( null );
            }
            catch( IOException e )
            {
                logger.warn( "could not reset VPN password", e );
            }

            tmpPerAppVpn.setIpSecPromptForVpnPin( null );
            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.cisco.anyconnect.applevpn.plugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            // The Cisco branch sets an empty string here, while the other vendor branches set
            // null.
            tmpPerAppVpn.setVpnAuthPasswordEncryption( "" );

            // On-demand is written only when the authentication method is not "Password".
            // Otherwise whatever value the payload already had is kept.
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "com.f5.F5-Edge-Client.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.f5.F5-Edge-Client.vpnplugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            /* don't want an vendor config group */
            tmpPerAppVpn.setVendorConfigGroup( null );

            /* 0: deactivated
             * 1: always use VPN
             */
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {
                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "com.checkpoint.CheckPoint-VPN.vpnplugin".equals( vpnType ) )
        {
            /* we work with VPN */
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            /** first change also vendor id. then set the class **/
            tmpPerAppVpn.setVpnSubType( "com.checkpoint.CheckPoint-VPN.vpnplugin" );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            /* don't want an vendor config group */
            tmpPerAppVpn.setVendorConfigGroup( null );

            /* 0: deactivated
             * 1: always use VPN
             */
            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings, including authentication." );

        }
        else if( "IPSec".equals( vpnType ) )
        {
            /* reset not needed values */
            tmpPerAppVpn.setVpnAuthenticationMethod( null );

            tmpPerAppVpn.setVpnAuthPassword( null );

            tmpPerAppVpn.setVpnPayloadCertificateUUID( null );

            tmpPerAppVpn.setVendorConfigGroup( null );

            tmpPerAppVpn.setVpnSubType( null );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            tmpPerAppVpn.setVpnType( "IPSec" );

            /* set values for ipSecPayload */

            if( vpnDeviceAuthentication != null && "0".equals( vpnDeviceAuthentication ) )
            {
                tmpPerAppVpn.setIpSecOnDemandEnabled( -1 );

                tmpPerAppVpn.setIpSecAuthenticationMethod( "SharedSecret" );

                tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

                tmpPerAppVpn.setIpSecLocalIdentifierType( "KeyID" );

                if( vpnUseHybridAuthentication )
                {
                    // The suffix is added to the identifier already on the payload, so it relies
                    // on that identifier being filled in before save.
                    tmpPerAppVpn.setIpSecLocalIdentifier( tmpPerAppVpn.getIpSecLocalIdentifier() + "[hybrid]" );
                }
            }

            if( vpnDeviceAuthentication != null && "1".equals( vpnDeviceAuthentication ) )
            {
                try
                {
                    tmpPerAppVpn.setIpSecSharedSecret( null );
                }
                catch( IOException e )
                {
                    logger.warn( "could not set encode VPN password", e );
                }

                tmpPerAppVpn.setIpSecOnDemandEnabled( 0 );

                tmpPerAppVpn.setIpSecAuthenticationMethod( "Certificate" );

                /* reset values */
                tmpPerAppVpn.setIpSecLocalIdentifierType( null );

                tmpPerAppVpn.setIpSecLocalIdentifier( null );
            }

            /* set XAuth fields */
            tmpPerAppVpn.setIpSecXAuthEnabled( 1 );

            // The address and user name move from the VPN fields into the IPSec fields. Each is
            // read before its VPN field is cleared, so swapping the order would lose both values.
            tmpPerAppVpn.setIpSecRemoteAddress( tmpPerAppVpn.getVpnRemoteAddress() );

            tmpPerAppVpn.setVpnRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthName( tmpPerAppVpn.getVpnAuthName() );

            tmpPerAppVpn.setVpnAuthName( null );

            // Unlike onSaveVpn, a false vpnRequestKey has no else branch here, so an earlier
            // "Prompt" stays on the payload.
            if( vpnRequestKey )
            {
                tmpPerAppVpn.setIpSecXAuthPasswordEncryption( "Prompt" );
            }
        }
        else if( "vpn_custom_ssl".equals( vpnType ) )
        {
            tmpPerAppVpn.setIpSecOnDemandEnabled( null );

            tmpPerAppVpn.setIpSecAuthenticationMethod( null );

            tmpPerAppVpn.setIpSecPayloadCertificateUUID( null );

            tmpPerAppVpn.setIpSecLocalIdentifierType( null );

            tmpPerAppVpn.setIpSecLocalIdentifier( null );

            tmpPerAppVpn.setIpSecRemoteAddress( null );

            tmpPerAppVpn.setIpSecXAuthEnabled( null );

            tmpPerAppVpn.setIpSecXAuthName( null );

            tmpPerAppVpn.setIpSecXAuthPasswordEncryption( null );

            tmpPerAppVpn.setVendorConfigGroup( null );

            /** set this new user defined vendor id for custom ssl **/
            tmpPerAppVpn.setVpnSubType( vpnIdentifier );

            tmpPerAppVpn.setVpnType( "VPN" );

            tmpPerAppVpn.setVpnAuthPasswordEncryption( null );

            Map<String, String> customDataMap = new HashMap<String, String>();
            // vpnCustomSSLData must not be null here. With duplicate keys, the later pair
            // overwrites the earlier one in the map.
            for( VpnCustomSSLData pair : vpnCustomSSLData )
            {
                customDataMap.put( pair.getKey(), pair.getValue() );
            }

            tmpPerAppVpn.setVendorConfigCustomParams( customDataMap );

            if( !"Password".equals( tmpPerAppVpn.getVpnAuthenticationMethod() ) )
            {

                tmpPerAppVpn.setVpnOnDemandEnabled( perAppVpnOnDemandEnabled ? 1 : 0 );
            }

            tmpPerAppVpn.setPayloadDescription( "Configures Per-App VPN settings (custom SSL), including authentication." );

        }
        /** end if on the VPN type **/

        if( "Manual".equals( vpnProxy ) )
        {
            tmpPerAppVpn.setProxiesProxyAutoConfigEnable( -1 );
            tmpPerAppVpn.setProxiesProxyAutoConfigURLString( null );

            /* TODO: use variables here? */
            tmpPerAppVpn.setProxiesHttpEnable( 1 );
            tmpPerAppVpn.setProxiesHttpsEnable( 1 );

            tmpPerAppVpn.setProxiesHttpProxy( vpnProxyServer );
            tmpPerAppVpn.setProxiesHttpsProxy( vpnProxyServer );
            // Only null is guarded. The port text must otherwise be numeric, or Integer.parseInt
            // throws NumberFormatException out of this handler. The same port is used for HTTP and
            // HTTPS.
            if( vpnProxyPort != null )
            {
                tmpPerAppVpn.setProxiesHttpPort( Integer.parseInt( vpnProxyPort ) );
                tmpPerAppVpn.setProxiesHttpsPort( Integer.parseInt( vpnProxyPort ) );
            }
            tmpPerAppVpn.setProxiesHttpProxyPassword( vpnProxyPassword );
            tmpPerAppVpn.setProxiesHttpProxyUsername( vpnProxyUsername );

        }
        else if( "Auto".equals( vpnProxy ) )
        {
            tmpPerAppVpn.setProxiesProxyAutoConfigEnable( 1 );
            tmpPerAppVpn.setProxiesProxyAutoConfigURLString( vpnProxyServerURL );

            tmpPerAppVpn.setProxiesHttpEnable( -1 );
            tmpPerAppVpn.setProxiesHttpsEnable( -1 );

            tmpPerAppVpn.setProxiesHttpProxy( null );
            tmpPerAppVpn.setProxiesHttpsProxy( null );
            tmpPerAppVpn.setProxiesHttpPort( -1 );
            tmpPerAppVpn.setProxiesHttpsPort( -1 );
            tmpPerAppVpn.setProxiesHttpProxyPassword( null );
            tmpPerAppVpn.setProxiesHttpProxyUsername( null );

        }
        /** end if "Manual".equals( vpnProxy ) **/

        /** save safari domains **/
        if( StringUtils.isEmpty( perAppVpnSafariDomains ) )
        {
            tmpPerAppVpn.setSafariDomains( null );
        }
        else
        {
            // clean urls
            this.setPerAppVpnSafariDomains(Utilities.cleanUrlList(perAppVpnSafariDomains));
            String[] safariDomains = perAppVpnSafariDomains.split("\n");
            tmpPerAppVpn.setSafariDomains( safariDomains );
        }

        /** check if current app vpn config is already part of mobile config **/
        if( modifyPayload )
        {
            List<PerAppVpn> perAppVpnList = mobileConfig.getPerAppVpns();
            for( int i = 0; i < perAppVpnList.size(); i++ )
            {
                /** found and replace **/
                if( perAppVpnList.get( i ).getPayloadUUID().equals( tmpPerAppVpn.getPayloadUUID() ) )
                {
                    perAppVpnList.set( i, tmpPerAppVpn );
                    break;
                }
            }
        }
        else
        {
            mobileConfig.addPerAppVpn( tmpPerAppVpn );
        }

        /** add a suitable description **/
        IosProfileUtils.setDescriptionForPerAppVpnConfig( tmpPerAppVpn );

        /** change the xhtml page **/
        currentPage = "/content/profiles/ios/showProfile.xhtml";

    }

}
