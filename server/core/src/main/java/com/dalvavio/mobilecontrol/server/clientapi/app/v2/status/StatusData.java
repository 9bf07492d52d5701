/*
 * Binds the JSON body of a device status request to Java objects through Jackson, with one nested
 * static class for each JSON sub-object. The top level holds a managed flag, push registration
 * data, string maps for device and agent details, and lists of installed apps, certificates,
 * profiles and an app scan result. Every class here ignores unknown keys, so extra keys from newer
 * clients never make binding fail. A key that is absent leaves its object field null and the
 * boolean false. The toString methods build one-line summaries that skip or mark null parts and
 * list certificates and profiles by count only.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class reflects the JSON structure for the  Status request
 * and is used for Jackson binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusData
{
  /*
   * {
  "status":{
"device_fully_managed" : "false",
"gcm": {
"registration_id": "gcmregistrationid",
"registration_status": "OK"},
"apns": {
"device_token": "apnsdevicetokenstring",
"environment": "Environment"},
"device_information": {
"smc_version": "12.4.5345",
"android_version": "4.2.2",
"device_platform": "s3/gt-i9300",
},
"installed_apps": [
{"name": "Google Play Store",
"identifier": "com.android.vending",
"version": "4.2.32.H-all 5772342",
"size": 52,
"status": "INFECTED"
},
{ "name": "SMC Client",
"identifier": "com.dalvavio.smc",
"version": "10.22.1912",
"size": 20,
"status":"OK"
},
{ "name": "SMC2 Client",
"identifier": "com.dalvavio.smc2"
"version": "1.0 build 2949",
"size": 20,
"status":"OK"
}
],
"unmanaged_reason": {"na", "fr/fi/ks}
"smc_app": {"running": "yes", "version": "1.2.3"}
"scan_result": {}
}
}
   */

  @JsonProperty( value = "device_fully_managed", required = false )
  private boolean fullyManaged;

  /**
   * Bound from a JSON array of strings; stays null when the client sends no "unmanaged_reason"
   * key.
   */
  @JsonProperty( value = "unmanaged_reason", required = false )
  private String[] unmanagedReason;

  /**
   * Null when the request carries no "gcm" object; toString then leaves this section out.
   */
  @JsonProperty( value = "gcm", required = false )
  private GCM gcm;

  /**
   * Null when no "apns" object is sent; toString then leaves this section out.
   */
  @JsonProperty( value = "apns", required = false )
  private APNS apns;

  /**
   * Free-form string map: every key the client sends is kept, so readers must look entries up by
   * key and handle a missing one.
   */
  @JsonProperty( "device_information" )
  private Map<String, String> deviceInformation;

  /**
   * Each array element becomes one InstalledApp; an empty array gives an empty list, while a
   * missing key gives null.
   */
  @JsonProperty( "installed_apps" )
  private List<InstalledApp> installedApps;

  /**
   * Only the size of this list is ever written by toString, never the certificate bytes.
   */
  @JsonProperty( value = "installed_certs", required = false )
  private List<InstalledCertificate> installedCertificates;

  @JsonProperty( value = "installed_profiles", required = false )
  private List<InstalledProfile> installedProfiles;

  /**
   * Agent details as a string map, the only property here marked required; its keys are whatever
   * the client sends.
   */
  @JsonProperty( value = "smc_app", required = true )
  private Map<String, String> smcAppInformation;

  /**
   * Null when the client sends no scan; its counts and per-app details live in ScanResult.
   */
  @JsonProperty( value = "scan_result", required = false )
  private ScanResult scanResult;

  // GETTER SETTER
  public boolean isFullyManaged()
  {
    // Returns false both when the client reports false and when the key is missing, because a
    // primitive boolean has no null state.
    return fullyManaged;
  }

  public void setFullyManaged( boolean fullyManaged )
  {
    this.fullyManaged = fullyManaged;
  }

  public GCM getGcm()
  {
    return gcm;
  }

  public void setGcm( GCM gcm )
  {
    this.gcm = gcm;
  }

  public APNS getApns()
  {
    return apns;
  }

  public void setApns( APNS apns )
  {
    this.apns = apns;
  }

  public Map<String, String> getDeviceInformation()
  {
    return deviceInformation;
  }

  public void setDeviceInformation( Map<String, String> deviceInformation )
  {
    this.deviceInformation = deviceInformation;
  }

  public String[] getUnmanagedReason()
  {
    // Returns the bound array itself, so changes a caller makes to its elements are seen by later
    // readers of this object.
    return unmanagedReason;
  }

  public void setUnmanagedReason( String[] unmanagedReason )
  {
    this.unmanagedReason = unmanagedReason;
  }

  public List<InstalledApp> getInstalledApps()
  {
    return installedApps;
  }

  public void setInstalledApps( List<InstalledApp> installedApps )
  {
    this.installedApps = installedApps;
  }

  public List<InstalledCertificate> getInstalledCertificates()
  {
    return installedCertificates;
  }

  public void setInstalledCertificates( List<InstalledCertificate> installedCertificates )
  {
    this.installedCertificates = installedCertificates;
  }

  public Map<String, String> getSmcAppInformation()
  {
    return smcAppInformation;
  }

  public void setSmcAppInformation( Map<String, String> smcAppInformation )
  {
    this.smcAppInformation = smcAppInformation;
  }

  public ScanResult getScanResult()
  {
    return scanResult;
  }

  public void setScanResult( ScanResult scanResult )
  {
    this.scanResult = scanResult;
  }

  public List<InstalledProfile> getInstalledProfiles() {
    return installedProfiles;
  }

  public void setInstalledProfiles(List<InstalledProfile> installedProfiles) {
    this.installedProfiles = installedProfiles;
  }

  @Override
  public String toString()
  {

    // Builds the summary part by part, skipping each null section; e.g. fullyManaged true plus a
    // gcm with only registrationId r gives "StatusData [fullyManaged=true, gcm=GCM
    // [registrationId=r, ], ]".
    final StringBuilder str = new StringBuilder();
    str.append( "StatusData [fullyManaged=" );
    str.append( fullyManaged );
    str.append( ", " );
    // Each optional section is guarded so a missing one is left out instead of printed as "null".
    if ( gcm != null )
    {
      str.append( "gcm=" );
      str.append( gcm );
      str.append( ", " );
    }
    if ( apns != null )
    {
      str.append( "apns=" );
      str.append( apns );
      str.append( ", " );
    }
    if ( deviceInformation != null )
    {
      str.append( "deviceInformation=" );
      str.append( deviceInformation );
    }
    if ( smcAppInformation != null )
    {
      str.append( "smcAppInformation=" );
      str.append( smcAppInformation );
    }
    if ( installedApps != null )
    {
      str.append( "installedApps=[" );
      // Calls toString on each element directly, so a null entry inside the list (a JSON null in
      // the array) throws NullPointerException here.
      for ( final InstalledApp app : installedApps )
      {
        str.append( app.toString() );
        str.append( ", " );
      }
      str.append( "]" );
    }

    // Prints only the count; a raw byte array would otherwise show as a type-and-hash string with
    // no useful content.
    if ( installedCertificates != null)
    {
      str.append( "quantitiy of installedCertificates: " );
      str.append( installedCertificates.size() );
    }

    if ( installedProfiles != null)
    {
      str.append( "quantitiy of installedProfiles: " );
      str.append( installedProfiles.size() );
    }

    // The closing bracket is written before the scan result, so a present scan summary follows it
    // as "]scanResult=ScanResult [...]".
    str.append( "]" );
    if ( scanResult != null )
    {
      str.append( "scanResult=" );
      str.append( scanResult );
    }
    return str.toString();
  }

  /**
   * Push registration details from the "gcm" object; both values are plain strings and null when
   * their key is missing.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class GCM
  {
    /*
     * """gcm": {"registration_id": "gcmregistrationid", "registration_status": "status") """
     */
    // GETTER SETTER

    @JsonProperty( "registration_id" )
    private String registrationId;

    @JsonProperty( "registration_status" )
    private String registrationStatus;

    public String getRegistrationId()
    {
      return registrationId;
    }

    public void setRegistrationId( String registrationId )
    {
      this.registrationId = registrationId;
    }

    public String getRegistrationStatus()
    {
      return registrationStatus;
    }

    public void setRegistrationStatus( String registrationStatus )
    {
      this.registrationStatus = registrationStatus;
    }

 // to String
    @Override
    public String toString()
    {
      // Writes each present field in order; e.g. only registrationStatus OK gives "GCM
      // [registrationStatus=OK]", and both fields null give "GCM []".
      final StringBuilder str = new StringBuilder();
      str.append( "GCM [" );
      if ( registrationId != null )
      {
        str.append( "registrationId=" );
        str.append( registrationId );
        str.append( ", " );
      }
      if ( registrationStatus != null )
      {
        str.append( "registrationStatus=" );
        str.append( registrationStatus );
      }
      str.append( "]" );
      return str.toString();
    }

  }

  /**
   * Push details from the "apns" object: a device token and an environment, both plain strings,
   * null when missing.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class APNS
  {
    /*
     * { "apns": {
"device_token": "apnsdevicetokenstring",
"environment": "Environment"}
     */
   // GETTER SETTER

    @JsonProperty( "device_token" )
    private String deviceToken;

    @JsonProperty( "environment" )
    private String environment;

    public String getDeviceToken()
    {
      return deviceToken;
    }

    public void setDeviceToken( String deviceToken )
    {
      this.deviceToken = deviceToken;
    }

    public String getEnvironment()
    {
      return environment;
    }

    public void setEnvironment( String environment )
    {
      this.environment = environment;
    }

    // to String
    @Override
    public String toString()
    {
      // The device token is printed in full whenever present; e.g. token t with no environment
      // gives "APNS [deviceToken=t, ]".
      final StringBuilder str = new StringBuilder();
      str.append( "APNS [" );
      if ( deviceToken != null )
      {
        str.append( "deviceToken=" );
        str.append( deviceToken );
        str.append( ", " );
      }
      if ( environment != null )
      {
        str.append( "environment=" );
        str.append( environment );
      }
      str.append( "]" );
      return str.toString();
    }

  }

  /**
   * One entry of "installed_apps"; the JSON keys name, identifier and size bind to appName,
   * appIdentifier and appSize.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class InstalledApp
  {
   /*
    * {
"name": "Google Play Store",
"identifier": "com.android.vending",
"version": "4.2.32.H-all 5772342",
"size": 52,
"status": "INFECTED"
}
    */

    // GETTER SETTER

    @JsonProperty( "name" )
    private String appName;

    @JsonProperty( "identifier" )
    private String appIdentifier;

    @JsonProperty( "version" )
    private String version;

    /**
     * Boxed so a missing size stays null rather than 0; a JSON number such as 52 binds to 52L.
     */
    @JsonProperty( "size" )
    private Long appSize;

    /**
     * Free-form string with no fixed set of values, so any status text the client sends is
     * accepted as is.
     */
    @JsonProperty( "status" )
    private String status;

    public String getAppName()
    {
      return appName;
    }

    public void setAppName( String appName )
    {
      this.appName = appName;
    }

    public String getAppIdentifier()
    {
      return appIdentifier;
    }

    public void setAppIdentifier( String appIdentifier )
    {
      this.appIdentifier = appIdentifier;
    }

    public String getVersion()
    {
      return version;
    }

    public void setVersion( String version )
    {
      this.version = version;
    }

    public Long getAppSize()
    {
      return appSize;
    }

    public void setAppSize( Long appSize )
    {
      this.appSize = appSize;
    }

    public String getStatus()
    {
      return status;
    }

    public void setStatus( String status )
    {
      this.status = status;
    }

    @Override
    public String toString()
    {
      // Writes each present field followed by ", ", identifier first; e.g. identifier x, version
      // 1, size 52 and the rest null gives "installedApp [appIdentifier=x, version=1, appSize=52,
      // ]".
      final StringBuilder str = new StringBuilder();
      str.append( "installedApp [" );
      if ( appIdentifier != null )
      {
        str.append( "appIdentifier=" );
        str.append( appIdentifier );
        str.append( ", " );
      }
      if ( appName != null )
      {
        str.append( "appName=" );
        str.append( appName );
        str.append( ", " );
      }
      if ( version != null )
      {
        str.append( "version=" );
        str.append( version );
        str.append( ", " );
      }
      if ( appSize != null )
      {
        str.append( "appSize=" );
        str.append( appSize );
        str.append( ", " );
      }
      if ( status != null )
      {
        str.append( "status=" );
        str.append( status );
        str.append( ", " );
      }
      str.append("]");
      return str.toString();
    }
  }

  /**
   * Reads only "cert_info", which Jackson decodes from a Base64 JSON string into raw bytes.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class InstalledCertificate
  {
    @JsonProperty( "cert_info" )
    private byte[] certificateInformation;

    public byte[] getCertificateInformation()
    {
      // Returns the decoded array itself, not a copy.
      return certificateInformation;
    }

    public void setCertificateInformation( byte[] certificateInformation )
    {
      this.certificateInformation = certificateInformation;
    }
  }

  /**
   * Reads only "profile", which Jackson decodes from a Base64 JSON string into raw bytes.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class InstalledProfile {
    @JsonProperty( "profile")
    private byte[] profile;

    public byte[] getProfile() {
      return profile;
    }

    public void setProfile(byte[] profile) {
      this.profile = profile;
    }
  }

  /**
   * Scan summary: a scan time, one count per verdict category and a list of per-app details. The
   * counts are stored as sent and are not checked against the number of details.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class ScanResult
  {
    /*
     * "scan_result": {
     "scanDate":"2017-08-07T12:03:00Z",
     "cleanCount": 2,
     "suspiciousCount": 0,
     "maliciousCount": 0,
     "puaCount": 0,
     "lowReputationCount": 0,
     "scanDetails":[
       {
         "name":"Cisco Webex Meetings",
         "identifier":"com.cisco.webex.meetings",
         "version":"37.7",
         "threatName":"",
         "threatId":"",
         "threatType":"Clean",
         "threatLink":""
       },
       {
         "name":"WhatsApp Messenger",
         "identifier":"com.whatsapp",
         "version":"2.17.180",
         "threatName":"",
         "threatId":"",
         "threatType":"Clean",
         "threatLink":""
       }
     ]
 }
     */

    @JsonProperty( "scanDate" )
    private Date scanDate;

    /**
     * Each count is a boxed Long, so a count the client omits stays null, distinct from a reported
     * 0.
     */
    @JsonProperty( "cleanCount" )
    private Long cleanCount;

    @JsonProperty( "suspiciousCount" )
    private Long suspiciousCount;

    @JsonProperty( "maliciousCount" )
    private Long maliciousCount;

    @JsonProperty( "puaCount" )
    private Long puaCount;

    @JsonProperty( "lowReputationCount")
    private Long lowReputationCount;

    /**
     * Each array element binds to one ScanDetail; missing key gives null.
     */
    @JsonProperty( "scanDetails" )
    private List<ScanDetail> scanDetails;

    /**
     * Jackson's default Date handling fills this from epoch milliseconds or ISO-8601 text like the
     * sample above.
     */
    public Date getScanDate()
    {
      return scanDate;
    }

    public void setScanDate( Date scanDate )
    {
      this.scanDate = scanDate;
    }

    public Long getCleanCount()
    {
      return cleanCount;
    }

    public void setCleanCount( Long cleanCount )
    {
      this.cleanCount = cleanCount;
    }

    public Long getSuspiciousCount()
    {
      return suspiciousCount;
    }

    public void setSuspiciousCount( Long suspiciousCount )
    {
      this.suspiciousCount = suspiciousCount;
    }

    public Long getMaliciousCount()
    {
      return maliciousCount;
    }

    public void setMaliciousCount( Long maliciousCount )
    {
      this.maliciousCount = maliciousCount;
    }

    public Long getPuaCount() { return puaCount; }

    public void setPuaCount(Long puaCount) { this.puaCount = puaCount; }

    public Long getLowReputationCount() { return lowReputationCount; }

    public void setLowReputationCount(Long lowReputationCount) { this.lowReputationCount = lowReputationCount; }

    public List<ScanDetail> getScanDetails()
    {
      return scanDetails;
    }

    public void setScanDetails( List<ScanDetail> scanDetails )
    {
      this.scanDetails = scanDetails;
    }

    @Override
    public String toString()
    {
      // Unlike the other summaries, writes every field even when null, as the text "null"; e.g.
      // only cleanCount 2 gives "ScanResult [scanDate=null, cleanCount=2, suspiciousCount=null,
      // ...". scanDetails uses List's toString, which calls ScanDetail.toString for each element.
      return new StringBuilder( "ScanResult [scanDate=" ).append( scanDate ).append( ", cleanCount=" ).append( cleanCount )
              .append( ", suspiciousCount=" ).append( suspiciousCount ).append( ", maliciousCount=" )
              .append( maliciousCount ).append( ", puaCount=").append(puaCount)
              .append( ", lowReputationCount=" ).append( lowReputationCount )
              .append( ", scanDetails=" ).append(scanDetails)
              .append("]").toString();
    }
  }

  /**
   * One per-app verdict inside "scanDetails"; its JSON keys are camelCase, unlike the snake_case
   * keys at the top level.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static class ScanDetail
  {
    /*
     * "scanDetails":[
       {
         "name":"Cisco Webex Meetings",
         "identifier":"com.cisco.webex.meetings",
         "version":"37.7",
         "threatName":"",
         "threatId":"",
         "threatType":"Clean",
         "threatLink":""
       },
       {
         "name":"WhatsApp Messenger",
         "identifier":"com.whatsapp",
         "version":"2.17.180",
         "threatName":"",
         "threatId":"",
         "threatType":"Clean",
         "threatLink":""
       }
     ]
     */

    @JsonProperty( "name" )
    private String name;

    @JsonProperty( "identifier" )
    private String identifier;

    @JsonProperty( "version" )
    private String version;

    /**
     * The sample sends empty strings for a clean app, so callers may see "", null or a real value
     * in the threat fields.
     */
    @JsonProperty( value = "threatName", required=false)
    private String threatName;

    @JsonProperty( value = "threatId", required=false)
    private String threatId;

    /**
     * Free-form verdict text such as "Clean"; no fixed set of values is enforced.
     */
    @JsonProperty( "threatType" )
    private String threatType;

    @JsonProperty( value = "threatLink", required=false)
    private String threatLink;

    public String getName()
    {
      return name;
    }

    public void setName( String name )
    {
      this.name = name;
    }

    public String getIdentifier()
    {
      return identifier;
    }

    public void setIdentifier( String identifier )
    {
      this.identifier = identifier;
    }

    public String getVersion()
    {
      return version;
    }

    public void setVersion( String version )
    {
      this.version = version;
    }

    public String getThreatName()
    {
      return threatName;
    }

    public void setThreatName( String threatName )
    {
      this.threatName = threatName;
    }

    public String getThreatId()
    {
      return threatId;
    }

    public void setThreatId( String threatId )
    {
      this.threatId = threatId;
    }

    public String getThreatType()
    {
      return threatType;
    }

    public void setThreatType( String threatType )
    {
      this.threatType = threatType;
    }

    public String getThreatLink()
    {
      return threatLink;
    }

    public void setThreatLink( String threatLink )
    {
      this.threatLink = threatLink;
    }

    @Override
    public String toString()
    {
      // Writes all seven fields in a fixed order, each null one as "null".
      return new StringBuilder( "ScanDetail [name=" ).append( name ).append( ", identifier=" ).append( identifier )
              .append( ", version=" ).append( version ).append( ", threatName=" ).append( threatName )
              .append( ", threatId=" ).append( threatId ).append( ", threatType=" ).append( threatType )
              .append( ", threatLink=" ).append( threatLink ).append("]").toString();
    }
  }


}
