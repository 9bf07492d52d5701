/*
 * A session-scoped view bean that holds a user's locale and display time zone and derives date
 * patterns from the locale. Both start from the current view root and the system configuration
 * when the bean is built, so it must be created during a JSF request. Every locale change sets the
 * field and the current view root together, so the page being rendered and later calls use the
 * same locale. The pattern getters build a fresh formatter on each call from currentLocale.
 */
package com.dalvavio.mobilecontrol.server.ssp.locale;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named(value = "localeChangerSspBean")
@SessionScoped
public class LocaleChanger implements Serializable {

    private static final long serialVersionUID = 7452232147591351317L;

    /**
     * The default is replaced in init by the view root's locale.
     */
    private Locale currentLocale = new Locale("en");
    private String timeZoneForDisplay = null;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    @PostConstruct
    public void init() {
        // This needs a current FacesContext with a view root when the bean is built.
        currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
        timeZoneForDisplay = config.getGuiTimezoneForDisplay();
    }

    public String getTimezoneForDisplay() {
        return timeZoneForDisplay;
    }

    public String getPatternDate() {

        // The cast relies on the factory returning a SimpleDateFormat, as the standard JDK does,
        // so that toPattern can give the format string.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        return sdf.toPattern();
    }

    public String getPatternBoth() {

        // Medium date style combined with short time style, both localized by currentLocale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                       DateFormat.SHORT,
                                                       currentLocale);
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        return sdf.toPattern();
    }

    public void setTimeZoneForDisplay(String timeZoneForDisplay) {
        this.timeZoneForDisplay = timeZoneForDisplay;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLocale(Locale currentLocale) {
        this.currentLocale = currentLocale;
    }

    public void changeLocale(String locale) {
        // A code such as "de" becomes a language-only Locale without a country.
        changeLocale(new Locale(locale));
    }

    /**
     * The parameter hides the field, so the view root is set from this.currentLocale after the
     * setter has stored it.
     */
    public void changeLocale(Locale currentLocale) {
        setCurrentLocale(currentLocale);
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(this.currentLocale);
    }

    public String setGerman() {
        logger.trace("setGerman()");
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.GERMAN);
        currentLocale = Locale.GERMAN;
        // A null outcome keeps JSF on the current view, so the page renders again in the new
        // locale.
        return null;
    }

    public String setEnglish() {
        logger.trace("setEnglish()");
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.ENGLISH);
        currentLocale = Locale.ENGLISH;
        return null;
    }

    public String setFrench() {
        logger.trace("setFrench()");
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.FRENCH);
        currentLocale = Locale.FRENCH;
        return null;
    }

    public String setItalian() {
        logger.trace("setItalian()");
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.ITALIAN);
        currentLocale = Locale.ITALIAN;
        return null;
    }

    public String setChinese() {
        logger.trace("setChinese()");
        FacesContext context = FacesContext.getCurrentInstance();
        context.getViewRoot().setLocale(Locale.CHINESE);
        currentLocale = Locale.CHINESE;
        return null;
    }

    /**
     * The get prefix exposes this as a read-only bean property named setGerman, so evaluating it
     * as a value expression switches to German; the sibling methods below do the same for their
     * languages.
     */
    public void getSetGerman() {
        this.setGerman();
    }

    public void getSetEnglish() {
        this.setEnglish();
    }

    public void getSetFrench() {
        this.setFrench();
    }

    public void getSetItalian() {
        this.setItalian();
    }

    public void getSetChinese() {
        this.setChinese();
    }
}
