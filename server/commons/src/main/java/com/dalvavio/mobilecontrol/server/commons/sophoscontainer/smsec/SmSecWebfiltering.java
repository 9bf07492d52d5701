/*
 * Holds web filtering settings: optional allow and deny lists of URLs, plus one
 * SmSecWebfilteringItem per site category, each preset to an action. Malicious sites start as
 * block and every category starts as allow, so a freshly built instance blocks only malicious
 * sites. With NON_NULL, any list or item left null is omitted from the JSON, and unknown keys are
 * skipped when reading. The accessors store and return references directly, so changing a returned
 * list changes this object.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ConfigurationAction;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.Url;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "webfiltering")
public class SmSecWebfiltering
{
	/**
	 * Null by default, so the key is absent from the JSON until a list is set; an empty list is
	 * written as an empty array instead.
	 */
	@JsonProperty(value = "whiteList", required = false)
	protected List<Url> whiteList = null;
	
	/**
	 * Like whiteList, this stays out of the output while null.
	 */
	@JsonProperty(value = "blackList", required = false)
	protected List<Url> blackList = null;
	
	/**
	 * The JSON key is "malicousSites", not the field name, so renaming the field is harmless, but
	 * changing the annotation value breaks documents already written with that key.
	 */
	@JsonProperty(value = "malicousSites", required = true)
	protected SmSecWebfilteringItem malicousSitesConfiguration = new SmSecWebfilteringItem(ConfigurationAction.block);

	
	/**
	 * Every category starts as allow; each JSON key here must match the spelling readers expect,
	 * e.g. "categoryAlcoholTabacco".
	 */
	@JsonProperty(value = "categoryAdultSexuallyExplicit", required = true)
	protected SmSecWebfilteringItem categoryAdultSexuallyExplicit = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryAlcoholTabacco", required = true)
	protected SmSecWebfilteringItem categoryAlcoholTabacco = new SmSecWebfilteringItem(ConfigurationAction.allow);

	@JsonProperty(value = "categoryAnonymizerProxies", required = true)
	protected SmSecWebfilteringItem categoryAnonymizerProxies = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryTasteless", required = true)
	protected SmSecWebfilteringItem categoryTasteless = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryViolence", required = true)
	protected SmSecWebfilteringItem categoryViolence = new SmSecWebfilteringItem(ConfigurationAction.allow);

	@JsonProperty(value = "categoryGambling", required = true)
	protected SmSecWebfilteringItem categoryGambling = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryHacking", required = true)
	protected SmSecWebfilteringItem categoryHacking = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryIllegalDrugs", required = true)
	protected SmSecWebfilteringItem categoryIllegalDrugs = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryIntoleranceHate", required = true)
	protected SmSecWebfilteringItem categoryIntoleranceHate = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryCriminalActivity", required = true)
	protected SmSecWebfilteringItem categoryCriminalActivity = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryPhishingAndFraud", required = true)
	protected SmSecWebfilteringItem categoryPhishingAndFraud = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categorySpamUrls", required = true)
	protected SmSecWebfilteringItem categorySpamUrls = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categorySpyware", required = true)
	protected SmSecWebfilteringItem categorySpyware = new SmSecWebfilteringItem(ConfigurationAction.allow);
	@JsonProperty(value = "categoryWeapons", required = true)
	protected SmSecWebfilteringItem categoryWeapons = new SmSecWebfilteringItem(ConfigurationAction.allow);

	
	
	/**
	 * Returns the live list, or null when none was set.
	 */
	public List<Url> getWhiteList()
	{
		return whiteList;
	}

	public void setWhiteList(List<Url> whiteList)
	{
		this.whiteList = whiteList;
	}

	public List<Url> getBlackList()
	{
		return blackList;
	}

	public void setBlackList(List<Url> blackList)
	{
		this.blackList = blackList;
	}

	public SmSecWebfilteringItem getMalicousSitesConfiguration()
	{
		return malicousSitesConfiguration;
	}

	/**
	 * Despite the parameter name, this replaces the malicious-sites item; passing null removes
	 * that key from the output even though it is marked required.
	 */
	public void setMalicousSitesConfiguration(SmSecWebfilteringItem warn)
	{
		this.malicousSitesConfiguration = warn;
	}

	public SmSecWebfilteringItem getCategoryAdultSexuallyExplicit()
	{
		return categoryAdultSexuallyExplicit;
	}

	public void setCategoryAdultSexuallyExplicit(SmSecWebfilteringItem categoryAdultSexuallyExplicit)
	{
		this.categoryAdultSexuallyExplicit = categoryAdultSexuallyExplicit;
	}

	public SmSecWebfilteringItem getCategoryAlcoholTabacco()
	{
		return categoryAlcoholTabacco;
	}

	public void setCategoryAlcoholTabacco(SmSecWebfilteringItem categoryAlcoholTabacco)
	{
		this.categoryAlcoholTabacco = categoryAlcoholTabacco;
	}

	public SmSecWebfilteringItem getCategoryAnonymizerProxies()
	{
		return categoryAnonymizerProxies;
	}

	public void setCategoryAnonymizerProxies(SmSecWebfilteringItem categoryAnonymizerProxies)
	{
		this.categoryAnonymizerProxies = categoryAnonymizerProxies;
	}

	public SmSecWebfilteringItem getCategoryTasteless()
	{
		return categoryTasteless;
	}

	public void setCategoryTasteless(SmSecWebfilteringItem categoryTasteless)
	{
		this.categoryTasteless = categoryTasteless;
	}

	public SmSecWebfilteringItem getCategoryViolence()
	{
		return categoryViolence;
	}

	public void setCategoryViolence(SmSecWebfilteringItem categoryViolence)
	{
		this.categoryViolence = categoryViolence;
	}

	public SmSecWebfilteringItem getCategoryGambling()
	{
		return categoryGambling;
	}

	public void setCategoryGambling(SmSecWebfilteringItem categoryGambling)
	{
		this.categoryGambling = categoryGambling;
	}

	public SmSecWebfilteringItem getCategoryHacking()
	{
		return categoryHacking;
	}

	public void setCategoryHacking(SmSecWebfilteringItem categoryHacking)
	{
		this.categoryHacking = categoryHacking;
	}

	public SmSecWebfilteringItem getCategoryIllegalDrugs()
	{
		return categoryIllegalDrugs;
	}

	public void setCategoryIllegalDrugs(SmSecWebfilteringItem categoryIllegalDrugs)
	{
		this.categoryIllegalDrugs = categoryIllegalDrugs;
	}

	public SmSecWebfilteringItem getCategoryIntoleranceHate()
	{
		return categoryIntoleranceHate;
	}

	public void setCategoryIntoleranceHate(SmSecWebfilteringItem categoryIntoleranceHate)
	{
		this.categoryIntoleranceHate = categoryIntoleranceHate;
	}

	public SmSecWebfilteringItem getCategoryCriminalActivity()
	{
		return categoryCriminalActivity;
	}

	public void setCategoryCriminalActivity(SmSecWebfilteringItem categoryCriminalActivity)
	{
		this.categoryCriminalActivity = categoryCriminalActivity;
	}

	public SmSecWebfilteringItem getCategoryPhishingAndFraud()
	{
		return categoryPhishingAndFraud;
	}

	public void setCategoryPhishingAndFraud(SmSecWebfilteringItem categoryPhishingAndFraud)
	{
		this.categoryPhishingAndFraud = categoryPhishingAndFraud;
	}

	public SmSecWebfilteringItem getCategorySpamUrls()
	{
		return categorySpamUrls;
	}

	public void setCategorySpamUrls(SmSecWebfilteringItem categorySpamUrls)
	{
		this.categorySpamUrls = categorySpamUrls;
	}

	public SmSecWebfilteringItem getCategorySpyware()
	{
		return categorySpyware;
	}

	public void setCategorySpyware(SmSecWebfilteringItem categorySpyware)
	{
		this.categorySpyware = categorySpyware;
	}

	/**
	 * The last category pair; each category getter returns the stored item itself, so changing its
	 * action changes this configuration.
	 */
	public SmSecWebfilteringItem getCategoryWeapons()
	{
		return categoryWeapons;
	}

	/**
	 * A null argument leaves this category out of the serialized JSON.
	 */
	public void setCategoryWeapons(SmSecWebfilteringItem categoryWeapons)
	{
		this.categoryWeapons = categoryWeapons;
	}

	
	
}
