/*
 * Carries customer settings between REST clients and the domain Customer. An instance can be built
 * from a domain customer, bound from JSON or XML, or parsed from a JSON string through valueOf,
 * which the deprecated form-based update uses. disabled and name are annotated as required and the
 * other fields as optional, and unknown JSON properties are skipped. description starts as an
 * empty string, and cloneMtaSettings starts false and is not copied from a domain customer.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSCustomer {
  
  @JsonIgnore
  private static final Logger logger = Logger.getLogger(RSCustomer.class);
  
  /**
   * Annotated required in both the XML and the Jackson metadata, together with name.
   */
  @XmlElement(required = true, nillable = false)
  @JsonProperty(required = true)
  protected Boolean disabled;

  @XmlElement(required = true, nillable = false)
  @JsonProperty(required = true)
  protected String name;

  /**
   * NON_NULL leaves description out of JSON output when it is null. Both constructors set it to
   * "", so it becomes null only through setDescription(null), an explicit JSON null or a null
   * domain description.
   */
  @XmlElement(required = false, nillable=true, defaultValue = "")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(required = false)
  protected String description;

  @XmlElement(required = false, nillable=true)
  @JsonProperty(required = false)
  protected Date validUntil;

  @XmlElement(required = false, nillable=true)
  @JsonProperty(required = false)
  protected Long smcLicenses;

  @XmlElement(required = false, nillable=true)
  @JsonProperty(required = false)
  protected Boolean advancedLicense;

  /**
   * Defaults to false when a request omits the field. The domain constructor leaves it at this
   * default, since it copies only the other six fields.
   */
  @XmlElement(required = false, nillable=true)
  @JsonProperty(required = false)
  protected Boolean cloneMtaSettings = false;

  public RSCustomer( com.dalvavio.mobilecontrol.server.customer.Customer customer )
  {
    // Calling this() first sets description to "", which is then overwritten by the domain value
    // even when that value is null.
    this();
    this.disabled = customer.getDisabled();
    this.name = customer.getName();
    this.description = customer.getDescription();
    this.validUntil = customer.getValidUntil();
    this.smcLicenses = customer.getSmcLicenses();
    this.advancedLicense = customer.getAdvancedLicense();
  }

  public RSCustomer() {
    this.description = "";
  }
  
  /**
   * Any parse failure of s is logged and turned into HTTP 400. The throw after the try is reached
   * only when readValue fails, because success returns from inside the try.
   */
  public static RSCustomer valueOf( String s )
  {
    ObjectMapper om = new ObjectMapper();

    try
    {
      return om.readValue( s, RSCustomer.class );
    } catch ( IOException ex )
    {
      logger.error( "could not read RSCustomer object", ex );
    }

    throw new WebApplicationException(400);
  }

  /**
   * @return the disabled
   */
  public Boolean getDisabled() {
    return this.disabled;
  }

  /**
   * @param disabled the disabled to set
   */
  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the validUntil
   */
  public Date getValidUntil() {
    return this.validUntil;
  }

  /**
   * @param validUntil the validUntil to set
   */
  public void setValidUntil(Date validUntil) {
    this.validUntil = validUntil;
  }

  /**
   * @return the smcLicenses
   */
  public Long getSmcLicenses() {
    return this.smcLicenses;
  }

  /**
   * @param smcLicenses the smcLicenses to set
   */
  public void setSmcLicenses(Long smcLicenses) {
    this.smcLicenses = smcLicenses;
  }

  /**
   * @return the advancedLicense
   */
  public Boolean getAdvancedLicense() {
    return this.advancedLicense;
  }

  /**
   * @param advancedLicense the advancedLicense to set
   */
  public void setAdvancedLicense(Boolean advancedLicense) {
    this.advancedLicense = advancedLicense;
  }

  /**
   * @return cloneMtaSettings
   */
  public Boolean getCloneMtaSettings() {
    return cloneMtaSettings;
  }

  /**
   * @param cloneMtaSettings the cloneMtaSettings to set
   */
  public void setCloneMtaSettings( Boolean cloneMtaSettings ) {
    this.cloneMtaSettings = cloneMtaSettings;
  }
}
