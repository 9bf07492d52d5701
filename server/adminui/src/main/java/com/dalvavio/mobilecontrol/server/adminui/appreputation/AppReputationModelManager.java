/*
 * Backs a view-scoped JSF page for showing, creating and editing one app reputation: a list of
 * apps, each with a name, an identifier and a URL, for one OS platform, which can also be assigned
 * to customers. init reads the mode from the session parameters and the id and platform from the
 * session information, checks rights, and loads the entity, decoding its stored app list into
 * appReputationListJson. Every later add, edit, remove, import and clear action changes only that
 * in-memory list, and nothing is persisted until onSave re-encodes it and calls the service. CSV
 * import takes two steps: onCheckImportAppReputationFile parses and validates the upload and sets
 * appReputationImportValid, and onImportAppReputations appends the entries only while that flag
 * and the import right hold. For Windows Phone the identifier is a GUID, which can be read over
 * HTTP from the app's store page. currentPage switches the view between the show page and the
 * import page.
 */
package com.dalvavio.mobilecontrol.server.adminui.appreputation;

import com.dalvavio.mobilecontrol.server.adminui.comparators.AppReputationComparator;
import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.appreputationimport.AppReputationImportEntry;
import com.dalvavio.mobilecontrol.server.tools.appreputationimport.AppReputationImportEntryComparator;
import com.dalvavio.mobilecontrol.server.tools.appreputationimport.AppReputationImportParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Handles modifications of app reputation objects.
 */
@ViewScoped
@Named("appReputationModelManager")
public class AppReputationModelManager implements CustomerAssignmentInterface, Serializable {

    /**
     * Five hex groups of 8, 4, 4, 4 and 12 characters in either case. It is used with
     * Pattern.matches, so the whole identifier must match with no surrounding spaces;
     * "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" passes.
     */
    private static final String GUID_REGEX = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    private static final long serialVersionUID = 4301626159751104643L;

    @Inject
    private Logger logger;
    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private HttpConnectionFactory httpConnectionFactory;
    @Inject
    private AppReputationService appReputationService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private AppService applicationService;
    /**
     * The newer services, which list the unique apps to choose from.
     */
    @Inject
    private com.dalvavio.mobilecontrol.server.session.service.device.DeviceService uniqueAppsDeviceService;
    @Inject
    private com.dalvavio.mobilecontrol.server.session.service.managedobject.app.AppService uniqueAppsAppService;
    @Inject
    private CustomerService customerService;

    /**
     * Filled only when the MTA works in its own MTA account and left null otherwise; onSave reads
     * it only under that same condition.
     */
    protected List<Customer> customers;
    /**
     * String forms of customer ids bound to the assignment widget; onSave compares them with
     * String.valueOf of each loaded customer's id.
     */
    private List<String> selectedCustomerIds;
    private List<SelectItem> selectableCustomers;

    /**
     * Offers two values for appSelectionType: "0" picks a discovered app from selectableApps, and
     * "1" enters a custom app by hand.
     */
    private List<SelectItem> selectableAppIdentifierTypes;
    private List<SelectItem> selectableApps;
    protected String appSelectionType;
    /**
     * Identifier of a discovered app, used as the key into mapIdentifierToName and
     * mapIdentifierToFileUrl.
     */
    protected String selectedApp;
    /**
     * True only while the dialog was opened by onEditAppFromList; with it set, selection type "0"
     * takes none of the add branches in onAddAppToList.
     */
    protected boolean editExistingApp;
    protected boolean selectAppEditAppDialog;
    /**
     * Scratch copy that the dialog edits; its values reach the list only when onAddAppToList
     * copies them, so cancelling the dialog discards them.
     */
    protected AppReputationJson tmpApplication;

    /**
     * Working app list of the current view; the list page and every dialog and import action read
     * and change this object until onSave stores it.
     */
    protected AppReputationListJson appReputationListJson;
    /**
     * Identifier the edited entry had when editing began. It is used to find that entry again even
     * after the user has changed the identifier in tmpApplication.
     */
    protected String editExistingAppIdentifier;
    /**
     * Both maps are keyed by app identifier and passed to Utilities.getListOfUniqueApps in init;
     * onAddAppToList looks up the name and URL of selectedApp here.
     */
    private Map<String, String> mapIdentifierToName = new HashMap<>();
    private Map<String, String> mapIdentifierToFileUrl = new HashMap<>();
    /**
     * Set when editing begins so that an unchanged identifier skips the duplicate check and the
     * entry does not clash with itself; set to "" after a successful add or edit.
     */
    protected String oldAppIdentifier;

    /**
     * Filtered subset kept by the table; onConfirmClearAppList empties it too, so the filtered
     * view shows no removed rows.
     */
    protected List<AppReputationJson> filteredAppReputationList;

    /**
     * Page that the view includes: either showAppReputation.xhtml or
     * showAppReputationImport.xhtml.
     */
    private String currentPage;
    protected boolean editMode;
    protected boolean newAppReputation;
    private boolean confirmClearAppListVisible;

    protected AppReputation appReputation;

    /**
     * Held only while onCheckImportAppReputationFile runs; its finally block sets it back to null.
     */
    private UploadedFile uploadedFile;
    /**
     * True only after previewData finds no entry with a non-zero error code and the entry count is
     * no higher than 10000; onImportAppReputations refuses to run without it.
     */
    protected boolean appReputationImportValid;
    private byte[] appReputationDataToImport;
    protected List<AppReputationImportEntry> importedAppReputations;
    private int invalidAppReputationImportEntriesCount;

    /**
     * Upload limit of 6291456 bytes (6 × 1024 × 1024). Larger files are rejected before reading,
     * which also keeps the int cast used to presize the buffer in range.
     */
    private static final long MAX_APP_REPUTATION_IMPORT_FILE_SIZE = 6291456;

    /**
     * Three columns separated by semicolons, with CRLF line ends; the rows below follow the same
     * layout.
     */
    private static final String IMPORT_APP_REPUTATION_EXAMPLE_HEADER =
            "Name;Identifier (optional for Windows Phone);URL (optional for Android and iOS)\r\n";
    /**
     * Windows Phone rows show both forms that previewData accepts: a URL with an empty identifier,
     * from which the GUID is fetched, and a GUID with an empty URL.
     */
    private static final String IMPORT_APP_REPUTATION_EXAMPLE_FOR_WINPHONE_LINE1 = "name;;" +
            "https://www.microsoft.com/de-de/store/apps/mobile-control/9nblggh0g04v\r\n";
    private static final String IMPORT_APP_REPUTATION_EXAMPLE_FOR_WINPHONE_LINE2 =
            "name2;aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee;\r\n";
    /**
     * For the other platforms the identifier column is required and the URL column stays empty.
     */
    private static final String IMPORT_APP_REPUTATION_EXAMPLE_FOR_NOT_WINPHONE_LINE1 =
            "name;com.acme.example.name;\r\n";
    private static final String IMPORT_APP_REPUTATION_EXAMPLE_FOR_NOT_WINPHONE_LINE2 =
            "name2;com.acme.example2.name2;\r\n";

    /**
     * Runs once per view. Each failure path queues an error message and navigates to the list page
     * before returning, so the remaining fields stay unset.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");

        // The platform is read before branching because both create mode and the unique-apps
        // lookup at the end need it.
        final Long appReputationId = sessionInformation.getAppReputationId();
        final OsPlatform platform = sessionInformation.getPlatform();

        // get selection edit types
        selectableAppIdentifierTypes = new ArrayList<>();
        selectableAppIdentifierTypes.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_editConfiguration_appSelection_selectAppsFromList")));
        selectableAppIdentifierTypes.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_editConfiguration_appSelection_selectCustomApp")));

        // Create mode needs the CREATE right and starts with a new entity from the service and an
        // empty app list.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            // start in create mode

            if (!SecurityUtilities.hasUserSufficientRights("APP_GROUPS_CREATE", true)) {
                logger.error("user has insufficient rights. could not start app reputation creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }
            newAppReputation = true;
            editMode = true;
            appReputation = appReputationService.create(platform);
            appReputationListJson = new AppReputationListJson();
        } else {
            // start in edit or show mode

            if (appReputationId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }

            // Show mode and edit mode are chosen by a request parameter, and each needs its own
            // right, UPDATE or SHOW.
            editMode = params.getParamAsBoolean("smc_param_editMode");
            newAppReputation = false;

            if (editMode && !SecurityUtilities.hasUserSufficientRights("APP_GROUPS_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start app reputation edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }

            if (!editMode && !SecurityUtilities.hasUserSufficientRights("APP_GROUPS_SHOW", true)) {
                logger.error("user has insufficient rights. could not start app reputation show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }

            // Each kind of failure is logged with its own cause, but the user sees one of only two
            // messages: not found, or a general error.
            try {
                appReputation = appReputationService.get(appReputationId);
            } catch (ObjectNotFoundException e) {
                logger.error("could not find app reputation with id " + appReputationId);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not find app reputation with id " + appReputationId
                        + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not find app reputation with id " + appReputationId
                        + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }

            // The stored app list is Base64 text holding UTF-8 JSON; onSave writes it in the same
            // way in reverse, so both ends must keep that encoding.
            try {
                appReputationListJson = AppReputationListJson.readFromBytes(
                        Base64.decodeBase64(appReputation.getAppList().getBytes("UTF-8")));
            } catch (UnsupportedEncodingException | ParseException e) {
                logger.error("could not read app reputation app list", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/settings/appreputation/showAppReputationList.xhtml");
                return;
            }
        }

        // Customer assignment is offered only to an MTA working in its MTA account. If loading
        // fails, the list stays empty so the page can still render without any choices.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            // determine list of customers for customer assignment
            try {
                customers = customerService.listAllNonMta();
            } catch (PersistenceOperationException e1) {
                logger.error("could not load customer list for " + sessionInformation.getUserName()
                        + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<>();
            } catch (ConcurrentModificationException e1) {
                logger.error("could not load customer list for " + sessionInformation.getUserName()
                        + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                customers = new ArrayList<>();
            }

            // Each SelectItem carries the customer id as its value and the customer name as its
            // label.
            selectableCustomers = new ArrayList<>(customers.size());
            for (Customer cust : customers) {
                SelectItem selectItem = new SelectItem(cust.getCustomerId(), cust.getName());
                selectableCustomers.add(selectItem);
            }

            // fill list of already assigned customer ids
            selectedCustomerIds = new ArrayList<>();
            for (Customer cust : appReputation.getAssignedCustomers()) {
                selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
            }
        }

        // determine the unique selectable apps
        selectableApps = Utilities.getListOfUniqueApps(uniqueAppsDeviceService, uniqueAppsAppService,
                com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.valueOf(platform.name()),
                mapIdentifierToName, mapIdentifierToFileUrl);

        // Every successful start shows the reputation page first; the import page is reached only
        // through onPrepareImportAppReputationList.
        currentPage = "/content/settings/appreputation/showAppReputation.xhtml";
    }

    /**
     * Pressing the add new app button in the add/edit dialog.
     */
    public void onAddNewApp() {
        logger.debug("onAddNewApp()");

        // Resets the dialog for a fresh add: list selection mode, an empty scratch app and cleared
        // edit markers, so onAddAppToList takes the add path and not the edit path.
        appSelectionType = "0";
        tmpApplication = new AppReputationJson();
        selectAppEditAppDialog = true;
        editExistingApp = false;
        oldAppIdentifier = null;
        editExistingAppIdentifier = null;
    }

    /**
     * Method called when pressing the add button in the add dialog.
     */
    public void onAddAppToList() {
        logger.debug("onAddAppToList()");

        // appSelectionType has to be set first, which onAddNewApp and onEditAppFromList both do.
        // Every error branch returns early, which keeps the dialog open for correction.
        if (appSelectionType.equals("0") && (selectedApp == null || selectedApp.isEmpty())) {
            Utilities.addGlobalMessageToContext("app_not_given", "app_not_given", FacesMessage.SEVERITY_ERROR);
            return;
        } else if (appSelectionType.equals("0") && !editExistingApp && selectedApp != null
                && !selectedApp.isEmpty()) {
            String guid = null;
            // For Windows Phone the stored identifier becomes the GUID read from the discovered
            // app's URL instead of the package identifier.
            if (OsPlatform.windowsphone.equals(sessionInformation.getPlatform())) {
                guid = getWinPhoneGuidFromUrl(mapIdentifierToFileUrl.get(selectedApp));
                if (guid == null) {
                    Utilities.addGlobalMessageToContext("app_reputation_wp_guid_could_not_be_retrieved",
                            "app_reputation_wp_guid_could_not_be_retrieved", FacesMessage.SEVERITY_ERROR);
                    return;
                }
                // windows phone apps are identified by a guid, not the app identifier
                if (appIdentifierAlreadyExists(guid)) {
                    Utilities.addGlobalMessageToContext("app_identifier_already_exists",
                            "app_identifier_already_exists_detail", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }
            // Checks the GUID on Windows Phone and selectedApp elsewhere; for example selectedApp
            // "com.x" on Android is stored and checked as "com.x".
            final String identifierToCheck = guid != null ? guid : selectedApp;
            if (appIdentifierAlreadyExists(identifierToCheck)) {
                Utilities.addGlobalMessageToContext("app_identifier_already_exists",
                        "app_identifier_already_exists_detail", FacesMessage.SEVERITY_ERROR);
                return;
            }
            // Name and URL come from the discovery maps under selectedApp, while the identifier is
            // the value that was just checked.
            appReputationListJson.getApps().add(new AppReputationJson(mapIdentifierToName.get(selectedApp), identifierToCheck,
                    mapIdentifierToFileUrl.get(selectedApp)));
        } else if (appSelectionType.equals("1")) {
            // A custom app needs at least a URL or an identifier; the name is not checked here.
            if ((tmpApplication.getFileUrl() == null || tmpApplication.getFileUrl().isEmpty())
                    && (tmpApplication.getIdentifier() == null || tmpApplication.getIdentifier().isEmpty())) {
                Utilities.addGlobalMessageToContext("app_reputation_wp_guid_and_url_not_given",
                        "app_reputation_wp_guid_and_url_not_given", FacesMessage.SEVERITY_ERROR);
                return;
            }
            // Building a URL only checks the syntax and opens no connection; an empty URL is
            // skipped.
            try {
                if (tmpApplication.getFileUrl() != null && !tmpApplication.getFileUrl().isEmpty()) {
                    new URL(tmpApplication.getFileUrl());
                }
            } catch (MalformedURLException mURLE) {
                logger.error("App URL not valid");
                Utilities.addGlobalMessageToContext("url_not_invalid", "url_not_invalid",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
            // On Windows Phone a missing identifier is fetched from the URL, and either the
            // entered or the fetched value must then match GUID_REGEX.
            if (isWinPhone()) {
                // if windows phone is selected, determine the guid from url or check if it's valid when given directly
                if (tmpApplication.getIdentifier() == null || tmpApplication.getIdentifier().isEmpty()) {
                    String guid = getWinPhoneGuidFromUrl(tmpApplication.getFileUrl());
                    if (guid == null) {
                        Utilities.addGlobalMessageToContext("app_reputation_wp_guid_could_not_be_retrieved",
                                "app_reputation_wp_guid_could_not_be_retrieved", FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                    tmpApplication.setIdentifier(guid);
                }
                if (!Pattern.matches(GUID_REGEX, tmpApplication.getIdentifier())) {
                    Utilities.addGlobalMessageToContext("app_reputation_wp_guid_not_valid",
                            "app_reputation_wp_guid_not_valid", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // Edit path, since only onEditAppFromList sets editExistingAppIdentifier. Changing
            // just the case, say "com.x" to "COM.X", matches oldAppIdentifier ignoring case, so
            // the duplicate check is skipped.
            if (editExistingAppIdentifier != null) {
                if (oldAppIdentifier != null && !oldAppIdentifier.equalsIgnoreCase(tmpApplication.getIdentifier())
                        && appIdentifierAlreadyExists(tmpApplication.getIdentifier())) {
                    Utilities.addGlobalMessageToContext("app_identifier_already_exists",
                            "app_identifier_already_exists_detail", FacesMessage.SEVERITY_ERROR);
                    return;
                }
                // modify an app in the list

                for (AppReputationJson app : appReputationListJson.getApps()) {
                    if (app.getIdentifier().equalsIgnoreCase(editExistingAppIdentifier)) {
                        app.setName(tmpApplication.getName());
                        app.setIdentifier(tmpApplication.getIdentifier());
                        app.setFileUrl(tmpApplication.getFileUrl());

                        oldAppIdentifier = "";
                        break;
                    }
                }
            } else {
                // create a new app
                if (appIdentifierAlreadyExists(tmpApplication.getIdentifier())) {
                    Utilities.addGlobalMessageToContext("app_identifier_already_exists",
                            "app_identifier_already_exists_detail", FacesMessage.SEVERITY_ERROR);
                    return;
                }

                appReputationListJson.getApps().add(new AppReputationJson(tmpApplication.getName(),
                        tmpApplication.getIdentifier(), tmpApplication.getFileUrl()));
                oldAppIdentifier = "";
            }

        }

        // Reached only after success or on a path that changes nothing; the list is then re-sorted
        // so that the new or renamed entry moves into place.
        selectAppEditAppDialog = false;

        // sort the list
        Collections.sort(appReputationListJson.getApps(), new AppReputationComparator());
    }

    /**
     * Sends a GET to the page and scans it line by line for the first line containing the phone-id
     * attribute, then takes the text between the first and second double quote of the trimmed
     * line. For the line <div data-legacy-phone-id="X" class="y">, splitting on quotes gives "<div
     * data-legacy-phone-id=", "X", " class=", "y", ">", so the result is X. It returns null on a
     * non-200 response, when no line matches, or on any exception, which is logged and swallowed.
     */
    protected String getWinPhoneGuidFromUrl(String url) {
        InputStream in = null;
        BufferedReader br = null;
        String guid = null;
        try {
            HttpURLConnection conn = httpConnectionFactory.openHttpConnection(url, false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();

                // InputStreamReader without a charset decodes with the platform default charset.
                br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("data-legacy-phone-id=")) {
                        String[] split = line.trim().split("\"");
                        guid = split[1];
                        break;
                    }
                }
            } else {
                logger.error(
                        "could not retrieve winphone guid from url, response code is"
                                + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (Exception e) {
            logger.error("could not retrieve winphone guid from url", e);
        } finally {
            // closeQuietly ignores null and any IOException on close, so it is harmless when the
            // stream was never opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(br);
        }
        return guid;
    }

    /**
     * Initiate editing of an existing app in the list.
     *
     * @param identifier the identifier of the app to edit
     */
    public void onEditAppFromList(String identifier) {
        logger.debug("onEditAppFromList()");

        // Copies the entry into tmpApplication so that edits stay off the list until confirmed,
        // and forces type "1" so onAddAppToList takes the custom edit path. If no entry matches,
        // the dialog stays closed although editExistingAppIdentifier and appSelectionType have
        // already been changed.
        if (identifier != null) {
            editExistingAppIdentifier = identifier;
            appSelectionType = "1";
            tmpApplication = new AppReputationJson();
            for (AppReputationJson app : appReputationListJson.getApps()) {
                if (app.getIdentifier().equalsIgnoreCase(identifier)) {
                    tmpApplication.setName(app.getName());
                    tmpApplication.setIdentifier(app.getIdentifier());
                    tmpApplication.setFileUrl(app.getFileUrl());

                    selectAppEditAppDialog = true;
                    editExistingApp = true;
                    oldAppIdentifier = tmpApplication.getIdentifier();

                    break;
                }
            }
        }
    }

    /**
     * Linear, case-insensitive search, so "com.A" and "com.a" count as the same app; a null
     * identifier matches nothing, because equalsIgnoreCase(null) returns false.
     */
    protected boolean appIdentifierAlreadyExists(String identifier) {
        boolean foundIdentifier = false;
        for (AppReputationJson app : appReputationListJson.getApps()) {
            if (app.getIdentifier().equalsIgnoreCase(identifier)) {
                foundIdentifier = true;
                break;
            }
        }
        return foundIdentifier;
    }

    /**
     * Cancel the add dialog.
     */
    public void onCancelAddAppToList() {
        logger.debug("onCancelAddAppToList()");

        // Only hides the dialog; tmpApplication and the edit markers stay as they were until the
        // next onAddNewApp or onEditAppFromList resets them.
        selectAppEditAppDialog = false;
    }

    /**
     * Initiate a modification mode for importing apps.
     */
    public void onPrepareImportAppReputationList() {
        logger.debug("onPrepareImportAppReputationList()");

        // Needs the import right and edit mode; the earlier preview is dropped so that no stale
        // entries or validity appear on the import page.
        if (!checkPrepareImportApps(false)) {
            return;
        }

        importedAppReputations = null;
        appReputationImportValid = false;

        currentPage = "/content/settings/appreputation/showAppReputationImport.xhtml";
    }

    /**
     * Remove an app from the list.
     *
     * @param identifier the identifier of the app to remove
     */
    public void onRemoveAppFromList(String identifier) {
        logger.debug("onRemoveAppFromList()");

        // Removes the first case-insensitive match; an unknown identifier leaves the list
        // unchanged.
        AppReputationJson tmpApp = null;
        for (AppReputationJson app : appReputationListJson.getApps()) {
            if (app.getIdentifier().equalsIgnoreCase(identifier)) {
                tmpApp = app;
                break;
            }
        }

        if (tmpApp != null) {
            appReputationListJson.getApps().remove(tmpApp);

            // sort the list
            Collections.sort(appReputationListJson.getApps(), new AppReputationComparator());
        }
    }

    /**
     * Switch to edit mode from show mode.
     *
     * @return "" for stay in view
     */
    public String onSwitchToEditMode() {
        logger.debug("switchToEditMode()");

        // Passes false so that a failed check goes through the backend variant of the rights
        // check.
        if (!checkSwitchToEditMode(false)) {
            // do nothing and stay on page
            return "";
        }

        editMode = true;

        // stay on page
        return "";
    }

    /**
     * Method to save app reputation data.
     *
     * @return "" to stay on view, "..." to go to show list
     */
    public String onSave() {
        logger.debug("onSave()");

        // Order of checks: rights, a loaded entity, and a list of 1 to 10000 apps. Each failure
        // returns "" so the view stays with its message shown.
        if (!checkSave(false)) {
            // do nothing and stay on page
            return "";
        }

        if (appReputation == null) {
            logger.error("app reputation to be saved is null");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            // stay on page
            return "";
        }

        // A null or empty list is refused; exactly 10000 apps are allowed and 10001 are rejected.
        if (appReputationListJson.getApps() != null && appReputationListJson.getApps().size() != 0) {
            if (appReputationListJson.getApps().size() > 10000L) {
                logger.error(String.format("app list for app reputation has more than %s apps set, that is not allowed",
                        10000L));
                Utilities.addGlobalMessageToContext("app_reputation_tooManyApps",
                        "app_reputation_tooManyApps", FacesMessage.SEVERITY_ERROR);
                // stay on page
                return "";
            }
        } else {
            logger.error("app reputation list is empty");
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed",
                    "general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
            // stay on page
            return "";
        }

        // set customer list only if working in mta account, only customers of mta account might be used
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            logger.debug("adding assigned customers to object");
            appReputation.getAssignedCustomers().clear();
            // add the own customer
            appReputation.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
            // add the chosen customers (not the own customer)
            for (Customer cust : customers) {
                if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
                    appReputation.getAssignedCustomers().add(cust);
                }
            }
        }

        try {
            // Encodes the list as UTF-8 JSON in Base64, the reverse of init, and stores the count
            // as the size; both are set before the service call.
            appReputation.setAppList(Base64.encodeBase64String(appReputationListJson.toJsonString().getBytes("UTF-8")));
            appReputation.setSize((long) appReputationListJson.getApps().size());

            appReputationService.save(appReputation, sessionInformation.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error("could not save app reputation with id " + appReputation.getAppReputationId()
                    + " - Concurrency issue", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // stay on page
            return "";
        } catch (PersistenceOperationException e) {
            logger.error("could not save app reputation with id " + appReputation.getAppReputationId()
                    + " - database error", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // stay on page
            return "";
        } catch (NonUniqueException e) {
            logger.error("could not save app reputation with id " + appReputation.getAppReputationId()
                    + " - entity already exists", e);

            Utilities.addGlobalMessageToContext("app_reputation_already_exists", "app_reputation_already_exists",
                    FacesMessage.SEVERITY_ERROR);
            // stay on page
            return "";
        } catch (Exception e) {
            // an exception occurred, handle that one last (covers also UnsupportedEncodingException)
            logger.error("could not save app reputation with id " + appReputation.getAppReputationId(), e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // stay on page
            return "";
        }

        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                FacesMessage.SEVERITY_INFO);

        // go to list
        return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
    }

    /**
     * Create example file for app reputation importer feature.
     */
    public void onCreateImportExampleFile() {
        logger.debug("onCreateImportExampleFile()");

        // Writes the CSV straight into the servlet response as a download, not as a rendered page.
        final FacesContext context = FacesContext.getCurrentInstance();

        final HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
        response.setContentType("text/csv");
        final String fileName = "importExample.csv";
        response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");

        OutputStream out = null;
        try {
            out = response.getOutputStream();
            out.write(239);    /* UTF-8 BOM */
            out.write(187);
            out.write(191);
            out.write(IMPORT_APP_REPUTATION_EXAMPLE_HEADER.getBytes("UTF-8"));
            // The example rows follow the session platform through isWinPhone, which returns false
            // when no platform is set.
            if (isWinPhone()) {
                out.write(IMPORT_APP_REPUTATION_EXAMPLE_FOR_WINPHONE_LINE1.getBytes("UTF-8"));
                out.write(IMPORT_APP_REPUTATION_EXAMPLE_FOR_WINPHONE_LINE2.getBytes("UTF-8"));
            } else {
                out.write(IMPORT_APP_REPUTATION_EXAMPLE_FOR_NOT_WINPHONE_LINE1.getBytes("UTF-8"));
                out.write(IMPORT_APP_REPUTATION_EXAMPLE_FOR_NOT_WINPHONE_LINE2.getBytes("UTF-8"));
            }
            out.flush();
        } catch (Exception e) {
            logger.error("could not write csv example file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioex) {
                    logger.warn("could not close outputstream");
                }
            }
        }

        // responseComplete makes JSF skip rendering, so no page markup is added to the downloaded
        // file.
        FacesContext.getCurrentInstance().responseComplete();
    }

    /**
     * Finishes importing apps.
     */
    public void onImportAppReputations() {
        logger.debug("onImportAppReputations()");

        // With false, a missing right or a preview that is not valid also rejects the request.
        if (!checkAndValidateImportApps(false)) {
            return;
        }

        try {
            // Appends the parsed entries to the working list in the sorted preview order; nothing
            // is persisted until onSave.
            for (AppReputationImportEntry app : importedAppReputations) {
                // just add the apps to the current work-in-progress list
                appReputationListJson.getApps().add(new AppReputationJson(app.getName(),
                        app.getIdentifier(), app.getFileUrl()));
            }

            Utilities.addGlobalMessageToContext("app_reputation_import_entriesImported",
                    "app_reputation_import_entriesImported", FacesMessage.SEVERITY_INFO);
            logger.debug("onImportAppReputations() finished");

            // go back to view
            currentPage = "/content/settings/appreputation/showAppReputation.xhtml";
        } catch (Exception e) {
            logger.error("could not import apps", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Method called when the app list import file is uploaded. Performs the check if the file is OK.
     *
     * @param event file upload event
     */
    public void onCheckImportAppReputationFile(FileUploadEvent event) {
        logger.debug("onCheckImportAppReputationFile()");

        // Cleared first so that a failed or rejected upload never keeps the validity of an earlier
        // one.
        appReputationImportValid = false;

        uploadedFile = event.getFile();
        if (uploadedFile == null) {
            logger.error("onUpload() - uploadedFile is null");
            return;
        }

        // Empty files are rejected before the size limit is checked and before anything is read.
        if (uploadedFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (uploadedFile.getSize() > MAX_APP_REPUTATION_IMPORT_FILE_SIZE) {
            Utilities.addGlobalMessageToContext("app_reputation_import_fileTooBig",
                    "app_reputation_import_fileTooBig", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Presized to the file size; the cast fits an int because the size is no larger than the
        // limit checked above.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) uploadedFile.getSize());
        InputStream in = null;
        try {
            in = new BufferedInputStream(uploadedFile.getInputstream());
            // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            appReputationDataToImport = out.toByteArray();

            // now loop again over csv file data to find errors and display preview

            try {
                // previewData sets appReputationImportValid and the invalid count as a side
                // effect; a parse exception shows an invalid-format message instead.
                importedAppReputations = previewData(appReputationDataToImport);
            } catch (Exception e) {
                Utilities.addGlobalMessageToContext("app_reputation_import_invalidFormat",
                        "app_reputation_import_invalidFormat", FacesMessage.SEVERITY_ERROR);
                logger.error("could not check app reputation import data", e);
                return;
            }

            // check number of entries
            if (importedAppReputations.isEmpty()) {
                Utilities.addGlobalMessageToContext("app_reputation_import_noEntries",
                        "app_reputation_import_noEntries", FacesMessage.SEVERITY_ERROR);
                importedAppReputations.clear();
                appReputationDataToImport = new byte[0];
                return;
            } else if (importedAppReputations.size() > 10000L) {
                Utilities.addGlobalMessageToContext("app_reputation_import_tooManyEntries",
                        "app_reputation_import_tooManyEntries", FacesMessage.SEVERITY_ERROR);
                appReputationImportValid = false;
                importedAppReputations.clear();
                appReputationDataToImport = new byte[0];
                return;
            }

            // sort the list
            Collections.sort(importedAppReputations, new AppReputationImportEntryComparator());

        } catch (Exception e) {
            logger.error("could not check app import data", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            uploadedFile = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioex) {
                    logger.warn("could not close input stream", ioex);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioex) {
                    logger.warn("could not close outputstream", ioex);
                }
            }
        }
    }

    /**
     * Parses the file for the app reputation importer preview/validation.
     *
     * @param data bytes to import
     * @return the list of found entries, check error codes for validity
     * @throws Exception if the data could not be parsed
     */
    protected List<AppReputationImportEntry> previewData(byte[] data) throws Exception {
        logger.info("app reputation importer preview started");

        AppReputationImportParser parser = new AppReputationImportParser();
        List<AppReputationImportEntry> entries = parser.parseImport(data);

        logger.info("app reputation importer parsed " + entries.size() + " entries");

        // The flag starts true and any bad entry clears it; the counter is reset for each new
        // preview.
        invalidAppReputationImportEntriesCount = 0;
        appReputationImportValid = true;

        // Names are compared exactly, so letter case matters; identifiers are not checked for
        // repeats within the file.
        final Set<String> namesFound = new HashSet<>();

        for (AppReputationImportEntry entry : entries) {
            if (entry.getErrorCode() != 0) {
                appReputationImportValid = false;
                invalidAppReputationImportEntriesCount++;
                continue;
            }

            if (isWinPhone()) {
                // Windows Phone needs a name, a non-null URL, and at least one of URL and
                // identifier non-empty. A null URL is rejected even when an identifier is given,
                // while an empty URL with a GUID, as in "name2;<guid>;", passes.
                if (entry.getName() == null || entry.getName().isEmpty() || entry.getFileUrl() == null
                        || (entry.getFileUrl().isEmpty()
                        && (entry.getIdentifier() == null || entry.getIdentifier().isEmpty()) )) {
                    entry.setErrorCode(-3);
                    appReputationImportValid = false;
                    invalidAppReputationImportEntriesCount++;
                    continue;
                }

                // A URL with no identifier triggers an HTTP fetch for each such row. When an
                // identifier is given, that value is kept and only checked against GUID_REGEX.
                if (entry.getFileUrl() != null && !entry.getFileUrl().isEmpty()
                        && (entry.getIdentifier() == null || entry.getIdentifier().isEmpty())) {
                    String guid = getWinPhoneGuidFromUrl(entry.getFileUrl());
                    if (guid == null) {
                        entry.setErrorCode(-5);
                        appReputationImportValid = false;
                        invalidAppReputationImportEntriesCount++;
                        continue;
                    }
                    entry.setIdentifier(guid);
                } else if (entry.getIdentifier() != null && !entry.getIdentifier().isEmpty()
                        && !Pattern.matches(GUID_REGEX, entry.getIdentifier())) {
                    // No continue here: the entry goes on to the duplicate and URL checks, which
                    // may overwrite -6 with -4 or -5, and it is counted once at the end.
                    entry.setErrorCode(-6);
                }
            } else {
                // On the other platforms the name and the identifier are required and the URL is
                // optional.
                if (entry.getName() == null || entry.getName().isEmpty()
                        || entry.getIdentifier() == null || entry.getIdentifier().isEmpty()) {
                    entry.setErrorCode(-3);
                    appReputationImportValid = false;
                    invalidAppReputationImportEntriesCount++;
                    continue;
                }
            }

            // check for duplicates within file
            if (namesFound.contains(entry.getName())) {
                entry.setErrorCode(-4);
                appReputationImportValid = false;
                invalidAppReputationImportEntriesCount++;
                continue;
            } else {
                namesFound.add(entry.getName());
            }

            // Syntax check only; a malformed URL gets -5 and is counted just below.
            try {
                if (entry.getFileUrl() != null && !entry.getFileUrl().isEmpty()) {
                    new URL(entry.getFileUrl());
                }
            } catch (MalformedURLException mURLE) {
                entry.setErrorCode(-5);
            }

            if (entry.getErrorCode() != 0) {
                appReputationImportValid = false;
                invalidAppReputationImportEntriesCount++;
            }
        }

        return entries;
    }

    /**
     * True only in edit mode, with the UPDATE right for an existing reputation or CREATE for a new
     * one. With methodCallByUi false, a failure also calls SecurityUtilities.rejectRequest.
     */
    public boolean checkSave(boolean methodCallByUi) {
        boolean status = false;

        if (editMode && !newAppReputation && SecurityUtilities.hasUserSufficientRights("APP_GROUPS_UPDATE")) {
            status = true;
        } else if (editMode && newAppReputation && SecurityUtilities.hasUserSufficientRights("APP_GROUPS_CREATE")) {
            status = true;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Security checking for switching to edit mode.
     *
     * @param methodCallByUi true for call by ui, false for backend call (e.g. jsf)
     * @return true for rights granted, edit mode not activated and app reputation owned by the current customer,
     *         false otherwise
     */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("APP_GROUPS_UPDATE", methodCallByUi) && !editMode
                && sessionInformation.getCustomerId().equals(appReputation.getCustomer().getCustomerId());
    }

    /**
     * Security checking for selection of app import dialog.
     *
     * @param methodCallByUi true for call by ui, false for backend call (e.g. jsf)
     * @return true for rights granted and edit mode activated, false otherwise
     */
    public boolean checkPrepareImportApps(boolean methodCallByUi) {
        // Needs the import right and edit mode; unlike checkSave it does not reject the request on
        // failure, so the caller just returns.
        if (SecurityUtilities.hasUserSufficientRights("APP_GROUPS_IMPORT", methodCallByUi)
                && editMode) {
            return true;
        }
        return false;
    }

    /**
     * One check for the UI (true) and for the action (false): it combines the import right with a
     * valid preview, and only the backend variant rejects the request on failure.
     */
    public boolean checkAndValidateImportApps(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("APP_GROUPS_IMPORT", methodCallByUi)
                && appReputationImportValid;
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Method to abort the modifications of the app reputation.
     *
     * @return "..." to go to show list
     */
    public String onCancel() {
        // Drops every in-memory change, since nothing is stored before onSave, and redirects to
        // the list page.
        logger.debug("onCancel()");

        // go to show
        return "/content/settings/appreputation/showAppReputationList.xhtml?faces-redirect=true";
    }

    /**
     * Cancel app import.
     */
    public void onCancelImport() {
        // Returns to the show page without clearing the preview; onPrepareImportAppReputationList
        // resets it on the next import.
        logger.debug("onCancelImport()");

        // go back to view
        currentPage = "/content/settings/appreputation/showAppReputation.xhtml";
    }

    /**
     * Security checking for starting the mass removal of apps.
     *
     * @param methodCallByUi true for call by ui, false for backend call (e.g. jsf)
     * @return true for rights granted
     */
    public boolean checkClearAppList(boolean methodCallByUi) {
        // Needs the clear-list right and edit mode, the same pattern as checkPrepareImportApps.
        if (SecurityUtilities.hasUserSufficientRights("APP_GROUPS_CLEAR_APP_LIST", methodCallByUi) && editMode) {
            return true;
        }
        return false;
    }

    /**
     * Start the mass removal of all apps.
     */
    public void onClearAppList() {
        logger.debug("onClearAppList()");

        // Only opens the confirmation; the list is emptied in onConfirmClearAppList.
        if (!checkClearAppList(false)) {
            return;
        }

        confirmClearAppListVisible = true;
    }

    /**
     * Confirm all apps to be removed.
     */
    public void onConfirmClearAppList() {
        logger.debug("onConfirmClearAppList()");

        // Empties the working list and the table's filtered copy. onSave refuses an empty list, so
        // apps have to be added or imported again before saving.
        appReputationListJson.getApps().clear();
        if (filteredAppReputationList != null) {
            filteredAppReputationList.clear();
        }

        confirmClearAppListVisible = false;
    }

    /**
     * Cancel all apps to be removed.
     */
    public void onCancelClearAppList() {
        logger.debug("onCancelClearAppList()");

        // Also returns the view to the show page in case the import page was active.
        confirmClearAppListVisible = false;
        currentPage = "/content/settings/appreputation/showAppReputation.xhtml";
    }

    /**
     * Runs when the view scope ends; it drops the entity and calls destroy on four of the injected
     * services.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");

        appReputation = null;

        appReputationService.destroy();
        deviceService.destroy();
        applicationService.destroy();
        customerService.destroy();
    }

    @Override
    public List<String> getSelectedCustomerIds() {
        return selectedCustomerIds;
    }

    @Override
    public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
        this.selectedCustomerIds = selectedCustomerIds;
    }

    @Override
    public List<SelectItem> getSelectableCustomers() {
        return selectableCustomers;
    }

    @Override
    public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
        this.selectableCustomers = selectableCustomers;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isNewAppReputation() {
        return newAppReputation;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public AppReputation getAppReputation() {
        return appReputation;
    }

    public boolean isSelectAppEditAppDialog() {
        return selectAppEditAppDialog;
    }

    public void setSelectAppEditAppDialog(boolean selectAppEditAppDialog) {
        this.selectAppEditAppDialog = selectAppEditAppDialog;
    }

    public String getAppSelectionType() {
        return appSelectionType;
    }

    public void setAppSelectionType(String appSelectionType) {
        this.appSelectionType = appSelectionType;
    }

    public List<SelectItem> getSelectableAppIdentifierTypes() {
        return selectableAppIdentifierTypes;
    }

    public void setSelectableAppIdentifierTypes(List<SelectItem> selectableAppIdentifierTypes) {
        this.selectableAppIdentifierTypes = selectableAppIdentifierTypes;
    }

    public List<SelectItem> getSelectableApps() {
        return selectableApps;
    }

    public void setSelectableApps(List<SelectItem> selectableApps) {
        this.selectableApps = selectableApps;
    }

    public String getSelectedApp() {
        return selectedApp;
    }

    public void setSelectedApp(String selectedApp) {
        this.selectedApp = selectedApp;
    }

    public boolean isEditExistingApp() {
        return editExistingApp;
    }

    public void setEditExistingApp(boolean editExistingApp) {
        this.editExistingApp = editExistingApp;
    }

    public AppReputationJson getTmpApplication() {
        return tmpApplication;
    }

    public AppReputationListJson getAppReputationListJson() {
        return appReputationListJson;
    }

    /**
     * Returns false when the session has no platform; the other callers compare the platform
     * directly.
     */
    public boolean isWinPhone() {
        if (sessionInformation.getPlatform() != null) {
            return OsPlatform.windowsphone.equals(sessionInformation.getPlatform());
        }
        return false;
    }

    public boolean isAppReputationImportValid() {
        return appReputationImportValid;
    }

    public List<AppReputationImportEntry> getImportedAppReputations() {
        return importedAppReputations;
    }

    public int getInvalidAppReputationImportEntriesCount() {
        return invalidAppReputationImportEntriesCount;
    }

    /**
     * Returns 0 before any upload or after a reset, when no preview list exists yet.
     */
    public int getImportedAppReputationsSize() {
        if (importedAppReputations == null) {
            return 0;
        }
        return importedAppReputations.size();
    }

    public List<AppReputationJson> getFilteredAppReputationList() {
        return filteredAppReputationList;
    }

    public void setFilteredAppReputationList(List<AppReputationJson> filteredAppReputationList) {
        this.filteredAppReputationList = filteredAppReputationList;
    }

    public boolean isConfirmClearAppListVisible() {
        return confirmClearAppListVisible;
    }

    public void setConfirmClearAppListVisible(boolean confirmClearAppListVisible) {
        this.confirmClearAppListVisible = confirmClearAppListVisible;
    }

}
