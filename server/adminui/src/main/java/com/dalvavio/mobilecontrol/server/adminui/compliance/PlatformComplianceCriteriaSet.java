/*
 * Converts between a platform's compliance settings, held as properties on a concrete subclass,
 * and ComplianceCriteria objects that carry a list of ComplianceViolationAction entries with
 * string values. In the read direction, checkActionsForComplianceCriteria pulls each action's
 * value out of a list through the check* helpers and pushes it into subclass setters found by
 * reflection. In the write direction, appendActionsForComplianceCritera reads matching subclass
 * getters and stores their values on a criteria. The append*Action helpers update or add one
 * action directly, and appendCriteria grows a criteria array. The reflective path only works when
 * property accessors follow the pattern prefix + criteria name + action suffix.
 */
package com.dalvavio.mobilecontrol.server.adminui.compliance;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class PlatformComplianceCriteriaSet {
	/**
	 * Compared with Class.getName() of a parameter or return type; "boolean" is the name of the
	 * primitive type only, so accessors using the Boolean wrapper are never matched.
	 */
	protected static final String TYPE_NAME_BOOLEAN = "boolean";
	protected static final String TYPE_NAME_STRING = "java.lang.String";	
	/**
	 * Suffixes appended after the criteria name: with criteriaName "AppList" the EAS setter sought
	 * is "setAppListActionDisallowEas".
	 */
	protected static final String ACTION_DISALLOW_EAS = "ActionDisallowEas";
	protected static final String ACTION_DISALLOW_NAC = "ActionDisallowNac";
	protected static final String ACTION_DISALLOW_SME = "ActionDisallowSME";
	protected static final String ACTION_SEND_ADMIN_MAIL = "ActionSendAdminMail";
	protected static final String ACTION_TRANSFER_TASKBUNDLE = "ActionTransferTaskbundle";	
	protected static final String GETTER_PREFIX = "get";
	protected static final String BOOLEAN_GETTER_PREFIX = "is";
	protected static final String SETTER_PREFIX = "set";
	/**
	 * Mode used until setAppListMode replaces it.
	 */
	protected ComplianceCriteriaType appListMode = ComplianceCriteriaType.general_blacklisted_apps;
	protected AppReputation appList;
	protected boolean appListActionDisallowEas;
	protected boolean appListActionDisallowNac;
	protected boolean appListActionDisallowSME;
	protected boolean appListActionSendAdminMail;
	/**
	 * "---" is the placeholder for no task bundle; checkTransferTaskbundle returns it when no
	 * transfer action exists, and appendActionsForComplianceCritera writes it for a null or empty
	 * getter value.
	 */
	protected String appListActionTransferTaskbundle = "---";
	
	/**
	 * Implemented by each concrete subclass; the reflective helpers below look up accessors only
	 * on that concrete class.
	 */
	public abstract void saveCriterias(ComplianceCriteriaSet cs, Boolean isAdvancedLicenseAvailable) throws Exception;
	public abstract void initCriteria(ComplianceCriteria crit) throws Exception; 

	// Looks up the subclass's "set<criteriaName>Action..." setters by name and fills them from the given actions.
	protected void checkActionsForComplianceCriteria(String criteriaName, List<ComplianceViolationAction> actions) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Names are compared with equalsIgnoreCase, so a setter spelled
		// "setAppListActionDisallowEAS" still matches.
		String setterMethodActionDisallowEas = SETTER_PREFIX + criteriaName + ACTION_DISALLOW_EAS; 
		String setterMethodActionDisallowNac = SETTER_PREFIX + criteriaName + ACTION_DISALLOW_NAC; 
		String setterMethodActionDisallowSME = SETTER_PREFIX + criteriaName + ACTION_DISALLOW_SME; 
		String setterMethodActionSendAdminMail = SETTER_PREFIX + criteriaName + ACTION_SEND_ADMIN_MAIL; 
		String setterMethodActionTransferTaskbundle = SETTER_PREFIX + criteriaName + ACTION_TRANSFER_TASKBUNDLE;		
		// getDeclaredMethods returns only methods declared on the runtime class, not inherited
		// ones. Because this class is abstract, matching setters must be declared on the concrete
		// subclass.
		Method[] methods = getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) { //NOSONAR
			// Each method is tested against the five names in turn. A setter qualifies only with
			// exactly one parameter of the expected type, so overloads taking other types are
			// skipped without error.
			if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowEas) 
					&& methods[i].getParameterTypes().length == 1
					&& methods[i].getParameterTypes()[0].getName().equals(TYPE_NAME_BOOLEAN)) {
				// Receives false when the list has no EAS action, so the property is reset rather
				// than left at its previous value.
				methods[i].invoke(this, checkDisallowEasTraffic(actions));
			} else if (methods[i].getName().equalsIgnoreCase(setterMethodActionSendAdminMail)
					&& methods[i].getParameterTypes().length == 1
					&& methods[i].getParameterTypes()[0].getName().equals(TYPE_NAME_BOOLEAN)) {
				methods[i].invoke(this, checkSendAdminMail(actions));
			} else if (methods[i].getName().equalsIgnoreCase(setterMethodActionTransferTaskbundle)
					&& methods[i].getParameterTypes().length == 1
					&& methods[i].getParameterTypes()[0].getName().equals(TYPE_NAME_STRING)) {
				methods[i].invoke(this, checkTransferTaskbundle(actions));
			} else if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowNac) 
					&& methods[i].getParameterTypes().length == 1
					&& methods[i].getParameterTypes()[0].getName().equals(TYPE_NAME_BOOLEAN)) {
				methods[i].invoke(this, checkDisallowNac(actions));
			} else if (methods[i].getName().equalsIgnoreCase(setterMethodActionDisallowSME) 
					&& methods[i].getParameterTypes().length == 1
					&& methods[i].getParameterTypes()[0].getName().equals(TYPE_NAME_BOOLEAN)) {
				// The SME setter is filled from the document-access action via checkDisallowDocs.
				methods[i].invoke(this, checkDisallowDocs(actions));				
			}
		}
	}
	
	// Reads the subclass's "is/get<criteriaName>Action..." getters by name and writes their values as violation actions.
	protected void appendActionsForComplianceCritera(String criteriaName, ComplianceCriteria crit, Boolean isAdvancedLicenseAvailable) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The four boolean getters use "is" and the task bundle getter uses "get"; for "AppList"
		// that gives "isAppListActionDisallowNac" and "getAppListActionTransferTaskbundle".
		String getterMethodActionDisallowEas = BOOLEAN_GETTER_PREFIX + criteriaName + ACTION_DISALLOW_EAS; 
		String getterMethodActionDisallowNac = BOOLEAN_GETTER_PREFIX + criteriaName + ACTION_DISALLOW_NAC; 
		String getterMethodActionDisallowSME = BOOLEAN_GETTER_PREFIX + criteriaName + ACTION_DISALLOW_SME; 
		String getterMethodActionSendAdminMail = BOOLEAN_GETTER_PREFIX + criteriaName + ACTION_SEND_ADMIN_MAIL; 
		String getterMethodActionTransfertaskbundle = GETTER_PREFIX + criteriaName + ACTION_TRANSFER_TASKBUNDLE; 
		boolean value;
		// As in checkActionsForComplianceCriteria, only getters declared on the concrete subclass
		// are found.
		Method[] methods = getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) { //NOSONAR
			if (methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowEas) 
					&& methods[i].getParameterTypes().length == 0
					&& methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
				// invoke boxes the primitive return value, and the cast unboxes it.
				// BooleanParser.parseStringNumber then turns it into the string form that the
				// criteria stores for action values.
				value = (Boolean) methods[i].invoke(this);
				crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_eas_traffic, BooleanParser.parseStringNumber(value));				
			}
			if (methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowNac) 
					&& methods[i].getParameterTypes().length == 0
					&& methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
				value = (Boolean) methods[i].invoke(this);
				crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_network_access, BooleanParser.parseStringNumber(value));				
			}
			// The document-access action is written only when isAdvancedLicenseAvailable is true.
			// A null flag throws NullPointerException on unboxing here as soon as the subclass
			// declares any method. When the flag is false, the else-if branches below still run,
			// so the admin mail and task bundle actions are written regardless of licence.
			if (isAdvancedLicenseAvailable && methods[i].getName().equalsIgnoreCase(getterMethodActionDisallowSME) 
					&& methods[i].getParameterTypes().length == 0
					&& methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
				value = (Boolean) methods[i].invoke(this);
				crit.setComplianceViolationAction(ComplianceCriteriaAction.disallow_document_access, BooleanParser.parseStringNumber(value));				
			} else if (methods[i].getName().equalsIgnoreCase(getterMethodActionSendAdminMail)
					&& methods[i].getParameterTypes().length == 0
					&& methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_BOOLEAN)) {
				value = (Boolean) methods[i].invoke(this);
				crit.setComplianceViolationAction(ComplianceCriteriaAction.email_admin, BooleanParser.parseStringNumber(value));			
			} else if (methods[i].getName().equalsIgnoreCase(getterMethodActionTransfertaskbundle)
					&& methods[i].getParameterTypes().length == 0
					&& methods[i].getReturnType().getName().equalsIgnoreCase(TYPE_NAME_STRING)) {
				String actionValue = (String) methods[i].invoke(this);
				// A null or empty bundle becomes "---", so this path never stores an empty
				// transfer value.
				if (actionValue == null || actionValue.isEmpty()) { //NOSONAR
					actionValue = "---";
				}
				crit.setComplianceViolationAction(ComplianceCriteriaAction.transfer_taskbundle, actionValue);
			}
		}
	}
	
	/**
	 * Each check* helper uses the first action whose key matches and ignores later duplicates.
	 * Absent keys yield false, or "---" for the task bundle. The list must be non-null, since the
	 * for-each loop throws NullPointerException on null.
	 */
	protected boolean checkDisallowNac(List<ComplianceViolationAction> actions) {
		boolean value = false;
		for (ComplianceViolationAction action : actions) {
			if (ComplianceCriteriaAction.disallow_network_access.equals(action.getActionKey())) {
				// BooleanParser.isValueTrue decides how the stored string maps to true.
				value = BooleanParser.isValueTrue(action.getValue());
				break;
			}
		}
		return value;
	}

	/**
	 * Reads the document-access action, which feeds the subclass's SME setters.
	 */
	protected boolean checkDisallowDocs(List<ComplianceViolationAction> actions) {
		boolean value = false;
		for (ComplianceViolationAction action : actions) {
			if (ComplianceCriteriaAction.disallow_document_access.equals(action.getActionKey())) {
				value = BooleanParser.isValueTrue(action.getValue());
				break;
			}
		}
		return value;
	}
	
	/**
	 * Same first-match lookup for the EAS traffic action.
	 */
	protected boolean checkDisallowEasTraffic(List<ComplianceViolationAction> actions) {
		boolean value = false;
		for (ComplianceViolationAction action : actions) {
			if (ComplianceCriteriaAction.disallow_eas_traffic.equals(action.getActionKey())) {
				value = BooleanParser.isValueTrue(action.getValue());
				break;
			}
		}
		return value;
	}
	
	/**
	 * Same first-match lookup for the admin e-mail action.
	 */
	protected boolean checkSendAdminMail(List<ComplianceViolationAction> actions) {
		boolean value = false;
		for (ComplianceViolationAction action : actions) {
			if (ComplianceCriteriaAction.email_admin.equals(action.getActionKey())) {
				value = BooleanParser.isValueTrue(action.getValue());
				break;
			}
		}
		return value;
	}	
	
	protected String checkTransferTaskbundle(List<ComplianceViolationAction> actions) {
		String value = "---";
		for (ComplianceViolationAction action : actions) {
			if (ComplianceCriteriaAction.transfer_taskbundle.equals(action.getActionKey())) {
				// The stored value is returned as is, so it may be null or empty; "---" is only
				// the result when no transfer action exists at all.
				value = action.getValue();
				break;
			}
		}
		return value;
	}	
	
	protected ComplianceCriteria[] appendCriteria(ComplianceCriteria crit, ComplianceCriteria[] crits) {
		ComplianceCriteria[] tmp;
		// Builds a new array one slot longer; the input array is left unchanged and must be
		// non-null. For example, crits of length 2 gives tmp of length 3 with crit at index 2.
		tmp = new ComplianceCriteria[crits.length + 1];
		System.arraycopy(crits, 0, tmp, 0, crits.length);
		tmp[tmp.length - 1] = crit;
		return tmp;
	}
	
	/**
	 * Each append*Action helper overwrites the value of the first action with its key, or adds a
	 * new action when none exists. Later duplicates are left untouched.
	 */
	protected void appendDisallowNacAction(ComplianceCriteria crit, boolean value) {
		boolean foundDisallowNacAction = false;
		List<ComplianceViolationAction> actions = crit.getComplianceViolationActions();
		if (actions != null && !actions.isEmpty()) {
			for (ComplianceViolationAction action : actions) {
				if (ComplianceCriteriaAction.disallow_network_access.equals(action.getActionKey())) {
					// Both ternary branches equal BooleanParser.parseStringNumber(value); the flag
					// is stored in the same string form that the reflective path writes.
					action.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
					foundDisallowNacAction = true;
					break;
				}
			}
		}
		if (!foundDisallowNacAction) {
			// A null list is replaced by a new ArrayList. An empty list skips the search above and
			// gets the new action appended.
			if (actions == null) {
				actions = new ArrayList<ComplianceViolationAction>();
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_network_access);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			} else {
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_network_access);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			}
		}
		// Writing the list back is what attaches a newly created list to crit; for an existing
		// list it stores the same reference.
		crit.setComplianceViolationActions(actions);
	}

	/**
	 * Writes the document-access action unconditionally, unlike appendActionsForComplianceCritera,
	 * which skips it without an advanced licence.
	 */
	protected void appendDisallowSMEAction(ComplianceCriteria crit, boolean value) {
		boolean foundDisallowSMEAction = false;
		List<ComplianceViolationAction> actions = crit.getComplianceViolationActions();
		if (actions != null && !actions.isEmpty()) {
			for (ComplianceViolationAction action : actions) {
				if (ComplianceCriteriaAction.disallow_document_access.equals(action.getActionKey())) {
					action.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
					foundDisallowSMEAction = true;
					break;
				}
			}
		}
		if (!foundDisallowSMEAction) {
			if (actions == null) {
				actions = new ArrayList<>();
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_document_access);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			} else {
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_document_access);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			}
		}
		crit.setComplianceViolationActions(actions);
	}
	
	/**
	 * Same update-or-add logic for the EAS traffic action.
	 */
	protected void appendDisallowEasAction(ComplianceCriteria crit, boolean value) {
		boolean foundDisallowEasAction = false;
		List<ComplianceViolationAction> actions = crit.getComplianceViolationActions();
		if (actions != null && !actions.isEmpty()) {
			for (ComplianceViolationAction action : actions) {
				if (ComplianceCriteriaAction.disallow_eas_traffic.equals(action.getActionKey())) {
					action.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
					foundDisallowEasAction = true;
					break;
				}
			}
		}
		if (!foundDisallowEasAction) {
			if (actions == null) {
				actions = new ArrayList<>();
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_eas_traffic);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			} else {
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.disallow_eas_traffic);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			}
		}
		crit.setComplianceViolationActions(actions);
	}
	
	/**
	 * Same update-or-add logic for the admin e-mail action.
	 */
	protected void appendSendAdminMailAction(ComplianceCriteria crit, boolean value) {
		boolean foundSendAdminMailAction = false;
		List<ComplianceViolationAction> actions = crit.getComplianceViolationActions();
		if (actions != null && !actions.isEmpty()) {
			for (ComplianceViolationAction action : actions) {
				if (ComplianceCriteriaAction.email_admin.equals(action.getActionKey())) {
					action.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
					foundSendAdminMailAction = true;
					break;
				}
			}
		}
		if (!foundSendAdminMailAction) {
			if (actions == null) {
				actions = new ArrayList<>();
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.email_admin);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			} else {
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.email_admin);
				cva.setValue((value ? BooleanParser.parseStringNumber(true) : BooleanParser.parseStringNumber(false)));
				actions.add(cva);
			}
		}
		crit.setComplianceViolationActions(actions);
	}	

	/**
	 * The value is stored exactly as passed, with no "---" substitution, so null or empty strings
	 * reach the criteria unchanged.
	 */
	protected void appendTransferTaskbundleAction(ComplianceCriteria crit, String value) {
		boolean foundTransferTaskbundleAction = false;
		List<ComplianceViolationAction> actions = crit.getComplianceViolationActions();
		if (actions != null && !actions.isEmpty()) {
			for (ComplianceViolationAction action : actions) {
				if (ComplianceCriteriaAction.transfer_taskbundle.equals(action.getActionKey())) {
					action.setValue(value);
					foundTransferTaskbundleAction = true;
					break;
				}
			}
		}
		if (!foundTransferTaskbundleAction) {
			if (actions == null) {
				actions = new ArrayList<>();
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.transfer_taskbundle);
				cva.setValue(value);
				actions.add(cva);
			} else {
				ComplianceViolationAction cva = new ComplianceViolationAction();
				cva.setActionKey(ComplianceCriteriaAction.transfer_taskbundle);
				cva.setValue(value);
				actions.add(cva);
			}
		}
		crit.setComplianceViolationActions(actions);
	}	
	
	/**
	 * The appList accessors below have the names the reflective helpers build for criteriaName
	 * "AppList". Because they are declared in this class, getDeclaredMethods in those helpers
	 * returns them only if a concrete subclass redeclares them.
	 */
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

	public void setAppListActionTransferTaskbundle(String appListActionTransferTaskbundle) {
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

	public AppReputation getAppList() {
		return appList;
	}

	/**
	 * Only the reference is stored; later changes to the AppReputation object are visible through
	 * getAppList.
	 */
	public void setAppList(AppReputation appList) {
		this.appList = appList;
	}
}
