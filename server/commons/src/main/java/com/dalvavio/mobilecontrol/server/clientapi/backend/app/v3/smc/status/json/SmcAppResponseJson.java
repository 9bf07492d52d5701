/*
 * Models the SMC app response, which extends the generic app response with optional lists of
 * applications and compliance violations, plus support contact, Knox license and Baidu sections.
 * Each nested static class is a plain JSON bean mapped field by field through its @JsonProperty
 * names. Callers build the object through the setters, filling the sections that apply and leaving
 * the rest null. Null sections marked NON_NULL are left out of the serialized output. toString
 * prints only the sections that are set, including the commands, features and server device
 * information inherited from the parent.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.BaiduJson;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Arrays;
import java.util.List;

public class SmcAppResponseJson extends AppResponseJson {

  @JsonProperty(value = "apps", required = false)
  @JsonInclude(Include.NON_NULL)
  private List<ApplicationJson> apps;

  /**
   * This field is marked required, yet NON_NULL still drops it from the output while it is null,
   * so a response built without setting it carries no compliance_violations key; set an empty list
   * to send [].
   */
  @JsonProperty(value = "compliance_violations", required = true)
  @JsonInclude(Include.NON_NULL)
  private List<ComplianceViolationJson> complianceViolations;

  /**
   * support, knox and baidu carry no inclusion rule here, so the mapper's default inclusion
   * decides whether a null one is written as null or omitted.
   */
  @JsonProperty(value = "support", required = false)
  private SupportJson support;

  @JsonProperty(value = "knox", required = false)
  private KnoxJson knox;

  @JsonProperty(value = "baidu", required = false)
  private BaiduJson baidu;

  @Override
  public String toString() {
    // Each section that is set is appended with a trailing comma and blank, except
    // serverDeviceInformation, which always comes last without one. For example, with only knox
    // and serverDeviceInformation set, the result is SmcAppResponseJson [knox=KnoxJson [...],
    // serverDeviceInformation=...].
    return "SmcAppResponseJson [" + (apps != null ? "apps=" + apps + ", " : "")
        + (complianceViolations != null ? "complianceViolations=" + complianceViolations + ", "
        : "") + (support != null ? "support=" + support + ", " : "")
        + (knox != null ? "knox=" + knox + ", " : "")
        + (baidu != null ? "baidu=" + baidu + ", " : "")
        + (commands != null ? "commands=" + commands + ", " : "")
        + (features != null ? "features=" + features + ", " : "")
        + (serverDeviceInformation != null ? "serverDeviceInformation=" + serverDeviceInformation
        : "") + "]";
  }

  // #JSONGETTERSSETTERS#
  public List<ApplicationJson> getApps() {
    return apps;
  }

  public void setApps(List<ApplicationJson> apps) {
    this.apps = apps;
  }

  public List<ComplianceViolationJson> getComplianceViolations() {
    return complianceViolations;
  }

  public void setComplianceViolations(List<ComplianceViolationJson> complianceViolations) {
    this.complianceViolations = complianceViolations;
  }

  public SupportJson getSupport() {
    return support;
  }

  public void setSupport(SupportJson support) {
    this.support = support;
  }

  public KnoxJson getKnox() {
    return knox;
  }

  public void setKnox(KnoxJson knox) {
    this.knox = knox;
  }

  public void setBaidu(BaiduJson baidu) {
    this.baidu = baidu;
  }

  public BaiduJson getBaidu() {
    return baidu;
  }

  /**
   * One application offered to the device. The three flags are primitives, so an absent JSON key
   * reads as false and they are always written. The String fields other than description follow
   * the mapper's default inclusion; only description is dropped when null.
   */
  public static class ApplicationJson {

    @JsonProperty("name")
    private String name;

    @JsonProperty(value = "description", required = false)
    @JsonInclude(Include.NON_NULL)
    private String description;

    @JsonProperty("version")
    private String version;

    @JsonProperty("download_link")
    private String downloadLink;

    @JsonProperty("required")
    private boolean required;

    @JsonProperty("recommended")
    private boolean recommended;

    @JsonProperty("container_app")
    private boolean containerApp;

    @JsonProperty("category")
    private String category;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("store_link")
    private String storeLink;

    @Override
    public String toString() {
      return "ApplicationJson [name=" + name + ", description=" + description + ", version="
          + version + ", downloadLink=" + downloadLink + ", required=" + required
          + ", recommended=" + recommended + ", containerApp=" + containerApp + ", category="
          + category + ", identifier=" + identifier + ", storeLink=" + storeLink + "]";
    }

    // #JSONGETTERSSETTERS#
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }

    public String getDownloadLink() {
      return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
      this.downloadLink = downloadLink;
    }

    public boolean isRequired() {
      return required;
    }

    public void setRequired(boolean required) {
      this.required = required;
    }

    public boolean isRecommended() {
      return recommended;
    }

    public void setRecommended(boolean recommended) {
      this.recommended = recommended;
    }

    public boolean isContainerApp() {
      return containerApp;
    }

    public void setContainerApp(boolean containerApp) {
      this.containerApp = containerApp;
    }

    public String getCategory() {
      return category;
    }

    public void setCategory(String category) {
      this.category = category;
    }

    public String getIdentifier() {
      return identifier;
    }

    public void setIdentifier(String identifier) {
      this.identifier = identifier;
    }

    public String getStoreLink() {
      return storeLink;
    }

    public void setStoreLink(String storeLink) {
      this.storeLink = storeLink;
    }
    // #JSONGETTERSSETTERS#
  }

  /**
   * Holds the Knox premium license key as raw bytes. Jackson writes a byte[] as one Base64 string
   * and reads such a string back into bytes, and the key is left out while it is null.
   */
  public static class KnoxJson {

    @JsonProperty(value = "premium_license_key", required = false)
    @JsonInclude(Include.NON_NULL)
    private byte[] premiumLicenseKey;

    @Override
    public String toString() {
      return "KnoxJson [premiumLicenseKey="
          + StringUtils.obfuscate(Arrays.toString(premiumLicenseKey)) + "]";
    }

    // #JSONGETTERSSETTERS#
    public byte[] getPremiumLicenseKey() {
      return premiumLicenseKey;
    }

    public void setPremiumLicenseKey(byte[] premiumLicenseKey) {
      this.premiumLicenseKey = premiumLicenseKey;
    }
    // #JSONGETTERSSETTERS#

  }

  /**
   * Contact details of the support person; each is optional and omitted while null. They are kept
   * as free text, with no format checks on the email or phone numbers.
   */
  public static class SupportJson {

    @JsonProperty(value = "first_name", required = false)
    @JsonInclude(Include.NON_NULL)
    private String firstName;

    @JsonProperty(value = "last_name", required = false)
    @JsonInclude(Include.NON_NULL)
    private String lastName;

    @JsonProperty(value = "email", required = false)
    @JsonInclude(Include.NON_NULL)
    private String email;

    @JsonProperty(value = "phone_number", required = false)
    @JsonInclude(Include.NON_NULL)
    private String phoneNumber;

    @JsonProperty(value = "mobile_number", required = false)
    @JsonInclude(Include.NON_NULL)
    private String mobileNumber;

    @JsonProperty(value = "additional_information", required = false)
    @JsonInclude(Include.NON_NULL)
    private String additionalInformation;

    @Override
    public String toString() {
      return "SupportJson [firstName=" + StringUtils.obfuscate(firstName) + ", lastName="
          + StringUtils.obfuscate(lastName) + ", email=" + StringUtils.obfuscate(email)
          + ", phoneNumber=" + StringUtils.obfuscate(phoneNumber) + ", mobileNumber="
          + StringUtils.obfuscate(mobileNumber) + ", additionalInformation="
          + StringUtils.obfuscate(additionalInformation) + "]";
    }

    // #JSONGETTERSSETTERS#
    public String getFirstName() {
      return firstName;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    public String getLastName() {
      return lastName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public String getPhoneNumber() {
      return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
      return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
      this.mobileNumber = mobileNumber;
    }

    public String getAdditionalInformation() {
      return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
      this.additionalInformation = additionalInformation;
    }
    // #JSONGETTERSSETTERS#

  }

  /**
   * One detected compliance violation. All three values are plain strings, so detected is passed
   * through in whatever text form the sender chose, with no date parsing. No field-level rule
   * drops any of them when null.
   */
  public static class ComplianceViolationJson {

    @JsonProperty("type")
    private String type;

    @JsonProperty("info")
    private String info;

    @JsonProperty("detected")
    private String detected;

    @Override
    public String toString() {
      return "ComplianceViolationJson [type=" + type + ", info=" + info +
          ", detected=" + detected + "]";
    }

    // #JSONGETTERSSETTERS#
    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getInfo() {
      return info;
    }

    public void setInfo(String info) {
      this.info = info;
    }

    public String getDetected() {
      return detected;
    }

    public void setDetected(String detected) {
      this.detected = detected;
    }
    // #JSONGETTERSSETTERS#
  }
}
