package com.dalvavio.mobilecontrol.server.adminui.locale;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Change the language of the complete UI In annotation postConstruct default language is set
 */
@Named("localeChangerBean")
@SessionScoped
public class LocaleChanger implements Serializable {

    private static final long serialVersionUID = 5974746888751069274L;

    /**
     * One instance per HTTP session, so the locale, time zone and unit choices held here apply to
     * that session only. init replaces this initial value with the view root locale.
     */
    private Locale currentLocale = new Locale("en");

    private String timeZoneForDisplay = null;

    private boolean imperialUnits = false;
    private boolean enFormat = true;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @PostConstruct
    public void init() {
        // Start from the locale the view root already has, so the bean matches the page that
        // created the session.
        currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
        // Get the current timezone only once to keep the value constant during
        // the session
        timeZoneForDisplay = mdmConfig.getGuiTimezoneForDisplay();
        // Only the language is compared, so en, en_US and en_GB all set enFormat true and every
        // other language sets it false.
        enFormat = "en".equals(currentLocale.getLanguage());
        imperialUnits = false;
    }

    /**
     * Gets the timezone used for display in the UI.
     * 
     * @return timezone as {@link String}
     */
    public String getTimezoneForDisplay() {
        return timeZoneForDisplay;
    }

    /**
     * @return The pattern for the corresponding locale to express the date (format MEDIUM)
     */
    public String getPatternDate() {
        // The cast relies on this factory returning a SimpleDateFormat; any other DateFormat
        // subclass would throw ClassCastException. The pattern follows currentLocale, so it
        // changes when the locale changes.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
        final SimpleDateFormat sdf = (SimpleDateFormat)df;
        return sdf.toPattern();
    }

    /**
     * @return The pattern for the corresponding locale to express time and date (date MEDIUM, time SHORT)
     */
    public String getPatternBoth() {
        // Same cast rule as getPatternDate. Here the date part is MEDIUM and the time part SHORT.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, currentLocale);
        final SimpleDateFormat sdf = (SimpleDateFormat)df;
        return sdf.toPattern();
    }

    /**
     * @return The fixed pattern to express the date and time in the audit log
     */
    public String getAuditLogPattern() {
        // Fixed and locale independent: a 24-hour clock with milliseconds and fields from largest
        // to smallest, so the text sorts in time order in every UI language.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.toPattern();
    }

    /**
     * @return The fixed pattern to express the date and time in the audit log selectors
     */
    public String getAuditLogSelectionPattern() {
        // Minute precision only, so selector values built with this pattern carry no seconds.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.toPattern();
    }
    
    public String getSystemMessageSelectionPattern() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.toPattern();
    }

    /**
     * Replaces the value read in init, for this session only.
     */
    public void setTimeZoneForDisplay(final String timeZoneForDisplay) {
        this.timeZoneForDisplay = timeZoneForDisplay;
    }

    /**
     * Simple getter for the current locale
     * 
     * @return current locale
     */
    public Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Simple setter for the current locale
     * 
     * @param currentLocale
     *            current locale
     */
    public void setCurrentLocale(final Locale currentLocale) {
        this.currentLocale = currentLocale;
    }

    /**
     * Change locale by using a string instead of Locale object by build the object by using the string
     * 
     * @param locale
     *            locale as {@link String}
     */
    public void changeLocale(String locale) {
        // Only the language part is set. For example, "de" gives a Locale with language de and no
        // country.
        this.changeLocale(new Locale(locale));
    }

    /**
     * Change locale by using the locale object. Locale is build by a button the webpage
     * 
     * @param currentLocale
     *            locale as {@link Locale}
     */
    public void changeLocale(Locale currentLocale) {
        setCurrentLocale(currentLocale);
        final FacesContext context = FacesContext.getCurrentInstance();
        // Setting the view root makes the current response render in the new locale. The field
        // keeps it for later reads through getCurrentLocale.
        context.getViewRoot().setLocale(this.currentLocale);
        // enFormat follows the same language-only rule as in init.
        setEnFormat("en".equals(currentLocale.getLanguage()));
    }

    public boolean isImperialUnits() {
        return this.imperialUnits;
    }

    public void setImperialUnits(final boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }

    public boolean isEnFormat() {
        return this.enFormat;
    }

    public void setEnFormat(final boolean enFormat) {
        this.enFormat = enFormat;
    }

    /**
     * Set language to German for this session
     */
    public String setGerman() {
        logger.trace("setGerman()");

        final FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.GERMAN);
        this.currentLocale = Locale.GERMAN;
        setEnFormat(false);
        return null;
    }

    /**
     * Set language to English for this session
     */
    public String setEnglish() {
        logger.trace("setEnglish()");

        final FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.ENGLISH);
        this.currentLocale = Locale.ENGLISH;
        setEnFormat(true);
        return null;
    }

    /**
     * Set language to French for this session
     */

    public String setFrench() {
        logger.trace("setFrench()");

        final FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.FRENCH);
        this.currentLocale = Locale.FRENCH;
        setEnFormat(false);
        return null;
    }

    /**
     * Set language to Italian for this session
     */

    public String setItalian() {
        logger.trace("setItalian()");

        final FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.ITALIAN);
        this.currentLocale = Locale.ITALIAN;
        setEnFormat(false);
        return null;
    }

    /**
     * Set language to Chinese for this session
     */

    public String setChinese() {
        logger.trace("setChinese()");

        final FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.CHINESE);
        this.currentLocale = Locale.CHINESE;
        setEnFormat(false);
        return null;
    }

    public void getSetGerman() {
        setGerman();
    }

    public void getSetEnglish() {
        setEnglish();
    }

    public void getSetFrench() {
        setFrench();
    }

    public void getSetItalian() {
        setItalian();
    }

    public void getSetChinese() {
        setChinese();
    }

    /**
     * Simple getter for the current timezone of the server
     * 
     * @return current timezone
     */
    public TimeZone getServerTimesZone() {
        // The JVM default time zone of the server, independent of the configured display time
        // zone.
        return Calendar.getInstance().getTimeZone();
    }

}
