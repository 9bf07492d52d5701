/*
 * Builds the JSF/PrimeFaces component tree that shows and edits an app's managed configuration
 * from its restrictions schema, and seeds the value maps those components are bound to.
 * generateComponentsForUI walks the schema's top-level restrictions and hands each one, by type,
 * to a row builder. Each builder derives a unique escaped key from the restriction key and a
 * running counter, records it in the key maps, binds its input through EL to
 * androidForWorkAppModelManager, and stores the saved value or the schema default. Bundles spread
 * their children into the same grid. Bundle arrays become a paginated table of Bundle rows, and
 * createDialog later builds their edit dialog from the original-to-escaped key map that
 * createRowForTypeBundleArray filled. createDefaultBundle builds a blank Bundle for a new table
 * row.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw;

import com.google.api.services.androidenterprise.model.AppRestrictionsSchema;
import com.google.api.services.androidenterprise.model.AppRestrictionsSchemaRestriction;
import com.google.api.services.androidenterprise.model.ManagedConfiguration;
import com.google.api.services.androidenterprise.model.ManagedProperty;
import com.google.api.services.androidenterprise.model.ManagedPropertyBundle;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIMessage;
import javax.faces.component.UIOutput;
import javax.faces.component.UIPanel;
import javax.faces.component.UISelectBoolean;
import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectMany;
import javax.faces.component.UISelectOne;
import javax.faces.component.html.HtmlMessage;
import javax.faces.component.html.HtmlOutputText;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.component.column.Column;
import org.primefaces.component.commandlink.CommandLink;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.dialog.Dialog;
import org.primefaces.component.fieldset.Fieldset;
import org.primefaces.component.inputtext.InputText;
import org.primefaces.component.outputlabel.OutputLabel;
import org.primefaces.component.overlaypanel.OverlayPanel;
import org.primefaces.component.panelgrid.PanelGrid;
import org.primefaces.component.row.Row;
import org.primefaces.component.selectbooleancheckbox.SelectBooleanCheckbox;
import org.primefaces.component.selectmanycheckbox.SelectManyCheckbox;
import org.primefaces.component.selectonemenu.SelectOneMenu;
import org.primefaces.component.tooltip.Tooltip;

/**
 * Keeps per-call state in its fields (the caller's maps, the saved configuration, the key
 * counter); each call to generateComponentsForUI overwrites these fields and restarts the counter.
 */
public class AFWUIAppRestrictionsGenerator {
	
	private static final Logger LOGGER = Logger.getLogger(AFWUIAppRestrictionsGenerator.class);

	/**
	 * Compared against AppRestrictionsSchemaRestriction.getRestrictionType(). A type matching none
	 * of them is logged and skipped by generateComponentsForUI and createRowForTypeBundle, and
	 * produces no row in createDialog.
	 */
	public static final String APP_RESTRICTIONS_TYPE_STRING = "string";
    public static final String APP_RESTRICTIONS_TYPE_MULTISELECT = "multiselect";
    public static final String APP_RESTRICTIONS_TYPE_INTEGER = "integer";
    public static final String APP_RESTRICTIONS_TYPE_HIDDEN = "hidden";
    public static final String APP_RESTRICTIONS_TYPE_CHOICE = "choice";
    public static final String APP_RESTRICTIONS_TYPE_BOOL = "bool";
    public static final String APP_RESTRICTIONS_TYPE_BUNDLE = "bundle";
    public static final String APP_RESTRICTIONS_TYPE_BUNDLE_ARRAY = "bundleArray";
    
    /**
     * Every main-view input id is this prefix plus the escaped key, and the label id adds
     * UI_COMPONENTS_SUFFIX_LABEL. The tooltip's for and the message's for point at these ids, so
     * all of them must be built from the same escaped key.
     */
    private static final String UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION = "appRestriction_";
    private static final String UI_COMPONENTS_SUFFIX_LABEL = "_label";
    /**
     * Attribute name under which each input's value expression is registered.
     */
    private static final String UI_COMPONENTS_VALUE = "value";
    
    /**
     * Set by generateComponentsForUI and createDialog. createValueExpression,
     * createMethodExpression and the integer converter all read it, so it must be set before any
     * row builder runs.
     */
    protected FacesContext facesContext;
    /**
     * The caller's value maps, held by reference, so every put made by a row builder is visible to
     * the caller. Entries are keyed by the escaped key. The inputs' EL points at bean properties
     * with the same names on androidForWorkAppModelManager.
     */
    protected Map<String, String> appRestrictionsString;
    /**
     * Hidden values have no component. They are keyed by the original restriction key, or by
     * bundle key plus child key for hidden children of a bundle.
     */
    protected Map<String, String> appRestrictionsHidden;
    protected Map<String, String> appRestrictionsChoice;
    protected Map<String, Boolean> appRestrictionsBoolean;
    protected Map<String, Integer> appRestrictionsInteger;
    protected Map<String, String[]> appRestrictionsStringCollection;
    /**
     * Keyed by the escaped bundle-array key. The EL in this class reads each entry's mapBundles as
     * the table rows and its showDialog as the dialog's visibility.
     */
    protected Map<String, AppRestrictionBundles> appRestrictionsBundleArray;
    /**
     * Links a bundle child's joined key to its bundle's key in two forms: original
     * bundleKey+childKey to bundleKey, and escaped bundle key + escaped child key to escaped
     * bundle key. Hidden children get only the original form.
     */
    protected Map<String, String> mapRestKeyToBundleKey;
    /**
     * Saved configuration used to prefill values; getManagedPropertyByKey searches it.
     */
    protected ManagedConfiguration appRestrictionsConfiguration;
    
    /** maps the escaped keys used for the UI components to the original restriction keys and back */
    protected Map<String,String> mapEscapedKeyToOriginalKey;
    /**
     * Filled by createRowForTypeBundleArray for bundle arrays and their children.
     * createAppRestrictionBundle and the dialog row builders look up escaped keys here by the
     * child's original key.
     */
    protected Map<String,String> originalKeyToEscapedKey;
    
    /** counter for generating a unique key for ui components */
    protected int keyIncrementer;

	/**
	 * Main-view entry point. It stores the caller's maps and the configuration in fields and
	 * resets the counter to 0. It returns a collapsed, toggleable Fieldset holding one PanelGrid
	 * whose rows follow the schema's restriction order. A hidden restriction adds only data, a
	 * bundle adds one row per visible child, and a bundle array adds one row containing a table.
	 */
	public Fieldset generateComponentsForUI(AppRestrictionsSchema appRestrictions, Map<String, String> appRestrictionsString, 
    		Map<String, String> appRestrictionsHidden, Map<String, String> appRestrictionsChoice,
    		Map<String, Boolean> appRestrictionsBoolean, Map<String, Integer> appRestrictionsInteger, 
    		Map<String, String[]> appRestrictionsStringCollection, ManagedConfiguration managedConfiguraiton, 
    		Map<String, AppRestrictionBundles> appRestrictionsBundleArray, Map<String, String> mapRestKeyToBundleKey,
    		FacesContext facesContext, Map<String, String> mapEscapedKeyToOriginalKey, Map<String, String> originalKeyToEscapedKey) {
		
		this.facesContext = facesContext;
		this.appRestrictionsString = appRestrictionsString;
		this.appRestrictionsHidden = appRestrictionsHidden;
		this.appRestrictionsChoice = appRestrictionsChoice;
		this.appRestrictionsBoolean = appRestrictionsBoolean;
		this.appRestrictionsInteger = appRestrictionsInteger;
		this.appRestrictionsStringCollection = appRestrictionsStringCollection;
		this.appRestrictionsBundleArray = appRestrictionsBundleArray;
		this.mapRestKeyToBundleKey = mapRestKeyToBundleKey;
		this.appRestrictionsConfiguration = managedConfiguraiton;
		this.mapEscapedKeyToOriginalKey = mapEscapedKeyToOriginalKey;
		this.originalKeyToEscapedKey = originalKeyToEscapedKey;
		// Restarting at 0 means the same schema yields the same sequence of counter suffixes on
		// every call. The caller's maps are not cleared here.
		this.keyIncrementer = 0;
		
		LOGGER.debug("generating UI components for " + appRestrictions);
		
		// This flag decides, for every row, whether saved properties are consulted at all. With no
		// configuration, or an empty one, every row gets its schema default.
		boolean settingsAlreadySet = false;
		if (managedConfiguraiton != null && !managedConfiguraiton.isEmpty()) {
			settingsAlreadySet = true;
		} 

		Fieldset fieldSet = new Fieldset();
		fieldSet.setLegend(Utilities.getLocalizedMessage("appl_software_afw_appRestrictions"));
		fieldSet.setToggleable(true);
		// The fieldset starts collapsed and the user toggles it open to see the restrictions.
		fieldSet.setCollapsed(true);
		fieldSet.setStyle("display: inline-block;vertical-align:top;margin-bottom:10px;");

		PanelGrid panelGrid = new PanelGrid();
		panelGrid.setStyle("table-layout: auto");
		panelGrid.setColumnClasses("column_align_left_top, column_align_left");
		panelGrid.setStyleClass("profilecontentpanelgrid");
		panelGrid.setId("appRestrictionsPanelgrid");

		// Rows are collected first and attached with one addAll, in schema order.
		List<UIComponent> componentsToAdd = new ArrayList<>();
		for (AppRestrictionsSchemaRestriction appRestriction : appRestrictions.getRestrictions()) {

			if (APP_RESTRICTIONS_TYPE_BOOL.equals(appRestriction.getRestrictionType())) {
				// Top-level rows pass null for both keys. Each builder then generates its own
				// escaped key and reads saved values from top-level properties.
				componentsToAdd.add(createRowForTypeBool(appRestriction, settingsAlreadySet, null, null));
			} else if (APP_RESTRICTIONS_TYPE_CHOICE.equals(appRestriction.getRestrictionType())) {
				componentsToAdd.add(createRowForTypeChoice(appRestriction, settingsAlreadySet, null, null));
			} else if (APP_RESTRICTIONS_TYPE_INTEGER.equals(appRestriction.getRestrictionType())) {
				componentsToAdd.add(createRowForTypeInteger(appRestriction, settingsAlreadySet, null, null));
			} else if (APP_RESTRICTIONS_TYPE_MULTISELECT.equals(appRestriction.getRestrictionType())) {
				componentsToAdd.add(createRowForTypeMultiSelect(appRestriction, settingsAlreadySet, null, null));
			} else if (APP_RESTRICTIONS_TYPE_STRING.equals(appRestriction.getRestrictionType())) {
				componentsToAdd.add(createRowForTypeString(appRestriction, settingsAlreadySet, null, null));
			} else if (APP_RESTRICTIONS_TYPE_HIDDEN.equals(appRestriction.getRestrictionType())) {
				// A null prefix stores a top-level hidden value under its plain original key and
				// looks it up among top-level properties.
				setDataForTypeHidden(appRestriction, settingsAlreadySet, null);
			} else if (APP_RESTRICTIONS_TYPE_BUNDLE.equals(appRestriction.getRestrictionType())) {
				// addAll is used because a bundle contributes one row per non-hidden child and no
				// row for itself. A bundle with no children contributes nothing.
				componentsToAdd.addAll(createRowForTypeBundle(appRestriction, settingsAlreadySet));
			} else if (APP_RESTRICTIONS_TYPE_BUNDLE_ARRAY.equals(appRestriction.getRestrictionType())) {
				// A bundle array contributes a single row: its label, plus a table column only
				// when it has nested restrictions.
				componentsToAdd.add(createRowForTypeBundleArray(appRestriction));
			} else {
				LOGGER.warn("could not parse unknown app restriction with type " + appRestriction.getRestrictionType());
			}
		}

		panelGrid.getChildren().addAll(componentsToAdd);
		fieldSet.getChildren().add(panelGrid);

		return fieldSet;
	}

    /**
     * Stores a hidden restriction's value without building any component. With a prefix, the key
     * becomes prefix plus child key; for example, bundle "b" and child "h" give "bh", and the
     * saved value is looked up inside property "b"'s bundle. The key maps to itself in
     * mapEscapedKeyToOriginalKey because no escaping or counter is applied.
     */
    protected void setDataForTypeHidden(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet, String prefixKey) {
    	String restrictionKey = appRestriction.getKey();
    	if (StringUtils.isNotEmpty(prefixKey)) {
    		restrictionKey = prefixKey + appRestriction.getKey();
    	}
    	
    	// The bare child key plus prefixKey makes getManagedPropertyByKey search the bundle's
    	// inner properties rather than the top level.
    	ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), prefixKey);    		
		// A saved value is used only when settings exist and a property was found. Otherwise the
		// schema default is used, or null when there is no default.
		if (settingsAlreadySet && mp != null) {
			appRestrictionsHidden.put(restrictionKey, mp.getValueString());
		} else {
			if (appRestriction.getDefaultValue() != null) {
				appRestrictionsHidden.put(restrictionKey, appRestriction.getDefaultValue().getValueString());
			} else {
				appRestrictionsHidden.put(restrictionKey, null);
			}
		}
		mapEscapedKeyToOriginalKey.put(restrictionKey, restrictionKey);
	}

	/**
	 * Builds a row with a label/tooltip column and a numeric text field with an inline message. A
	 * fullEscapedKey given by a bundle replaces the generated key. escapedSingleRestrictionKey is
	 * passed to getManagedPropertyByKey as the prefix, so a non-empty value makes the saved value
	 * come from inside the property with that key.
	 */
	protected UIComponent createRowForTypeInteger(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet, String fullEscapedKey,
			String escapedSingleRestrictionKey) {
    	
    	String restrictionKey = appRestriction.getKey();
    	String escapedKey;
    	
		// A non-empty fullEscapedKey is taken as is and no mapping is recorded here, because the
		// bundle caller has already recorded it. Each child of a bundle receives its own
		// fullEscapedKey.
		if (StringUtils.isNotEmpty(fullEscapedKey)) {
			escapedKey = fullEscapedKey;
		} else {
	    	// The counter suffix keeps ids unique even when two keys escape to the same text.
	    	// Example, assuming escaping leaves "volume" unchanged and the counter is 3: the key
	    	// becomes "volume3", the input id "appRestriction_volume3", the label id
	    	// "appRestriction_volume3_label", and the counter moves to 4.
	    	escapedKey = Utilities.escapeStringForXhtml(restrictionKey) + keyIncrementer++;
			// Lets values read back under the escaped key be traced to the original restriction
			// key.
			mapEscapedKeyToOriginalKey.put(escapedKey, restrictionKey);
		}
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		// The tooltip targets the label id, so the description appears on the title rather than on
		// the input.
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UIInput input = new InputText();
		input.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		input.getAttributes().put("style", "width: 5em;");
		Application app = facesContext.getApplication();
		// The javax.faces.Integer converter turns the submitted text into an Integer. Text it
		// cannot convert fails conversion, and the error is shown by the HtmlMessage beside the
		// field, which is matched by its for id.
		input.setConverter(app.createConverter("javax.faces.Integer"));
		
		UIMessage message = new HtmlMessage();
		message.setFor(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		message.getAttributes().put("style", "margin-left: 10px;");
		message.getAttributes().put("errorClass", "errorMessage");
		UIPanel panelGroup = new HtmlPanelGroup();
		panelGroup.getChildren().add(input);
		panelGroup.getChildren().add(message);
		
		// The escaped key is spliced into the EL inside single quotes, so the field reads and
		// writes the bean's appRestrictionsInteger entry with the same key that is seeded below.
		// The disabled binding locks the field unless editMode is true.
		input.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.appRestrictionsInteger['" + escapedKey + "']}", Integer.class));
		input.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		UIComponent colInput = new Column();
		colInput.getChildren().add(panelGroup);
		
		// Gets the saved value for this key, looked up inside the prefix bundle when a prefix is
		// given.
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), escapedSingleRestrictionKey);
		
		if (settingsAlreadySet && mp != null) {
			appRestrictionsInteger.put(escapedKey, mp.getValueInteger());
		} else {
			if (appRestriction.getDefaultValue() != null) {
				appRestrictionsInteger.put(escapedKey, appRestriction.getDefaultValue().getValueInteger());
			} else {
				appRestrictionsInteger.put(escapedKey, null);
			}
		}
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Builds a checkbox grid, three per line, whose options pair the schema's entry labels with
	 * entryValue items. The bound value is a String[] of the selected entry values, kept in
	 * appRestrictionsStringCollection under the escaped key.
	 */
	protected UIComponent createRowForTypeMultiSelect(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet,  String fullEscapedKey,
			String escapedSingleRestrictionKey) {
		
    	String restrictionKey = appRestriction.getKey();
    	String escapedKey;
    	
		if (StringUtils.isNotEmpty(fullEscapedKey)) {
			escapedKey = fullEscapedKey;
		} else {
	    	escapedKey = Utilities.escapeStringForXhtml(restrictionKey) + keyIncrementer++;
			mapEscapedKeyToOriginalKey.put(escapedKey, restrictionKey);
		}
    	
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getAttributes().put("style", "vertical-align: top;");
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UISelectMany selectManyCheckBox = new SelectManyCheckbox();
		selectManyCheckBox.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		selectManyCheckBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.appRestrictionsStringCollection['" + escapedKey + "']}", String[].class));
		selectManyCheckBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		selectManyCheckBox.getAttributes().put("layout", "grid");
		selectManyCheckBox.getAttributes().put("columns", 3);
		selectManyCheckBox.getAttributes().put("style", "margin-left:-10px;");
		// Labels and values are paired by position: entry index 0 pairs with entryValue index 0.
		// entryValue must therefore have at least as many items as entry, or get(index) throws.
		int index = 0;
		for (String entry : appRestriction.getEntry()) {
			UISelectItem selectItem = new UISelectItem();
			selectItem.setItemLabel(entry);
			selectItem.setItemValue(appRestriction.getEntryValue().get(index));
			selectManyCheckBox.getChildren().add(selectItem);
			index++;
		}
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(selectManyCheckBox);
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), escapedSingleRestrictionKey);
		if (settingsAlreadySet && mp != null) {
			// The saved list is turned into an array sized to it, because the binding is typed
			// String[].
			appRestrictionsStringCollection.put(escapedKey, mp.getValueStringArray().toArray(new String[mp.getValueStringArray().size()]));
		} else {
			// Unlike the other types, the default's multiselect list is also checked for null, so
			// a default without that list yields null.
			if (appRestriction.getDefaultValue() != null && appRestriction.getDefaultValue().getValueMultiselect() != null) {
				appRestrictionsStringCollection.put(escapedKey, appRestriction.getDefaultValue().getValueMultiselect().toArray(new String[appRestriction.getDefaultValue().getValueMultiselect().size()]));
			} else {
				appRestrictionsStringCollection.put(escapedKey, null);
			}
		}
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Follows the integer row's pattern with a plain text input, with no converter or inline
	 * message. The value comes from valueString of the saved property or the default.
	 */
	protected UIComponent createRowForTypeString(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet, String fullEscapedKey,
			String escapedSingleRestrictionKey) {
		
    	String restrictionKey = appRestriction.getKey();
    	String escapedKey;
    	
		if (StringUtils.isNotEmpty(fullEscapedKey)) {
			escapedKey = fullEscapedKey;
		} else {
	    	escapedKey = Utilities.escapeStringForXhtml(restrictionKey) + keyIncrementer++;
			mapEscapedKeyToOriginalKey.put(escapedKey, restrictionKey);
		}
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UIInput input = new InputText();
		input.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		input.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.appRestrictionsString['" + escapedKey + "']}", String.class));
		input.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		UIComponent colInput = new Column();
		colInput.getChildren().add(input);
		
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), escapedSingleRestrictionKey);
		
		if (settingsAlreadySet && mp != null) {
			appRestrictionsString.put(escapedKey, mp.getValueString());
		} else {
			if (appRestriction.getDefaultValue() != null) {
				appRestrictionsString.put(escapedKey, appRestriction.getDefaultValue().getValueString());
			} else {
				appRestrictionsString.put(escapedKey, null);
			}
		}
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Builds a drop-down whose options pair entry labels with entryValue items by index. The
	 * selected entry value is stored as a String in appRestrictionsChoice and prefilled from the
	 * saved or default valueString.
	 */
	protected UIComponent createRowForTypeChoice(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet, String fullEscapedKey,
			String escapedSingleRestrictionKey) {
		
    	String restrictionKey = appRestriction.getKey();
    	String escapedKey;
    	
		if (StringUtils.isNotEmpty(fullEscapedKey)) {
			escapedKey = fullEscapedKey;
		} else {
	    	escapedKey = Utilities.escapeStringForXhtml(restrictionKey) + keyIncrementer++;
			mapEscapedKeyToOriginalKey.put(escapedKey, restrictionKey);
		}
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UISelectOne comboBox = new SelectOneMenu();
		comboBox.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		comboBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.appRestrictionsChoice['" + escapedKey + "']}", String.class));
		comboBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		// The same positional pairing as the multiselect row: entryValue must be at least as long
		// as entry.
		int index = 0;
		for (String entry : appRestriction.getEntry()) {
			UISelectItem selectItem = new UISelectItem();
			selectItem.setItemLabel(entry);
			selectItem.setItemValue(appRestriction.getEntryValue().get(index));
			comboBox.getChildren().add(selectItem);
			index++;
		}
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(comboBox);
		
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), escapedSingleRestrictionKey);
		
		if (settingsAlreadySet && mp != null) {
			appRestrictionsChoice.put(escapedKey, mp.getValueString());
		} else {
			if (appRestriction.getDefaultValue() != null) {
				appRestrictionsChoice.put(escapedKey, appRestriction.getDefaultValue().getValueString());
			} else {
				appRestrictionsChoice.put(escapedKey, null);
			}
		}
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Builds a checkbox row. Unlike the other types, a missing default object gives false rather
	 * than null.
	 */
	protected UIComponent createRowForTypeBool(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet, String fullEscapedKey,
			String escapedSingleRestrictionKey) {
		
    	String restrictionKey = appRestriction.getKey();
    	String escapedKey;
    	
		if (StringUtils.isNotEmpty(fullEscapedKey)) {
			escapedKey = fullEscapedKey;
		} else {
	    	escapedKey = Utilities.escapeStringForXhtml(restrictionKey) + keyIncrementer++;
			mapEscapedKeyToOriginalKey.put(escapedKey, restrictionKey);
		}

		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UISelectBoolean checkBox = new SelectBooleanCheckbox();
		checkBox.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey);
		checkBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBoolean['" + escapedKey + "']}", Boolean.class));
		checkBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		UIComponent colInput = new Column();
		colInput.getChildren().add(checkBox);
		
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), escapedSingleRestrictionKey);
		
		if (settingsAlreadySet && mp != null) {
			appRestrictionsBoolean.put(escapedKey, mp.getValueBool());
		} else {
			if (appRestriction.getDefaultValue() != null) {
				appRestrictionsBoolean.put(escapedKey, appRestriction.getDefaultValue().getValueBool());
			} else {
				appRestrictionsBoolean.put(escapedKey, false);
			}
		}
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Each child uses the bundle's escaped key followed by its own as its component key, and
	 * finds its stored value inside the bundle's property. The bundle consumes one counter value
	 * and each child one more. For a bundle "b" with children "x" and "y", starting at 0, the
	 * keys are b0x1 and b0y2, assuming escaping leaves them unchanged. Each maps to the original
	 * keys joined, "bx" and "by", which lead back to the bundle "b" when the values are saved.
	 */
	protected List<UIComponent> createRowForTypeBundle(AppRestrictionsSchemaRestriction appRestriction, boolean settingsAlreadySet) {
		
		// Collects one row per child that gets a component; the bundle itself adds no label row.
		List<UIComponent> components = new ArrayList<>();
		
		// A bundle without nested restrictions takes no counter value and adds nothing.
		if (isNotBlank(appRestriction.getNestedRestriction())) {
			// The bundle's own escaped key takes a counter value before any child, which is why
			// the children in the example start at 1.
			String escapedKey = Utilities.escapeStringForXhtml(appRestriction.getKey()) + keyIncrementer++;
			mapEscapedKeyToOriginalKey.put(escapedKey, appRestriction.getKey());
	
			for (AppRestrictionsSchemaRestriction restrictionInBundle : appRestriction.getNestedRestriction()) {
	
				// Three mappings are recorded per child: the child's escaped key alone, the joined
				// escaped key to the joined original keys, and the joined original keys to the
				// bundle key.
				String escapedSingleRestrictionKey = Utilities.escapeStringForXhtml(restrictionInBundle.getKey()) + keyIncrementer++;
				mapEscapedKeyToOriginalKey.put(escapedSingleRestrictionKey, restrictionInBundle.getKey());
				mapEscapedKeyToOriginalKey.put(escapedKey + escapedSingleRestrictionKey, appRestriction.getKey() + restrictionInBundle.getKey());
				mapRestKeyToBundleKey.put(appRestriction.getKey() + restrictionInBundle.getKey(), appRestriction.getKey());
				
				if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_STRING)) {
					// The escaped link (joined escaped key to escaped bundle key) is recorded only
					// in the branches that build a row.
					mapRestKeyToBundleKey.put(escapedKey + escapedSingleRestrictionKey, escapedKey);
					// The joined escaped key becomes the row's full key, and the bundle's original
					// key is passed as the lookup prefix, so the child's saved value is found
					// inside the bundle property rather than at top level.
					components.add(createRowForTypeString(restrictionInBundle, settingsAlreadySet, escapedKey + escapedSingleRestrictionKey, appRestriction.getKey()));
				} else if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_BOOL)) {
					mapRestKeyToBundleKey.put(escapedKey + escapedSingleRestrictionKey, escapedKey);
					components.add(createRowForTypeBool(restrictionInBundle, settingsAlreadySet, escapedKey + escapedSingleRestrictionKey, appRestriction.getKey()));
				} else if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_CHOICE)) {
					mapRestKeyToBundleKey.put(escapedKey + escapedSingleRestrictionKey, escapedKey);
					components.add(createRowForTypeChoice(restrictionInBundle, settingsAlreadySet, escapedKey + escapedSingleRestrictionKey, appRestriction.getKey()));
				} else if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_INTEGER)) {
					mapRestKeyToBundleKey.put(escapedKey + escapedSingleRestrictionKey, escapedKey);
					components.add(createRowForTypeInteger(restrictionInBundle, settingsAlreadySet, escapedKey + escapedSingleRestrictionKey, appRestriction.getKey()));
				} else if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_MULTISELECT)) {
					mapRestKeyToBundleKey.put(escapedKey + escapedSingleRestrictionKey, escapedKey);
					components.add(createRowForTypeMultiSelect(restrictionInBundle, settingsAlreadySet, escapedKey + escapedSingleRestrictionKey, appRestriction.getKey()));
				} else if (restrictionInBundle.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_HIDDEN)) {
					// Hidden children have no component, so their value is stored under the
					// unescaped original keys joined, bundleKey+childKey.
					mapRestKeyToBundleKey.put(appRestriction.getKey() + restrictionInBundle.getKey(), appRestriction.getKey());
					// With the bundle's original key as prefix, the hidden value lands under
					// bundleKey+childKey, the key just linked to its bundle.
					setDataForTypeHidden(restrictionInBundle, settingsAlreadySet, appRestriction.getKey());
				} else {
					LOGGER.warn("could not parse unknown app restriction with type " + restrictionInBundle.getRestrictionType());
				}
			}
		}
		
		return components;
	}

	/**
	 * Builds one row for a bundle-array restriction: a label column and, when the array has nested
	 * bundle definitions, a column holding a paginated table of saved bundles. This is where
	 * originalKeyToEscapedKey gets filled, for the array and for every child; createDialog and
	 * createAppRestrictionBundle read it later.
	 */
	protected UIComponent createRowForTypeBundleArray(AppRestrictionsSchemaRestriction appRestriction) {
		
		UIComponent row = new Row();
		String escapedKey = Utilities.escapeStringForXhtml(appRestriction.getKey()) + keyIncrementer++;
		mapEscapedKeyToOriginalKey.put(escapedKey, appRestriction.getKey());
		// createDialog finds the dialog id and its bindings by looking up the array's original key
		// here.
		originalKeyToEscapedKey.put(appRestriction.getKey(), escapedKey);
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId(UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getAttributes().put("style", "vertical-align: top;");
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", UI_COMPONENTS_PREFIX_ID_APP_RESTRICTION + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		// The label column is added before the nested check. An array without nested restrictions
		// still shows its title but gets no table and no entry in appRestrictionsBundleArray.
		row.getChildren().add(colLabel);

		if (isNotBlank(appRestriction.getNestedRestriction())) {
			// One table is shared by all bundle definitions in the array; the columns of each
			// definition are appended to it.
			DataTable table = createTableforBundleArray(escapedKey);
			for (AppRestrictionsSchemaRestriction resBundle : appRestriction.getNestedRestriction()) {
				
				if (isNotBlank(resBundle.getNestedRestriction())) {
					// i counts visible columns within one bundle definition and restarts at 0 for
					// each definition.
					int i = 0;
					for (AppRestrictionsSchemaRestriction res : resBundle.getNestedRestriction()) {
						// Every child takes a counter value and key mappings before the hidden
						// check. Hidden children therefore still have an escaped key under which
						// createAppRestrictionBundle and createDefaultBundle store their values.
						String escapedSingleKey = Utilities.escapeStringForXhtml(res.getKey()) + keyIncrementer++;
						mapEscapedKeyToOriginalKey.put(escapedSingleKey, res.getKey());
						originalKeyToEscapedKey.put(res.getKey(), escapedSingleKey);
						
						if (res.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_HIDDEN)) {
							continue;
						}
						
						// At most five visible children of a definition become table columns.
						// Later ones still get keys and appear only in the dialog; for example,
						// seven visible children give columns for the first five.
						if (i < 5) {
							UIComponent tableCol = new Column();
							HtmlOutputText element;
							element = new HtmlOutputText();
							element.setValue(res.getTitle());
							tableCol.getFacets().put("header", element);

							UIOutput labelValue = new OutputLabel();
							// Each cell shows the child's value from the current row's
							// bundlevalues map. With dialogForBundleArray true, a multiselect
							// reads collectionValueToString, matching the String type of this
							// label, instead of the String[] collectionValue.
							labelValue.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{bundle.bundlevalues['" + escapedSingleKey + "']." + getMemberValueForType(res.getRestrictionType(), true) + "}", String.class));
							tableCol.getChildren().add(labelValue);
							
							// Only the first visible column carries the row menu: a caret link
							// rendered in edit mode, and an overlay panel holding the edit and
							// delete links.
							if (i == 0) {
								CommandLink commandLinkBundle = new CommandLink();
								commandLinkBundle.setId("dataOptions");
								commandLinkBundle.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.editMode}", Boolean.class));
								commandLinkBundle.setStyleClass("button-overlay");
								HtmlOutputText spanBundle = new HtmlOutputText();
								spanBundle.setStyleClass("fa fa-lg fa-caret-down");
								commandLinkBundle.getChildren().add(spanBundle);
								tableCol.getChildren().add(commandLinkBundle);

								OverlayPanel overLayPanel = new OverlayPanel();
								// Because i is 0 here, the id is always dataOverLay0. The
								// widgetVar includes the row's uuid, so each row's overlay can be
								// hidden on its own.
								overLayPanel.setId("dataOverLay" + i);
								// The overlay opens from the caret link through that link's id,
								// dataOptions.
								overLayPanel.setFor("dataOptions");
								overLayPanel.setHideEffect("fade");
								overLayPanel.setStyleClass("button-overlay");
								overLayPanel.setValueExpression("widgetVar", createValueExpression("dataOverLay_#{bundle.uuid}", String.class));
								tableCol.getChildren().add(overLayPanel);

								PanelGrid panelGridBundle = createPanelGridForBundle(escapedKey);
								overLayPanel.getChildren().add(panelGridBundle);
							}
							table.getChildren().add(tableCol);
							i++;
						}
					}
				}
			}
			
			// Built after the loop because it looks up each child's escaped key in
			// originalKeyToEscapedKey, which the loop has just filled.
			AppRestrictionBundles appRestrictionBundles = createAppRestrictionBundle(appRestriction);
			
			// Stored under the escaped array key, the same key used by the table's value
			// expression and by the dialog.
			appRestrictionsBundleArray.put(escapedKey, appRestrictionBundles);
			UIComponent colInput = new Column();
			colInput.getChildren().add(table);
			row.getChildren().add(colInput);
		}
		
		return row;
	}

	/**
	 * Builds the overlay's edit and delete links for one table row. key is the escaped array key.
	 * It is spliced into the actions and update targets, which must match the ids dialogFor_key
	 * and table_key built by createDialog and createTableforBundleArray.
	 */
	protected PanelGrid createPanelGridForBundle(String key) {
		
		PanelGrid panelGridBundle = new PanelGrid();
		panelGridBundle.setStyle("min-width: 0;");
		panelGridBundle.setColumnClasses("column_align_left");
		panelGridBundle.setColumns(1);
		
		CommandLink commandLinkBundleEdit = new CommandLink();
		commandLinkBundleEdit.setId("editBtn");
		commandLinkBundleEdit.setAjax(true);
		// bundle is the table's row variable, so the edit action receives the clicked row's
		// Bundle. The form's dialog for this array is then re-rendered.
		commandLinkBundleEdit.setActionExpression(createMethodExpression("#{androidForWorkAppModelManager.onEditBundle('" + key + "', bundle)}", null, String.class, Bundle.class));
		commandLinkBundleEdit.setStyleClass("nice-button");
		// Processing only @this keeps other inputs on the form out of this request.
		commandLinkBundleEdit.setProcess("@this");
		commandLinkBundleEdit.setUpdate("showapprovedAfwApplicationsForm:dialogFor_" + key);
		// Hides this row's overlay through the widgetVar dataOverLay_ plus uuid that
		// createRowForTypeBundleArray assigned.
		commandLinkBundleEdit.setValueExpression("onclick", createValueExpression("PF('dataOverLay_#{bundle.uuid}').hide()", String.class));
		HtmlOutputText spanBundleInOverLay = new HtmlOutputText();
		spanBundleInOverLay.setStyleClass("fa fa-pencil-square-o");
		commandLinkBundleEdit.getChildren().add(spanBundleInOverLay);
		HtmlOutputText textBundle = new HtmlOutputText();
		textBundle.setValueExpression("value", createValueExpression("#{msgs.general_button_edit}", String.class));
		commandLinkBundleEdit.getChildren().add(textBundle);
		panelGridBundle.getChildren().add(commandLinkBundleEdit);		

		CommandLink commandLinkBundleDelete = new CommandLink();
		commandLinkBundleDelete.setId("deleteBtn");
		commandLinkBundleDelete.setAjax(true);
		// Delete passes only the row's uuid, the random UUID given by createAppRestrictionBundle
		// or createDefaultBundle, and then re-renders the table.
		commandLinkBundleDelete.setActionExpression(createMethodExpression("#{androidForWorkAppModelManager.onRemoveBundle('" + key + "', bundle.uuid)}", null, String.class, String.class));
		commandLinkBundleDelete.setStyleClass("nice-button");
		commandLinkBundleDelete.setProcess("@this");
		commandLinkBundleDelete.setUpdate("showapprovedAfwApplicationsForm:table_" + key);
		commandLinkBundleDelete.setValueExpression("onclick", createValueExpression("PF('dataOverLay_#{bundle.uuid}').hide()", String.class));
		HtmlOutputText spanBundleInOverLayDelete = new HtmlOutputText();
		spanBundleInOverLayDelete.setStyleClass("fa fa-trash-o");
		commandLinkBundleDelete.getChildren().add(spanBundleInOverLayDelete);
		HtmlOutputText textBundleDelete = new HtmlOutputText();
		textBundleDelete.setValueExpression("value", createValueExpression("#{msgs.general_button_delete}", String.class));
		commandLinkBundleDelete.getChildren().add(textBundleDelete);
		panelGridBundle.getChildren().add(commandLinkBundleDelete);
		
		return panelGridBundle;
	}
	
	
	/**
	 * Creates the table for one array. It iterates the mapBundles list of the array's entry,
	 * exposing each row as bundle, and the caller adds the columns. The header facet holds an add
	 * link.
	 */
	protected DataTable createTableforBundleArray(String key) {
		DataTable table = new DataTable();
		table.setId("table_" + key);
		table.setWidgetVar(key + "WidgetVar");
		table.setVar("bundle");
		// The key in this expression is the same one used to store the array's entry in
		// appRestrictionsBundleArray.
		table.setValueExpression("value", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + key + "'].mapBundles}", List.class));
		table.setValueExpression("emptyMessage", createValueExpression("#{msgs.general_no_records_found}", String.class));
		table.setSortMode("multiple");
		table.setStyle("margin-left:5px;");
		table.setPaginator(true);
		// Ten rows per page, and the paginator is shown even when everything fits on one page.
		table.setRows(10);
		table.setPaginatorAlwaysVisible(true);
		table.setPaginatorPosition("bottom");
		table.setPaginatorTemplate("{FirstPageLink} {PreviousPageLink} {PageLinks} {NextPageLink} {LastPageLink} {CurrentPageReport}");
		
		PanelGrid panelGrid = new PanelGrid();
		panelGrid.setColumns(1);
		panelGrid.setColumnClasses("column_align_left");
		
		CommandLink commandLink = new CommandLink();
		commandLink.setId("addNewBundle_" + key);
		commandLink.setAjax(true);
		commandLink.setProcess("@this");
		commandLink.setUpdate("showapprovedAfwApplicationsForm:dialogFor_" + key);
		// Add calls onAddNewBundle with the escaped array key and re-renders that array's dialog.
		// Because immediate is false, the action runs in the normal lifecycle order.
		commandLink.setActionExpression(createMethodExpression("#{androidForWorkAppModelManager.onAddNewBundle('" + key + "')}", null, String.class));
		commandLink.setImmediate(false);
		// Like the row menu, the add link is rendered only in edit mode.
		commandLink.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.editMode}", Boolean.class));
		commandLink.setStyleClass("nice-button");
		commandLink.setStyle("margin-bottom: 3px; margin-left:5px;");
		panelGrid.getChildren().add(commandLink);
		
		HtmlOutputText span = new HtmlOutputText();
		span.setStyleClass("fa fa-lg fa-plus");
		commandLink.getChildren().add(span);
		
		HtmlOutputText text = new HtmlOutputText();
		text.setValueExpression("value", createValueExpression("#{msgs.general_add}", String.class));
		commandLink.getChildren().add(text);
		
		table.getFacets().put("header", panelGrid);
		
		return table;
	}	
	
	/**
	 * Turns the saved bundle array for this restriction into Bundle rows for the table. For every
	 * bundle definition with children, each stored ManagedPropertyBundle becomes one Bundle with a
	 * fresh random uuid. Each stored property whose key equals a child's original key becomes a
	 * BundleValue of the child's type, stored under the child's escaped key.
	 */
	protected AppRestrictionBundles createAppRestrictionBundle(AppRestrictionsSchemaRestriction appRestriction) {
		AppRestrictionBundles appRestrictionBundles = new AppRestrictionBundles();
		
		// get managed property bundle
		ManagedProperty mp = getManagedPropertyByKey(appRestriction.getKey(), null);
		// With no saved property under the array's key, the new AppRestrictionBundles is returned
		// without any rows added.
		if (mp == null) {
			return appRestrictionBundles;
		}

		for (AppRestrictionsSchemaRestriction restBundle : appRestriction.getNestedRestriction()) {
			if (restBundle.getNestedRestriction() == null || restBundle.getNestedRestriction().isEmpty()) {
				continue;
			}
			
			// Walks every stored bundle in valueBundleArray once for each definition with
			// children.
			for (ManagedPropertyBundle managedPropBundle : mp.getValueBundleArray()) {
				Bundle myBundle = new Bundle();
				myBundle.setUuid(UUID.randomUUID().toString());
				myBundle.setBundlevalues(new HashMap<String, BundleValue>());
				for (ManagedProperty managedProperty : managedPropBundle.getManagedProperty()) {
					
					for (AppRestrictionsSchemaRestriction singleRestriction : restBundle.getNestedRestriction()) {
						// Matching is by original key. Stored properties without a matching schema
						// child are dropped, and children absent from the stored bundle get no
						// entry in bundlevalues.
						if (singleRestriction.getKey().equals(managedProperty.getKey())) {
							BundleValue bundleValue = new BundleValue();
							// The escaped key comes from originalKeyToEscapedKey, so
							// createRowForTypeBundleArray must have registered the children first.
							bundleValue.setKey(originalKeyToEscapedKey.get(singleRestriction.getKey()));
							bundleValue.setType(singleRestriction.getRestrictionType());
							// Choice and hidden values are stored as strings, like string. Bool,
							// integer and multiselect fill their own typed members, whose names
							// getMemberValueForType gives to the EL bindings.
							if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_STRING)) {
								bundleValue.setStringValue(managedProperty.getValueString());
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_BOOL)) {
								bundleValue.setBooleanValue(managedProperty.getValueBool());
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_CHOICE)) {
								bundleValue.setStringValue(managedProperty.getValueString());
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_INTEGER)) {
								bundleValue.setIntegerValue(managedProperty.getValueInteger());
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_MULTISELECT)) {
								bundleValue.setCollectionValue(managedProperty.getValueStringArray().toArray(new String[managedProperty.getValueStringArray().size()]));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_HIDDEN)) {
								bundleValue.setStringValue(managedProperty.getValueString());
							}
							String escapedSingleRestrictionKey = originalKeyToEscapedKey.get(singleRestriction.getKey());
							myBundle.getBundlevalues().put(escapedSingleRestrictionKey, bundleValue);
						}
					}
				}
				
				appRestrictionBundles.getMapBundles().add(myBundle);
			}
		}
		
		return appRestrictionBundles;
	}

	/**
	 * Builds one modal dialog per bundle-array restriction, used to add or edit a single table
	 * row. It sets facesContext and originalKeyToEscapedKey from its arguments, so it needs only
	 * the key map filled when the main view was built. Every dialog input binds to tmpBundle on
	 * androidForWorkAppModelManager.
	 */
	public List<Dialog> createDialog(AppRestrictionsSchema appRestrictionsSchema, FacesContext facesContext, Map<String, String> originalKeyToEscaped) {
		
		this.facesContext = facesContext;
		this.originalKeyToEscapedKey = originalKeyToEscaped;
		
		List<Dialog> dialogs = new ArrayList<Dialog>();
		
		for (AppRestrictionsSchemaRestriction appRestriction : appRestrictionsSchema.getRestrictions()) {
			if (APP_RESTRICTIONS_TYPE_BUNDLE_ARRAY.equals(appRestriction.getRestrictionType())) {
				// Looked up by original key. The dialog id built from this key matches the
				// dialogFor_ update targets on the table's add and edit links.
				String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());
				Dialog dialog = new Dialog();
				dialog.setModal(true);
				dialog.setId("dialogFor_" + escapedKey);
				// Visibility follows the showDialog flag of the array's entry in the bean.
				dialog.setValueExpression("visible", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + escapedKey + "'].showDialog}", Boolean.class));
				dialog.setResizable(false);
				dialog.setClosable(false);
				dialog.setDraggable(false);
				dialog.setShowHeader(false);
				// The header is hidden and the dialog can't be closed, dragged or resized, so
				// leaving it goes through the apply and cancel links.
				dialog.setWidgetVar("dialog_" + escapedKey + "Var");
				
				if (appRestriction.getNestedRestriction() != null && !appRestriction.getNestedRestriction().isEmpty()) {
					// Each bundle definition adds a title grid, an input grid and its own
					// apply/cancel buttons to the same dialog.
					for (AppRestrictionsSchemaRestriction restBundle : appRestriction.getNestedRestriction()) {
						PanelGrid panelGridLabel = new PanelGrid();
						panelGridLabel.setColumns(2);
						panelGridLabel.setStyle("width:100%");
						panelGridLabel.setStyleClass("profilecontentpanelgrid");
						panelGridLabel.setColumnClasses("column_align_left, column_align_right");
						
						OutputLabel labelHeader = new OutputLabel();
						labelHeader.setValue(restBundle.getTitle());
						labelHeader.setStyleClass("caption2");
						panelGridLabel.getChildren().add(labelHeader);
						
						dialog.getChildren().add(panelGridLabel);

						PanelGrid panelGrid = new PanelGrid();
						panelGrid.setStyle("table-layout: auto");
						panelGrid.setColumnClasses("column_align_right, column_align_left");
						panelGrid.setStyleClass("profilecontentpanelgrid");
						
						List<UIComponent> componentsToAdd = new ArrayList<>();
						
						// The title grid is already added when a definition without children is
						// skipped here, so such a definition shows only its title.
						if (restBundle.getNestedRestriction() == null || restBundle.getNestedRestriction().isEmpty()) {
							continue;
						}

						for (AppRestrictionsSchemaRestriction singleRestriction : restBundle.getNestedRestriction()) {
							if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_STRING)) {
								componentsToAdd.add(createStringRowForDialog(singleRestriction, escapedKey));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_BOOL)) {
								componentsToAdd.add(createBoolRowForDialog(singleRestriction, escapedKey));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_CHOICE)) {
								componentsToAdd.add(createChoiceRowForDialog(singleRestriction, escapedKey));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_INTEGER)) {
								componentsToAdd.add(createIntegerRowForDialog(singleRestriction, escapedKey));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_MULTISELECT)) {
								componentsToAdd.add(createMultiSelectRowForDialog(singleRestriction, escapedKey));
							} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_HIDDEN)) {
								// Hidden children get no dialog input; an unknown type likewise
								// adds nothing.
								continue;
							}
						}

						panelGrid.getChildren().addAll(componentsToAdd);
						dialog.getChildren().add(panelGrid);
						
						PanelGrid panelGridCommands = new PanelGrid();
						panelGridCommands.setColumns(1);
						panelGridCommands.setStyle("margin-top: 20px; width: 100%");
						panelGridCommands.setStyleClass("profilecontentpanelgrid");
						panelGridCommands.setColumnClasses("column_align_center");
						panelGridCommands.getChildren().add(createPanelGroupForDialog(escapedKey));
						dialog.getChildren().add(panelGridCommands);
					}
				}

				dialogs.add(dialog);				
			}
		}
		
		// Returns null rather than an empty list when the schema has no bundle array, so callers
		// must check for null.
		if (dialogs.isEmpty()) {
			return null;
		} else {
			return dialogs;
		}
	}

	/**
	 * Builds the apply and cancel links for one dialog. Apply submits the whole dialog through
	 * onApplyManagedSettingsDialog and then re-renders both the array's table and the dialog.
	 */
	protected UIComponent createPanelGroupForDialog(String escapedKey) {
		
		UIPanel panelGroup = new HtmlPanelGroup();

		CommandLink commandLinkSaveDialog = new CommandLink();
		commandLinkSaveDialog.setId("dialogSaveBtnFor" + escapedKey);
		commandLinkSaveDialog.setAjax(true);
		commandLinkSaveDialog.setActionExpression(createMethodExpression("#{androidForWorkAppModelManager.onApplyManagedSettingsDialog('" + escapedKey + "')}", null, String.class));
		commandLinkSaveDialog.setStyleClass("button with-icon");
		commandLinkSaveDialog.setProcess("showapprovedAfwApplicationsForm:dialogFor_" + escapedKey);
		commandLinkSaveDialog.setUpdate("showapprovedAfwApplicationsForm:table_" + escapedKey + " showapprovedAfwApplicationsForm:dialogFor_" + escapedKey);

		HtmlOutputText spanApply = new HtmlOutputText();
		spanApply.setStyleClass("fa fa-check");
		commandLinkSaveDialog.getChildren().add(spanApply);
		HtmlOutputText textApply = new HtmlOutputText();
		textApply.setValueExpression("value", createValueExpression("#{msgs.general_button_apply}", String.class));
		commandLinkSaveDialog.getChildren().add(textApply);
		panelGroup.getChildren().add(commandLinkSaveDialog);

		CommandLink commandLinkCancelDialog = new CommandLink();
		commandLinkCancelDialog.setId("dialogBackBtnFor" + escapedKey);
		commandLinkCancelDialog.setAjax(true);
		commandLinkCancelDialog.setActionExpression(createMethodExpression("#{androidForWorkAppModelManager.onCancelManagedSettingsDialog('" + escapedKey + "')}", null, String.class));
		// immediate makes cancel run its action before validation, so invalid dialog input, such
		// as letters in an integer field, does not block the cancel action.
		commandLinkCancelDialog.setImmediate(true);
		commandLinkCancelDialog.setStyleClass("button with-icon");
		commandLinkCancelDialog.setStyle("margin-left:5px;");
		// Cancel processes and updates the dialog id without the form prefix that the apply link
		// uses.
		commandLinkCancelDialog.setProcess("dialogFor_" + escapedKey);
		commandLinkCancelDialog.setUpdate("dialogFor_" + escapedKey);
		
		HtmlOutputText spanBack = new HtmlOutputText();
		spanBack.setStyleClass("fa fa-times");
		commandLinkCancelDialog.getChildren().add(spanBack);
		HtmlOutputText textBack = new HtmlOutputText();
		textBack.setValueExpression("value", createValueExpression("#{msgs.general_button_cancel}", String.class));
		commandLinkCancelDialog.getChildren().add(textBack);
		panelGroup.getChildren().add(commandLinkCancelDialog);
		
		return panelGroup;
	}

	/**
	 * Dialog version of the multiselect row. Ids start with dialogSetting_, and the value binds to
	 * the escaped child's entry in tmpBundle.bundlevalues. With dialogForBundleArray false a
	 * multiselect binds to the String[] collectionValue. restrictionGlobalKey is the escaped array
	 * key, and its showDialog flag decides whether the input is rendered.
	 */
	private UIComponent createMultiSelectRowForDialog(AppRestrictionsSchemaRestriction appRestriction, String restrictionGlobalKey) {
		// Looked up by the child's original key, which createRowForTypeBundleArray must have
		// registered.
		String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId("dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getAttributes().put("style", "vertical-align: top;");
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", "dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UISelectMany selectManyCheckBox = new SelectManyCheckbox();
		selectManyCheckBox.setId("dialogSetting_" + escapedKey);
		selectManyCheckBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.tmpBundle.bundlevalues['" + escapedKey + "']." + getMemberValueForType(appRestriction.getRestrictionType(), false) + "}", String[].class));
		selectManyCheckBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		selectManyCheckBox.getAttributes().put("layout", "grid");
		selectManyCheckBox.getAttributes().put("columns", 3);
		selectManyCheckBox.getAttributes().put("style", "margin-left:-10px;");
		// The input is rendered only while this array's dialog is shown.
		selectManyCheckBox.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + restrictionGlobalKey + "'].showDialog}", Boolean.class));
		int index = 0;
		// The same positional pairing as in the main rows: entryValue must be at least as long as
		// entry.
		for (String entry : appRestriction.getEntry()) {
			UISelectItem selectItem = new UISelectItem();
			selectItem.setItemLabel(entry);
			selectItem.setItemValue(appRestriction.getEntryValue().get(index));
			selectManyCheckBox.getChildren().add(selectItem);
			index++;
		}
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(selectManyCheckBox);
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Dialog integer row with the same Integer converter and inline message as the main integer
	 * row, bound to integerValue of the tmpBundle entry.
	 */
	private UIComponent createIntegerRowForDialog(AppRestrictionsSchemaRestriction appRestriction, String restrictionGlobalKey) {
		String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId("dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", "dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UIInput input = new InputText();
		input.setId("dialogSetting_" + escapedKey);
		input.getAttributes().put("style", "width: 5em;");
		input.setConverter(facesContext.getApplication().createConverter("javax.faces.Integer"));
		UIMessage message = new HtmlMessage();
		message.setFor("dialogSetting_" + escapedKey);
		message.getAttributes().put("style", "margin-left: 10px;");
		message.getAttributes().put("errorClass", "errorMessage");
		UIPanel panelGroup = new HtmlPanelGroup();
		panelGroup.getChildren().add(input);
		panelGroup.getChildren().add(message);
		
		input.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.tmpBundle.bundlevalues['" + escapedKey + "']." + getMemberValueForType(appRestriction.getRestrictionType(), false) + "}", Integer.class));
		input.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		// The input is rendered only while this array's dialog is shown, like the other dialog
		// inputs.
		input.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + restrictionGlobalKey + "'].showDialog}", Boolean.class));
		UIComponent colInput = new Column();
		colInput.getChildren().add(panelGroup);
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Dialog drop-down whose options pair entry labels with entryValue items by index; the
	 * selected value goes to stringValue of the tmpBundle entry.
	 */
	private UIComponent createChoiceRowForDialog(AppRestrictionsSchemaRestriction appRestriction, String restrictionGlobalKey) {
		String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());
		
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId("dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", "dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		UISelectOne comboBox = new SelectOneMenu();
		comboBox.setId("dialogSetting_" + escapedKey);
		comboBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.tmpBundle.bundlevalues['" + escapedKey + "']." + getMemberValueForType(appRestriction.getRestrictionType(), false) + "}", String.class));
		comboBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		comboBox.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + restrictionGlobalKey + "'].showDialog}", Boolean.class));		
		int index = 0;
		for (String entry : appRestriction.getEntry()) {
			UISelectItem selectItem = new UISelectItem();
			selectItem.setItemLabel(entry);
			selectItem.setItemValue(appRestriction.getEntryValue().get(index));
			comboBox.getChildren().add(selectItem);
			index++;
		}
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(comboBox);
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Dialog checkbox bound to booleanValue of the tmpBundle entry.
	 */
	private UIComponent createBoolRowForDialog(AppRestrictionsSchemaRestriction appRestriction, String restrictionGlobalKey) {
		String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());

		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId("dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", "dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		SelectBooleanCheckbox checkBox = new SelectBooleanCheckbox();
		checkBox.setId("dialogSetting_" + escapedKey);
		checkBox.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.tmpBundle.bundlevalues['" + escapedKey + "']." + getMemberValueForType(appRestriction.getRestrictionType(), false) + "}", Boolean.class));
		checkBox.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		checkBox.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + restrictionGlobalKey + "'].showDialog}", Boolean.class));	
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(checkBox);
		
		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}

	/**
	 * Dialog text field bound to stringValue of the tmpBundle entry, with no converter.
	 */
	private UIComponent createStringRowForDialog(AppRestrictionsSchemaRestriction appRestriction, String restrictionGlobalKey) {
		String escapedKey = originalKeyToEscapedKey.get(appRestriction.getKey());
		UIOutput label = new OutputLabel();
		label.setValue(appRestriction.getTitle());
		label.setId("dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		UIComponent colLabel = new Column();
		colLabel.getChildren().add(label);
		
		UIComponent toolTip = new Tooltip();
		toolTip.getAttributes().put("for", "dialogSetting_" + escapedKey + UI_COMPONENTS_SUFFIX_LABEL);
		toolTip.getAttributes().put("value", appRestriction.getDescription());
		colLabel.getChildren().add(toolTip);
		
		InputText input = new InputText();
		input.setId("dialogSetting_" + escapedKey);
		input.setValueExpression(UI_COMPONENTS_VALUE, createValueExpression("#{androidForWorkAppModelManager.tmpBundle.bundlevalues['" + escapedKey + "']." + getMemberValueForType(appRestriction.getRestrictionType(), false) + "}", String.class));
		input.setValueExpression("disabled", createValueExpression("#{!androidForWorkAppModelManager.editMode}", Boolean.class));
		input.setValueExpression("rendered", createValueExpression("#{androidForWorkAppModelManager.appRestrictionsBundleArray['" + restrictionGlobalKey + "'].showDialog}", Boolean.class));	
		
		UIComponent colInput = new Column();
		colInput.getChildren().add(input);

		UIComponent row = new Row();
		row.getChildren().add(colLabel);
		row.getChildren().add(colInput);
		
		return row;
	}	
	
	/**
	 * Creates a blank table row for the bundle array whose original key equals key. It finds that
	 * top-level restriction, takes the first bundle definition with children, and fills one
	 * BundleValue per child from the schema defaults, stored under the child's escaped key from
	 * originalKeyToEscaped. Returns null when no restriction has that key or no definition has
	 * children.
	 */
	public Bundle createDefaultBundle(AppRestrictionsSchema appRestrictionsSchema, String key, Map<String, String> originalKeyToEscaped) {
		
		
		AppRestrictionsSchemaRestriction appRestriction = null;
		// Only top-level restrictions are searched, by original key; the first match wins.
		for (AppRestrictionsSchemaRestriction rest : appRestrictionsSchema.getRestrictions()) {
			if (rest.getKey().equals(key)) {
				appRestriction = rest;
				break;
			}
		}
		
		if (appRestriction == null) {
			return null;
		} else {
			// The matched restriction's nested list is iterated directly, so it must not be null.
			for (AppRestrictionsSchemaRestriction restBundle : appRestriction.getNestedRestriction()) {
				if (restBundle.getNestedRestriction() == null || restBundle.getNestedRestriction().isEmpty()) {
					continue;
				}

				// A fresh random uuid identifies the row for the delete link and the overlay
				// widgetVar.
				Bundle myBundle = new Bundle();
				myBundle.setUuid(UUID.randomUUID().toString());
				myBundle.setBundlevalues(new HashMap<String, BundleValue>());
				
				for (AppRestrictionsSchemaRestriction singleRestriction : restBundle.getNestedRestriction()) {
					BundleValue bundleValue = new BundleValue();
					bundleValue.setKey(originalKeyToEscaped.get(singleRestriction.getKey()));
					bundleValue.setType(singleRestriction.getRestrictionType());
					if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_STRING)) {
						if (singleRestriction.getDefaultValue() != null) {
							bundleValue.setStringValue(singleRestriction.getDefaultValue().getValueString());
						} else {
							bundleValue.setStringValue(null);
						}
					} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_BOOL)) {
						if (singleRestriction.getDefaultValue() != null) {
							bundleValue.setBooleanValue(singleRestriction.getDefaultValue().getValueBool());
						} else {
							// As in the main bool row, a missing default gives false rather than
							// null.
							bundleValue.setBooleanValue(false);
						}
					} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_CHOICE)) {
						if (singleRestriction.getDefaultValue() != null) {
							bundleValue.setStringValue(singleRestriction.getDefaultValue().getValueString());
						} else {
							bundleValue.setStringValue(null);
						}
					} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_INTEGER)) {
						if (singleRestriction.getDefaultValue() != null) {
							bundleValue.setIntegerValue(singleRestriction.getDefaultValue().getValueInteger());
						} else {
							bundleValue.setIntegerValue(null);
						}
					} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_MULTISELECT)) {
						if (singleRestriction.getDefaultValue() != null) {
							// A non-null default is expected to carry a multiselect list here,
							// since it is converted without a null check.
							bundleValue.setCollectionValue(singleRestriction.getDefaultValue().getValueMultiselect().toArray(new String[singleRestriction.getDefaultValue().getValueMultiselect().size()]));
						} else {
							bundleValue.setCollectionValue(null);
						}
					} else if (singleRestriction.getRestrictionType().equals(APP_RESTRICTIONS_TYPE_HIDDEN)) {
						// Hidden children get a BundleValue holding their default string, though
						// the dialog shows no input for them.
						if (singleRestriction.getDefaultValue() != null) {
							bundleValue.setStringValue(singleRestriction.getDefaultValue().getValueString());
						} else {
							bundleValue.setStringValue(null);
						}
					}
					
					// Keyed like createAppRestrictionBundle's entries, so new and saved rows use
					// the same keys as the table and dialog bindings.
					myBundle.getBundlevalues().put(originalKeyToEscaped.get(singleRestriction.getKey()), bundleValue);
				}
				
				// Returning inside the loop means only the first definition with children is used.
				return myBundle;
			}
		}
		
		return null;
	}

	/**
	 * Names the BundleValue property that an EL binding reads for a type. string and choice share
	 * stringValue. Multiselect reads collectionValueToString in the table (dialogForBundleArray
	 * true) and collectionValue in the dialogs (false). Example: type "integer" with key k gives
	 * #{bundle.bundlevalues['k'].integerValue}.
	 */
	protected String getMemberValueForType(String type, boolean dialogForBundleArray) {
		if (APP_RESTRICTIONS_TYPE_STRING.equals(type) || APP_RESTRICTIONS_TYPE_CHOICE.equals(type)) {
			return "stringValue";
		} else if (APP_RESTRICTIONS_TYPE_INTEGER.equals(type)) {
			return "integerValue";
		} else if (APP_RESTRICTIONS_TYPE_BOOL.equals(type)) {
			return "booleanValue";
		} else if (APP_RESTRICTIONS_TYPE_MULTISELECT.equals(type)) {
			if (dialogForBundleArray) {
				return "collectionValueToString";
			} else {
				return "collectionValue";
			}
		} else {
			// hidden or something else
			return "stringValue";
		}
	}

	/**
	 * Finds a saved property by original key. Without a prefix it returns the first top-level
	 * property with that key. With a prefix it takes each top-level property whose key equals the
	 * prefix and returns the first property inside its valueBundle with the key. Example: prefix
	 * "b" and key "x" find property x inside b's bundle. Returns null when the configuration, the
	 * key or the property list is null, or when nothing matches.
	 */
	protected ManagedProperty getManagedPropertyByKey(String key, String prefixKey) {
		
		if (appRestrictionsConfiguration != null && key != null && appRestrictionsConfiguration.getManagedProperty() != null) {
			
			if (StringUtils.isNotEmpty(prefixKey)) {
				for (ManagedProperty mp : appRestrictionsConfiguration.getManagedProperty()) {
					if (prefixKey.equals(mp.getKey())) {
						// A top-level property whose key equals the prefix must carry a
						// valueBundle, since getValueBundle() is dereferenced without a check.
						for (ManagedProperty mpInBundle : mp.getValueBundle().getManagedProperty()) {
							if (key.equals(mpInBundle.getKey())) {
								return mpInBundle;
							}
						}
					}
				}
			} else {
				for (ManagedProperty mp : appRestrictionsConfiguration.getManagedProperty()) {
					if (key.equals(mp.getKey())) {
						return mp;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Builds a value expression against the current ELContext. facesContext must already be set,
	 * as generateComponentsForUI and createDialog do.
	 */
	protected ValueExpression createValueExpression(String valueExpression, Class<?> valueType) {
		return facesContext.getApplication().getExpressionFactory() .createValueExpression(facesContext.getELContext(), valueExpression, valueType);
	}
	
	/**
	 * Builds a method expression the same way. parameterTypes must match the arguments written in
	 * the expression, for example String and Bundle for onEditBundle(key, bundle).
	 */
	protected MethodExpression createMethodExpression(String expression, Class<?> returnType, Class<?>... parameterTypes) {
		return facesContext.getApplication().getExpressionFactory() .createMethodExpression(facesContext.getELContext(), expression, returnType, parameterTypes);
	}

	/**
	 * True only for a non-null, non-empty list of nested restrictions.
	 */
	protected static boolean isNotBlank(List<AppRestrictionsSchemaRestriction> nestedRestrictions){
		return nestedRestrictions != null && !nestedRestrictions.isEmpty();
	}
	
}
