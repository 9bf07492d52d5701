package com.dalvavio.mobilecontrol.server.ssp.changepassword;

import com.dalvavio.mobilecontrol.server.customer.Customer;

/**
 * Holds a customer's password policy settings as the raw property strings, for subclasses to
 * expose to their pages. No parsing or range checking is done here.
 */
public abstract class AbstractPasswordPolicies {

    protected String   pwdMinLength;
    protected String   pwdMinLowerCase;
    protected String   pwdMinUpperCase;
    protected String   pwdMinDigits;
    protected String   pwdMinSymbols;

    protected String   pwdChangeIntervalDays;
    protected String   pwdHistoryLength;
    protected String   pwdMaxFailedLogins;
    
    /**
     * Initialize the password policies.
     * 
     * @param customer
     */
    protected void loadPasswordPolicies(Customer customer){
        // Must run before the getters are read, since every field stays null until then. Each
        // field receives whatever getPropertyValue returns for its "pwdpolicy." key, including
        // null.
        pwdMinLength = customer.getPropertyValue("pwdpolicy.minLength");
        pwdMinLowerCase = customer.getPropertyValue("pwdpolicy.minLowerCase");
        pwdMinUpperCase = customer.getPropertyValue("pwdpolicy.minUpperCase");
        pwdMinDigits = customer.getPropertyValue("pwdpolicy.minDigits");
        pwdMinSymbols = customer.getPropertyValue("pwdpolicy.minSymbols");

        pwdChangeIntervalDays = customer.getPropertyValue("pwdpolicy.changeIntervalDays");
        pwdHistoryLength = customer.getPropertyValue("pwdpolicy.historyLength");
        pwdMaxFailedLogins = customer.getPropertyValue("pwdpolicy.maxFailedLogins");
    }

    /**
     * @return Minimum password length
     */
    public String getPwdMinLength() {
        return pwdMinLength;
    }

    /**
     * @return Minimum number of lowercase letters
     */
    public String getPwdMinLowerCase() {
        return pwdMinLowerCase;
    }

    /**
     * @return Minimum number of uppercase letters
     */
    public String getPwdMinUpperCase() {
        return pwdMinUpperCase;
    }

    /**
     * @return Minimum number of digits
     */
    public String getPwdMinDigits() {
        return pwdMinDigits;
    }

    /**
     * @return Minimum number of symbols
     */
    public String getPwdMinSymbols() {
        return pwdMinSymbols;
    }
    

    /**
     * @return Number of days before password serves as expired
     */
    public String getPwdChangeIntervalDays() {
        return pwdChangeIntervalDays;
    }

    /**
     * @return Number of previous passwords which are kept
     */
    public String getPwdHistoryLength() {
        return pwdHistoryLength;
    }

    /**
     * @return Number of allowed login attempts before the account is locked
     */
    public String getPwdMaxFailedLogins() {
        return pwdMaxFailedLogins;
    }
}
