/*
 * A view-scoped backing bean that edits the customer's password policy. init reads the pwdpolicy.*
 * properties as strings and builds the dropdown option lists. Each list starts with a "-1"/"---"
 * placeholder followed by numeric choices. Saving requires the update right and non-cloud mode,
 * and writes all values in one customerProvider.save callback. If the user may also update the
 * change-password tab, the bean then re-runs init and refreshes that panel so it shows the stored
 * policy.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.general;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.user.ChangePassword;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.PrimeFaces;

/**
 * Backbean for password policies
 */
@Named("passwordPoliciesSettingsBean")
@ViewScoped
public class PasswordPoliciesSettingsBean extends AbstractSettingsBean implements Serializable {

    private static final long serialVersionUID = -349193777119840090L;

    private static final Logger LOGGER = Logger.getLogger(PasswordPoliciesSettingsBean.class);

    @Inject
    private ChangePassword changePassword;

    /**
     * Transient, so it is left out when this Serializable bean is serialized.
     */
    @Inject
    private transient PrimeFaces primeFaces;

    // The pwd policy settings
    private String pwdMinLength;

    private String pwdMinLowerCase;

    private String pwdMinUpperCase;

    private String pwdMinDigits;

    private String pwdMinSymbols;

    /**
     * The only policy value here without an option list.
     */
    private String pwdChangeIntervalDays;

    private String pwdHistoryLength;

    private String pwdMaxFailedLogins;

    private List<SelectItem> pwdMinLengthItems;

    private List<SelectItem> pwdMinLowerCaseItems;

    private List<SelectItem> pwdMinUpperCaseItems;

    private List<SelectItem> pwdMinDigitItems;

    private List<SelectItem> pwdMinSymbolItems;

    private List<SelectItem> pwdHistoryLengthItems;

    private List<SelectItem> pwdMaxFailedLoginItems;

    @Override
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        super.init();
        // Values stay strings so they match the SelectItem values of the lists directly.
        pwdMinLength = customerProvider.getPropertyValue("pwdpolicy.minLength");
        pwdMinLowerCase = customerProvider.getPropertyValue("pwdpolicy.minLowerCase");
        pwdMinUpperCase = customerProvider.getPropertyValue("pwdpolicy.minUpperCase");
        pwdMinDigits = customerProvider.getPropertyValue("pwdpolicy.minDigits");
        pwdMinSymbols = customerProvider.getPropertyValue("pwdpolicy.minSymbols");
        pwdChangeIntervalDays = customerProvider
            .getPropertyValue("pwdpolicy.changeIntervalDays");
        pwdHistoryLength = customerProvider.getPropertyValue("pwdpolicy.historyLength");
        pwdMaxFailedLogins = customerProvider
            .getPropertyValue("pwdpolicy.maxFailedLogins");

        // The lists are rebuilt on every init call, including the re-init after a save.
        initPasswordPoliciesItems();
    }

    private void initPasswordPoliciesItems() {

        LOGGER.debug("initPasswordPoliciesItems()");

        // Seven numeric choices, i + 4 for i = 0..6, gives "4".."10". The capacity adds one slot
        // for the placeholder.
        final int sizePwdMinLengthItems = 7;
        pwdMinLengthItems = new ArrayList<>(sizePwdMinLengthItems + 1);
        // "-1" is the no-selection placeholder. Only for max failed logins does it cause deletion
        // on save; the other fields store "-1" as is.
        pwdMinLengthItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinLengthItems; i++) {
            pwdMinLengthItems.add(new SelectItem(String.valueOf(i + 4)));
        }

        // Ten choices, i + 1 for i = 0..9, gives "1".."10". The remaining lists below follow the
        // same pattern.
        final int sizePwdMinLowerCaseItems = 10;
        pwdMinLowerCaseItems = new ArrayList<>(sizePwdMinLowerCaseItems + 1);
        pwdMinLowerCaseItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinLowerCaseItems; i++) {
            pwdMinLowerCaseItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinUpperCaseItems = 10;
        pwdMinUpperCaseItems = new ArrayList<>(sizePwdMinUpperCaseItems + 1);
        pwdMinUpperCaseItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinUpperCaseItems; i++) {
            pwdMinUpperCaseItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinDigitItems = 10;
        pwdMinDigitItems = new ArrayList<>(sizePwdMinDigitItems + 1);
        pwdMinDigitItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinDigitItems; i++) {
            pwdMinDigitItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMinSymbolItems = 10;
        pwdMinSymbolItems = new ArrayList<>(sizePwdMinSymbolItems + 1);
        pwdMinSymbolItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMinSymbolItems; i++) {
            pwdMinSymbolItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdHistoryLengthItems = 10;
        pwdHistoryLengthItems = new ArrayList<>(sizePwdHistoryLengthItems + 1);
        pwdHistoryLengthItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdHistoryLengthItems; i++) {
            pwdHistoryLengthItems.add(new SelectItem(String.valueOf(i + 1)));
        }

        final int sizePwdMaxFailedLoginsItems = 10;
        pwdMaxFailedLoginItems = new ArrayList<>(sizePwdMaxFailedLoginsItems + 1);
        pwdMaxFailedLoginItems.add(new SelectItem("-1", "---"));
        for (int i = 0; i < sizePwdMaxFailedLoginsItems; i++) {
            pwdMaxFailedLoginItems.add(new SelectItem(String.valueOf(i + 1)));
        }
    }

    /**
     * Checks whether the password policies can be viewed
     * 
     * @return <code>true</code> if not running in cloud mode
     */
    public boolean checkShowPasswordPoliciesTab() {
        // Hiding the tab in cloud mode also blocks updates, through
        // checkUpdatePasswordPoliciesTab.
        return !isRunningInCloudMode();
    }

    /**
     * Checks user rights for updating password policies
     * 
     * @param methodCallByUi
     * @return true if user is allowed to update password policies
     */
    public boolean checkUpdatePasswordPoliciesTab(boolean methodCallByUi) {
        // Both the right and non-cloud mode are required, so even a user holding the right cannot
        // update in cloud mode.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_PWDPOLICY_SETTINGS",
            methodCallByUi) && checkShowPasswordPoliciesTab();
    }

    public void onSavePasswordPolicies() {

        LOGGER.debug("onSavePasswordPolicies()");

        // Returns silently with no message when the user may not update.
        if (!checkUpdatePasswordPoliciesTab(false)) {
            return;
        }

        // All policy properties are written in one callback.
        customerProvider.save(customer -> {
            customer.setProperty("pwdpolicy.minLength", pwdMinLength);
            customer.setProperty("pwdpolicy.minLowerCase", pwdMinLowerCase);
            customer.setProperty("pwdpolicy.minUpperCase", pwdMinUpperCase);
            customer.setProperty("pwdpolicy.minDigits", pwdMinDigits);
            customer.setProperty("pwdpolicy.minSymbols", pwdMinSymbols);
            customer.setProperty("pwdpolicy.changeIntervalDays", pwdChangeIntervalDays);
            customer.setProperty("pwdpolicy.historyLength", pwdHistoryLength);
            // "-1" (the "---" choice) removes the property instead of storing it; any other value,
            // including null, goes through setProperty.
            if ("-1".equals(pwdMaxFailedLogins)) {
                customer.deleteProperty("pwdpolicy.maxFailedLogins");
            } else {
                customer.setProperty("pwdpolicy.maxFailedLogins", pwdMaxFailedLogins);
            }
        });

        // Update Change Password tab
        if (changePassword.checkUpdateChangePwdTab(false)) {
            // Re-reads the just-saved properties, so the fields and lists match storage before the
            // change-password panel is refreshed.
            this.init(); // retrieve the modified password policies

            // update the Change Password panel
            changePassword.refreshPolicies();
            // This client id must match the Change Password tab in the view, or the panel will not
            // re-render.
            primeFaces.ajax().update("generalSettingsForm:generalTabView:changePasswordTab");
        }
    }

    // Bean properties
    public String getPwdMinLength() {
        return pwdMinLength;
    }

    public void setPwdMinLength(final String pwdMinLength) {
        this.pwdMinLength = pwdMinLength;
    }

    public String getPwdMinLowerCase() {
        return pwdMinLowerCase;
    }

    public void setPwdMinLowerCase(final String pwdMinLowerCase) {
        this.pwdMinLowerCase = pwdMinLowerCase;
    }

    public String getPwdMinUpperCase() {
        return pwdMinUpperCase;
    }

    public void setPwdMinUpperCase(final String pwdMinUpperCase) {
        this.pwdMinUpperCase = pwdMinUpperCase;
    }

    public String getPwdMinDigits() {
        return pwdMinDigits;
    }

    public void setPwdMinDigits(final String pwdMinDigits) {
        this.pwdMinDigits = pwdMinDigits;
    }

    public String getPwdMinSymbols() {
        return pwdMinSymbols;
    }

    public void setPwdMinSymbols(final String pwdMinSymbols) {
        this.pwdMinSymbols = pwdMinSymbols;
    }

    public String getPwdChangeIntervalDays() {
        return pwdChangeIntervalDays;
    }

    public void setPwdChangeIntervalDays(final String pwdChangeIntervalDays) {
        this.pwdChangeIntervalDays = pwdChangeIntervalDays;
    }

    public String getPwdHistoryLength() {
        return pwdHistoryLength;
    }

    public void setPwdHistoryLength(final String pwdHistoryLength) {
        this.pwdHistoryLength = pwdHistoryLength;
    }

    public String getPwdMaxFailedLogins() {
        return pwdMaxFailedLogins;
    }

    public void setPwdMaxFailedLogins(final String pwdMaxFailedLogins) {
        this.pwdMaxFailedLogins = pwdMaxFailedLogins;
    }

    public List<SelectItem> getPwdMinLengthItems() {
        return pwdMinLengthItems;
    }

    public List<SelectItem> getPwdMinLowerCaseItems() {
        return pwdMinLowerCaseItems;
    }

    public List<SelectItem> getPwdMinUpperCaseItems() {
        return pwdMinUpperCaseItems;
    }

    public List<SelectItem> getPwdMinDigitItems() {
        return pwdMinDigitItems;
    }

    public List<SelectItem> getPwdMinSymbolItems() {
        return pwdMinSymbolItems;
    }

    public List<SelectItem> getPwdHistoryLengthItems() {
        return pwdHistoryLengthItems;
    }

    public List<SelectItem> getPwdMaxFailedLoginItems() {
        return pwdMaxFailedLoginItems;
    }
}
