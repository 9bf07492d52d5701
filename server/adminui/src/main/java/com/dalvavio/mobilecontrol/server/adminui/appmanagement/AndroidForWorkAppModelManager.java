/*
 * Backs a view-scoped JSF page that shows or edits one approved AFW app. init checks the
 * SOFTWARE_SHOW or SOFTWARE_UPDATE right, loads the app by the managed-object id held in the
 * session, decrypts its stored managed configuration with a customer-specific key and builds the
 * page choices. During render, appRestrictions turns the app's restrictions schema into input
 * components, which are wired to the typed restriction maps and bundle holders of this bean.
 * onSave rebuilds a ManagedConfiguration from those maps, stores it encrypted or drops it, saves
 * the app and then pushes license assignment changes. License data is loaded by
 * initLicenseAssignment and later compared against its first snapshot under licenseLock.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.google.api.services.androidenterprise.model.AppRestrictionsSchema;
import com.google.api.services.androidenterprise.model.ManagedConfiguration;
import com.google.api.services.androidenterprise.model.ManagedProperty;
import com.google.api.services.androidenterprise.model.ManagedPropertyBundle;
import com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw.AFWUIAppRestrictionsGenerator;
import com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw.AppRestrictionBundles;
import com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw.Bundle;
import com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw.BundleValue;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWAppAssignedUser;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWAppLicenseInformation;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWUtils;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIPanel;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.component.dialog.Dialog;

/**
 * Controller class for the approved afw app.
 */

@ViewScoped
@SuppressWarnings("serial")
@Named("androidForWorkAppModelManager")
public class AndroidForWorkAppModelManager implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(AndroidForWorkAppModelManager.class);
    private static final long serialVersionUID = -4485357205138096947L;
    /**
     * Message key for the generic error message shown by the rights, lookup and save failure
     * paths.
     */
    private static final String ERROR_OCCURRED = "error_occurred";


    @Inject
    private ApprovedAfwAppService approvedAfwAppService;
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Entity being shown or edited. It stays null when init returns early because of missing
     * rights or a failed lookup.
     */
    protected ApprovedAfwApp app;
    /**
     * Starts from the smc_param_editMode request parameter and can later be set by
     * onSwitchToEditMode. checkSave only lets a save through while this is true.
     */
    private boolean editMode;
    /**
     * Purchased license count from the group license. Null means no count was reported:
     * unusedLicenses is then null, and saveLicenseChanges does not limit new assignments.
     */
    protected Integer availableLicenses;
    /**
     * Purchased minus provisioned, kept as text for display. For example, 10 purchased and 4
     * provisioned gives "6". It is null when the purchased count is null.
     */
    private String unusedLicenses;
    private Integer usedLicenses;
    /**
     * Users from the license information, each carrying an assigned flag that the view can toggle
     * before save.
     */
    private List<AFWAppAssignedUser> selectableAfwUsers;

    /**
     * Holds whatever filtered subset the view sets; the logic in this class never reads it.
     */
    private List<AFWAppAssignedUser> filteredSelectableAfwUsers;

    // map of AFW IDs which points to their belonging assigned state
    protected Map<String, Boolean> selectableAfwUsersOriginal;

    private boolean showLicenseAssignmentDialog = false;
    private boolean showLicenseAssignmentLoadingSpinner;
    private boolean licenseAssignmentDisabledBecauseOfError;
    /**
     * Created in init. initLicenseAssignment and saveLicenseChanges both lock on it, so the
     * snapshot and the diff against it never run at the same time.
     */
    protected Object licenseLock;
    /**
     * Set only after the license data has loaded. saveLicenseChanges skips the remote update while
     * this is false, because the user list and the snapshot would be missing.
     */
    private boolean licenseAssignmentInitialized = false;
    /**
     * Typed value maps, keyed by escaped restriction keys. They are filled by the generator in
     * appRestrictions and read back by createManagedConfiguration on save.
     */
    protected Map<String, String> appRestrictionsString = new HashMap<>();
    protected Map<String, String> appRestrictionsHidden = new HashMap<>();
    protected Map<String, String> appRestrictionsChoice = new HashMap<>();
    protected Map<String, Boolean> appRestrictionsBoolean = new HashMap<>();
    protected Map<String, Integer> appRestrictionsInteger = new HashMap<>();
    protected Map<String, String[]> appRestrictionsStringCollection = new HashMap<>();
    protected Map<String, AppRestrictionBundles> appRestrictionsBundleArray = new HashMap<>();
    /**
     * For each restriction key, the key prefix of the bundle it belongs to. A non-empty value
     * routes the entry into a nested bundle instead of a top-level property.
     */
    protected Map<String, String> appRestrictionsBundle = new HashMap<>();
    /**
     * The two maps translate between the escaped keys used by the UI and the original schema keys
     * that are written back into the configuration.
     */
    protected Map<String, String> escapedKeyToOriginalKey = new HashMap<>();
    protected Map<String, String> originalKeyToEscapedKey = new HashMap<>();
    /**
     * Set once components have been added, so later render passes do not add them a second time.
     */
    private boolean renderAppRestrictions;
    private List<SelectItem> selectablePages;
    /**
     * Decrypted configuration that is currently stored, passed to the generator. It stays null
     * when the app has no stored configuration or the read failed.
     */
    private ManagedConfiguration appRestrictionsConfiguration;
    /**
     * Bundle currently edited in a dialog. addNewBundle decides whether applying the dialog adds
     * it to the list or updates an existing bundle.
     */
    protected Bundle tmpBundle;
    protected boolean addNewBundle;
    /**
     * Decrypted restrictions schema. It is null until appRestrictions has run during a render, and
     * onAddNewBundle depends on it.
     */
    protected AppRestrictionsSchema schema;

    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInformation;

    /**
     * Order matters: the rights checks come before any load, and the app must be loaded before its
     * configuration can be decrypted or its pricing checked.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");

        final Long managedObjectId = sessionInformation.getApprovedAfwManagedObjectId();

        // The edit flag comes from the request, so it selects which of the two rights checks below
        // applies.
        editMode = params.getParamAsBoolean("smc_param_editMode");
        // The lock must exist before any license method runs. It is created here, before the early
        // returns, so it exists even when init aborts.
        this.licenseLock = new Object();

        // check access rights for editing an app
        if (this.editMode && !SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE", true)) {
            LOGGER.error("user has insufficient rights. could not start approved afw app edit mode.");
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            // After navigating away the method returns with app still null, so nothing after this
            // point runs for an unauthorized user.
            Utilities.navigateToPage("/content/appmanagement/listApprovedAfwApplications.xhtml");
            return;
        }

        // check access rights for viewing an app
        if (!this.editMode && !SecurityUtilities.hasUserSufficientRights("SOFTWARE_SHOW", true)) {
            LOGGER.error("user has insufficient rights. could not start approved afw app show mode.");
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/appmanagement/listApprovedAfwApplications.xhtml");
            return;
        }


        try {
            // Requests the app together with its managedObjectProperties attribute. The
            // getPropertyValue read below uses those properties.
            app = approvedAfwAppService.get(managedObjectId, ManagedObject_.managedObjectProperties);
        } catch (ObjectNotFoundException e) {
            LOGGER.error("could not find approved afw app with id " + managedObjectId);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/appmanagement/listApprovedAfwApplications.xhtml");
            return;
        } catch (PersistenceOperationException ex) {
            // Logs the exception only at trace level; the error line below records the id.
            LOGGER.trace(ex);
            LOGGER.error("could not find approved afw app with id " + managedObjectId + " - database error");
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/appmanagement/listApprovedAfwApplications.xhtml");
            return;
        }

        // Decrypts only when a stored configuration exists. Otherwise appRestrictionsConfiguration
        // stays null and the generator gets no stored values.
        if (StringUtils.isNotEmpty(app.getPropertyValue("AndroidForWorkAppRestrictionsConfig"))) {
            // The key is derived from the app's customer id. It must be the same derivation that
            // onSave uses for writing, or the stored value cannot be read back.
            byte[] key = this.mdmSystemConfiguration.generateCustomerSpecificKey(this.app
                    .getCustomer()
                    .getCustomerId());

            try {
                appRestrictionsConfiguration = AFWUtils.getAppRestrictionsConfiguration(app, key);
            } catch (IOException e) {
                LOGGER.error("could not retrieve app restrictions map", e);
                // Returning here also skips initPageSelectables and the license check, so
                // selectablePages stays null and the spinner flag stays false.
                return;
            } finally {
                if (key != null) {
                    // Overwrites the key bytes with zeros in finally, whether or not the read
                    // threw, so the key does not stay in the array.
                    Arrays.fill(key, (byte) 0x00);
                    key = null;
                }
            }
        }

        // The page selectables do not depend on the app and are built on every successful init.
        initPageSelectables();

        // Only paid apps start with the spinner shown; initLicenseAssignment turns it off once the
        // license data has loaded or failed.
        if (this.checkLicenseAssignment(false)) {
            showLicenseAssignmentLoadingSpinner = true;
            licenseAssignmentDisabledBecauseOfError = false;
        }

    }

    /**
     * Preinitialize all selectables for the afw app restriction pages field because the schema provides no restriction
     * values and choice entries for them.
     */
    protected void initPageSelectables() {
        // Eleven fixed page ids with localized labels, added in display order.
        final List<SelectItem> items = new ArrayList<>();

        items.add(new SelectItem("android.afw.pageid.enterprise",
                Utilities.getLocalizedMessage("appl_software_afw_page_enterprise")));
        items.add(new SelectItem("android.afw.pageid.business",
                Utilities.getLocalizedMessage("appl_software_afw_page_business")));
        items.add(new SelectItem("android.afw.pageid.travel",
                Utilities.getLocalizedMessage("appl_software_afw_page_travel")));
        items.add(new SelectItem("android.afw.pageid.productivity",
                Utilities.getLocalizedMessage("appl_software_afw_page_productivity")));
        items.add(new SelectItem("android.afw.pageid.communication",
                Utilities.getLocalizedMessage("appl_software_afw_page_communication")));
        items.add(new SelectItem("android.afw.pageid.financial",
                Utilities.getLocalizedMessage("appl_software_afw_page_financial")));
        // The media page id is paired with the mediaAndVideo label key.
        items.add(new SelectItem("android.afw.pageid.media",
                Utilities.getLocalizedMessage("appl_software_afw_page_mediaAndVideo")));
        items.add(new SelectItem("android.afw.pageid.social",
                Utilities.getLocalizedMessage("appl_software_afw_page_social")));
        items.add(new SelectItem("android.afw.pageid.education",
                Utilities.getLocalizedMessage("appl_software_afw_page_education")));
        items.add(new SelectItem("android.afw.pageid.utilities",
                Utilities.getLocalizedMessage("appl_software_afw_page_utilities")));
        items.add(new SelectItem("android.afw.pageid.other",
                Utilities.getLocalizedMessage("appl_software_afw_page_other")));

        // The list is replaced as a whole, so a repeated call does not add duplicates.
        this.selectablePages = items;
    }

    /**
     * Builds the restriction inputs only during the render-response phase and only once per view.
     * Both the schema fetch and the component creation happen here.
     */
    public void appRestrictions() {

        // ResponsePhase should be executed one time only.
        // But the ViewParamValidator runs at the RestoreViewPhase and at the
        // ResponseVewPhase (executionPhase).Therefore only render appRestrictionsPanel at
        // the RenderResponse otherwise multiple data will be add.

        // @context executing because of f:event's execution phase (@see xhtml)
        if (FacesContext.getCurrentInstance().getRenderResponse() && !renderAppRestrictions) {


            // A new key is derived for each call and zeroed below, as in init.
            byte[] key = this.mdmSystemConfiguration.generateCustomerSpecificKey(this.app
                    .getCustomer()
                    .getCustomerId());

            try {
                schema = AFWUtils.getAppRestrictionsSchema(app, key);
            } catch (IOException e) {
                LOGGER.error("could not retrieve app restrictions", e);
                // Returns without setting renderAppRestrictions, so a later render pass tries the
                // fetch again.
                return;
            } finally {
                if (key != null) {
                    Arrays.fill(key, (byte) 0x00);
                    key = null;
                }
            }

            // With an empty restriction list nothing is added and the flag stays false, so the
            // schema is fetched again on every render.
            if (!(schema.getRestrictions()).isEmpty()) {
                // Looks the panel up by its full client id. That id has to match the form and
                // panel ids in the page markup.
                HtmlPanelGroup panelGroup = (HtmlPanelGroup) FacesContext.getCurrentInstance().getViewRoot()
                        .findComponent("showapprovedAfwApplicationsForm:appRestrictionsPanelgroup");
                // Appends the generated component at the end of the panel. The generator receives
                // every value map, both key maps and the stored configuration, and fills them as a
                // side effect, so later save logic works on those same map instances.
                panelGroup
                        .getChildren()
                        .add(panelGroup.getChildCount(),
                                new AFWUIAppRestrictionsGenerator()
                                        .generateComponentsForUI(schema, appRestrictionsString, appRestrictionsHidden,
                                                appRestrictionsChoice, appRestrictionsBoolean, appRestrictionsInteger,
                                                appRestrictionsStringCollection, appRestrictionsConfiguration,
                                                appRestrictionsBundleArray, appRestrictionsBundle, FacesContext.getCurrentInstance(),
                                                escapedKeyToOriginalKey, originalKeyToEscapedKey));
                // Set before the dialogs are added, so a failure in dialog creation still prevents
                // the main components from being added again.
                renderAppRestrictions = true;

                // add dialogs
                UIPanel panelGroup2 = (UIPanel) FacesContext.getCurrentInstance().getViewRoot()
                        .findComponent("showapprovedAfwApplicationsForm:appRestrictionsPanelgroupForDialogs");
                // Dialogs are created after the components and receive the same
                // originalKeyToEscapedKey map that the call above was given.
                List<Dialog> dialogs = new AFWUIAppRestrictionsGenerator().createDialog(schema,
                        FacesContext.getCurrentInstance(), originalKeyToEscapedKey);

                // A null dialog list simply adds nothing.
                if (dialogs != null) {
                    panelGroup2.getChildren().addAll(dialogs);
                }
            }

        }
    }

    // begin: Handler to manage bundles of items
    public void onEditBundle(String key, Bundle bundle) {
        LOGGER.debug("onEditBundle()");

        // The key must be present in appRestrictionsBundleArray, otherwise get returns null.
        // tmpBundle refers to the passed bundle itself, and apply later copies its values onto the
        // bundle with the same uuid.
        appRestrictionsBundleArray.get(key).setShowDialog(true);
        tmpBundle = bundle;
        addNewBundle = false;
    }

    public void onApplyManagedSettingsDialog(String key) {
        LOGGER.debug("onApplyManagedSettingsDialog()");

        // In edit mode the values are copied onto the first bundle whose uuid matches, ignoring
        // case. If no uuid matches, nothing changes.
        if (!addNewBundle) {
            for (Bundle bundle : appRestrictionsBundleArray.get(key).getMapBundles()) {

                if (tmpBundle.getUuid().equalsIgnoreCase(bundle.getUuid())) {
                    //replace it
                    bundle.setBundlevalues(tmpBundle.getBundlevalues());
                    break;
                }
            }
        } else {
            // A new bundle is added as the result of copyBundle, not as tmpBundle itself.
            appRestrictionsBundleArray.get(key).getMapBundles().add(tmpBundle.copyBundle(tmpBundle));
        }
        // The dialog closes in both branches.
        appRestrictionsBundleArray.get(key).setShowDialog(false);
    }

    public void onCancelManagedSettingsDialog(String key) {
        LOGGER.debug("onCancelManagedSettingsDialog()");

        // Cancel only hides the dialog; tmpBundle and addNewBundle keep their values until the
        // next edit or add.
        appRestrictionsBundleArray.get(key).setShowDialog(false);
    }

    public void onRemoveBundle(String key, String uuid) {
        LOGGER.debug("onRemoveBundle()");

        // The match is found first and removed after the loop, so the list is not changed while it
        // is being iterated. Unlike apply, the uuid comparison here is case-sensitive.
        Bundle toRemove = null;
        AppRestrictionBundles bundles = appRestrictionsBundleArray.get(key);

        for (Bundle bundle : bundles.getMapBundles()) {
            if (uuid.equals(bundle.getUuid())) {
                toRemove = bundle;
                break;
            }
        }

        if (toRemove != null) {
            bundles.getMapBundles().remove(toRemove);
        }
    }

    public void onAddNewBundle(String key) {
        LOGGER.debug("onAddNewBundle()");

        // Builds a default bundle for the original key that belongs to the escaped key, so schema
        // must already be loaded by appRestrictions.
        tmpBundle = new AFWUIAppRestrictionsGenerator().createDefaultBundle(schema, escapedKeyToOriginalKey.get(key),
                originalKeyToEscapedKey);

        if (tmpBundle != null) {
            addNewBundle = true;
            appRestrictionsBundleArray.get(key).setShowDialog(true);
        } else {
            // When no default bundle can be built, the dialog stays closed and only a debug line
            // records it.
            LOGGER.debug("could not create default bundle for key " + key);
        }
    }

    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        // True only for a user with the update right who is not already in edit mode.
        // methodCallByUi is passed straight to the rights check.
        return SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE", methodCallByUi) && !editMode;
    }

    /**
     * Is invoked when the edit button in the view was pressed.
     * Sets the application to edit mode when allowed.
     */
    public void onSwitchToEditMode() {
        LOGGER.debug("switchToEditMode()");
        // Passing false marks the call as server-side request processing for the rights check.
        if (!this.checkSwitchToEditMode(false)) {
            return;
        }

        this.editMode = true;
    }

    /**
     * Is invoked when the cancel button in the view was pressed.
     *
     * @return the page that the view will be redirected to
     */
    public String onCancel() {
        LOGGER.debug("onCancel()");
        // faces-redirect=true makes the browser load the list page with a fresh request.
        return "/content/appmanagement/listApprovedAfwApplications.xhtml?faces-redirect=true";
    }

    public boolean checkSave(boolean methodCallByUi) {

        boolean status = false;

        // A save needs both edit mode and the update right.
        if (this.editMode &&
                SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE")) {
            status = true;
        }

        // UI calls only get the boolean, for example to render the save button. A failed check
        // during request processing also rejects the request.
        if (!status && !methodCallByUi)
        // post request processing
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Is invoked when the save button in the view was pressed.
     * Saves the modified approved afw app.
     *
     * @return target page that the view will be redirected to
     */
    public String onSave() {
        LOGGER.debug("onSave()");


        // An empty outcome keeps the user on the current view.
        if (!this.checkSave(false)) {
            return "";
        }

        //save app restrictions
        final ManagedConfiguration managedConfiguration = createManagedConfiguration();

        // An empty configuration removes the stored property instead of storing an empty one.
        if (!managedConfiguration.getManagedProperty().isEmpty()) {

            byte[] key = this.mdmSystemConfiguration.generateCustomerSpecificKey(this.app.getCustomer().getCustomerId());
            try {
                // Writes the configuration into the app, encrypted with the customer key. If this
                // throws, the error is only logged and the app is still saved below.
                AFWUtils.setAppRestrictionsConfiguration(app, managedConfiguration, key);
            } catch (final IOException e) {
                LOGGER.error("could not write json string", e);
            } finally {
                if (key != null) {
                    // The key bytes are zeroed in finally on both the success and the failure
                    // path.
                    Arrays.fill(key, (byte) 0x00);
                    key = null;
                }
            }
        } else {
            this.app.removeProperty("AndroidForWorkAppRestrictionsConfig");
        }

        try {
            // The app is saved before the license changes. If the license update then fails, the
            // app changes are already stored and the empty outcome keeps the page open.
            approvedAfwAppService.save(app, this.sessionInformation.getLoggedInUserName());

            if (!this.saveLicenseChanges()) {
                return "";
            }

        } catch (ConcurrentModificationException ex) {
            LOGGER.error("could not save approved afw app with id " + app.getId() + " - Concurrency issue", ex);
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException ex) {
            LOGGER.error("could not save approved afw app with id " + app.getId() + " - database error", ex);
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (NonUniqueException e) {
            LOGGER.error("could not save app with id " + app.getId() + " - entity already exists", e);
            Utilities.addGlobalMessageToContext("app_already_exists_name_version_platform",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // The success message is added only after both the app save and the license update have
        // succeeded.
        Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);

        return "/content/appmanagement/listApprovedAfwApplications.xhtml?faces-redirect=true";
    }

    /**
     * Walks each typed map in turn. Entries whose key has a non-empty bundle prefix go into a
     * nested bundle through addingBundleEntry, and all other entries become top-level properties
     * keyed by their original key. Bundle arrays are added last. Order inside each map follows
     * HashMap iteration.
     */
    protected ManagedConfiguration createManagedConfiguration() {

        final ManagedConfiguration managedConfiguration = new ManagedConfiguration().setManagedProperty(new
                ArrayList<ManagedProperty>());
        // Reused for each bundle-array property below.
        ManagedProperty mp = null;

        // Booleans are always emitted. The integer and multi-select loops below skip empty values.
        for (Map.Entry<String, Boolean> entry : appRestrictionsBoolean.entrySet()) {
            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueBool(entry.getValue()), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueBool
                                (entry.getValue())
                );

            }
        }

        // Free-text strings are emitted even when empty.
        for (Map.Entry<String, String> entry : appRestrictionsString.entrySet()) {
            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueString(entry.getValue()), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueString
                                (entry.getValue())
                );
            }
        }

        // Choice values are written as plain strings, like free-text values.
        for (Map.Entry<String, String> entry : appRestrictionsChoice.entrySet()) {
            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueString(entry.getValue()), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueString
                                (entry.getValue())
                );
            }
        }

        for (Map.Entry<String, Integer> entry : appRestrictionsInteger.entrySet()) {
            // A null integer means an empty field and produces no property.
            if (entry.getValue() == null) {
                continue;
            }

            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueInteger(entry.getValue()), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueInteger
                                (entry.getValue())
                );
            }
        }

        for (Map.Entry<String, String[]> entry : appRestrictionsStringCollection.entrySet()) {
            // A multi-select with nothing selected produces no property.
            if (entry.getValue().length == 0) {
                continue;
            }

            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueStringArray(Arrays.asList(entry.getValue())), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueStringArray(Arrays.asList(entry.getValue
                                ()))
                );
            }
        }

        // Hidden values are written as strings, like the other text maps.
        for (Map.Entry<String, String> entry : appRestrictionsHidden.entrySet()) {
            if (StringUtils.isNotEmpty(appRestrictionsBundle.get(entry.getKey()))) {
                // it´s part of a bundle
                addingBundleEntry(new ManagedProperty().setValueString(entry.getValue()), managedConfiguration, escapedKeyToOriginalKey.get(entry.getKey()));
            } else {
                managedConfiguration.getManagedProperty().add(
                        new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey())).setValueString
                                (entry.getValue())
                );
            }
        }

        for (Map.Entry<String, AppRestrictionBundles> entry : appRestrictionsBundleArray.entrySet()) {
            // An empty bundle array produces no property at all, so the stored configuration has
            // no entry for it.
            if (entry.getValue().getMapBundles().isEmpty()) {
                continue;
            }

            // One property per bundle-array key holds a list with one ManagedPropertyBundle per
            // Bundle, in list order.
            mp = new ManagedProperty().setKey(escapedKeyToOriginalKey.get(entry.getKey()));

            List<ManagedPropertyBundle> valueBundleArray = new ArrayList<>();


            ManagedPropertyBundle managedPropBundle = null;
            ManagedProperty mpInBundle = null;
            List<ManagedProperty> managedPropertyList = null;

            for (Bundle bundle : appRestrictionsBundleArray.get(entry.getKey()).getMapBundles()) {
                managedPropBundle = new ManagedPropertyBundle();
                managedPropertyList = new ArrayList<>();

                for (Map.Entry<String, BundleValue> bundleEntry : bundle.getBundlevalues().entrySet()) {

                    mpInBundle = new ManagedProperty().setKey(escapedKeyToOriginalKey.get(bundleEntry.getKey()));

                    // The value type decides which setter is used: string, hidden and choice all
                    // become string values. An unknown type leaves the property with only its key,
                    // and it is still added.
                    if ("string".equals(bundleEntry.getValue().getType()) || "hidden".equals(bundleEntry.getValue()
                            .getType()) || "choice".equals(bundleEntry.getValue().getType())) {
                        mpInBundle.setValueString(bundleEntry.getValue().getStringValue());
                    } else if ("integer".equals(bundleEntry.getValue().getType())) {
                        mpInBundle.setValueInteger(bundleEntry.getValue().getIntegerValue());
                    } else if ("multiselect".equals(bundleEntry.getValue().getType())) {
                        mpInBundle.setValueStringArray(Arrays.asList(bundleEntry.getValue().getCollectionValue()));
                    } else if ("bool".equals(bundleEntry.getValue().getType())) {
                        mpInBundle.setValueBool(bundleEntry.getValue().getBooleanValue());
                    }

                    managedPropertyList.add(mpInBundle);
                }

                // Each bundle's properties are attached before the bundle joins the array.
                managedPropBundle.setManagedProperty(managedPropertyList);
                valueBundleArray.add(managedPropBundle);
            }

            mp.setValueBundleArray(valueBundleArray);
            managedConfiguration.getManagedProperty().add(mp);
        }

        return managedConfiguration;
    }

    /**
     * An item, which has a prefix to a bundle will be added to the bundle.
     */
    protected void addingBundleEntry(ManagedProperty mp, ManagedConfiguration managedConfiguration, String key) {

        // Looks up the bundle prefix and cuts that many characters from the front of the key to
        // get the inner key. For example, bundle key "net" and key "netproxy" give inner key
        // "proxy". Only one level of nesting is handled this way.
        final String bundleKey = appRestrictionsBundle.get(key);
        // bundle of a bundle not yet supported, but if, we just remove as much as
        // the length of bundlekey from the whole key. This takes the last part of the name which is the
        // restriction key.
        key = key.substring(bundleKey.length());

        // Reuses the first top-level property whose key equals the bundle key, so each bundle
        // appears once, with all its entries collected inside.
        for (ManagedProperty managedProp : managedConfiguration.getManagedProperty()) {
            if (bundleKey.equals(managedProp.getKey())) {
                managedProp.getValueBundle().getManagedProperty().add(mp.setKey(key));
                return;
            }
        }

        // bundle not found, then create new one
        ManagedProperty mpForbundle = new ManagedProperty().setKey(bundleKey);
        // When no property exists for the bundle yet, a new property with a one-entry bundle is
        // created and appended.
        ManagedPropertyBundle managedPropBundle = new ManagedPropertyBundle();
        managedPropBundle.setManagedProperty(new ArrayList<ManagedProperty>());
        managedPropBundle.getManagedProperty().add(mp.setKey(key));
        mpForbundle.setValueBundle(managedPropBundle);
        managedConfiguration.getManagedProperty().add(mpForbundle);
    }

    /**
     * listSuggestions returns a list of suggestions for the category fields.
     *
     * @param query the category which is already typed
     * @return list of suggested categories
     */
    public List<String> getCategorySuggestions(final String query) {

        // On a persistence error the suggestion list falls back to empty, so the typed query is
        // still offered.
        List<String> sugesstions = null;
        try {
            sugesstions = this.approvedAfwAppService.listApprovedAfwAppCategorySuggestions(query);
        } catch (PersistenceOperationException ex) {
            LOGGER.trace(ex);
            sugesstions = new ArrayList<>();
        }

        // add the query to the suggestions when it is not in the list
        if (StringUtils.isNotBlank(query) && !sugesstions.contains(query)) {
            // Puts the typed text first when it is not already an exact entry. For example, the
            // query "Sales" with suggestions ["Sales Tools"] gives ["Sales", "Sales Tools"].
            sugesstions.add(0, query);
        }

        return sugesstions;
    }

    public boolean checkLicenseAssignment(boolean methodCallByUi) {

        // True only when the product pricing is exactly "paid"; the argument does not affect the
        // result.
        if ("paid".equals(this.app.getProductPricing())) {
            return true;
        }

        return false;
    }

    /**
     * Loads license data from the service and records the original assignment of every user, so
     * that save can send only the differences.
     */
    public void initLicenseAssignment() {

        LOGGER.debug("initLicenseAssignment()");

        synchronized (licenseLock) {
            try {
                AFWAppLicenseInformation afwappLicenseInformation = this.approvedAfwAppService
                        .getAfwAppLicenseInformation(app.getProductId());

                // The snapshot maps each internal id to its assigned flag at load time. The view's
                // later toggles change only the user objects, not this map.
                selectableAfwUsers = afwappLicenseInformation.getAssignedUser();
                this.selectableAfwUsersOriginal = new HashMap<>();
                for (AFWAppAssignedUser afwAppAssignedUser : selectableAfwUsers) {
                    this.selectableAfwUsersOriginal.put(afwAppAssignedUser.getInternalAfwId(), afwAppAssignedUser
                            .isAssigned());
                }

                // Provisioned counts as used and purchased as available. Unused is derived from
                // both below.
                usedLicenses = afwappLicenseInformation.getGroupLicense().getNumProvisioned();
                availableLicenses = afwappLicenseInformation.getGroupLicense().getNumPurchased();

                if (availableLicenses != null) {
                    // For example, 5 purchased and 5 provisioned gives "0".
                    unusedLicenses = String.valueOf(availableLicenses.intValue() - usedLicenses.intValue());

                } else {
                    unusedLicenses = null;
                }


                // Reached only after every step above has succeeded, so the snapshot and the user
                // list are both complete.
                licenseAssignmentInitialized = true;

            } catch (final IOException e) {
                // On a connection error the flag stays false, which makes saveLicenseChanges skip
                // the remote update.
                LOGGER.error("There is an error accessing the Google AfW web service", e);
                Utilities.addGlobalMessageToContext("appl_software_afw_error_connection", FacesMessage.SEVERITY_ERROR);
            }
        }

        // The spinner is cleared after both success and failure, outside the lock.
        showLicenseAssignmentLoadingSpinner = false;

    }

    /**
     * Save changes of the licence assignent.
     * The sync-to-google mecanism uses delta values including only changes.
     *
     * @return true if there was no error , false otherwise
     */
    protected boolean saveLicenseChanges() {
        // Builds two delta lists from the current flags compared with the snapshot, then sends
        // them in a single call.
        synchronized (licenseLock) {
            List<String> associateUserList = new ArrayList<>();
            List<String> disassociateUserList = new ArrayList<>();

            // only do if there was a success from initLicenseAssignment
            if (licenseAssignmentInitialized) {
                // Users whose flag did not change appear in neither list.
                for (final AFWAppAssignedUser userForApp : selectableAfwUsers) {
                    if (!userForApp.isAssigned() && this.selectableAfwUsersOriginal.get(userForApp
                            .getInternalAfwId())) {
                        // Assigned at load time but now unassigned: the license is released.
                        disassociateUserList.add(userForApp.getInternalAfwId());
                    } else if ((availableLicenses == null || availableLicenses > 0) &&
                            // new assigned user. Anly when there are unassigned license remaining
                            userForApp.isAssigned() && !this.selectableAfwUsersOriginal.get(userForApp
                            .getInternalAfwId())) {
                        // Newly assigned users are sent only when the purchased count is null or
                        // greater than zero. For example, with 0 purchased a ticked user is left
                        // out without a message.
                        associateUserList.add(userForApp.getInternalAfwId());
                    }
                }

                try {
                    // Sent even when both lists are empty.
                    this.approvedAfwAppService.changeAppLicenseAssignment(app.getProductId(), disassociateUserList,
                            associateUserList);


                } catch (final IOException e) {
                    LOGGER.error("There is an error accessing the Google AfW web service", e);
                    Utilities.addGlobalMessageToContext("appl_software_afw_error_connection",
                            FacesMessage.SEVERITY_ERROR);
                    return false;
                }
            }
            // Also returns true when license data never loaded, so the save still completes.
            return true;
        }
    }

    /**
     * onShowlicenseAssignment will be called, when user clicks on licence assignment button
     */
    public void onShowlicenseAssignment() {
        LOGGER.debug("onShowlicenseAssignment()");

        // Only opens the dialog; the license data itself comes from initLicenseAssignment.
        showLicenseAssignmentDialog = true;
    }

    /**
     * onCancelLicenseAssignment will be called, when the cancel button of the license assignment dialog was pressed.
     */
    public void onCancelLicenseAssignment() {
        LOGGER.debug("onCancelLicenseAssignment()");
        showLicenseAssignmentDialog = false;
    }

    /**
     * onApplyLicenseAssignment will be called, when the apply button of the license assignment dialog was pressed.
     */
    public void onApplyLicenseAssignment() {
        LOGGER.debug("onApplyLicenseAssignment()");
        // Closing the dialog keeps the toggled flags in memory. They are sent to the service only
        // by onSave through saveLicenseChanges.
        showLicenseAssignmentDialog = false;

        // show a notification, that the new value will not take effect before the save button was pressed
        Utilities.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public ApprovedAfwApp getApp() {
        return app;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public ApprovedAfwAppService getApprovedAfwAppService() {
        return approvedAfwAppService;
    }

    public void setApprovedAfwAppService(ApprovedAfwAppService approvedAfwAppService) {
        this.approvedAfwAppService = approvedAfwAppService;
    }

    /**
     * Purchased count, not remaining licenses; see unusedLicenses for the difference.
     */
    public Integer getAvailableLicenses() {
        return availableLicenses;
    }

    public void setAvailableLicenses(Integer availableLicenses) {
        this.availableLicenses = availableLicenses;
    }

    public Integer getUsedLicenses() {
        return usedLicenses;
    }

    public void setUsedLicenses(Integer usedLicenses) {
        this.usedLicenses = usedLicenses;
    }

    public boolean isShowLicenseAssignmentDialog() {
        return showLicenseAssignmentDialog;
    }

    public void setShowLicenseAssignmentDialog(boolean showLicenseAssignmentDialog) {
        this.showLicenseAssignmentDialog = showLicenseAssignmentDialog;
    }

    public boolean isShowLicenseAssignmentLoadingSpinner() {
        return showLicenseAssignmentLoadingSpinner;
    }

    public void setShowLicenseAssignmentLoadingSpinner(boolean showLicenseAssignmentLoadingSpinner) {
        this.showLicenseAssignmentLoadingSpinner = showLicenseAssignmentLoadingSpinner;
    }

    public boolean isLicenseAssignmentDisabledBecauseOfError() {
        return licenseAssignmentDisabledBecauseOfError;
    }

    public void setLicenseAssignmentDisabledBecauseOfError(boolean licenseAssignmentDisabledBecauseOfError) {
        this.licenseAssignmentDisabledBecauseOfError = licenseAssignmentDisabledBecauseOfError;
    }

    public boolean isLicenseAssignmentInitialized() {
        return licenseAssignmentInitialized;
    }

    public void setLicenseAssignmentInitialized(boolean licenseAssignmentInitialized) {
        this.licenseAssignmentInitialized = licenseAssignmentInitialized;
    }

    /**
     * Returns the live list whose assigned flags saveLicenseChanges compares against the snapshot.
     */
    public List<AFWAppAssignedUser> getSelectableAfwUsers() {
        return selectableAfwUsers;
    }

    public void setSelectableAfwUsers(List<AFWAppAssignedUser> selectableAfwUsers) {
        this.selectableAfwUsers = selectableAfwUsers;
    }

    public List<AFWAppAssignedUser> getFilteredSelectableAfwUsers() {
        return filteredSelectableAfwUsers;
    }

    public void setFilteredSelectableAfwUsers(List<AFWAppAssignedUser> filteredSelectableAfwUsers) {
        this.filteredSelectableAfwUsers = filteredSelectableAfwUsers;
    }

    /**
     * Text form of purchased minus provisioned, or null when the purchased count is null.
     */
    public String getUnusedLicenses() {
        return unusedLicenses;
    }

    public void setUnusedLicenses(String unusedLicenses) {
        this.unusedLicenses = unusedLicenses;
    }

    public Map<String, String> getAppRestrictionsString() {
        return appRestrictionsString;
    }

    /**
     * Replacing a map after rendering gives createManagedConfiguration a different instance from
     * the one the generator filled.
     */
    public void setAppRestrictionsString(Map<String, String> appRestirctionsString) {
        this.appRestrictionsString = appRestirctionsString;
    }

    public Map<String, Boolean> getAppRestrictionsBoolean() {
        return appRestrictionsBoolean;
    }

    public void setAppRestrictionsBoolean(Map<String, Boolean> appRestrictionsBoolean) {
        this.appRestrictionsBoolean = appRestrictionsBoolean;
    }

    public Map<String, Integer> getAppRestrictionsInteger() {
        return appRestrictionsInteger;
    }

    public void setAppRestrictionsInteger(Map<String, Integer> appRestrictionsInteger) {
        this.appRestrictionsInteger = appRestrictionsInteger;
    }

    public Map<String, String[]> getAppRestrictionsStringCollection() {
        return appRestrictionsStringCollection;
    }

    public void setAppRestrictionsStringCollection(Map<String, String[]> appRestrictionsStringCollection) {
        this.appRestrictionsStringCollection = appRestrictionsStringCollection;
    }

    public List<SelectItem> getSelectablePages() {
        return selectablePages;
    }

    public void setSelectablePages(List<SelectItem> selectablePages) {
        this.selectablePages = selectablePages;
    }

    public Map<String, String> getAppRestrictionsChoice() {
        return appRestrictionsChoice;
    }

    public void setAppRestrictionsChoice(Map<String, String> appRestrictionsChoice) {
        this.appRestrictionsChoice = appRestrictionsChoice;
    }

    public Map<String, String> getAppRestrictionsHidden() {
        return appRestrictionsHidden;
    }

    public void setAppRestrictionsHidden(Map<String, String> appRestrictionsHidden) {
        this.appRestrictionsHidden = appRestrictionsHidden;
    }

    /**
     * True once the restriction components have been added to the view.
     */
    public boolean isRenderAppRestrictions() {
        return renderAppRestrictions;
    }

    public void setRenderAppRestrictions(boolean renderAppRestrictions) {
        this.renderAppRestrictions = renderAppRestrictions;
    }

    public Map<String, AppRestrictionBundles> getAppRestrictionsBundleArray() {
        return appRestrictionsBundleArray;
    }

    public void setAppRestrictionsBundleArray(Map<String, AppRestrictionBundles> appRestrictionsBundleArray) {
        this.appRestrictionsBundleArray = appRestrictionsBundleArray;
    }

    /**
     * Dialog working bundle; its meaning depends on addNewBundle.
     */
    public Bundle getTmpBundle() {
        return tmpBundle;
    }

    public void setTmpBundle(Bundle tmpBundle) {
        this.tmpBundle = tmpBundle;
    }

    public Map<String, String> getAppRestrictionsBundle() {
        return appRestrictionsBundle;
    }

    /**
     * Bundle-prefix map that createManagedConfiguration and addingBundleEntry consult for each
     * entry.
     */
    public void setAppRestrictionsBundle(Map<String, String> appRestrictionsBundle) {
        this.appRestrictionsBundle = appRestrictionsBundle;
    }
 
}
