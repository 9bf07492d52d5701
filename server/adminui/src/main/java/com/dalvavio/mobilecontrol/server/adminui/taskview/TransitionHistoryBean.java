/*
 * A view-scoped JSF bean that backs the transition history page. When it is built, it loads the
 * transition whose id the session holds; if loading fails, it queues an error message and
 * navigates to the task view. It then prepares what the page shows: a sorted list of iOS MDM
 * command results parsed from a transition property, a default ascending sort on the insert-date
 * column, task bundle tasks, and, for enrollment transitions, credentials, the customer server URL
 * and a QR code. Navigation actions use the request flags captured in init to choose the return
 * page, or switch the bean to the parent task bundle transition by updating the session id and
 * running init again.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.StreamedQrCodeBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionHistory;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.api.UIColumn;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * The page refers to this bean as "transitionHistory". A view-scoped bean must be Serializable
 * because JSF may serialize it with the view state.
 */
@Named("transitionHistory")
@ViewScoped
public class TransitionHistoryBean implements Serializable {

    private static final long serialVersionUID = -5111117124501478862L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private TransitionService transitionService;

    @Inject
    private SessionParams params;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private CustomerService customerService;

    @Inject
    private StreamedQrCodeBean streamedQrCodeBean;

    /**
     * Set by init from the session's transition id. onCancel and destroy clear it, so no method
     * that dereferences it may run after either of them.
     */
    private Transition transition;

    /**
     * Only its getter and setter touch this list; nothing in this class fills it.
     */
    private List<TransitionHistory> filteredTransitionHistories;

    /**
     * Built by init with a single SortMeta for the insert-date column.
     */
    private List<SortMeta> preSortOrder;

    /**
     * Both flags are read from session params in init and decide where onCancel goes.
     * onShowTaskBundleTransition writes them back as request params, so the re-run init reads the
     * same values.
     */
    private boolean historyForTaskview;
    private boolean taskview;

    /**
     * These enrollment fields are assigned only when init finds an enroll transition. The three
     * Windows credential fields are filled only for Windows Phone or Windows Desktop devices.
     */
    private boolean enrollmentTransition;
    private boolean windowsPhone;
    private boolean windowsDesktop;
    private String enrollmentEmail;
    private String enrollmentToken;
    private String customerFqdn;
    private String windowsPassword;
    private String windowsUser;
    private String windowsDomain;
    /**
     * Null when the transition property is absent, empty or cannot be parsed, so the page must
     * handle null.
     */
    private List<IOSMDMCommandResult> iosMdmCommandResultList;

    /**
     * Null unless the loaded transition is of type taskbundle.
     */
    private List<TaskBundleTransitionTask> taskBundleTasks;


    @PostConstruct
    public void init() {
        logger.debug("init()");

        // The id comes from session state, which onShowTaskBundleTransition changes before it
        // calls init again.
        final Long transitionId = sessionInfo.getTransitionId();

        historyForTaskview = params.getParamAsBoolean("smc_param_transitionHistoryForTaskview");
        taskview = params.getParamAsBoolean("smc_param_objectId");
        // Reset on every run because init can run again on the same bean for a different
        // transition.
        taskBundleTasks = null;

        // A missing transition gets the could_not_find message and any other failure gets
        // error_occurred. Both return early, so the rest of init never runs after a failed lookup.
        try {
            transition = transitionService.get(transitionId);

            // The cast relies on every transition of type taskbundle being a TaskBundleTransition.
            if(transition.getTransitionType() == TransitionType.taskbundle) {
                taskBundleTasks = ((TaskBundleTransition)transition).getTasks();
            }
        } catch (ObjectNotFoundException e) {
            logger.error("could not find transition with id " + transitionId, e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/taskview/taskview.xhtml");
            return;
        } catch (Exception e) {
            logger.error("could not find transition with id " + transitionId, e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/taskview/taskview.xhtml");
            return;
        }

        // Set iOS MDM Command Results list
        final String iosMdmCommandResults = transition.getPropertyValue("iosMDMCommandResults");
        iosMdmCommandResultList = this.getIosMdmCommandResultList(iosMdmCommandResults);

        preSortOrder = new ArrayList<>();

        // Finds the insert-date column by its full component id in the current view, so the
        // default sort can bind to that column.
        final UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        final UIComponent column = viewRoot.findComponent("transitionHistoryForm:transitionhistory:sortByInsertDate");

        // One ascending entry, so the table first shows history rows oldest first by insert date.
        final SortMeta sm1 = new SortMeta();
        sm1.setSortBy((UIColumn) column);
        sm1.setSortField("sortByInsertDate");
        sm1.setSortOrder(SortOrder.ASCENDING);
        preSortOrder.add(sm1);

        /** Check if the current transition is an enrollment transition */
        enrollmentTransition = transition.getTransitionType().equals(TransitionType.enroll);

        if(enrollmentTransition) {
            /** If yes, get the customer's FQDN to create the token later on */
            windowsPhone = transition.getDevice().getOs().isWinPhonePlatform();
            // Both platform checks read the OS of the transition's device. The first check decides
            // which QR code variant is generated below.
            windowsDesktop = transition.getDevice().getOs().isWinDesktopPlatform();

            // For Windows Phone or Windows Desktop devices, pre-fill the credential fields on the page
            if (windowsPhone || windowsDesktop) {
                windowsPassword = transition.getPropertyValue("enrollmentPassword");
                windowsUser = transition.getPropertyValue("enrollmentUser");
                // The Windows domain is the current customer's name, not a transition property.
                windowsDomain = sessionInfo.getCurrentCustomer().getName();
            }

            // Builds the server URL from the "core.ServerFqdn" property of the session's customer,
            // passed through the system configuration. This is the customer of the session, not of
            // the device.
            customerFqdn = mdmSystemConfiguration.getCustomerizedServerUrl(customerService.get(sessionInfo.getCustomerId()).getPropertyValue("core.ServerFqdn"));
            enrollmentEmail = transition.getPropertyValue("enrollmentEmail");
            enrollmentToken = transition.getPropertyValue("enrollmentToken");

            /** Now generate the QR code using the enrollment token and the transition id */
            streamedQrCodeBean.generateQrCodeForTransition(customerFqdn, windowsPhone, enrollmentToken, enrollmentEmail,
                    mdmSystemConfiguration.getCoreServerSSLCertificateHashes(), String.valueOf(transition.getTransitionId()));
        }
    }

    /**
     * Parses the iOS MDM command results JSON into a sorted list
     *
     * @param iosMdmCommandResults JSON text of the command results
     * @return the sorted list, or null if empty or unreadable
     */
    protected List<IOSMDMCommandResult> getIosMdmCommandResultList(final String iosMdmCommandResults) {
        // A null or empty string returns null rather than an empty list. The text "[]", by
        // contrast, parses to an empty list, which is sorted and returned.
        if (iosMdmCommandResults != null && !iosMdmCommandResults.isEmpty()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Jackson needs an explicit collection type here because List.class alone loses
                // the element type IOSMDMCommandResult.
                final List<IOSMDMCommandResult> resultList = mapper.readValue(iosMdmCommandResults,
                        mapper.getTypeFactory().constructCollectionType(List.class, IOSMDMCommandResult.class));
                // Sorts by the natural ordering of IOSMDMCommandResult.
                Collections.sort(resultList);
                return resultList;
            } catch (IOException e) {
                // Jackson reports malformed JSON as an IOException subclass. Logging it and
                // returning null hides the result list instead of failing the whole page.
                logger.error("cannot read iOS MDM command result object", e);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Action for leaving this view
     */
    public String onCancel() {
        logger.debug("onCancel()");
        // The device must be read before the transition is cleared on the next line.
        final Device device = transition.getDevice();
        transition = null;

        OsPlatform osPlatform = device.getOs().getPlatform();
        // Only the default branch leaves rub null, and that branch returns early, so rub is
        // non-null after the switch.
        RequestUrlBuilder rub = null;

        // determine platform
        switch (osPlatform) {
            case android:
                rub = new RequestUrlBuilder("/content/devices/showDevice/androidDevice.xhtml");
                break;

            case ios:
                rub = new RequestUrlBuilder("/content/devices/showDevice/iosDevice.xhtml");
                break;

            case windowsphone:
                rub = new RequestUrlBuilder("/content/devices/showDevice/windowsMobileDevice.xhtml");
                break;

            case windowsdesktop:
                rub = new RequestUrlBuilder("/content/devices/showDevice/windowsDesktopDevice.xhtml");
                break;

            case androidiot:
                rub = new RequestUrlBuilder("/content/devices/showDevice/androidIotDevice.xhtml");
                break;

            default:
                // default page for devices with unknown OS
                return "/content/taskview/showArchive.xhtml?faces-redirect=true";
        }

        // we have determined a URL with rub
        if (!taskview) {
            // When the page was not opened from the task view, the bean redirects to the device's
            // detail page with its id and the task tab selected.
            rub.addParameter("id", String.valueOf(device.getDeviceId()));
            rub.addParameter("tab", "task");
            rub.addParameter("faces-redirect", "true");
            return rub.buildUrl();
        } else if(historyForTaskview) {
            // Sets smc_param_objectId to "1" for the task view before redirecting.
            params.addRequestParameter("smc_param_objectId", "1");
            return "/content/taskview/taskview.xhtml?faces-redirect=true";
        }

        // Reached when the page came from the task view but not as history for the task view.
        return "/content/taskview/showArchive.xhtml?faces-redirect=true";
    }

    /**
     * Determines which icon is to be displayed for the transition status
     *
     * @param status of the task
     * @return image name for the status
     */
    public String checkTransitionSatusIcon(final Integer status) {
        // Delegates the status-to-image mapping entirely to TransitionState.
        return TransitionState.getTransitionImageNameForStatus(status);
    }

    public boolean checkShowHistory(boolean methodCallByUi) {
        // methodCallByUi is passed through to the rights check unchanged.
        return SecurityUtilities.hasUserSufficientRights("TRANSITION_SHOW", methodCallByUi);
    }

    public String onShowHistory() {
        logger.debug("onShowHistory()");

        // Copies the request parameters into the session params before the rights check, so the
        // history view's init can read the flags after the redirect.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Passing false makes this a non-UI check. Without the right, an empty outcome is returned
        // instead of the history page.
        if(!checkShowHistory(false)){
            return "";
        }
        return "/content/taskview/showHistory.xhtml?faces-redirect=true";
    }

    /**
     * Checks whether there is an associated transition TaskBundleTransition
     *
     * @param methodCallByUi states whether the method is called by the UI; if not, a failed check rejects the request
     * @return whether the associated task bundle transition may be shown
     */
    public boolean checkShowTaskBundleTransition(boolean methodCallByUi) {
        // Both the right and an associated bundle task are required. The && short-circuit skips
        // reading the transition when the right is missing.
        final boolean status = SecurityUtilities.hasUserSufficientRights("TRANSITION_SHOW") && transition.getAssociatedTaskBundleTask() != null;

        // Only non-UI callers are rejected; UI callers just get false, for example to hide a
        // control.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Action for navigating to the detail page of a transitionbundle transition
     * @return navigation outcome
     */
    public String onShowTaskBundleTransition() {
        logger.debug("onShowTaskBundleTransition()");

        if (!checkShowTaskBundleTransition(false)) {
            return "";
        }

        // Points the session at the parent task bundle transition. This must happen before init,
        // which loads whatever id the session holds.
        sessionInfo.setTransitionId(transition.getAssociatedTaskBundleTask().getTaskBundleTransition().getTransitionId());
        // The current flags are written back as request params so that the re-run init keeps the
        // same navigation context.
        params.addRequestParameter("smc_param_transitionHistoryForTaskview", BooleanParser.parseStringText(historyForTaskview));
        params.addRequestParameter("smc_param_objectId", BooleanParser.parseStringText(taskview));
        // Reruns initialisation on this same bean instance, reloading the transition, bundle
        // tasks, command results and sort order.
        init();

        return "/content/taskview/showHistory.xhtml?faces-redirect=true";
    }

    public String getOsVersionLabel(final Os os) {
        // Delegates the label formatting to Utilities.
        return Utilities.getOsVersionLabel(os);
    }

    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        transition = null;

        // When the view ends, the bean also calls destroy on both injected services after dropping
        // the transition.
        transitionService.destroy();
        customerService.destroy();
    }

    public Transition getTransition() {
        return transition;
    }

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    public List<TransitionHistory> getFilteredTransitionHistories() {
        return filteredTransitionHistories;
    }

    public void setFilteredTransitionHistories(List<TransitionHistory> filteredTransitionHistories) {
        this.filteredTransitionHistories = filteredTransitionHistories;
    }

    public List<SortMeta> getPreSortOrder() {
        return preSortOrder;
    }

    public void setPreSortOrder(List<SortMeta> preSortOrder) {
        this.preSortOrder = preSortOrder;
    }

    public List<IOSMDMCommandResult> getIosMdmCommandResultList() {
        return iosMdmCommandResultList;
    }

    public void setIosMdmCommandResultList(List<IOSMDMCommandResult> iosMdmCommandResultList) {
        this.iosMdmCommandResultList = iosMdmCommandResultList;
    }

    public List<TaskBundleTransitionTask> getTaskBundleTasks() {
        return taskBundleTasks;
    }

    public void setTaskBundleTasks(List<TaskBundleTransitionTask> taskBundleTasks) {
        this.taskBundleTasks = taskBundleTasks;
    }

    public boolean isEnrollmentTransition() {
        return enrollmentTransition;
    }

    public void setEnrollmentTransition(boolean enrollmentTransition) {
        this.enrollmentTransition = enrollmentTransition;
    }

    public boolean isWindowsPhone() {
        return windowsPhone;
    }

    public void setWindowsPhone(boolean windowsPhone) {
        this.windowsPhone = windowsPhone;
    }

    public String getWindowsPassword() {
        return windowsPassword;
    }

    public void setWindowsPassword(String windowsPassword) {
        this.windowsPassword = windowsPassword;
    }

    public String getWindowsUser() {
        return windowsUser;
    }

    public void setWindowsUser(String windowsUser) {
        this.windowsUser = windowsUser;
    }

    public String getWindowsDomain() {
        return windowsDomain;
    }

    public void setWindowsDomain(String windowsDomain) {
        this.windowsDomain = windowsDomain;
    }

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    public void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    public String getCustomerFqdn() {
        return customerFqdn;
    }

    public void setCustomerFqdn(String customerFqdn) {
        this.customerFqdn = customerFqdn;
    }

    public String getEnrollmentEmail() {
        return enrollmentEmail;
    }

    public void setEnrollmentEmail(String enrollmentEmail) {
        this.enrollmentEmail = enrollmentEmail;
    }

    /**
     * The field is only assigned in init; no setter exists for it.
     */
    public boolean isWindowsDesktop() {
        return windowsDesktop;
    }

    /* **********************************************************************
     *  Package-private setters for private fields */
    void setHistoryForTaskview(boolean historyForTaskview) {
        // This setter and setTaskview let code in the same package set the navigation flags that
        // init would otherwise read from the session params.
        this.historyForTaskview = historyForTaskview;
    }

    void setTaskview(boolean taskview) {
        this.taskview = taskview;
    }
}
