/*
 * Holds the SmSec web filtering settings: two optional URL lists and fifteen SmSecWebfilteringItem
 * blocks, one under "malicousSites" and fourteen under category keys. Each field is bound to its
 * JSON key by @JsonProperty. Each getter and setter only reads or replaces one field, so the class
 * carries no logic and does no validation. Unknown keys are skipped on read, and a null list or
 * block is left out when written.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.smsec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.dalvavio.mobilecontrol.server.sophoscontainer.Url;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName("webfiltering")
public class SmSecWebfiltering {

    /**
     * Optional. A missing key leaves the list null, and a null list is omitted on output, while an
     * empty list is written as [].
     */
    @JsonProperty(value = "whiteList", required = false)
    protected List<Url> whiteList;

    /**
     * Uses the same Url type as whiteList; no check here stops a URL from appearing in both lists.
     */
    @JsonProperty(value = "blackList", required = false)
    protected List<Url> blackList;

    /**
     * The field and its accessors use the name malicousSitesConfiguration, but the JSON key is
     * "malicousSites". Jackson merges the field with getMalicousSitesConfiguration and
     * setMalicousSitesConfiguration through their shared internal name and applies the annotated
     * key to all three.
     */
    @JsonProperty(value = "malicousSites", required = true)
    protected SmSecWebfilteringItem malicousSitesConfiguration;

    /**
     * Keys are matched character for character. If a key string is edited, JSON that uses the old
     * key is silently ignored because unknown keys are skipped, and the field stays null.
     */
    @JsonProperty(value = "categoryAdultSexuallyExplicit", required = true)
    protected SmSecWebfilteringItem categoryAdultSexuallyExplicit;

    /**
     * As in the scanner, required = true is not enforced for annotated fields without a creator,
     * so an absent category block simply leaves its field null.
     */
    @JsonProperty(value = "categoryAlcoholTabacco", required = true)
    protected SmSecWebfilteringItem categoryAlcoholTabacco;

    @JsonProperty(value = "categoryAnonymizerProxies", required = true)
    protected SmSecWebfilteringItem categoryAnonymizerProxies;

    @JsonProperty(value = "categoryTasteless", required = true)
    protected SmSecWebfilteringItem categoryTasteless;

    @JsonProperty(value = "categoryViolence", required = true)
    protected SmSecWebfilteringItem categoryViolence;

    @JsonProperty(value = "categoryGambling", required = true)
    protected SmSecWebfilteringItem categoryGambling;

    @JsonProperty(value = "categoryHacking", required = true)
    protected SmSecWebfilteringItem categoryHacking;

    @JsonProperty(value = "categoryIllegalDrugs", required = true)
    protected SmSecWebfilteringItem categoryIllegalDrugs;

    @JsonProperty(value = "categoryIntoleranceHate", required = true)
    protected SmSecWebfilteringItem categoryIntoleranceHate;

    @JsonProperty(value = "categoryCriminalActivity", required = true)
    protected SmSecWebfilteringItem categoryCriminalActivity;

    @JsonProperty(value = "categoryPhishingAndFraud", required = true)
    protected SmSecWebfilteringItem categoryPhishingAndFraud;

    @JsonProperty(value = "categorySpamUrls", required = true)
    protected SmSecWebfilteringItem categorySpamUrls;

    @JsonProperty(value = "categorySpyware", required = true)
    protected SmSecWebfilteringItem categorySpyware;

    @JsonProperty(value = "categoryWeapons", required = true)
    protected SmSecWebfilteringItem categoryWeapons;

    /**
     * The list getters return the stored lists themselves, so changes made by a caller act on this
     * object.
     */
    public List<Url> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(List<Url> whiteList) {
        this.whiteList = whiteList;
    }

    public List<Url> getBlackList() {
        return blackList;
    }

    public void setBlackList(List<Url> blackList) {
        this.blackList = blackList;
    }

    public SmSecWebfilteringItem getMalicousSitesConfiguration() {
        return malicousSitesConfiguration;
    }

    /**
     * Passing null removes the malicousSites block from the written JSON because of NON_NULL.
     */
    public void setMalicousSitesConfiguration(SmSecWebfilteringItem warn) {
        this.malicousSitesConfiguration = warn;
    }

    public SmSecWebfilteringItem getCategoryAdultSexuallyExplicit() {
        return categoryAdultSexuallyExplicit;
    }

    public void setCategoryAdultSexuallyExplicit(SmSecWebfilteringItem categoryAdultSexuallyExplicit) {
        this.categoryAdultSexuallyExplicit = categoryAdultSexuallyExplicit;
    }

    public SmSecWebfilteringItem getCategoryAlcoholTabacco() {
        return categoryAlcoholTabacco;
    }

    public void setCategoryAlcoholTabacco(SmSecWebfilteringItem categoryAlcoholTabacco) {
        this.categoryAlcoholTabacco = categoryAlcoholTabacco;
    }

    public SmSecWebfilteringItem getCategoryAnonymizerProxies() {
        return categoryAnonymizerProxies;
    }

    public void setCategoryAnonymizerProxies(SmSecWebfilteringItem categoryAnonymizerProxies) {
        this.categoryAnonymizerProxies = categoryAnonymizerProxies;
    }

    public SmSecWebfilteringItem getCategoryTasteless() {
        return categoryTasteless;
    }

    public void setCategoryTasteless(SmSecWebfilteringItem categoryTasteless) {
        this.categoryTasteless = categoryTasteless;
    }

    public SmSecWebfilteringItem getCategoryViolence() {
        return categoryViolence;
    }

    public void setCategoryViolence(SmSecWebfilteringItem categoryViolence) {
        this.categoryViolence = categoryViolence;
    }

    public SmSecWebfilteringItem getCategoryGambling() {
        return categoryGambling;
    }

    public void setCategoryGambling(SmSecWebfilteringItem categoryGambling) {
        this.categoryGambling = categoryGambling;
    }

    public SmSecWebfilteringItem getCategoryHacking() {
        return categoryHacking;
    }

    public void setCategoryHacking(SmSecWebfilteringItem categoryHacking) {
        this.categoryHacking = categoryHacking;
    }

    public SmSecWebfilteringItem getCategoryIllegalDrugs() {
        return categoryIllegalDrugs;
    }

    public void setCategoryIllegalDrugs(SmSecWebfilteringItem categoryIllegalDrugs) {
        this.categoryIllegalDrugs = categoryIllegalDrugs;
    }

    public SmSecWebfilteringItem getCategoryIntoleranceHate() {
        return categoryIntoleranceHate;
    }

    public void setCategoryIntoleranceHate(SmSecWebfilteringItem categoryIntoleranceHate) {
        this.categoryIntoleranceHate = categoryIntoleranceHate;
    }

    public SmSecWebfilteringItem getCategoryCriminalActivity() {
        return categoryCriminalActivity;
    }

    public void setCategoryCriminalActivity(SmSecWebfilteringItem categoryCriminalActivity) {
        this.categoryCriminalActivity = categoryCriminalActivity;
    }

    public SmSecWebfilteringItem getCategoryPhishingAndFraud() {
        return categoryPhishingAndFraud;
    }

    public void setCategoryPhishingAndFraud(SmSecWebfilteringItem categoryPhishingAndFraud) {
        this.categoryPhishingAndFraud = categoryPhishingAndFraud;
    }

    public SmSecWebfilteringItem getCategorySpamUrls() {
        return categorySpamUrls;
    }

    public void setCategorySpamUrls(SmSecWebfilteringItem categorySpamUrls) {
        this.categorySpamUrls = categorySpamUrls;
    }

    public SmSecWebfilteringItem getCategorySpyware() {
        return categorySpyware;
    }

    public void setCategorySpyware(SmSecWebfilteringItem categorySpyware) {
        this.categorySpyware = categorySpyware;
    }

    public SmSecWebfilteringItem getCategoryWeapons() {
        return categoryWeapons;
    }

    /**
     * Each category is its own field and accessor pair, and nothing here iterates over categories,
     * so adding a category means adding another annotated field along with its getter and setter.
     */
    public void setCategoryWeapons(SmSecWebfilteringItem categoryWeapons) {
        this.categoryWeapons = categoryWeapons;
    }
}
