/*
 * Base for per-platform compliance settings forms: a subclass holds each criterion's value and its
 * violation actions as bean properties, and this class copies those actions between the bean and
 * ComplianceCriteria entities by reflection. For a criterion name,
 * checkActionsForComplianceCriteria reads a stored action set and calls the matching setters,
 * while appendActionsForComplianceCritera calls the matching getters and writes the actions into
 * an entity. The checkX helpers pick one action's value out of a set, and the appendXAction
 * helpers insert or update a single action directly, without reflection. The appList fields hold
 * one criterion of this kind in the base itself.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public abstract class PlatformComplianceCriteriaSet {
    /**
     * Compared with Class.getName() of a parameter or return type; the primitive boolean reports
     * "boolean", so accessors taking or returning java.lang.Boolean do not match.
     */
    protected static final String                TYPE_NAME_BOOLEAN               = "boolean";
    protected static final String               TYPE_NAME_STRING                = "java.lang.String";
    // available actions
    protected static final String               ACTION_DISALLOW_EAS             = "ActionDisallowEas";
    protected static final String              ACTION_DISALLOW_NAC             = "ActionDisallowNac";
    protected static final String              ACTION_DISALLOW_SME             = "ActionDisallowSME";
    protected static final String               ACTION_SEND_ADMIN_MAIL          = "ActionSendAdminMail";
    protected static final String              ACTION_TRANSFER_TASKBUNDLE      = "ActionTransferTaskbundle";

    /**
     * Accessor names are built as prefix plus criterion name plus action suffix; the boolean
     * getters use "is", the task bundle getter uses "get".
     */
    protected static final String               GETTER_PREFIX                   = "get";
    protected static final String               BOOLEAN_GETTER_PREFIX           = "is";

    protected static final String               SETTER_PREFIX                   = "set";

    /**
     * Defaults to the blacklist mode until a subclass or caller sets another criteria type.
     */
    protected ComplianceCriteriaType        appListMode                     = ComplianceCriteriaType.general_blacklisted_apps;
    protected AppReputation                 appList;
    protected boolean                       appListActionDisallowEas;
    protected boolean                       appListActionDisallowNac;
    protected boolean                       appListActionDisallowSME;
    protected boolean                       appListActionSendAdminMail;
    /**
     * "---" is the placeholder for no task bundle: checkTransferTaskbundle returns it when no
     * transfer action exists, and appendActionsForComplianceCritera writes it for a null or empty
     * getter result.
     */
    protected String                        appListActionTransferTaskbundle = "---";

    /**
     * Writes this object's values and actions into the criteria of the given set. Subclasses override this form or
     * the one with the central flag; each delegates to the other.
     */
    public void saveCriterias(ComplianceCriteriaSet criteriaSet, Boolean isContainerAvailable, Boolean isSmSecAvailable)
            throws ReflectiveOperationException, InconsistentComplianceSettingException {
        // Delegates with isCentral false, so a subclass that overrides only the four-argument form
        // serves both calls.
        saveCriterias(criteriaSet, isContainerAvailable, isSmSecAvailable, false);
    }

    public void saveCriterias(ComplianceCriteriaSet criteriaSet, Boolean isContainerAvailable, Boolean isSmSecAvailable, boolean isCentral)
            throws ReflectiveOperationException, InconsistentComplianceSettingException {
        saveCriterias(criteriaSet, isContainerAvailable, isSmSecAvailable);
    }

    /**
     * Reads the value and actions of a stored criterion into this object. Subclasses override this form or the one
     * with the central flag; each delegates to the other.
     */
    public void initCriteria(ComplianceCriteria crit) throws ReflectiveOperationException {
        // Delegates with isCentral false, so overriding only the two-argument form covers callers
        // of this one too.
        initCriteria(crit, false);
    }

    public void initCriteria(ComplianceCriteria crit, boolean isCentral) throws ReflectiveOperationException {
        initCriteria(crit);
    }

    /**
     * In this base the central flag is dropped and the two-argument form does the work; a subclass
     * can override this one to treat central settings differently.
     */
    protected void checkActionsForComplianceCriteria(final String name, final Set<ComplianceViolationAction> actionList, final boolean isCentral)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        checkActionsForComplianceCriteria(name, actionList);
    }

    protected void appendActionsForComplianceCritera(String name, ComplianceCriteria crit, Boolean isContainerAvailable, boolean isCentral)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The central flag is dropped here as well; the three-argument form writes the actions.
        appendActionsForComplianceCritera(name, crit, isContainerAvailable);
    }

    protected void checkActionsForComplianceCriteria(final String name, final Set<ComplianceViolationAction> actionList) throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException {
        // For name "AppList" this gives "setAppListActionDisallowEas"; the match below ignores
        // case, so the subclass setter only needs the same letters.
        String setterMethodActionDisallowEas          = SETTER_PREFIX + name + ACTION_DISALLOW_EAS;
        String setterMethodActionDisallowNac          = SETTER_PREFIX + name + ACTION_DISALLOW_NAC;
        String setterMethodActionDisallowSME          = SETTER_PREFIX + name + ACTION_DISALLOW_SME;
        String setterMethodActionSendAdminMail        = SETTER_PREFIX + name + ACTION_SEND_ADMIN_MAIL;
        String setterMethodActionTransferTaskbundle   = SETTER_PREFIX + name + ACTION_TRANSFER_TASKBUNDLE;

        // getDeclaredMethods lists only the methods the concrete class declares itself, so an
        // accessor is matched only if the subclass declares it; those inherited from this class
        // are not scanned.
        Method[] methods = getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Each setter must take exactly one parameter; its value is taken from the first
            // action in actionList with the matching key, or false when there is none.
            if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowEas) && (methods[i].getParameterTypes().length == 1)
                    && methods[i].getParameterTypes()[0].getName().equals(PlatformComplianceCriteriaSet.TYPE_NAME_BOOLEAN)) {

                methods[i].invoke(this,
                        checkDisallowEasTraffic(actionList));
            }
            else if (methods[i].getName().equalsIgnoreCase(setterMethodActionSendAdminMail) && (methods[i].getParameterTypes().length == 1)
                    && methods[i].getParameterTypes()[0].getName().equals(PlatformComplianceCriteriaSet.TYPE_NAME_BOOLEAN)) {

                methods[i].invoke(this,
                        checkSendAdminMail(actionList));
            }
            else if (methods[i].getName().equalsIgnoreCase(setterMethodActionTransferTaskbundle)
                    && (methods[i].getParameterTypes().length == 1)
                    && methods[i].getParameterTypes()[0].getName().equals(PlatformComplianceCriteriaSet.TYPE_NAME_STRING)) {

                // The task bundle setter takes a String and gets the stored action value, or "---"
                // when the set holds no transfer action.
                methods[i].invoke(this,
                        checkTransferTaskbundle(actionList));
            }
            else if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowNac) && (methods[i].getParameterTypes().length == 1)
                    && methods[i].getParameterTypes()[0].getName().equals(PlatformComplianceCriteriaSet.TYPE_NAME_BOOLEAN)) {

                methods[i].invoke(this,
                        checkDisallowNac(actionList));
            }
            else if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowSME) && (methods[i].getParameterTypes().length == 1)
                    && methods[i].getParameterTypes()[0].getName().equals(PlatformComplianceCriteriaSet.TYPE_NAME_BOOLEAN)) {

                // The SME setter is fed from the disallow_document_access action.
                methods[i].invoke(this,
                        checkDisallowDocs(actionList));
            }
        }
    }

    /**
     * Reverse of checkActionsForComplianceCriteria: reads the "is…" boolean getters and the "get…"
     * String getter and writes their values as actions into crit. Getters must return primitive
     * boolean or String, or they are ignored. isContainerAvailable is unboxed for most
     * methods scanned, so null throws NullPointerException.
     */
    protected void appendActionsForComplianceCritera(String name, ComplianceCriteria crit, Boolean isContainerAvailable) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String getterMethodActionDisallowEas          = BOOLEAN_GETTER_PREFIX + name + ACTION_DISALLOW_EAS;
        String getterMethodActionDisallowNac          = BOOLEAN_GETTER_PREFIX + name + ACTION_DISALLOW_NAC;
        String getterMethodActionDisallowSME          = BOOLEAN_GETTER_PREFIX + name + ACTION_DISALLOW_SME;
        String getterMethodActionSendAdminMail        = BOOLEAN_GETTER_PREFIX + name + ACTION_SEND_ADMIN_MAIL;
        String getterMethodActionTransfertaskbundle   = GETTER_PREFIX + name + ACTION_TRANSFER_TASKBUNDLE;

        // Same single pass over the subclass's own methods as in
        // checkActionsForComplianceCriteria, invoking each getter whose name matches.
        Method[] methods = getClass().getDeclaredMethods();
        boolean value;
        
        for (int i = 0; i < methods.length; i++) {
            // A matching getter that takes parameters is skipped; one whose return type is not
            // primitive boolean is skipped by the check inside.
            if (methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowEas) && methods[i].getParameterTypes().length == 0) {
                if (methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {                   
                    // invoke boxes the primitive result, hence the cast to Boolean before it is
                    // unboxed into value.
                    value = (Boolean) methods[i].invoke(this);
                    // The entity's setComplianceViolationAction updates the action with this key
                    // if present or adds one linked back to crit, so repeated saves do not
                    // duplicate actions.
                    crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_eas_traffic, BooleanParser.parseStringNumber(value));
                }
            }
            else if (methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowNac) && methods[i].getParameterTypes().length == 0) {               
                if (methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
                    value = (Boolean) methods[i].invoke(this);
                    crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_network_access, BooleanParser.parseStringNumber(value));
                }
            }
            else if (isContainerAvailable
                    && methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowSME) && methods[i].getParameterTypes().length == 0
                    && methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
                // The document access action is written only when a container is available;
                // otherwise any stored action of that kind is left as it was.
                value = (Boolean) methods[i].invoke(this);
                crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_document_access, BooleanParser.parseStringNumber(value));
            }
            else if (methods[i].getName().equalsIgnoreCase(getterMethodActionSendAdminMail) && methods[i].getParameterTypes().length == 0) {
                if (methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
                    value = (Boolean) methods[i].invoke(this);
                    crit.setComplianceViolationAction(ComplianceCriteriaAction.email_admin, BooleanParser.parseStringNumber(value));
                }
            }
            else if (methods[i].getName().equalsIgnoreCase(getterMethodActionTransfertaskbundle) && methods[i].getParameterTypes().length == 0) {
                if (methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_STRING)) {
                    String valueStr = (String) methods[i].invoke(this);

                    // A missing task bundle is stored as the "---" placeholder rather than as null
                    // or empty text.
                    if (valueStr == null || valueStr.isEmpty()) {
                        valueStr = "---";
                    }
                    crit.setComplianceViolationAction(ComplianceCriteriaAction.transfer_taskbundle, valueStr);
                }
            }
        }
    }

    /**
     * Returns the parsed value of the first disallow_network_access action in the set, or false if
     * there is none; the set must not be null. The other boolean checkX methods below work the
     * same way for their own action key.
     */
    protected boolean checkDisallowNac(final Set<ComplianceViolationAction> actionList) {
        boolean value = false;
        for (final ComplianceViolationAction action: actionList) {
            if (ComplianceCriteriaAction.disallow_network_access.equals(action.getActionKey())) {
                value = BooleanParser.isValueTrue(action.getValue());
                break;
            }   
        }

        return value;
    }

    protected boolean checkDisallowDocs(final Set<ComplianceViolationAction> actionList) {
        boolean value = false;
        for (final ComplianceViolationAction action: actionList) {
            if (ComplianceCriteriaAction.disallow_document_access.equals(action.getActionKey())) {
                value = BooleanParser.isValueTrue(action.getValue());
                break;
            }   
        }

        return value;
    }

    protected boolean checkDisallowEasTraffic(final Set<ComplianceViolationAction> actionList) {
        boolean value = false;
        for (final ComplianceViolationAction action: actionList) {
            if (ComplianceCriteriaAction.disallow_eas_traffic.equals(action.getActionKey())) {
                value = BooleanParser.isValueTrue(action.getValue());
                break;
            }   
        }

        return value;
    }

    protected boolean checkSendAdminMail(final Set<ComplianceViolationAction> actionList) {
        boolean value = false;
        for (final ComplianceViolationAction action: actionList) {
            if (ComplianceCriteriaAction.email_admin.equals(action.getActionKey())) {
                value = BooleanParser.isValueTrue(action.getValue());
                break;
            }   
        }

        return value;
    }

    /**
     * Unlike the boolean checks, this returns the raw stored value, which may itself be null, and
     * "---" only when no transfer action is present.
     */
    protected String checkTransferTaskbundle(final Set<ComplianceViolationAction> actionList) {
        String value = "---";
        for (final ComplianceViolationAction action: actionList) {
            if (ComplianceCriteriaAction.transfer_taskbundle.equals(action.getActionKey())) {
                value = action.getValue();
                break;
            }   
        }

        return value;
    }
    /**
     * Returns a new array one longer than crits with crit last, leaving crits unchanged; for two
     * existing criteria the result has three, with crit at index 2. crits must not be null.
     */
    protected ComplianceCriteria[] appendCriteria(final ComplianceCriteria crit, final ComplianceCriteria[] crits) {
        final ComplianceCriteria[] tmp = new ComplianceCriteria[crits.length + 1];
        System.arraycopy(crits, 0, tmp, 0, crits.length);
        tmp[tmp.length -1] = crit;
        return tmp;
    }

    protected void appendDisallowNacAction(final ComplianceCriteria crit, boolean value) {
        // Both branches equal BooleanParser.parseStringNumber(value); the same holds for the other
        // boolean append helpers below.
        apppendComplianceViolationAction(crit,
                (value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)),
                ComplianceCriteriaAction.disallow_network_access);
    }

    protected void appendDisallowSMEAction(final ComplianceCriteria crit, boolean value) {
        apppendComplianceViolationAction(crit,
                (value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)),
                ComplianceCriteriaAction.disallow_document_access);
    }

    protected void appendDisallowEasAction(final ComplianceCriteria crit, boolean value) {
        apppendComplianceViolationAction(crit,
                (value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)),
                ComplianceCriteriaAction.disallow_eas_traffic);
    }

    protected void appendSendAdminMailAction(final ComplianceCriteria crit, boolean value) {
        apppendComplianceViolationAction(crit,
                (value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)),
                ComplianceCriteriaAction.email_admin);
    }

    /**
     * The value is stored as given, so a null here becomes a null action value rather than the
     * "---" placeholder.
     */
    protected void appendTransferTaskbundleAction(final ComplianceCriteria crit, String value) {
        apppendComplianceViolationAction(crit,
                value,
                ComplianceCriteriaAction.transfer_taskbundle);
    }

    /**
     * Inserts or updates: only the first entry with the same key gets the new value, otherwise an
     * entry is added. A null action set on crit is replaced by a new set.
     */
    protected void apppendComplianceViolationAction(final ComplianceCriteria crit, final String value, final ComplianceCriteriaAction action) {

        boolean foundAction = false;

        Set<ComplianceViolationAction> actions = crit.getComplianceViolationActions();

        if (actions != null) {
            for (ComplianceViolationAction tmpAction: actions) {
                // action is the receiver of equals, so an entry whose key is null is simply not
                // matched.
                if (action.equals(tmpAction.getActionKey())) {
                    tmpAction.setValue(value);
                    foundAction = true;
                    break;
                }
            }
        }
        else {
            actions = new HashSet<ComplianceViolationAction>();
        }

        if (!foundAction) {
            // A new action is created only when no entry with this key exists, so calling this
            // twice with the same key updates instead of adding a second entry.
            ComplianceViolationAction cva = new ComplianceViolationAction();
            cva.setActionKey(action);
            cva.setValue(value);

            actions.add(cva);

        }

        // Needed at least when the set was created above, since crit does not hold it yet.
        crit.setComplianceViolationActions(actions);
    }

    public ComplianceCriteriaType getAppListMode() {
        return appListMode;
    }
    public void setAppListMode(ComplianceCriteriaType appListMode) {
        this.appListMode = appListMode;
    }
    public boolean isAppListActionDisallowEas() {
        return appListActionDisallowEas;
    }
    public void setAppListActionDisallowEas(boolean appListActionDisallowEas) {
        this.appListActionDisallowEas = appListActionDisallowEas;
    }
    public boolean isAppListActionSendAdminMail() {
        return appListActionSendAdminMail;
    }
    public void setAppListActionSendAdminMail(boolean appListActionSendAdminMail) {
        this.appListActionSendAdminMail = appListActionSendAdminMail;
    }
    public String getAppListActionTransferTaskbundle() {
        return appListActionTransferTaskbundle;
    }
    public void setAppListActionTransferTaskbundle(
            String appListActionTransferTaskbundle) {
        this.appListActionTransferTaskbundle = appListActionTransferTaskbundle;
    }
    public boolean isAppListActionDisallowNac() {
        return appListActionDisallowNac;
    }
    public void setAppListActionDisallowNac(boolean appListActionDisallowNac) {
        this.appListActionDisallowNac = appListActionDisallowNac;
    }
    public boolean isAppListActionDisallowSME() {
        return appListActionDisallowSME;
    }
    public void setAppListActionDisallowSME(boolean appListActionDisallowSME) {
        this.appListActionDisallowSME = appListActionDisallowSME;
    }

    /**
     * The app reputation the appList criterion refers to; null until set.
     */
    public AppReputation getAppList() {
        return appList;
    }

    public void setAppList(AppReputation appList) {
        this.appList = appList;
    }
}
