/*
 * Backs a view-scoped JSF page that shows, edits, creates and duplicates one compliance criteria
 * set for the current customer. On construction, init builds the choice lists: task bundles, OS
 * versions per platform, intervals and app reputations. It then checks the user's rights for the
 * requested mode and either creates a default set or loads the one whose id is in the session
 * information. The page edits a ComplianceCriteriaSetContainer working copy plus four app
 * reputation ids held in separate fields. onSave resolves those ids to entities, builds a new set
 * from the container and persists it. Each action method has a check method that gates it by
 * rights and edit mode, and outcomes are view paths, with "" meaning stay on the current view.
 */
package com.dalvavio.mobilecontrol.server.adminui.compliance;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.MandatoryBlacklistAppInconsistentException;
import com.dalvavio.mobilecontrol.server.exception.MinMaxOsInconsistentException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Managed bean which controls CRUD operation for a compliance criteria set (show, edit, update). For creating
 * a new compliance criteria set it is necessary to pass a request parameter, for details about them see {@link SessionParams}.
 */
@Named
@ViewScoped
public class ComplianceCriteriaSetModelManager implements Serializable {

    private static final long serialVersionUID = -1403376079704152214L;

    /**
     * Sync gap choices in milliseconds, where -1 is paired with the "none" label in
     * initSelectables. Each larger step is built from a smaller one: 6 hours = 6 * 60 * 60 * 1000
     * = 21600000, 1 day = 2 * 2 * 21600000 = 86400000, and 4 weeks = 4 * 7 * 86400000 =
     * 2419200000, which fits easily in a long.
     */
    private static final Long SYNC_GAP_NONE = -1L;
    private static final Long SYNC_GAP_6HOURS = 21600000L;
    private static final Long SYNC_GAP_12HOURS = 2 * SYNC_GAP_6HOURS;
    private static final Long SYNC_GAP_1DAY = 2 * SYNC_GAP_12HOURS;
    private static final Long SYNC_GAP_3DAYS = 3 * SYNC_GAP_1DAY;
    private static final Long SYNC_GAP_1WEEK = 7 * SYNC_GAP_1DAY;
    private static final Long SYNC_GAP_2WEEKS = 2 * SYNC_GAP_1WEEK;
    private static final Long SYNC_GAP_4WEEKS = 4 * SYNC_GAP_1WEEK;

    /**
     * Scan gap choices in milliseconds, all written as multiples of the 6 hour step, e.g. 3 days =
     * 12 * 21600000 = 259200000. Unlike the sync gaps they include 2 days and stop at 3 days, with
     * no week-based values.
     */
    private static final Long SCAN_GAP_NONE = -1L;
    private static final Long SCAN_GAP_6HOURS = 21600000L;
    private static final Long SCAN_GAP_12HOURS = 2 * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_1DAY = 4 * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_2DAYS = 8 * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_3DAYS = 12 * SCAN_GAP_6HOURS;

    @Inject
    private Logger logger;

    /**
     * Supplies the request flags smc_param_createNew and smc_param_editMode that init reads to
     * choose the mode.
     */
    @Inject
    private SessionParams params;

    /**
     * Source of the customer id, the compliance criteria set id to open and the user name used in
     * logs and on save.
     */
    @Inject
    private SessionInformation sessionInfo;

    /**
     * Read only in init, for the EAS and NAC availability checks.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private ComplianceCriteriaSetService complianceCriteriaSetService;

    @Inject
    private OsService osService;
    /**
     * Scratch list reused by initSelectables for each platform in turn; after that method it holds
     * the Windows desktop list, or an empty list if that lookup failed.
     */
    private List<Os> oss;

    @Inject
    private CustomerService customerService;
    /**
     * Loaded in init from the session's customer id. It drives the EAS, NAC and Knox flags, and
     * its advanced license is passed when onSave builds the set.
     */
    private Customer customer;

    @Inject
    private TaskBundleService taskBundleService;

    @Inject
    private AppReputationService appReputationService;

    /**
     * The loaded or freshly created set, replaced by the set built in onSave. Null means loading
     * failed or the view was cancelled, which redirectIfDeleted checks.
     */
    private ComplianceCriteriaSet complianceCriteriaSet;
    /**
     * Working copy that holds all edits until onSave turns it into a new ComplianceCriteriaSet. It
     * stays null when creation or loading failed before it was assigned.
     */
    private ComplianceCriteriaSetContainer tmpCriteriaSetContainer;

    /**
     * False is read-only show mode. Creation starts with true, and onSwitchToEditMode sets it
     * later. Save, switch and duplicate are all gated on it.
     */
    boolean editMode;
    /**
     * Set to the show page path at the end of init, but only when init did not return early;
     * otherwise it stays null.
     */
    String currentPage;

    /**
     * Choice lists built once by initSelectables when the bean is constructed; they are not
     * reloaded during the view.
     */
    private List<SelectItem> enableDisableSelectItems;
    private List<SelectItem> syncGapSelectItems;
    private List<SelectItem> scanGapSelectItems;
    private List<SelectItem> androidOsSelectItems;
    private List<SelectItem> iosOsSelectItems;
    private List<SelectItem> winPhoneOsSelectItems;
    private List<SelectItem> winDesktopOsSelectItems;
    private List<SelectItem> appListModeSelectItems;
    private List<SelectItem> taskBundlesAndroid;
    private List<SelectItem> taskBundlesIOS;
    /**
     * Maps a task bundle id, as a String, to its name for both platforms, so getTaskBundleNameById
     * can resolve names. The "none" entries are never put in it.
     */
    private Map<String, String> mapTaskBundles;

    /**
     * App reputation choices per platform, built from appReputationService.listByPlatform.
     */
    private List<SelectItem> appReputationsAndroid;
    private List<SelectItem> appReputationsIos;

    /**
     * Selected app reputation ids per platform and role, held outside the container. init copies
     * them out of the container, and onSave writes them back as loaded entities. Null means no
     * selection.
     */
    private Long blackWhiteListAppReputationSelectedAndroid;
    private Long mandatoryAppReputationSelectedAndroid;
    private Long blackWhiteListAppReputationSelectedIos;
    private Long mandatoryAppReputationSelectedIos;

    /**
     * Computed once in init from the customer; the setters can overwrite them afterwards.
     */
    private boolean knoxActiveForCustomer = false;
    private boolean easAvailable;
    private boolean nacAvailable;

    /**
     * True when init took the create path; checkSave then requires the create right instead of the
     * update right.
     */
    private boolean newComplianceCriteriaSet;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // get compliance criteria set id from session information
        Long id = sessionInfo.getComplianceCriteriaSetId();

        // initialize selectables
        initSelectables();

        // Must come before the three flag checks below, which all take the customer.
        customer = customerService.get(sessionInfo.getCustomerId());

        // EAS availability depends on the customer, on a customer property read under the fixed
        // MTA customer id, and on the system configuration.
        easAvailable = CustomerUtils.isEasProxy(customer,
                customerService.getCustomerPropertyValue(Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"),
                mdmSystemConfig);

        nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);

        knoxActiveForCustomer = CustomerUtils.isKnoxLicenseAvailable(customer);

        // check which mode is requested
        if (params.getParamAsBoolean("smc_param_createNew")) {

            // check whether user has sufficient rights for creating a compliance criteria set
            if (!SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_CREATE", true)) {
                // Each rights rejection adds an error message, navigates to the list page and
                // returns at once, so no set or container is assigned and currentPage stays null.
                logger.error("user has insufficient rights. could not start compliance criteria set creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/compliance/listComplianceCriteriaSets.xhtml");
                return;
            }
            // create new compliance criteria set
            try {
                // The default set is built for this customer, then its name and description are
                // blanked so the form starts empty.
                complianceCriteriaSet = complianceCriteriaSetService.createDefault(customer);
                complianceCriteriaSet.setName("");
                complianceCriteriaSet.setDescription("");
                tmpCriteriaSetContainer = new ComplianceCriteriaSetContainer(complianceCriteriaSet);
            } catch (Exception e) {
                // Unlike the rights checks, this handler does not return. The flags below are
                // still set and init runs to its end. The container stays null if the failure came
                // before it was assigned, so the reputation block is skipped.
                logger.error("could not create compliance criteria set", e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/compliance/listComplianceCriteriaSets.xhtml");
            }
            // Creation always starts in edit mode.
            editMode = true;
            newComplianceCriteriaSet = true;
        } else {
            // Without the create flag, an id from the session is required to know which set to
            // show or edit.
            if (id == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/compliance/listComplianceCriteriaSets.xhtml");
                return;
            }
            // get edit mode property
            editMode = params.getParamAsBoolean("smc_param_editMode");

            // determine wether the user has sufficient rights for this mode
            if( editMode && !SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_UPDATE", true)) {
                // Edit mode requires the update right and show mode requires the show right. Both
                // failures leave through the same rejection path as creation.
                logger.error("user has insufficient rights. could not start compliance criteria set edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/compliance/listComplianceCriteriaSets.xhtml");
                return;
            }
            if( !editMode && !SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_SHOW", true)) {
                logger.error("user has insufficient rights. could not start compliance criteria set show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/compliance/listComplianceCriteriaSets.xhtml");
                return;
            }

            // load compliance criteria
            try {
                // The working copy is wrapped around the loaded set, so edits do not touch it
                // until onSave replaces it.
                complianceCriteriaSet = complianceCriteriaSetService.get(id);
                tmpCriteriaSetContainer = new ComplianceCriteriaSetContainer(complianceCriteriaSet);
            } catch (Exception e) {
                // Here the set is nulled but no navigation happens. redirectIfDeleted then reports
                // the list page, and the container is left unassigned if the get failed.
                logger.error("could not find compliance criteria set with id " + id, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                complianceCriteriaSet = null;
            }

            newComplianceCriteriaSet = false;
        }

        // Copies the ids of reputations already assigned in the container into the selection
        // fields so the selectors start on them. A missing app list or mandatory reputation leaves
        // the matching field null.
        if (tmpCriteriaSetContainer != null) {
            if(tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().getAppList() != null)
                blackWhiteListAppReputationSelectedAndroid = tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().getAppList().getAppReputationId();
            if(tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().getMandatoryAppReputation() != null)
                mandatoryAppReputationSelectedAndroid = tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().getMandatoryAppReputation().getAppReputationId();
            if(tmpCriteriaSetContainer.getIosComplianceCriteriaSet().getAppList() != null)
                blackWhiteListAppReputationSelectedIos = tmpCriteriaSetContainer.getIosComplianceCriteriaSet().getAppList().getAppReputationId();
            if(tmpCriteriaSetContainer.getIosComplianceCriteriaSet().getMandatoryAppReputation() != null)
                mandatoryAppReputationSelectedIos = tmpCriteriaSetContainer.getIosComplianceCriteriaSet().getMandatoryAppReputation().getAppReputationId();
        }

        // set current page
        currentPage = "/content/compliance/showComplianceCriteriaSet.xhtml";
    }

    /**
     * Returns the list page path when no set is held (failed load or cancel) and "" otherwise. For
     * example, after a failed get in init it yields
     * "/content/compliance/listComplianceCriteriaSets.xhtml".
     */
    public String redirectIfDeleted() {
        if (complianceCriteriaSet == null)
            return "/content/compliance/listComplianceCriteriaSets.xhtml";
        return "";
    }

    @PreDestroy
    private void destroy() {
        // Runs when the view scope ends. It drops both set references and calls destroy on the
        // set, customer, task bundle and app reputation services; osService is not called.
        logger.debug("destroy()");
        complianceCriteriaSet = null;
        tmpCriteriaSetContainer = null;
        complianceCriteriaSetService.destroy();
        customerService.destroy();
        taskBundleService.destroy();
        appReputationService.destroy();
    }

    void initSelectables() {
        // Each data source loads in its own try block, so one failing lookup adds an error message
        // while the later ones still load. OS and reputation lists fall back to empty lists.
        logger.debug("initSelectables()");

        // load task bundles
        try {
            // The task bundle lists and map are created before any service call. A failure
            // therefore leaves them holding only the entries added so far instead of null; for
            // example, an Android failure leaves the iOS list empty.
            taskBundlesAndroid = new ArrayList<>();
            taskBundlesIOS = new ArrayList<>();

            // One localized "none" label is shared by both platforms' lists.
            final String noTaskBundleSelectionString = Utilities.getLocalizedMessage("general_none");
            mapTaskBundles = new HashMap<>();

            //add a "none"-option
            taskBundlesAndroid.add(new SelectItem(null, noTaskBundleSelectionString));

            // The null-valued first item lets the user choose no task bundle. The loop then adds
            // each bundle the service lists for Android compliance, valued by its managed object
            // id.
            for (final TaskBundle taskBundle : taskBundleService.listForCompliance(OsPlatform.android, true)) {
                taskBundlesAndroid.add(new SelectItem(taskBundle.getManagedObjectId(), taskBundle.getName()));
                // Keys are String forms of the id because getTaskBundleNameById receives a String.
                // An id listed for both platforms ends up as one entry.
                mapTaskBundles.put(String.valueOf(taskBundle.getManagedObjectId()), taskBundle.getName());
            }

            //add a "none"-option
            taskBundlesIOS.add(new SelectItem(null, noTaskBundleSelectionString));

            // Same steps for iOS, writing into the same shared name map.
            for (final TaskBundle taskBundle : taskBundleService.listForCompliance(OsPlatform.ios, true)) {
                taskBundlesIOS.add(new SelectItem(taskBundle.getManagedObjectId(), taskBundle.getName()));
                mapTaskBundles.put(String.valueOf(taskBundle.getManagedObjectId()), taskBundle.getName());
            }
        } catch (PersistenceOperationException poe) {
            logger.error("could not load task bundle list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load task bundle list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        // initialize android os select items
        try {
            // On either exception the list falls back to empty, so generateOsVersionSelectItems
            // always receives a non-null list.
            oss = osService.list(OsPlatform.android);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load android os list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load android os list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        }
        androidOsSelectItems = Utilities.generateOsVersionSelectItems(oss);

        // initialize ios os select items
        try {
            // The same load-or-empty pattern is repeated for iOS, Windows Phone and Windows
            // desktop, each overwriting oss before its select items are built.
            oss = osService.list(OsPlatform.ios);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load ios os list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load ios os list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        }
        iosOsSelectItems = Utilities.generateOsVersionSelectItems(oss);

        // initialize windows phone os select items
        try {
            oss = osService.list(OsPlatform.windowsphone);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load winphone os list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load winphone os list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        }
        winPhoneOsSelectItems = Utilities.generateOsVersionSelectItems(oss);

        // initialize windows desktop os select items
        try {
            oss = osService.list(OsPlatform.windowsdesktop);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load windesktop os list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load windesktop os list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            oss = new ArrayList<>();
        }
        winDesktopOsSelectItems = Utilities.generateOsVersionSelectItems(oss);

        // initialize enable-disable select items
        enableDisableSelectItems = new ArrayList<>();
        // Yes and No take their values from BooleanParser.parseStringNumber, so the submitted
        // values match that parser's string form for true and false.
        enableDisableSelectItems.add(new SelectItem(BooleanParser.parseStringNumber(true),
                Utilities.getLocalizedMessage("general_yes")));
        enableDisableSelectItems.add(new SelectItem(BooleanParser.parseStringNumber(false),
                Utilities.getLocalizedMessage("general_no")));

        // initialize sync gap select items
        syncGapSelectItems = new ArrayList<>();
        // Values are the millisecond counts as strings, e.g. "21600000" for 6 hours and "-1" for
        // none, listed after none in ascending order.
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_NONE.toString(),
                Utilities.getLocalizedMessage("general_interval_none")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_6HOURS.toString(),
                Utilities.getLocalizedMessage("general_interval_6hours")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_12HOURS.toString(),
                Utilities.getLocalizedMessage("general_interval_12hours")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_1DAY.toString(),
                Utilities.getLocalizedMessage("general_interval_1day")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_3DAYS.toString(),
                Utilities.getLocalizedMessage("general_interval_3days")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_1WEEK.toString(),
                Utilities.getLocalizedMessage("general_interval_1week")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_2WEEKS.toString(),
                Utilities.getLocalizedMessage("general_interval_2weeks")));
        syncGapSelectItems.add(new SelectItem(SYNC_GAP_4WEEKS.toString(),
                Utilities.getLocalizedMessage("general_interval_4weeks")));

        // initialize scan gap select items
        scanGapSelectItems = new ArrayList<>();
        // Same string form as the sync gaps, e.g. "43200000" for 12 hours.
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_NONE.toString(),
                Utilities.getLocalizedMessage("general_interval_none")));
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_6HOURS.toString(),
                Utilities.getLocalizedMessage("general_interval_6hours")));
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_12HOURS.toString(),
                Utilities.getLocalizedMessage("general_interval_12hours")));
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_1DAY.toString(),
                Utilities.getLocalizedMessage("general_interval_1day")));
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_2DAYS.toString(),
                Utilities.getLocalizedMessage("general_interval_2days")));
        scanGapSelectItems.add(new SelectItem(SCAN_GAP_3DAYS.toString(),
                Utilities.getLocalizedMessage("general_interval_3days")));

        // Offers the two app list modes, blacklist and whitelist, with the ComplianceCriteriaType
        // constants themselves as values.
        appListModeSelectItems = new ArrayList<>();
        appListModeSelectItems.add(new SelectItem(ComplianceCriteriaType.general_blacklisted_apps, Utilities.getLocalizedMessage("compliance_settings_generalBlacklistedApps")));
        appListModeSelectItems.add(new SelectItem(ComplianceCriteriaType.general_whitelisted_apps, Utilities.getLocalizedMessage("compliance_settings_generalWhitelistedApps")));

        // Reputation lists use the same fallback: any load failure yields an empty list before the
        // select items are generated.
        List<AppReputation> appReps = null;
        try {
            appReps = appReputationService.listByPlatform(OsPlatform.android);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load android app reputation list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load android app reputation list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        }
        appReputationsAndroid = Utilities.generateAppReputationSelectItems(appReps);

        appReps = null;
        try {
            appReps = appReputationService.listByPlatform(OsPlatform.ios);
        } catch (PersistenceOperationException poe) {
            logger.error("could not load ios app reputation list for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        } catch (ConcurrentModificationException cme) {
            logger.error("could not load ios app reputation list for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            appReps = new ArrayList<>();
        }
        appReputationsIos = Utilities.generateAppReputationSelectItems(appReps);
    }

    /**
     * True only in edit mode when the user holds the right matching the mode: update for an
     * existing set, create for a new one. When the result is false and methodCallByUi is false, as
     * when onSave calls it, rejectRequest is called before returning.
     */
    public boolean checkSave(boolean methodCallByUi) {
        boolean status = false;
        if( editMode && !newComplianceCriteriaSet && SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_UPDATE"))
            status = true;
        else if( editMode && newComplianceCriteriaSet && SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_CREATE"))
            status = true;
        if( !status && !methodCallByUi )
            SecurityUtilities.rejectRequest();
        return status;
    }

    public String onSave() {
        logger.info("onSave()");

        // Returning "" keeps the user on the current view.
        if (!checkSave(false))
            return "";

        // set application reputations to the compliance criteria container
        try {
            // Each selected id is resolved to a stored reputation through
            // appReputationService.get. A null selection clears that slot, removing any reputation
            // assigned before.
            if (blackWhiteListAppReputationSelectedAndroid != null)
                tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().setAppList(appReputationService.get(blackWhiteListAppReputationSelectedAndroid));
            else
                tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().setAppList(null);
            if (mandatoryAppReputationSelectedAndroid != null)
                tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().setMandatoryAppReputation(appReputationService.get(mandatoryAppReputationSelectedAndroid));
            else
                tmpCriteriaSetContainer.getAndroidComplianceCriteriaSet().setMandatoryAppReputation(null);

            if (blackWhiteListAppReputationSelectedIos != null) {
                tmpCriteriaSetContainer.getIosComplianceCriteriaSet().setAppList(appReputationService.get(blackWhiteListAppReputationSelectedIos));
            } else
                tmpCriteriaSetContainer.getIosComplianceCriteriaSet().setAppList(null);
            if (mandatoryAppReputationSelectedIos != null)
                tmpCriteriaSetContainer.getIosComplianceCriteriaSet().setMandatoryAppReputation(appReputationService.get(mandatoryAppReputationSelectedIos));
            else
                tmpCriteriaSetContainer.getIosComplianceCriteriaSet().setMandatoryAppReputation(null);

            // transfer compliance container to compliance criteria set
            complianceCriteriaSet = tmpCriteriaSetContainer.createComplianceCriteriaSet(customer.getAdvancedLicense());

            // save compliance criteria set
            if (complianceCriteriaSet.getComplianceCriteriaSetId() != null)
                logger.info("trying to save compliance criteria set with the id " + complianceCriteriaSet.getComplianceCriteriaSetId());
            else
                logger.info("trying to save new compliance criteria set (" + complianceCriteriaSet.getName() + ")");
            // If a reputation lookup throws, complianceCriteriaSet still holds the previous set.
            // If building or saving throws, it already holds the newly built set, which the
            // handlers below log.
            complianceCriteriaSetService.save(complianceCriteriaSet, sessionInfo.getUserName());

        }
        catch (ConcurrentModificationException cme) {
            // A concurrent modification redirects to showComplianceCriteriaSetContainer.xhtml.
            // Every other failure returns "" so the form keeps the entered values. The general
            // Exception handler comes last so the specific ones match first.
            logger.info("Could not save the compliance criteria set " + complianceCriteriaSet +
                    ". A concurrent modification occured. " + cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return "/content/compliance/showComplianceCriteriaSetContainer.xhtml?faces-redirect=true";
        }
        catch (NonUniqueException nue) {
            Utilities.addGlobalMessageToContext("compliance_name_already_exists", "compliance_name_already_exists",
                    FacesMessage.SEVERITY_ERROR);
            logger.info("could not save compianceCriteriaSet, its name is not unique. " + nue);
            return "";
        }
        catch (PersistenceOperationException poe) {

            Utilities.addGlobalMessageToContext("errordescr_server_database_general_error", "errordescr_server_database_general_error",
                    FacesMessage.SEVERITY_ERROR);
            logger.info("Could not retrieve the compliance criteria set " + complianceCriteriaSet +
                    ". There is something wrong with the database. " + poe);
            return "";
        }
        catch( MinMaxOsInconsistentException e ) {
            // The save's rejections for inconsistent min/max OS versions and for mandatory versus
            // blacklisted apps each map to their own localized message key.
            Utilities.addGlobalMessageToContext("compliance_min_max_os_version_inconsistent", "compliance_min_max_os_version_inconsistent",
                    FacesMessage.SEVERITY_ERROR);
            logger.info("Could not retrieve the compliance criteria set " + complianceCriteriaSet +
                    ". Min-Max-Os version are inconsistent. " + e);
            return "";
        }
        catch( MandatoryBlacklistAppInconsistentException mbe ) {
            Utilities.addGlobalMessageToContext("compliance_mandatory_blacklisted_app_inconsistent", "compliance_mandatory_blacklisted_app_inconsistent",
                    FacesMessage.SEVERITY_ERROR);
            logger.info("could not save compianceCriteriaSet "+complianceCriteriaSet+", mandatory and blacklisted apps are inconsistent. "+mbe);
            return "";
        }
        catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.info("Could not retrieve the compliance criteria set " + complianceCriteriaSet +
                    ". There is something wrong with the database. " + e);
            return "";
        }

        // On success an info message is added and the browser is redirected to the list page, so a
        // new request loads it.
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
    }

    /**
     * Returns null for an unknown id, including the null "none" choice, since only listed bundles
     * were put in the map.
     */
    public String getTaskBundleNameById(String managedObjectId) {
        return mapTaskBundles.get(managedObjectId);
    }

    /**
     * Allowed only while not already editing and only with the update right; methodCallByUi is
     * passed straight to the rights check.
     */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_UPDATE",
                methodCallByUi) && !editMode;
    }

    public String onSwitchToEditMode() {
        logger.debug("switchToEditMode()");

        // A refusal changes nothing, and "" keeps the view.
        if (!checkSwitchToEditMode(false))
            return "";

        // Returning "" keeps this view-scoped instance, so the same container is now shown in edit
        // mode.
        editMode = true;
        return "";
    }

    /**
     * Discards the working copy without saving anything and redirects to the list. With the set
     * nulled, redirectIfDeleted would report the list page.
     */
    public String onCancel() {
        logger.debug("onCancel()");
        tmpCriteriaSetContainer = null;
        complianceCriteriaSet = null;
        return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
    }

    /**
     * Duplication is offered only outside edit mode, and it needs the create right, not the update
     * right.
     */
    public boolean checkDuplicateComplianceCriteriaSet(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_CREATE",
                methodCallByUi) && !editMode;
    }

    public String onDuplicateComplianceCriteriaSet() {
        logger.debug("onDuplicateTaskBundle()");

        if (!checkDuplicateComplianceCriteriaSet(false))
            return "";

        try {
            // Duplicates the loaded set, not the container. The copy's name is inserted into the
            // success message.
            final ComplianceCriteriaSet copied = complianceCriteriaSetService.duplicate(complianceCriteriaSet);
            Utilities.addGlobalMessageToContext("compliance_criteria_set_duplicated", "compliance_criteria_set_duplicated",
                    new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
            return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
        } catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("compliance_name_already_exists", "compliance_name_already_exists",
                    FacesMessage.SEVERITY_ERROR);
            logger.info("could not save compianceCriteriaSet, its name is not unique. " + e);
            return "";
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // Errors other than a name clash are logged with their stack trace and shown as a
            // generic error.
            logger.error("could not duplicate " + complianceCriteriaSet, e);
            return "";
        }
    }

    public ComplianceCriteriaSet getComplianceCriteriaSet() {
        return complianceCriteriaSet;
    }

    public void setComplianceCriteriaSet(ComplianceCriteriaSet complianceCriteriaSet) {
        this.complianceCriteriaSet = complianceCriteriaSet;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * The working copy that onSave converts into the set it persists.
     */
    public ComplianceCriteriaSetContainer getTmpCriteriaSetContainer() {
        return tmpCriteriaSetContainer;
    }

    /**
     * Replacing the container here does not update the four reputation selection fields, which
     * init filled only once.
     */
    public void setTmpCriteriaSetContainer(ComplianceCriteriaSetContainer tmpCriteriaSetContainer) {
        this.tmpCriteriaSetContainer = tmpCriteriaSetContainer;
    }

    public List<SelectItem> getEnableDisableSelectItems() {
        return enableDisableSelectItems;
    }

    public void setEnableDisableSelectItems(List<SelectItem> enableDisableSelectItems) {
        this.enableDisableSelectItems = enableDisableSelectItems;
    }

    public List<SelectItem> getSyncGapSelectItems() {
        return syncGapSelectItems;
    }

    public void setSyncGapSelectItems(List<SelectItem> syncGapSelectItems) {
        this.syncGapSelectItems = syncGapSelectItems;
    }

    public List<SelectItem> getScanGapSelectItems() {
        return scanGapSelectItems;
    }

    public void setScanGapSelectItems(List<SelectItem> scanGapSelectItems) {
        this.scanGapSelectItems = scanGapSelectItems;
    }

    public List<SelectItem> getAndroidOsSelectItems() {
        return androidOsSelectItems;
    }

    public void setAndroidOsSelectItems(List<SelectItem> androidOsSelectItems) {
        this.androidOsSelectItems = androidOsSelectItems;
    }

    public List<SelectItem> getIosOsSelectItems() {
        return iosOsSelectItems;
    }

    public void setIosOsSelectItems(List<SelectItem> iosOsSelectItems) {
        this.iosOsSelectItems = iosOsSelectItems;
    }

    public List<SelectItem> getWinPhoneOsSelectItems() {
        return winPhoneOsSelectItems;
    }

    public void setWinPhoneOsSelectItems(List<SelectItem> winPhoneOsSelectItems) {
        this.winPhoneOsSelectItems = winPhoneOsSelectItems;
    }

    public List<SelectItem> getAppListModeSelectItems() {
        return appListModeSelectItems;
    }

    public void setAppListModeSelectItems(List<SelectItem> appListModeSelectItems) {
        this.appListModeSelectItems = appListModeSelectItems;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public List<SelectItem> getTaskBundlesAndroid() {
        return taskBundlesAndroid;
    }

    public void setTaskBundlesAndroid(List<SelectItem> taskBundlesAndroid) {
        this.taskBundlesAndroid = taskBundlesAndroid;
    }

    public List<SelectItem> getTaskBundlesIOS() {
        return taskBundlesIOS;
    }

    public void setTaskBundlesIOS(List<SelectItem> taskBundlesIOS) {
        this.taskBundlesIOS = taskBundlesIOS;
    }

    public boolean isKnoxActiveForCustomer() {
        return knoxActiveForCustomer;
    }

    public void setKnoxActiveForCustomer(boolean knoxActiveForCustomer) {
        this.knoxActiveForCustomer = knoxActiveForCustomer;
    }

    public boolean isEasAvailable() {
        return easAvailable;
    }

    public void setEasAvailable(boolean easAvailable) {
        this.easAvailable = easAvailable;
    }

    public boolean isNacAvailable() {
        return nacAvailable;
    }

    public void setNacAvailable(boolean nacAvailable) {
        this.nacAvailable = nacAvailable;
    }

    public List<SelectItem> getAppReputationsAndroid() {
        return appReputationsAndroid;
    }

    public List<SelectItem> getAppReputationsIos() {
        return appReputationsIos;
    }

    public Long getBlackWhiteListAppReputationSelectedAndroid() {
        return blackWhiteListAppReputationSelectedAndroid;
    }

    /**
     * onSave reads the four selection fields only when it runs, so setting them changes nothing
     * stored until then.
     */
    public void setBlackWhiteListAppReputationSelectedAndroid(Long blackWhiteListAppReputationSelectedAndroid) {
        this.blackWhiteListAppReputationSelectedAndroid = blackWhiteListAppReputationSelectedAndroid;
    }

    public Long getMandatoryAppReputationSelectedAndroid() {
        return mandatoryAppReputationSelectedAndroid;
    }

    public void setMandatoryAppReputationSelectedAndroid(Long mandatoryAppReputationSelectedAndroid) {
        this.mandatoryAppReputationSelectedAndroid = mandatoryAppReputationSelectedAndroid;
    }

    public Long getBlackWhiteListAppReputationSelectedIos() {
        return blackWhiteListAppReputationSelectedIos;
    }

    public void setBlackWhiteListAppReputationSelectedIos(Long blackWhiteListAppReputationSelectedIos) {
        this.blackWhiteListAppReputationSelectedIos = blackWhiteListAppReputationSelectedIos;
    }

    public Long getMandatoryAppReputationSelectedIos() {
        return mandatoryAppReputationSelectedIos;
    }

    public void setMandatoryAppReputationSelectedIos(Long mandatoryAppReputationSelectedIos) {
        this.mandatoryAppReputationSelectedIos = mandatoryAppReputationSelectedIos;
    }

    public List<SelectItem> getWinDesktopOsSelectItems() {
        return winDesktopOsSelectItems;
    }

    public void setWinDesktopOsSelectItems(List<SelectItem> winDesktopOsSelectItems) {
        this.winDesktopOsSelectItems = winDesktopOsSelectItems;
    }

    static Predicate<SelectItem> isVersionEqualTo(String version) {
        // This compares the item's value, not its label. A value that is not a String equal to
        // version never matches.
        return selectItem -> selectItem.getValue().equals(version);
    }

    /**
     * Returns the label of the first item whose value equals version, or "---" when none does; for
     * example, a version absent from the list yields "---". Duplicate values resolve to the first
     * item in list order.
     */
    String getLabelForVersion(String version, List<SelectItem> selectItems) {
        return selectItems.
                stream().
                filter(isVersionEqualTo(version)).
                map(selectItem -> selectItem.getLabel()).
                findFirst().
                orElse("---");
    }

    /**
     * Each wrapper searches one platform's OS list from initSelectables. A list left empty by a
     * failed load always yields "---".
     */
    public String getLabelForWindowsDesktopVersion(String version) {
        return getLabelForVersion(version, winDesktopOsSelectItems);
    }

    public String getLabelForWindowsPhoneVersion(String version) {
        return getLabelForVersion(version, winPhoneOsSelectItems);
    }

    public String getLabelForAndroidVersion(String version) {
        return getLabelForVersion(version, androidOsSelectItems);
    }

    public String getLabelForIosVersion(String version) {
        return getLabelForVersion(version, iosOsSelectItems);
    }
}
