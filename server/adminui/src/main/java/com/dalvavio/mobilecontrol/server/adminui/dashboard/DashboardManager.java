/*
 * Backs a per-view admin dashboard of device statistics widgets that each user can arrange. When
 * the bean is created, init loads the session's user and customer and derives warning flags for
 * licences, certificates and tokens. It then has a DashboardDataAdapter gather the numbers, turns
 * them into chart and list models in createModels, and restores the user's saved column layout or
 * builds a default one. The layout lives in dashboardModel, and saveLayout writes it as JSON into
 * the user property gui_dashboard_layout after every add, hide, reorder or reset. Each ID_
 * constant's value is a widget key that names a Panel field (key plus "Panel"), a message key
 * (dashboard_widget_ plus key) and the component id the click handlers switch on.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.adminui.enrollmentwizard.EnrollmentWizardManager;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.adminui.dashboard.DashboardDataGrabber;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.panel.Panel;
import org.primefaces.event.CloseEvent;
import org.primefaces.event.DashboardReorderEvent;
import org.primefaces.event.ItemSelectEvent;
import org.primefaces.event.MenuActionEvent;
import org.primefaces.model.DashboardColumn;
import org.primefaces.model.DashboardModel;
import org.primefaces.model.DefaultDashboardColumn;
import org.primefaces.model.DefaultDashboardModel;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;
import org.primefaces.model.chart.HorizontalBarChartModel;
import org.primefaces.model.chart.PieChartModel;
import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultMenuModel;
import org.primefaces.model.menu.MenuItem;
import org.primefaces.model.menu.MenuModel;

/**
 * Registered under the name dashboardManager, which the EL command in the hidden-widget menu items
 * refers to. It is view scoped and Serializable, so its state lasts for one page view and can be
 * stored with that view.
 */
@Named("dashboardManager")
@ViewScoped
public class DashboardManager implements Serializable
{
	private static final long serialVersionUID = -6218777320427520822L;

	// the logger
	@Inject
	private Logger logger;

	/**
	 * Supplies the customer-specific key and the AES init vector for the VPP token, and is passed
	 * to the APNS certificate and DEP token expiry checks.
	 */
	@Inject
	private MdmSystemConfiguration config;

	/**
	 * Source of the user id, customer id, account kind and user name used throughout this bean.
	 */
	@Inject
	private SessionInformation sessionInformation;
	
	/**
	 * Receives the device filter built by the chart and number click handlers just before they
	 * navigate to the device list.
	 */
	@Inject
	private FilterSettingsBean filterSettingsBean;

	@Inject
	private MdmUserService mdmUserService;

	/**
	 * Lists the operating systems of a platform for getSelectableOsIds; it can be replaced through
	 * setOsService.
	 */
	@Inject
	private OsService osService;

	@Inject
	private CustomerService customerService;

	/**
	 * Used only in init, to count devices whose Knox container property is CONTAINER_ACTIVE.
	 */
	@Inject
	private DeviceService deviceService;
	
	/**
	 * Its platform-active flags decide which per-platform chart models are built, which version
	 * pies go into the default layout and which widgets the hidden-widget menu offers.
	 */
	@Inject
	private UserBean userBean;

	/**
	 * Target of the enrollment wizard callbacks; it also decides whether the wizard widget may be
	 * offered in the hidden-widget menu.
	 */
	@Inject
	private EnrollmentWizardManager enrollmentWizardManager;

	/**
	 * Handed to DashboardRealData in createDashboardData; this bean does not call it directly.
	 */
	@EJB
	private DashboardDataGrabber dataGrabber;

	/**
	 * Entity whose gui_dashboard_layout property holds the stored layout. saveLayout replaces it
	 * with a freshly loaded copy after each successful save.
	 */
	private MdmUser user;

	/**
	 * Current column layout, bound to the page through getDashboardModel; every layout change
	 * works on this object before saveLayout persists it.
	 */
	private DashboardModel dashboardModel;

	/**
	 * Package-private. init fills it from createDashboardData. createModels reads its figures, and
	 * the click handlers use it to map clicked labels back to ids and states.
	 */
	DashboardDataAdapter data;

	/**
	 * Keys of widgets that are not in any column but may be added back. It is cleared and refilled
	 * in place by updateHiddenWidgetsModel.
	 */
	private List<String> hiddenWidgets = new ArrayList<>();
	/**
	 * Menu built from hiddenWidgets; each entry adds its widget back through onAddWidget.
	 */
	private MenuModel hiddenWidgetsModel;

	/**
	 * Prefixed to a widget key to form its caption message key, e.g. dashboard_widget_groupsBar.
	 */
	private static final String MESSAGE_PREFIX = "dashboard_widget_";
	/**
	 * updateHiddenWidgetsModel treats every declared field whose name starts with this prefix as a
	 * widget id, including the four platform identifier constants, which it filters out. Adding a
	 * new field with this prefix therefore adds a new menu candidate.
	 */
	private static final String WIDGET_ID_FIELD_PREFIX = "ID_";

	// series colors
	private static final String SERIESCOLORS_SINGLE = "0068B1";
	/**
	 * Comma-separated hex colours without a leading '#', passed to setSeriesColors; two colours
	 * for the two-slice managed and compliant pies.
	 */
	private static final String SERIESCOLORS_BADGOOD = "0068B1,00314F";
	/**
	 * Four colours for the platforms total pie.
	 */
	private static final String SERIESCOLORS_PLATFORMS = "75B7E0,0068B1,00314F,1987CC";
	/**
	 * Twelve colours for the OS version pies, which can have many slices.
	 */
	private static final String SERIESCOLORS_MANYVALUES =
			"0068B1,1987CC,3093D1,479FD6,5EABDB,75B7E0,00314F,003D63,004977,00558B,00629E,006EB2";

	// Platform
	// Identifiers
	private static final String ID_ANDROID_CONSTANT = "Android";
	/**
	 * These four identifiers are matched as substrings of widget keys to tie a widget to a
	 * platform, e.g. versionsIosPie contains Ios; an exact match is rejected so the constants
	 * themselves never become menu entries.
	 */
	private static final String ID_IOS_CONSTANT = "Ios";
	private static final String ID_WINDOWSPHONE_CONSTANT = "WindowsPhone";
	private static final String ID_WINDOWSDESKTOP_CONSTANT = "WindowsDesktop";

	// devices total numbers
	private static final String ID_DEVICES_TOTAL_NUMBERS = "devicesTotalNumbers";
	/**
	 * For each widget, the Panel field name must be the widget key plus "Panel", because
	 * restoreLayout and onAddWidget look the field up by that name through reflection and only
	 * toggle its visibility.
	 */
	private Panel devicesTotalNumbersPanel = new Panel();
	/**
	 * Rows of {label, value}; createModels fills it with a single row holding the localized
	 * devices header and the total count.
	 */
	private List<String[]> devicesTotalNumbersModel;

	// platforms total pie
	private static final String ID_PLATFORMS_TOTAL_PIE = "platformsTotalPie";
	private Panel platformsTotalPiePanel = new Panel();
	/**
	 * Slice keys are platform labels; onSelectChartSegment maps a clicked slice back through
	 * data.getPlatformByString.
	 */
	private PieChartModel platformsTotalPieModel;

	// versions android pie
	private static final String ID_VERSIONS_ANDROID_PIE = "versionsAndroidPie";
	private Panel versionsAndroidPiePanel = new Panel();
	private PieChartModel versionsAndroidPieModel;

	// versions ios pie
	private static final String ID_VERSIONS_IOS_PIE = "versionsIosPie";
	private Panel versionsIosPiePanel = new Panel();
	private PieChartModel versionsIosPieModel;

	// versions windowsphone pie
	private static final String ID_VERSIONS_WINPHONE_PIE = "versionsWindowsPhonePie";
	private Panel versionsWindowsPhonePiePanel = new Panel();
	private PieChartModel versionsWindowsPhonePieModel;
	
	// versions windowsdesktop pie
	private static final String ID_VERSIONS_WINDESKTOP_PIE = "versionsWindowsDesktopPie";
	private Panel versionsWindowsDesktopPiePanel = new Panel();
	private PieChartModel versionsWindowsDesktopPieModel;

	// managed total numbers
	private static final String ID_MANAGED_TOTAL_NUMBERS = "managedTotalNumbers";
	private Panel managedTotalNumbersPanel = new Panel();
	/**
	 * Two rows, managed first and not managed second; onSelectNumbersSegment indexes this list
	 * with the index from the request and reads the label from column 0.
	 */
	private List<String[]> managedTotalNumbersModel;

	// managed total pie
	private static final String ID_MANAGED_TOTAL_PIE = "managedTotalPie";
	private Panel managedTotalPiePanel = new Panel();
	private PieChartModel managedTotalPieModel;

	// managed android pie
	private static final String ID_MANAGED_ANDROID_PIE = "managedAndroidPie";
	private Panel managedAndroidPiePanel = new Panel();
	private PieChartModel managedAndroidPieModel;

	// managed ios pie
	private static final String ID_MANAGED_IOS_PIE = "managedIosPie";
	private Panel managedIosPiePanel = new Panel();
	private PieChartModel managedIosPieModel;

	// managed windowsphone pie
	private static final String ID_MANAGED_WINPHONE_PIE = "managedWindowsPhonePie";
	private Panel managedWindowsPhonePiePanel = new Panel();
	private PieChartModel managedWindowsPhonePieModel;
	
	// managed windowsdesktop pie
	private static final String ID_MANAGED_WINDESKTOP_PIE = "managedWindowsDesktopPie";
	private Panel managedWindowsDesktopPiePanel = new Panel();
	private PieChartModel managedWindowsDesktopPieModel;

	// compliant total numbers
	private static final String ID_COMPLIANT_TOTAL_NUMBERS = "compliantTotalNumbers";
	private Panel compliantTotalNumbersPanel = new Panel();
	/**
	 * Two rows, compliant first and not compliant second, used by index in onSelectNumbersSegment
	 * just like managedTotalNumbersModel.
	 */
	private List<String[]> compliantTotalNumbersModel;

	// compliant total pie
	private static final String ID_COMPLIANT_TOTAL_PIE = "compliantTotalPie";
	private Panel compliantTotalPiePanel = new Panel();
	private PieChartModel compliantTotalPieModel;

	// compliant android pie
	private static final String ID_COMPLIANT_ANDROID_PIE = "compliantAndroidPie";
	private Panel compliantAndroidPiePanel = new Panel();
	private PieChartModel compliantAndroidPieModel;

	// compliant ios pie
	private static final String ID_COMPLIANT_IOS_PIE = "compliantIosPie";
	private Panel compliantIosPiePanel = new Panel();
	private PieChartModel compliantIosPieModel;

	// compliant windowsphone pie
	private static final String ID_COMPLIANT_WINPHONE_PIE = "compliantWindowsPhonePie";
	private Panel compliantWindowsPhonePiePanel = new Panel();
	private PieChartModel compliantWindowsPhonePieModel;
	
	// compliant windowsdesktop pie
	private static final String ID_COMPLIANT_WINDESKTOP_PIE = "compliantWindowsDesktopPie";
	private Panel compliantWindowsDesktopPiePanel = new Panel();
	private PieChartModel compliantWindowsDesktopPieModel;

	// SSP status bar chart
	private static final String ID_SSP_STATUS_BAR = "sspStatusBar";
	private Panel sspStatusBarPanel = new Panel();
	/**
	 * One series with three bars (decommissioned, in progress, failed); click handling reads the
	 * bar key by its position in that series.
	 */
	private BarChartModel sspStatusBarModel;

	// groups bar
	private static final String ID_GROUPS_BAR = "groupsBar";
	private Panel groupsBarPanel = new Panel();
	/**
	 * One series with one bar per device group as delivered by the data adapter, plus an optional
	 * summed-up rest bar.
	 */
	private HorizontalBarChartModel groupsBarModel;

	// compliance violation severity bar
	private static final String ID_COMPLIANCE_VIOLATION_SEVERITY_BAR = "complianceViolationSeverityBar";
	private Panel complianceViolationSeverityBarPanel = new Panel();
	private BarChartModel complianceViolationSeverityBarModel;

	// device enrollment wizard
	private static final String ID_DEVICE_ENROLLMENT_WIZARD = "deviceEnrollmentWizard";
	private Panel deviceEnrollmentWizardPanel = new Panel();
	/**
	 * Holds only the localized caption of the enrollment wizard widget.
	 */
	private List<String> deviceEnrollmentWizardModel;

	/**
	 * Package-private; loaded in init and used only there for the licence, token and certificate
	 * checks.
	 */
	Customer customer;
	/**
	 * Warning flags for the page. They are computed once in init and stay false when their check
	 * is skipped or init fails before it runs.
	 */
	private boolean knoxLicenseExpired;
	private boolean knoxLicenseOveruse;
	private boolean apnsCertExpired;
	private boolean vppStokenExpired;
	private boolean depTokenExpired;

	/**
	 * Initialize data structures; restore dash board layout if stored
	 */
	@PostConstruct
	public void init()
	{
		logger.debug("init()");

		// Declared outside the try so the finally block can wipe it on every exit, including the
		// early return.
		byte[] decryptionKey = null;

		try
		{
			// Accounts of the MTA kind are loaded through getMtaUser, all others through the
			// normal user lookup; both use the session's user id.
			if (sessionInformation.isMtaAccount())
			{
				user = mdmUserService.getMtaUser(sessionInformation.getUserId());
			} else
			{
				user = mdmUserService.get(sessionInformation.getUserId());
			}
			customer = customerService.get(sessionInformation.getCustomerId());

			// The key is derived per customer and used only to decrypt the VPP token below; the
			// finally block zeroes it.
			decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

			// Reset before the check so a skipped check reports no Knox problem.
			knoxLicenseOveruse = false;
			knoxLicenseExpired = false;
			// The Knox checks run only when sessionInformation.isMtaWorkingInMtaAccount() is
			// false; the VPP and DEP checks below use the same condition.
			if (!sessionInformation.isMtaWorkingInMtaAccount())
			{
				// check if the number of devices with active KNOX containers is above the number of licenses
				String tmpNumberOfKnoxLicenses = customer.getPropertyValue("samsung.knox.numberOfLicenses");
				String tmpKnoxLicenseValidDate = customer.getPropertyValue("samsung.knox.licenseValidUntil");
				// Both the licence count and the valid-until value must be present and non-empty.
				// A non-numeric value makes parseInt or parseLong throw, which the generic catch
				// turns into an error message while the remaining flags stay false.
				if (tmpKnoxLicenseValidDate != null && !tmpKnoxLicenseValidDate.isEmpty() && tmpNumberOfKnoxLicenses != null
						&& !tmpNumberOfKnoxLicenses.isEmpty())
				{
					// Example: 12 active containers with 10 licences sets knoxLicenseOveruse;
					// exactly 10 does not, because the test is strictly greater than.
					Number numberOfKnoxActive = deviceService.countDevicesWithPropertyValueForCustomer("knox_container_state",
							"CONTAINER_ACTIVE");
					if (numberOfKnoxActive.intValue() > Integer.parseInt(tmpNumberOfKnoxLicenses))
					{
						// number of licenses used is above the licensed ones
						knoxLicenseOveruse = true;
					}

					// Today's date at local midnight. Clearing both HOUR and HOUR_OF_DAY zeroes
					// the time of day whether the clock is in the morning or afternoon.
					Calendar tmpSystemTime = Calendar.getInstance();
					tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
					tmpSystemTime.set(Calendar.HOUR, 0);
					tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
					tmpSystemTime.set(Calendar.MINUTE, 0);
					tmpSystemTime.set(Calendar.SECOND, 0);
					tmpSystemTime.set(Calendar.MILLISECOND, 0);

					Calendar tmpLicenseTime = Calendar.getInstance();
					// The valid-until property is read as epoch milliseconds and truncated to
					// midnight in the same way as today.
					tmpLicenseTime.setTimeInMillis(Long.parseLong(tmpKnoxLicenseValidDate));
					tmpLicenseTime.set(Calendar.HOUR, 0);
					tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
					tmpLicenseTime.set(Calendar.MINUTE, 0);
					tmpLicenseTime.set(Calendar.SECOND, 0);
					tmpLicenseTime.set(Calendar.MILLISECOND, 0);

					// Only whole days are compared. A licence valid until today is not yet
					// expired; one valid until yesterday is.
					knoxLicenseExpired = tmpLicenseTime.before(tmpSystemTime);
				}
			}

			vppStokenExpired = false;
			if (!sessionInformation.isMtaWorkingInMtaAccount())
			{
				// The stored token is encrypted. It is decoded and decrypted with the customer key
				// and configured init vector, then parsed by VppSToken.fromJsonStringB64.
				String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
				if (tmpVPPSToken != null && !tmpVPPSToken.isEmpty())
				{
					tmpVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, decryptionKey, config
							.getAesInitVector()));

					VppSToken tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);

					Calendar tmpSystemTime = Calendar.getInstance();
					tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
					tmpSystemTime.set(Calendar.HOUR, 0);
					tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
					tmpSystemTime.set(Calendar.MINUTE, 0);
					tmpSystemTime.set(Calendar.SECOND, 0);
					tmpSystemTime.set(Calendar.MILLISECOND, 0);

					Calendar tmpLicenseTime = Calendar.getInstance();
					tmpLicenseTime.setTimeInMillis(tmp.getExpiryDate().getTime());
					tmpLicenseTime.set(Calendar.HOUR, 0);
					tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
					tmpLicenseTime.set(Calendar.MINUTE, 0);
					tmpLicenseTime.set(Calendar.SECOND, 0);
					tmpLicenseTime.set(Calendar.MILLISECOND, 0);

					// Same day-granular rule as for Knox: the token counts as expired only once
					// its expiry day lies before today.
					vppStokenExpired = tmpLicenseTime.before(tmpSystemTime);
				}
			}

			// check if customer uploaded an APNS certificate and if it is still valid
			apnsCertExpired = false;
			// The APNS check runs for every account kind, but only when the customer has a
			// certificate installed.
			if (CustomerUtils.isApnsCertificateInstalled(customer))
			{
				apnsCertExpired = CertTools.isCertExpiredCalculated(customer, config);
			}

			// check if customer uploaded an DEP token and if it is still valid
			depTokenExpired = false;
			// The DEP check is skipped when isMtaWorkingInMtaAccount is true or when the customer
			// has no DEP token.
			if (!sessionInformation.isMtaWorkingInMtaAccount() && CustomerUtils.isDEPtokenExists(customer))
			{
				depTokenExpired = CustomerUtils.isDEPtokenExpired(customer, config);
			}
		} catch (ObjectNotFoundException e)
		{
			// A missing entity ends the session and returns before data, models and layout are
			// built, so none of them is created for this view.
			logger.error("could not find user with id " + sessionInformation.getUserId(), e);

			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");
			FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
			return;

		} catch (PersistenceOperationException | NonUniqueException e)
		{
			// Database and uniqueness errors only add a message. Execution continues below and
			// still builds data, models and layout.
			logger.error("could not find user with id " + sessionInformation.getUserId() + " - database error", e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e)
		{
			logger.error("could not find user with id " + sessionInformation.getUserId() + " - concurrency issue", e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} catch (Exception e)
		{
			// Any other failure, such as a non-numeric licence property or a token that cannot be
			// decrypted, is also reported and then passed over.
			logger.error("could not initialize dashboard manager", e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally
		{
			// Zeroes the derived key bytes so the key does not stay in memory once the checks are
			// done.
			if (decryptionKey != null)
				Arrays.fill(decryptionKey, (byte) 0x00);
		}

		// Data, models and layout are built after the try block unless the user was not found.
		data = createDashboardData();
		// generateData must run before createModels, which reads all figures from data; the layout
		// is restored last.
		data.generateData();

		createModels();

		restoreLayoutOrCreateDefault();
	}

	/**
	 * Package-private factory, so a subclass in the same package can supply another
	 * DashboardDataAdapter. Here it binds the real data source to the session's customer id.
	 */
	DashboardDataAdapter createDashboardData()
	{
		return new DashboardRealData(sessionInformation.getCustomerId(), dataGrabber);
	}

	@PreDestroy
	public void destroy()
	{
		logger.debug("destroy()");

		// Releases the three services this bean used.
		mdmUserService.destroy();
		customerService.destroy();
		deviceService.destroy();
	}

	/**
	 * Restores the layout stored in the users properties or creates a default layout
	 */
	void restoreLayoutOrCreateDefault()
	{
		// No stored layout means a first visit: the default layout is built and saved straight
		// away, so the next visit finds it.
		String json = user.getPropertyValue("gui_dashboard_layout");
		if (json == null)
		{
			logger.debug("dash board layout not found for user \"" + user + "\", creating default layout");
			createDefaultLayout();
			saveLayout();
		} else
		{
			try
			{
				// A layout that cannot be parsed or applied is logged and replaced by the default,
				// which then overwrites the stored value.
				DashboardLayout layout = DashboardLayout.fromJson(json);
				restoreLayout(layout);
			} catch (Exception e)
			{
				logger.error("could not restore saved dash board layout for user \"" + user + "\", creating default layout", e);

				createDefaultLayout();
				saveLayout();
			}
		}
	}

	/**
	 * Restores the specified layout
	 * 
	 * @param layout
	 */
	void restoreLayout(DashboardLayout layout)
	{
		// Rebuilds the model column by column in stored order, marks each listed widget's panel
		// visible, pads the model to three columns and refreshes the hidden-widget menu.
		dashboardModel = new DefaultDashboardModel();
		for (DashboardLayoutColumn column : layout.getColumns())
		{
			DashboardColumn dashCol = new DefaultDashboardColumn();
			dashboardModel.addColumn(dashCol);

			// A column stored without widget keys still adds an empty column, so the column
			// positions are kept.
			if (column.getWidgetKeys() == null)
				continue;

			for (String widgetKey : column.getWidgetKeys())
			{
				dashCol.addWidget(widgetKey);

				// also set the element visible
				String panelName = widgetKey + "Panel";
				try
				{
					// Example: key versionsIosPie resolves to field versionsIosPiePanel. An
					// unknown key is only logged and stays in the column.
					Field fld = DashboardManager.class.getDeclaredField(panelName);
					Panel p = (Panel) fld.get(this);
					p.setVisible(true);
				} catch (Exception e)
				{
					logger.error("could not find field for panel \"" + panelName + "\"", e);
				}
			}
		}

		// add empty columns if required
		while (dashboardModel.getColumnCount() < 3)
		{
			// onAddWidget reads columns 0, 1 and 2, so at least three must exist. A stored layout
			// with more columns keeps all of them.
			dashboardModel.addColumn(new DefaultDashboardColumn());
		}

		// Must run after the columns are filled, because it computes hidden widgets as those
		// missing from the model.
		updateHiddenWidgetsModel();
	}

	/**
	 * Creates the default layout
	 */
	void createDefaultLayout()
	{
		// The default layout has three columns. The enrollment wizard, managed numbers,
		// compliance, platform, severity and SSP widgets are always placed; each version pie is
		// placed only when its platform is active.
		logger.debug("creating default dash board layout for user \"" + user + "\"");

		dashboardModel = new DefaultDashboardModel();
		// defining 3 columns, order is important as this (internal order) is used
		// when adding components when there are e.g. 2 columns with one having one element
		// and the other having 2
		DashboardColumn column1 = new DefaultDashboardColumn();
		DashboardColumn column2 = new DefaultDashboardColumn();
		DashboardColumn column3 = new DefaultDashboardColumn();

		// adding components to dashboard
		column1.addWidget(ID_DEVICE_ENROLLMENT_WIZARD);
		column1.addWidget(ID_MANAGED_TOTAL_NUMBERS);
		// With iOS inactive, column 1 holds only two widgets; the Android and Windows Phone pies
		// in columns 2 and 3 follow the same rule.
		if(userBean.isPlatformIosActive())
		{
			column1.addWidget(ID_VERSIONS_IOS_PIE);			
		}
		column2.addWidget(ID_COMPLIANT_TOTAL_PIE);
		column2.addWidget(ID_PLATFORMS_TOTAL_PIE);
		if(userBean.isPlatformAndroidActive())
		{
			column2.addWidget(ID_VERSIONS_ANDROID_PIE);
		}
		column3.addWidget(ID_COMPLIANCE_VIOLATION_SEVERITY_BAR);
		column3.addWidget(ID_SSP_STATUS_BAR);
		if(userBean.isPlatformWindowsPhoneActive())
		{
			column3.addWidget(ID_VERSIONS_WINPHONE_PIE);			
		}

		// Replaces the model with a fresh one that contains just these three columns.
		dashboardModel = new DefaultDashboardModel();
		dashboardModel.addColumn(column1);
		dashboardModel.addColumn(column2);
		dashboardModel.addColumn(column3);

		// setting widgets visible
		compliantTotalPiePanel.setVisible(true);
		groupsBarPanel.setVisible(true);
		deviceEnrollmentWizardPanel.setVisible(true);
		managedTotalNumbersPanel.setVisible(true);
		platformsTotalPiePanel.setVisible(true);
		// Version pie panels are made visible only for active platforms, matching their placement
		// above.
		versionsAndroidPiePanel.setVisible(userBean.isPlatformAndroidActive());
		sspStatusBarPanel.setVisible(true);
		versionsIosPiePanel.setVisible(userBean.isPlatformIosActive());
		versionsWindowsPhonePiePanel.setVisible(userBean.isPlatformWindowsPhoneActive());
		complianceViolationSeverityBarPanel.setVisible(true);
		// all other panels are not visible
		
		updateHiddenWidgetsModel();
	}

	/**
	 * Creates/updates the data models for the dash board elements
	 */
	void createModels()
	{
		// device total numbers
		devicesTotalNumbersModel = new ArrayList<>();
		// One row: the localized devices header and the total device count as a string.
		devicesTotalNumbersModel.add(
				new String[] { Utilities.getLocalizedMessage("general_tblhdr_devices"), data.getDevicesTotalNumber() });

		// platforms total pie
		platformsTotalPieModel = new PieChartModel();
		// Slice labels come from the adapter; the "label" format shows slice names, while the
		// other pies use "value" to show counts.
		platformsTotalPieModel.setData(data.getPlatformsTotalData());
		platformsTotalPieModel.setShowDataLabels(true);
		platformsTotalPieModel.setDataFormat("label");
		// set the cfg class so that the segments can be clicked
		platformsTotalPieModel.setExtender("pieChartCfg");
		// set colors manually
		platformsTotalPieModel.setSeriesColors(SERIESCOLORS_PLATFORMS);

		// versions android pie
		if(userBean.isPlatformAndroidActive())
		{
			// Per-platform models are built only for active platforms. For inactive ones the field
			// keeps its previous value, which is null until it is first set.
			versionsAndroidPieModel = new PieChartModel();
			versionsAndroidPieModel.setData(data.getPlatformsAndroidData());
			versionsAndroidPieModel.setShowDataLabels(true);
			versionsAndroidPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			versionsAndroidPieModel.setExtender("pieChartCfg");
			// set colors manually
			versionsAndroidPieModel.setSeriesColors(SERIESCOLORS_MANYVALUES);
		}
		
		// versions ios pie
		if(userBean.isPlatformIosActive())
		{
			versionsIosPieModel = new PieChartModel();
			versionsIosPieModel.setData(data.getPlatformsIosData());
			versionsIosPieModel.setShowDataLabels(true);
			versionsIosPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			versionsIosPieModel.setExtender("pieChartCfg");
			// set colors manually
			versionsIosPieModel.setSeriesColors(SERIESCOLORS_MANYVALUES);
		}

		// versions windowsphone pie
		if(userBean.isPlatformWindowsPhoneActive())
		{			
			versionsWindowsPhonePieModel = new PieChartModel();
			versionsWindowsPhonePieModel.setData(data.getPlatformsWindowsPhoneData());
			versionsWindowsPhonePieModel.setShowDataLabels(true);
			versionsWindowsPhonePieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			versionsWindowsPhonePieModel.setExtender("pieChartCfg");
			// set colors manually
			versionsWindowsPhonePieModel.setSeriesColors(SERIESCOLORS_MANYVALUES);			
		}
		
		// versions windowsdesktop pie
		if(userBean.isPlatformWindowsDesktopActive())
		{			
			versionsWindowsDesktopPieModel = new PieChartModel();
			versionsWindowsDesktopPieModel.setData(data.getPlatformsWindowsDesktopData());
			versionsWindowsDesktopPieModel.setShowDataLabels(true);
			versionsWindowsDesktopPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			versionsWindowsDesktopPieModel.setExtender("pieChartCfg");
			// set colors manually
			versionsWindowsDesktopPieModel.setSeriesColors(SERIESCOLORS_MANYVALUES);			
		}

		// managed total numbers
		managedTotalNumbersModel = new ArrayList<>();
		// Row order matters: index 0 is managed and index 1 is not managed, as
		// onSelectNumbersSegment uses the posted index directly.
		managedTotalNumbersModel
				.add(new String[] { Utilities.getLocalizedMessage("general_managed"), data.getManagedTotalNumber() });
		managedTotalNumbersModel.add(
				new String[] { Utilities.getLocalizedMessage("general_not_managed"), data.getUnmanagedTotalNumber() });

		// managed total pie
		managedTotalPieModel = new PieChartModel();
		// Managed versus unmanaged totals across all platforms, with the two-colour palette.
		managedTotalPieModel.setData(data.getManagedTotalData());
		managedTotalPieModel.setShowDataLabels(true);
		managedTotalPieModel.setDataFormat("value");
		// set the cfg class so that the segments can be clicked
		managedTotalPieModel.setExtender("pieChartCfg");
		// set colors manually
		managedTotalPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);

		// managed android pie
		if(userBean.isPlatformAndroidActive())
		{
			managedAndroidPieModel = new PieChartModel();
			// The Android managed split; the iOS, Windows Phone and Windows desktop blocks below
			// follow the same pattern for their platforms.
			managedAndroidPieModel.setData(data.getManagedAndroidData());
			managedAndroidPieModel.setShowDataLabels(true);
			managedAndroidPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			managedAndroidPieModel.setExtender("pieChartCfg");
			// set colors manually
			managedAndroidPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// managed ios pie
		if(userBean.isPlatformIosActive())
		{
			managedIosPieModel = new PieChartModel();
			managedIosPieModel.setData(data.getManagedIosData());
			managedIosPieModel.setShowDataLabels(true);
			managedIosPieModel.setDataFormat("value");
			managedIosPieModel.setShowDataLabels(true);
			// set the cfg class so that the segments can be clicked
			managedIosPieModel.setExtender("pieChartCfg");
			// set colors manually
			managedIosPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// managed windowsphone pie
		if(userBean.isPlatformWindowsPhoneActive())
		{
			managedWindowsPhonePieModel = new PieChartModel();
			managedWindowsPhonePieModel.setData(data.getManagedWindowsPhoneData());
			managedWindowsPhonePieModel.setShowDataLabels(true);
			managedWindowsPhonePieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			managedWindowsPhonePieModel.setExtender("pieChartCfg");
			// set colors manually
			managedWindowsPhonePieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}
		// managed windowsdesktop pie
		if(userBean.isPlatformWindowsDesktopActive())
		{
			managedWindowsDesktopPieModel = new PieChartModel();
			managedWindowsDesktopPieModel.setData(data.getManagedWindowsDesktopData());
			managedWindowsDesktopPieModel.setShowDataLabels(true);
			managedWindowsDesktopPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			managedWindowsDesktopPieModel.setExtender("pieChartCfg");
			// set colors manually
			managedWindowsDesktopPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// compliant total numbers
		compliantTotalNumbersModel = new ArrayList<>();
		compliantTotalNumbersModel
				.add(new String[] { Utilities.getLocalizedMessage("general_compliant"), data.getCompliantTotalNumber() });
		// Index 0 is compliant and index 1 is not compliant; onSelectNumbersSegment relies on this
		// order.
		compliantTotalNumbersModel.add(new String[] { Utilities.getLocalizedMessage("general_not_compliant"), data.getNotCompliantTotalNumber() });

		// compliant total pie
		compliantTotalPieModel = new PieChartModel();
		// Compliant versus not compliant totals across all platforms, with the same two-colour
		// palette as the managed pies.
		compliantTotalPieModel.setData(data.getCompliantTotalData());
		compliantTotalPieModel.setShowDataLabels(true);
		compliantTotalPieModel.setDataFormat("value");
		// set the cfg class so that the segments can be clicked
		compliantTotalPieModel.setExtender("pieChartCfg");
		// set colors manually
		compliantTotalPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);

		// compliant android pie
		if(userBean.isPlatformAndroidActive())
		{
			compliantAndroidPieModel = new PieChartModel();
			compliantAndroidPieModel.setData(data.getCompliantAndroidData());
			compliantAndroidPieModel.setShowDataLabels(true);
			compliantAndroidPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			compliantAndroidPieModel.setExtender("pieChartCfg");
			// set colors manually
			compliantAndroidPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// compliant ios pie
		if(userBean.isPlatformIosActive())
		{
			compliantIosPieModel = new PieChartModel();
			compliantIosPieModel.setData(data.getCompliantIosData());
			compliantIosPieModel.setShowDataLabels(true);
			compliantIosPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			compliantIosPieModel.setExtender("pieChartCfg");
			// set colors manually
			compliantIosPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// compliant windowsphone pie
		if(userBean.isPlatformWindowsPhoneActive())
		{			
			compliantWindowsPhonePieModel = new PieChartModel();
			compliantWindowsPhonePieModel.setData(data.getCompliantWindowsPhoneData());
			compliantWindowsPhonePieModel.setShowDataLabels(true);
			compliantWindowsPhonePieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			compliantWindowsPhonePieModel.setExtender("pieChartCfg");
			// set colors manually
			compliantWindowsPhonePieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}
		// compliant windowsdesktop pie
		if(userBean.isPlatformWindowsDesktopActive())
		{			
			compliantWindowsDesktopPieModel = new PieChartModel();
			compliantWindowsDesktopPieModel.setData(data.getCompliantWindowsDesktopData());
			compliantWindowsDesktopPieModel.setShowDataLabels(true);
			compliantWindowsDesktopPieModel.setDataFormat("value");
			// set the cfg class so that the segments can be clicked
			compliantWindowsDesktopPieModel.setExtender("pieChartCfg");
			// set colors manually
			compliantWindowsDesktopPieModel.setSeriesColors(SERIESCOLORS_BADGOOD);
		}

		// device enrolment wizard
		deviceEnrollmentWizardModel = new ArrayList<>();
		// The caption comes from the message key dashboard_widget_deviceEnrollmentWizardCaption.
		deviceEnrollmentWizardModel.add(Utilities.getLocalizedMessage(MESSAGE_PREFIX + "deviceEnrollmentWizardCaption"));

		// ssp status bar
		ChartSeries sspSeries = new ChartSeries();
		// Counts are looked up by localized label, so the adapter's map must use the same
		// localized strings as keys; a missing key shows as 0. The insertion order here sets the
		// bar order, which onSelectChartSegment maps back by index.
		Number tmp = data.getSSPStatusData().get(Utilities.getLocalizedMessage("general_decommissioned"));
		sspSeries.set(Utilities.getLocalizedMessage("general_decommissioned"), (tmp != null) ? tmp : 0);
		tmp = data.getSSPStatusData().get(Utilities.getLocalizedMessage("ssp_status_in_progress"));
		sspSeries.set(Utilities.getLocalizedMessage("ssp_status_in_progress"), (tmp != null) ? tmp : 0);
		tmp = data.getSSPStatusData().get(Utilities.getLocalizedMessage("ssp_status_failed"));
		sspSeries.set(Utilities.getLocalizedMessage("ssp_status_failed"), (tmp != null) ? tmp : 0);
		sspStatusBarModel = new BarChartModel();
		sspStatusBarModel.addSeries(sspSeries);
		sspStatusBarModel.setShowPointLabels(true);
		sspStatusBarModel.setExtender("barChartCfg");
		sspStatusBarModel.setSeriesColors(SERIESCOLORS_SINGLE);
		
		// groups bar
		ChartSeries groupsSeries = new ChartSeries();
		// Each entry is {group name, count}. The marker name [summed up rest] is replaced by its
		// localized label before it becomes a bar key.
		for (Object[] entries : data.getDevicesPerGroupData())
		{
			String groupName = (String) entries[0];
			
			if (groupName.equals("[summed up rest]"))
			{
				groupName = Utilities.getLocalizedMessage("dashboard_summedUpRest");
			}

			groupsSeries.set(groupName, (Number) entries[1]);
		}
		groupsBarModel = new HorizontalBarChartModel();
		// A single series; onSelectChartSegment reads series 0 and takes the clicked bar's key by
		// its index.
		groupsBarModel.addSeries(groupsSeries);
		groupsBarModel.setShowPointLabels(true);
		groupsBarModel.setExtender("verticalBarChartCfg");
		groupsBarModel.setSeriesColors(SERIESCOLORS_SINGLE);
		
		// compliance violation severity bar
		ChartSeries complianceViolationSeveritySeries = new ChartSeries();
		// As with the SSP bars, counts are keyed by localized label and default to 0, giving
		// exactly three bars in the order low, medium, high.
		Number tmpCompVioSevCount = data.getComplianceViolationSeverityData().get(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarLow"));
		complianceViolationSeveritySeries.set(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarLow"), (tmpCompVioSevCount != null) ? tmpCompVioSevCount : 0);
		tmpCompVioSevCount = data.getComplianceViolationSeverityData().get(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarMedium"));
		complianceViolationSeveritySeries.set(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarMedium"), (tmpCompVioSevCount != null) ? tmpCompVioSevCount : 0);
		tmpCompVioSevCount = data.getComplianceViolationSeverityData().get(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarHigh"));
		complianceViolationSeveritySeries.set(Utilities.getLocalizedMessage("dashboard_widget_complianceViolationSeverityBarHigh"), (tmpCompVioSevCount != null) ? tmpCompVioSevCount : 0);
		complianceViolationSeverityBarModel = new BarChartModel();
		complianceViolationSeverityBarModel.addSeries(complianceViolationSeveritySeries);
		complianceViolationSeverityBarModel.setShowPointLabels(true);
		complianceViolationSeverityBarModel.setExtender("barChartCfg");
		complianceViolationSeverityBarModel.setSeriesColors(SERIESCOLORS_SINGLE);
	}

	/**
	 * Saves the current layout
	 */
	void saveLayout()
	{
		logger.debug("saving dash board layout for user \"" + user + "\"");

		// Copies the widget keys of every column, in model order, into a serializable layout
		// object.
		DashboardLayout layout = new DashboardLayout();
		for (DashboardColumn col : dashboardModel.getColumns())
		{
			DashboardLayoutColumn column = new DashboardLayoutColumn();

			for (String widgetName : col.getWidgets())
			{
				column.addWidgetKey(widgetName);
			}

			layout.addColumn(column);
		}

		String layoutJson = null;
		try
		{
			// If serialization fails, the method returns before the user property is touched, so
			// the previously stored layout remains.
			layoutJson = layout.toJson();
		} catch (Exception e)
		{
			logger.error("could not save dash board layout for user \"" + user + "\"", e);
			return;
		}

		// Only the in-memory entity is changed here; mdmUserService.save below persists it.
		user.setProperty("gui_dashboard_layout", layoutJson);

		try
		{
			// The info message appears after every successful save, including the automatic save
			// of a newly created default layout.
			mdmUserService.save(user);

			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
					FacesMessage.SEVERITY_INFO);
		} catch (ConcurrentModificationException cme)
		{
			// A concurrent change to the user is reported and the method returns, so no reload
			// takes place.
			logger.warn("could not save user \"" + user + "\"", cme);
			Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
			return;
		} catch (Exception e)
		{
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("could not save user", e);
			return;
		}

		// refresh user
		try
		{
			// Reloads the stored entity so later saves start from what was just written.
			user = mdmUserService.get(user.getUserId());
		} catch (ObjectNotFoundException ex)
		{
			// A user deleted meanwhile ends the session, as in init.
			logger.error("user is deleted " + user, ex);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");

			FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
		}
	}

	void updateHiddenWidgetsModel()
	{
		// get all available widgets
		List<String> currentWidgets = dashboardModel.getColumns().stream().map((col) -> col.getWidgets())
				.flatMap((widget) -> widget.stream()).collect(Collectors.toList());

		// Cleared in place, so any holder of the list from getHiddenWidgets sees the new contents.
		hiddenWidgets.clear();

		// look for difference
		try
		{
			// getDeclaredFields also returns static fields, and field.get(this) reads them
			// normally, so the static ID_ constants are found here.
			Field[] fields = DashboardManager.class.getDeclaredFields();
			for (Field field : fields)
			{
				if (field.getName().startsWith(WIDGET_ID_FIELD_PREFIX))
				{ // take only the fields starting with ID_ prefix
					// Only widgets missing from every column become candidates for the menu.
					if (!currentWidgets.contains((String) field.get(this)))
					{	
						// The enrollment wizard widget is offered only when
						// checkStartEnrollmentWizard(false) returns true; the false argument is
						// passed on to the enrollment wizard manager.
						if(field.getName().equals("ID_DEVICE_ENROLLMENT_WIZARD")){
							if(checkStartEnrollmentWizard(false)){
								String toBeAdded = (String) field.get(this);
								
								// The same platform rule as for every other widget applies: the
								// key deviceEnrollmentWizard names no platform, so it passes the
								// last clause.
								if((userBean.isPlatformAndroidActive() && toBeAdded.contains(ID_ANDROID_CONSTANT) && !toBeAdded.equals(ID_ANDROID_CONSTANT)) ||
								   (userBean.isPlatformIosActive() && toBeAdded.contains(ID_IOS_CONSTANT) && !toBeAdded.equals(ID_IOS_CONSTANT)) ||
								   (userBean.isPlatformWindowsPhoneActive() && toBeAdded.contains(ID_WINDOWSPHONE_CONSTANT) && !toBeAdded.equals(ID_WINDOWSPHONE_CONSTANT)) ||
								   (userBean.isPlatformWindowsDesktopActive() && toBeAdded.contains(ID_WINDOWSDESKTOP_CONSTANT) && !toBeAdded.equals(ID_WINDOWSDESKTOP_CONSTANT)) ||
								   (!toBeAdded.contains(ID_ANDROID_CONSTANT) && !toBeAdded.contains(ID_IOS_CONSTANT) && !toBeAdded.contains(ID_WINDOWSPHONE_CONSTANT) && !toBeAdded.contains(ID_WINDOWSDESKTOP_CONSTANT))){
								    // if one the platforms are active and platform specific hidden widgets are attached to these platforms, add it to the hidden widgets list, same if it belongs to no platform at all
									hiddenWidgets.add(toBeAdded);
								}
							}
						}
						else
						{
							String toBeAdded = (String) field.get(this);
							
							// Example: versionsAndroidPie is offered only when Android is active,
							// since it contains Android and is not exactly Android. groupsBar
							// names no platform and is always a candidate. ID_ANDROID_CONSTANT's
							// value equals Android, so it fails both tests.
							if((userBean.isPlatformAndroidActive() && toBeAdded.contains(ID_ANDROID_CONSTANT) && !toBeAdded.equals(ID_ANDROID_CONSTANT)) ||
							   (userBean.isPlatformIosActive() && toBeAdded.contains(ID_IOS_CONSTANT) && !toBeAdded.equals(ID_IOS_CONSTANT)) ||
							   (userBean.isPlatformWindowsPhoneActive() && toBeAdded.contains(ID_WINDOWSPHONE_CONSTANT) && !toBeAdded.equals(ID_WINDOWSPHONE_CONSTANT)) ||
							   (userBean.isPlatformWindowsDesktopActive() && toBeAdded.contains(ID_WINDOWSDESKTOP_CONSTANT) && !toBeAdded.equals(ID_WINDOWSDESKTOP_CONSTANT)) ||
							   (!toBeAdded.contains(ID_ANDROID_CONSTANT) && !toBeAdded.contains(ID_IOS_CONSTANT) && !toBeAdded.contains(ID_WINDOWSPHONE_CONSTANT) && !toBeAdded.contains(ID_WINDOWSDESKTOP_CONSTANT))){
								// if one the platforms are active and platform specific hidden widgets are attached to these platforms, add it to the hidden widgets list, same if it belongs to no platform at all
								hiddenWidgets.add(toBeAdded);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			// A reflection failure is logged, and the menu is still built from the entries
			// collected up to that point.
			logger.error("could not check for dash board widgets which are not part of the current layout", e);
		}

		// construct menu model containing those hidden widgets
		hiddenWidgetsModel = new DefaultMenuModel();
		// Captions come from dashboard_widget_ plus the key. The items are then sorted by caption,
		// ignoring case, so the field order returned by reflection does not matter.
		for (String tmp : hiddenWidgets)
		{
			// Each item posts back via ajax to onAddWidget with its key in the widgetKey parameter
			// and re-renders dashboardForm.
			DefaultMenuItem item = new DefaultMenuItem();
			item.setAjax(true);
			item.setValue(Utilities.getLocalizedMessage(MESSAGE_PREFIX + tmp));
			item.setCommand("#{dashboardManager.onAddWidget}");
			item.setParam("widgetKey", tmp);
			item.setUpdate("dashboardForm");
			hiddenWidgetsModel.addElement(item);
		}

		// order alphabetically
		hiddenWidgetsModel.getElements().sort((item1, item2) -> ((String) ((MenuItem) item1).getValue()).toLowerCase()
				.compareTo(((String) ((MenuItem) item2).getValue()).toLowerCase()));
	}

	/**
	 * Callback when dash board element was reordered
	 * 
	 * @param event
	 */
	public void onReorderWidget(DashboardReorderEvent event)
	{
		// Only persists the layout; it stores the column order as it stands in dashboardModel when
		// this runs.
		saveLayout();
	}

	/**
	 * Callback when default layout should be restored
	 * 
	 * @param event
	 */
	public void onRestoreDefaultLayout(ActionEvent event)
	{
		// Rebuilds the chart models from the data gathered in init, since generateData is not
		// called again, then replaces the layout and stores it.
		createModels();
		createDefaultLayout();
		saveLayout();
	}

	/**
	 * Callback when a widget should be (re)added to the dash board
	 * 
	 * @param event
	 */
	public void onAddWidget(ActionEvent event)
	{
		// Only menu clicks carry the widgetKey parameter; any other event is ignored.
		if (!(event instanceof MenuActionEvent))
		{
			return;
		}

		MenuItem menuItem = ((MenuActionEvent) event).getMenuItem();
		// The parameter set by updateHiddenWidgetsModel; the first value is used.
		String widgetKey = menuItem.getParams().get("widgetKey").get(0);

		// check if the element is already added. If so, no need to add it
		// again
		boolean alreadyInLayout = false;
		// A key already present in any column is not added a second time, but its panel is still
		// made visible and the layout is saved.
		for (DashboardColumn col : dashboardModel.getColumns())
		{
			for (String widgetName : col.getWidgets())
			{
				if (widgetName.equals(widgetKey))
				{
					alreadyInLayout = true;
				}
			}
		}
		if (!alreadyInLayout)
		{
			// find the column where the least number of elements are in
			DashboardColumn column1 = dashboardModel.getColumn(0);
			// Requires at least three columns, which restoreLayout and createDefaultLayout ensure;
			// any columns beyond the third are never chosen.
			DashboardColumn column2 = dashboardModel.getColumn(1);
			DashboardColumn column3 = dashboardModel.getColumn(2);

			int c1Count = column1.getWidgetCount();
			int c2Count = column2.getWidgetCount();
			int c3Count = column3.getWidgetCount();

			// The widget goes to the column with the fewest widgets, with ties going to the
			// leftmost. Example: counts 2,2,2 pick column 1; 3,1,2 pick column 2; 3,2,1 pick
			// column 3.
			if (c1Count <= c2Count && c1Count <= c3Count)
			{
				column1.addWidget(widgetKey);
			} else if (c2Count <= c3Count)
			{
				column2.addWidget(widgetKey);
			} else if (c3Count < c1Count || (c3Count < c2Count))
			{
				column3.addWidget(widgetKey);
			} else
			{
				// default: column one
				column1.addWidget(widgetKey);
			}
		}

		// now also set the panel visible
		String panelName = widgetKey + "Panel";
		try
		{
			// The panel is found by the key plus "Panel", as in restoreLayout.
			Field fld = DashboardManager.class.getDeclaredField(panelName);
			Panel p = (Panel) fld.get(this);
			p.setVisible(true);

			// The menu is refreshed before saving so the added widget drops out of the menu in the
			// same response.
			updateHiddenWidgetsModel();

			saveLayout();
		} catch (Exception e)
		{
			// If no panel field matches, the widget stays in its column, but the menu is not
			// refreshed and the layout is not saved.
			logger.error("could not find field for panel \"" + panelName + "\"", e);
		}
	}

	/**
	 * Callback when a dash board element should be removed
	 * 
	 * @param event
	 */
	public void onHideWidget(CloseEvent event)
	{
		for (DashboardColumn col : dashboardModel.getColumns())
		{
			// The closed component's id is the widget key; removing it from every column covers
			// whichever column held it.
			col.removeWidget(event.getComponent().getId());
		}

		// The layout is saved first; the menu is then recomputed so the hidden widget appears in
		// it again.
		saveLayout();

		updateHiddenWidgetsModel();
	}

	/**
	 * Returns the ids of all operating systems of the given platform.
	 * 
	 * @param platform
	 *            for which the list of selectable operating systems shall be
	 *            returned
	 * @return list of operating system ids
	 */
	public List<Long> getSelectableOsIds(OsPlatform platform)
	{
		// Collects the id values of the platform's OS select items. On a load error it reports the
		// problem and returns an empty list.
		List<Long> filterSelectedOsIds = new ArrayList<>();
		List<SelectItem> filterSelectableOss = null;

		try
		{
			// generateOsSelectItems converts the platform's OS list into select items whose values
			// are OS ids.
			filterSelectableOss = Utilities.generateOsSelectItems(osService.list(platform));
		} catch (Exception e)
		{
			logger.error("could not load os list for " + sessionInformation.getUserName(), e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			filterSelectableOss = new ArrayList<>();
		}

		for (SelectItem os : filterSelectableOss)
		{
			// Each item's value is expected to be a Long OS id.
			filterSelectedOsIds.add((Long) os.getValue());
		}

		return filterSelectedOsIds;
	}

	/**
	 * This method is executed when a user selects a segment of a chart
	 * element. Sets up the device filter for the selected segment and
	 * navigates to the device list.
	 */
	public void onSelectChartSegment(ItemSelectEvent event)
	{
		// Builds a fresh device filter from the clicked slice or bar and opens the device list
		// with it.
		DeviceFilterSettings dfs = new DeviceFilterSettings();
		String clickedVersion;
		// The chart's parent is its panel, whose id is the widget key compared against the ID_
		// constants below.
		String sourceName = event.getComponent().getParent().getId();
		String navigateToPage = "";

		if (ID_PLATFORMS_TOTAL_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// The clicked position indexes the pie's data keys, so this depends on the key order
			// matching the order in which the chart draws its slices.
			OsPlatform clickedPlatform = data.getPlatformByString((String) platformsTotalPieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			// Only the selected platform's OS list is filled, with every selectable OS id of that
			// platform; other platforms stay unset.
			switch (clickedPlatform)
			{
			case android:
				dfs.setOssAndroid(getSelectableOsIds(clickedPlatform));
				break;
			case windowsphone:
				dfs.setOssWp8(getSelectableOsIds(clickedPlatform));
				break;
			case windowsdesktop:
				dfs.setOssWinDesk(getSelectableOsIds(clickedPlatform));
				break;
			case ios:
				dfs.setOssIos(getSelectableOsIds(clickedPlatform));
				break;
			// no device platform
			default:
				break;
			}
		} else if (ID_VERSIONS_ANDROID_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// A version slice filters on exactly one OS id, looked up by the slice's version name.
			clickedVersion = (String) versionsAndroidPieModel.getData().keySet().toArray()[event.getItemIndex()];
			List<Long> filterList = new ArrayList<>();
			filterList.add(data.getAndroidOsVersionIdByName(clickedVersion));
			dfs.setOssAndroid(filterList);
		} else if (ID_VERSIONS_IOS_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			clickedVersion = (String) versionsIosPieModel.getData().keySet().toArray()[event.getItemIndex()];
			List<Long> filterList = new ArrayList<>();
			filterList.add(data.getIosOsVersionIdByName(clickedVersion));
			dfs.setOssIos(filterList);
		} else if (ID_VERSIONS_WINPHONE_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			clickedVersion = (String) versionsWindowsPhonePieModel.getData().keySet().toArray()[event.getItemIndex()];
			List<Long> filterList = new ArrayList<>();
			filterList.add(data.getWinphoneOsVersionIdByName(clickedVersion));
			dfs.setOssWp8(filterList);
		} else if (ID_VERSIONS_WINDESKTOP_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			clickedVersion = (String) versionsWindowsDesktopPieModel.getData().keySet().toArray()[event.getItemIndex()];
			List<Long> filterList = new ArrayList<>();
			filterList.add(data.getWindesktopOsVersionIdByName(clickedVersion));
			dfs.setOssWinDesk(filterList);
		} else if (ID_MANAGED_TOTAL_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// The slice label is mapped to a boolean that picks managed or notManaged.
			boolean clickedManagedState = data.getManagedStateByString((String) managedTotalPieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setManagedState(clickedManagedState ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_MANAGED_ANDROID_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// Per-platform managed pies combine all OS ids of the platform with the clicked
			// managed state; the compliant pies below combine the platform with the compliant
			// state in the same way.
			dfs.setOssAndroid(getSelectableOsIds(OsPlatform.android));
			boolean clickedManagedState = data.getManagedStateByString((String) managedAndroidPieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setManagedState(clickedManagedState ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_MANAGED_IOS_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssIos(getSelectableOsIds(OsPlatform.ios));
			boolean clickedManagedState = data.getManagedStateByString((String) managedIosPieModel.getData().keySet()
					.toArray()[event.getItemIndex()]);
			dfs.setManagedState(clickedManagedState ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_MANAGED_WINPHONE_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssWp8(getSelectableOsIds(OsPlatform.windowsphone));
			boolean clickedManagedState = data.getManagedStateByString((String) managedWindowsPhonePieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setManagedState(clickedManagedState ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_MANAGED_WINDESKTOP_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssWinDesk(getSelectableOsIds(OsPlatform.windowsdesktop));
			boolean clickedManagedState = data.getManagedStateByString((String) managedWindowsDesktopPieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setManagedState(clickedManagedState ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_COMPLIANT_TOTAL_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			boolean clickedState = data.getCompliantStateByString((String) compliantTotalPieModel.getData().keySet()
					.toArray()[event.getItemIndex()]);
			dfs.setCompliant(clickedState);
		} else if (ID_COMPLIANT_ANDROID_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssAndroid(getSelectableOsIds(OsPlatform.android));
			boolean clickedState = data.getCompliantStateByString((String) compliantAndroidPieModel.getData().keySet()
					.toArray()[event.getItemIndex()]);
			dfs.setCompliant(clickedState);
		} else if (ID_COMPLIANT_IOS_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssIos(getSelectableOsIds(OsPlatform.ios));
			boolean clickedState = data.getCompliantStateByString(
					(String) compliantIosPieModel.getData().keySet().toArray()[event.getItemIndex()]);
			dfs.setCompliant(clickedState);
		} else if (ID_COMPLIANT_WINPHONE_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssWp8(getSelectableOsIds(OsPlatform.windowsphone));
			boolean clickedState = data.getCompliantStateByString((String) compliantWindowsPhonePieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setCompliant(clickedState);
		} else if (ID_COMPLIANT_WINDESKTOP_PIE.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			dfs.setOssWinDesk(getSelectableOsIds(OsPlatform.windowsdesktop));
			boolean clickedState = data.getCompliantStateByString((String) compliantWindowsDesktopPieModel.getData()
					.keySet().toArray()[event.getItemIndex()]);
			dfs.setCompliant(clickedState);
		} else if (ID_SSP_STATUS_BAR.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// Bars are read from the first series by position, matching the insertion order used
			// in createModels.
			String selected = (String) sspStatusBarModel.getSeries().get(0).getData().keySet()
					.toArray()[event.getItemIndex()];
			dfs.setSspState(data.getSSPStatusByString(selected));
		} else if (ID_GROUPS_BAR.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			String deviceGroupName = (String) groupsBarModel.getSeries().get(0).getData().keySet()
					.toArray()[event.getItemIndex()];
			List<Long> deviceGroupList = new ArrayList<>();
			// The filter holds a single group id, looked up from the clicked bar's label.
			deviceGroupList.add(data.getDeviceGroupIdByString(deviceGroupName));
			dfs.setDeviceGroups(deviceGroupList);
		} else if (ID_COMPLIANCE_VIOLATION_SEVERITY_BAR.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			String selected = (String) complianceViolationSeverityBarModel.getSeries().get(0).getData().keySet()
					.toArray()[event.getItemIndex()];
			// The clicked severity label is mapped back to a severity value for the filter.
			dfs.setComplianceViolationSeverity(data.getComplianceViolationSeverityByString(selected));
		}

		// For every chart click the filter is switched on; navigateToPage stays empty for a source
		// that matches no branch.
		filterSettingsBean.setDeviceFilterActive(true);
		filterSettingsBean.setDeviceFilterSettings(dfs);

		// Navigates without a redirect.
		Utilities.navigateToPageNoRedirect(navigateToPage);
	}
	
	/**
	 * This method is executed when a user selects on of the numbers shown
	 * device manager, not managed, etc..
	 */
	public void onSelectNumbersSegment(AjaxBehaviorEvent event)
	{
		// The page posts which number widget was clicked and which row, as outputBigNumbersName
		// and outputBigNumbersIndex.
		Map<String, String> requestParams = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();
		String sourceName = requestParams.get("outputBigNumbersName");
		String sourceIndex = requestParams.get("outputBigNumbersIndex");

		DeviceFilterSettings dfs = new DeviceFilterSettings();
		boolean filterActive = true;
		String navigateToPage = "";

		if (ID_DEVICES_TOTAL_NUMBERS.equals(sourceName))
		{
			// The total devices number opens the list with the filter switched off.
			filterActive = false;
			navigateToPage = "/content/devices/listDevices.xhtml";
		} else if (ID_MANAGED_TOTAL_NUMBERS.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			// Example: index "1" selects the not managed row; its label is mapped through
			// getManagedStateByString, and true selects managed.
			String selectedString = managedTotalNumbersModel.get(Integer.parseInt(sourceIndex))[0];
			dfs.setManagedState(
					data.getManagedStateByString(selectedString) ? ManagedState.managed : ManagedState.notManaged);
		} else if (ID_COMPLIANT_TOTAL_NUMBERS.equals(sourceName))
		{
			navigateToPage = "/content/devices/listDevices.xhtml";
			String selectedString = compliantTotalNumbersModel.get(Integer.parseInt(sourceIndex))[0];
			dfs.setCompliant(data.getCompliantStateByString(selectedString));
		}

		// The settings object is stored even when the filter is inactive.
		filterSettingsBean.setDeviceFilterActive(filterActive);
		filterSettingsBean.setDeviceFilterSettings(dfs);
		Utilities.navigateToPageNoRedirect(navigateToPage);
	}
	
	public void onSelectDeviceEnrollmentWizard(AjaxBehaviorEvent event)
	{
  	  logger.debug("onSelectDeviceEnrollmentWizard()");
  	  // Opens the wizard with the assignment mode set to ASSIGN.
  	  enrollmentWizardManager.setShowDeviceEnrollmentWizard(true);
  	  enrollmentWizardManager.setSelectedUserAssignmentMode("ASSIGN");
	}

	public boolean checkStartEnrollmentWizard(boolean methodCallByUi){
		// Delegates to the enrollment wizard manager; updateHiddenWidgetsModel calls it with
		// false.
		return enrollmentWizardManager.checkStartEnrollmentWizard(methodCallByUi);
	}
	
	public MenuModel getHiddenWidgetsModel()
	{
		// Null until init reaches layout restoration.
		return hiddenWidgetsModel;
	}

	/**
	 * @return the dashboardModel
	 */
	public DashboardModel getDashboardModel()
	{
		// Bound to the dashboard component; the reorder, add and hide handlers work on the model
		// returned here.
		return dashboardModel;
	}

	/**
	 * @param dashboardModel
	 *            the dashboardModel to set
	 */
	public void setDashboardModel(DashboardModel dashboardModel)
	{
		// A replaced model is what saveLayout persists and what updateHiddenWidgetsModel compares
		// against.
		this.dashboardModel = dashboardModel;
	}

	/**
	 * @return the platformsTotalPieModel
	 */
	public PieChartModel getPlatformsTotalPieModel()
	{
		return platformsTotalPieModel;
	}

	/**
	 * @return the versionsAndroidPieModel
	 */
	public PieChartModel getVersionsAndroidPieModel()
	{
		return versionsAndroidPieModel;
	}

	/**
	 * @return the versionsIosPieModel
	 */
	public PieChartModel getVersionsIosPieModel()
	{
		return versionsIosPieModel;
	}

	/**
	 * @return the versionsWindowsPhonePieModel
	 */
	public PieChartModel getVersionsWindowsPhonePieModel()
	{
		return versionsWindowsPhonePieModel;
	}

	/**
	 * @return the managedTotalPieModel
	 */
	public PieChartModel getManagedTotalPieModel()
	{
		return managedTotalPieModel;
	}

	/**
	 * @return the managedAndroidPieModel
	 */
	public PieChartModel getManagedAndroidPieModel()
	{
		return managedAndroidPieModel;
	}

	/**
	 * @return the managedIosPieModel
	 */
	public PieChartModel getManagedIosPieModel()
	{
		return managedIosPieModel;
	}

	/**
	 * @return the managedWindowsPhonePieModel
	 */
	public PieChartModel getManagedWindowsPhonePieModel()
	{
		return managedWindowsPhonePieModel;
	}

	/**
	 * @return the compliantTotalPieModel
	 */
	public PieChartModel getCompliantTotalPieModel()
	{
		return compliantTotalPieModel;
	}

	/**
	 * @return the compliantAndroidPieModel
	 */
	public PieChartModel getCompliantAndroidPieModel()
	{
		return compliantAndroidPieModel;
	}

	/**
	 * @return the compliantIosPieModel
	 */
	public PieChartModel getCompliantIosPieModel()
	{
		return compliantIosPieModel;
	}

	/**
	 * @return the compliantWindowsPhonePieModel
	 */
	public PieChartModel getCompliantWindowsPhonePieModel()
	{
		return compliantWindowsPhonePieModel;
	}

	public PieChartModel getCompliantWindowsDesktopPieModel()
	{
		return compliantWindowsDesktopPieModel;
	}

	public void setCompliantWindowsDesktopPieModel(PieChartModel compliantWindowsDesktopPieModel)
	{
		this.compliantWindowsDesktopPieModel = compliantWindowsDesktopPieModel;
	}	
	/**
	 * @return the groupsBarModel
	 */
	public HorizontalBarChartModel getGroupsBarModel()
	{
		return groupsBarModel;
	}

	/**
	 * @return the managedTotalPiePanel
	 */
	public Panel getManagedTotalPiePanel()
	{
		return managedTotalPiePanel;
	}

	/**
	 * @param managedTotalPiePanel
	 *            the managedTotalPiePanel to set
	 */
	public void setManagedTotalPiePanel(Panel managedTotalPiePanel)
	{
		// Reflection in restoreLayout and onAddWidget reads the field, so a replaced panel is the
		// one whose visibility they change.
		this.managedTotalPiePanel = managedTotalPiePanel;
	}

	/**
	 * @return the managedAndroidPiePanel
	 */
	public Panel getManagedAndroidPiePanel()
	{
		return managedAndroidPiePanel;
	}

	/**
	 * @param managedAndroidPiePanel
	 *            the managedAndroidPiePanel to set
	 */
	public void setManagedAndroidPiePanel(Panel managedAndroidPiePanel)
	{
		this.managedAndroidPiePanel = managedAndroidPiePanel;
	}

	/**
	 * @return the managedIosPiePanel
	 */
	public Panel getManagedIosPiePanel()
	{
		return managedIosPiePanel;
	}

	/**
	 * @param managedIosPiePanel
	 *            the managedIosPiePanel to set
	 */
	public void setManagedIosPiePanel(Panel managedIosPiePanel)
	{
		this.managedIosPiePanel = managedIosPiePanel;
	}

	/**
	 * @return the managedWindowsPhonePiePanel
	 */
	public Panel getManagedWindowsPhonePiePanel()
	{
		return managedWindowsPhonePiePanel;
	}

	/**
	 * @param managedWindowsPhonePiePanel
	 *            the managedWindowsPhonePiePanel to set
	 */
	public void setManagedWindowsPhonePiePanel(Panel managedWindowsPhonePiePanel){
		this.managedWindowsPhonePiePanel = managedWindowsPhonePiePanel;
	}

	/**
	 * @return the managedWindowsDesktopPiePanel
	 */
	public Panel getManagedWindowsDesktopPiePanel(){
		return managedWindowsDesktopPiePanel;
	}

	/**
	 * @param managedWindowsDesktopPiePanel
	 *            the managedWindowsDesktopPiePanel to set
	 */
	public void setManagedWindowsDesktopPiePanel(Panel managedWindowsDesktopPiePanel){
		this.managedWindowsDesktopPiePanel = managedWindowsDesktopPiePanel;
	}

	/**
	 * @return the compliantTotalPiePanel
	 */
	public Panel getCompliantTotalPiePanel()
	{
		return compliantTotalPiePanel;
	}

	/**
	 * @param compliantTotalPiePanel
	 *            the compliantTotalPiePanel to set
	 */
	public void setCompliantTotalPiePanel(Panel compliantTotalPiePanel)
	{
		this.compliantTotalPiePanel = compliantTotalPiePanel;
	}

	/**
	 * @return the compliantAndroidPiePanel
	 */
	public Panel getCompliantAndroidPiePanel()
	{
		return compliantAndroidPiePanel;
	}

	/**
	 * @param compliantAndroidPiePanel
	 *            the compliantAndroidPiePanel to set
	 */
	public void setCompliantAndroidPiePanel(Panel compliantAndroidPiePanel)
	{
		this.compliantAndroidPiePanel = compliantAndroidPiePanel;
	}

	/**
	 * @return the compliantIosPiePanel
	 */
	public Panel getCompliantIosPiePanel()
	{
		return compliantIosPiePanel;
	}

	/**
	 * @param compliantIosPiePanel
	 *            the compliantIosPiePanel to set
	 */
	public void setCompliantIosPiePanel(Panel compliantIosPiePanel)
	{
		this.compliantIosPiePanel = compliantIosPiePanel;
	}

	/**
	 * @return the compliantWindowsPhonePiePanel
	 */
	public Panel getCompliantWindowsPhonePiePanel()
	{
		return compliantWindowsPhonePiePanel;
	}

	/**
	 * @param compliantWindowsPhonePiePanel
	 *            the compliantWindowsPhonePiePanel to set
	 */
	public void setCompliantWindowsPhonePiePanel(Panel compliantWindowsPhonePiePanel)
	{
		this.compliantWindowsPhonePiePanel = compliantWindowsPhonePiePanel;
	}

	public Panel getCompliantWindowsDesktopPiePanel()
	{
		return compliantWindowsDesktopPiePanel;
	}

	public void setCompliantWindowsDesktopPiePanel(Panel compliantWindowsDesktopPiePanel)
	{
		this.compliantWindowsDesktopPiePanel = compliantWindowsDesktopPiePanel;
	}		
	/**
	 * @return the platformsTotalPiePanel
	 */
	public Panel getPlatformsTotalPiePanel()
	{
		return platformsTotalPiePanel;
	}

	/**
	 * @param platformsTotalPiePanel
	 *            the platformsTotalPiePanel to set
	 */
	public void setPlatformsTotalPiePanel(Panel platformsTotalPiePanel)
	{
		this.platformsTotalPiePanel = platformsTotalPiePanel;
	}

	/**
	 * @return the versionsAndroidPiePanel
	 */
	public Panel getVersionsAndroidPiePanel()
	{
		return versionsAndroidPiePanel;
	}

	/**
	 * @param versionsAndroidPiePanel
	 *            the versionsAndroidPiePanel to set
	 */
	public void setVersionsAndroidPiePanel(Panel versionsAndroidPiePanel)
	{
		this.versionsAndroidPiePanel = versionsAndroidPiePanel;
	}

	/**
	 * @return the versionsIosPiePanel
	 */
	public Panel getVersionsIosPiePanel()
	{
		return versionsIosPiePanel;
	}

	public void setGroupsBarModel(HorizontalBarChartModel groupsBarModel)
	{
		this.groupsBarModel = groupsBarModel;
	}

	/**
	 * @param versionsIosPiePanel
	 *            the versionsIosPiePanel to set
	 */
	public void setVersionsIosPiePanel(Panel versionsIosPiePanel)
	{
		this.versionsIosPiePanel = versionsIosPiePanel;
	}

	/**
	 * @return the versionsWindowsPhonePiePanel
	 */
	public Panel getVersionsWindowsPhonePiePanel()
	{
		return versionsWindowsPhonePiePanel;
	}

	/**
	 * @param versionsWindowsPhonePiePanel
	 *            the versionsWindowsPhonePiePanel to set
	 */
	public void setVersionsWindowsPhonePiePanel(Panel versionsWindowsPhonePiePanel)
	{
		this.versionsWindowsPhonePiePanel = versionsWindowsPhonePiePanel;
	}

	/**
	 * @return the groupsBarPanel
	 */
	public Panel getGroupsBarPanel()
	{
		return groupsBarPanel;
	}

	/**
	 * @param groupsBarPanel
	 *            the groupsBarPanel to set
	 */
	public void setGroupsBarPanel(Panel groupsBarPanel)
	{
		this.groupsBarPanel = groupsBarPanel;
	}

	/**
	 * @return the devicesTotalNumbersPanel
	 */
	public Panel getDevicesTotalNumbersPanel()
	{
		return devicesTotalNumbersPanel;
	}

	/**
	 * @param devicesTotalNumbersPanel
	 *            the devicesTotalNumbersPanel to set
	 */
	public void setDevicesTotalNumbersPanel(Panel devicesTotalNumbersPanel)
	{
		this.devicesTotalNumbersPanel = devicesTotalNumbersPanel;
	}

	/**
	 * @return the managedTotalNumbersPanel
	 */
	public Panel getManagedTotalNumbersPanel()
	{
		return managedTotalNumbersPanel;
	}

	/**
	 * @param managedTotalNumbersPanel
	 *            the managedTotalNumbersPanel to set
	 */
	public void setManagedTotalNumbersPanel(Panel managedTotalNumbersPanel)
	{
		this.managedTotalNumbersPanel = managedTotalNumbersPanel;
	}

	/**
	 * @return the compliantTotalNumbersPanel
	 */
	public Panel getCompliantTotalNumbersPanel()
	{
		return compliantTotalNumbersPanel;
	}

	/**
	 * @param compliantTotalNumbersPanel
	 *            the compliantTotalNumbersPanel to set
	 */
	public void setCompliantTotalNumbersPanel(Panel compliantTotalNumbersPanel)
	{
		this.compliantTotalNumbersPanel = compliantTotalNumbersPanel;
	}

	/**
	 * @return the devicesTotalNumbersModel
	 */
	public List<String[]> getDevicesTotalNumbersModel()
	{
		return devicesTotalNumbersModel;
	}

	/**
	 * @return the managedTotalNumbersModel
	 */
	public List<String[]> getManagedTotalNumbersModel()
	{
		return managedTotalNumbersModel;
	}

	/**
	 * @return the compliantTotalNumbersModel
	 */
	public List<String[]> getCompliantTotalNumbersModel()
	{
		return compliantTotalNumbersModel;
	}

	public void setOsService(OsService osService)
	{
		// Replaces the service that getSelectableOsIds uses to list operating systems.
		this.osService = osService;
	}

	/**
	 * @return the sspStatusBarModel
	 */
	public BarChartModel getSspStatusBarModel()
	{
		return sspStatusBarModel;
	}

	/**
	 * @param sspStatusBarModel
	 *            the sspStatusBarModel to set
	 */
	public void setSspStatusBarModel(BarChartModel sspStatusBarModel)
	{
		this.sspStatusBarModel = sspStatusBarModel;
	}

	/**
	 * @return the sspStatusBarPanel
	 */
	public Panel getSspStatusBarPanel()
	{
		return sspStatusBarPanel;
	}

	/**
	 * @param sspStatusBarPanel
	 *            the sspStatusBarPanel to set
	 */
	public void setSspStatusBarPanel(Panel sspStatusBarPanel)
	{
		this.sspStatusBarPanel = sspStatusBarPanel;
	}
	/**
	 * @return the complianceViolationSeverityBarPanel
	 */
	public Panel getComplianceViolationSeverityBarPanel()
	{
		return complianceViolationSeverityBarPanel;
	}

	/**
	 * @param complianceViolationSeverityBarPanel
	 *            the complianceViolationSeverityBarPanel to set
	 */
	public void setComplianceViolationSeverityBarPanel(Panel complianceViolationSeverityBarPanel)
	{
		this.complianceViolationSeverityBarPanel = complianceViolationSeverityBarPanel;
	}
	
	/**
	 * @return the complianceViolationSeverityBarModel
	 */
	public BarChartModel getComplianceViolationSeverityBarModel()
	{
		return complianceViolationSeverityBarModel;
	}

	/**
	 * @param complianceViolationSeverityBarModel the complianceViolationSeverityBarModel to set
	 */
	public void setComplianceViolationSeverityBarModel(BarChartModel complianceViolationSeverityBarModel)
	{
		this.complianceViolationSeverityBarModel = complianceViolationSeverityBarModel;
	}
	
	public boolean isKnoxLicenseExpired()
	{
		// Set in init when the Knox valid-until day lies before today.
		return knoxLicenseExpired;
	}

	public void setKnoxLicenseExpired(boolean knoxLicenseExpired)
	{
		this.knoxLicenseExpired = knoxLicenseExpired;
	}

	public boolean isKnoxLicenseOveruse()
	{
		// Set in init when more Knox containers are active than licences exist.
		return knoxLicenseOveruse;
	}

	public void setKnoxLicenseOveruse(boolean knoxLicenseOveruse)
	{
		this.knoxLicenseOveruse = knoxLicenseOveruse;
	}

	/**
	 * @return the apnsCertExpired
	 */
	public boolean isApnsCertExpired()
	{
		// Set only when an APNS certificate is installed and the certificate check reports it as
		// expired.
		return apnsCertExpired;
	}

	/**
	 * @return the vppStokenExpired
	 */
	public boolean isVppStokenExpired()
	{
		// Set when the decrypted VPP token's expiry day lies before today.
		return vppStokenExpired;
	}
	/**
	 * @return the deviceEnrollmentWizardModel
	 */
	public List<String> getDeviceEnrollmentWizardModel(){
		return deviceEnrollmentWizardModel;
	}

	/**
	 * @return the deviceEnrollmentWizardPanel
	 */
	public Panel getDeviceEnrollmentWizardPanel(){
		return deviceEnrollmentWizardPanel;
	}

	/**
	 * @param deviceEnrollmentWizardPanel
	 *            the deviceEnrollmentWizardPanel to set
	 */
	public void setDeviceEnrollmentWizardPanel(Panel deviceEnrollmentWizardPanel){
		this.deviceEnrollmentWizardPanel = deviceEnrollmentWizardPanel;
	}

	public boolean isDepTokenExpired(){
		// Set only when a DEP token exists, the isMtaWorkingInMtaAccount check allows it and the
		// customer utilities report the token as expired.
		return depTokenExpired;
	}

	public Panel getVersionsWindowsDesktopPiePanel(){
		return versionsWindowsDesktopPiePanel;
	}

	public void setVersionsWindowsDesktopPiePanel(Panel versionsWindowsDesktopPiePanel){
		this.versionsWindowsDesktopPiePanel = versionsWindowsDesktopPiePanel;
	}

	public PieChartModel getManagedWindowsDesktopPieModel(){
		return managedWindowsDesktopPieModel;
	}

	public void setManagedWindowsDesktopPieModel(PieChartModel managedWindowsDesktopPieModel){
		this.managedWindowsDesktopPieModel = managedWindowsDesktopPieModel;
	}

	public PieChartModel getVersionsWindowsDesktopPieModel(){
		return versionsWindowsDesktopPieModel;
	}

	public void setVersionsWindowsDesktopPieModel(PieChartModel versionsWindowsDesktopPieModel){
		this.versionsWindowsDesktopPieModel = versionsWindowsDesktopPieModel;
	}

	/**
	 * @return the hiddenWidgets
	 */
	public List<String> getHiddenWidgets()
	{
		// Returns the live list that updateHiddenWidgetsModel clears and refills.
		return hiddenWidgets;
	}

	/**
	 * @param hiddenWidgets
	 *            the hiddenWidgets to set
	 */
	public void setHiddenWidgets(List<String> hiddenWidgets)
	{
		// A replaced list becomes the one that updateHiddenWidgetsModel clears and refills next
		// time.
		this.hiddenWidgets = hiddenWidgets;
	}

	/**
	 * @param hiddenWidgetsModel
	 *            the hiddenWidgetsModel to set
	 */
	public void setHiddenWidgetsModel(MenuModel hiddenWidgetsModel)
	{
		// The next call to updateHiddenWidgetsModel overwrites this model.
		this.hiddenWidgetsModel = hiddenWidgetsModel;
	}

	/**
	 * @param platformsTotalPieModel
	 *            the platformsTotalPieModel to set
	 */
	public void setPlatformsTotalPieModel(PieChartModel platformsTotalPieModel)
	{
		this.platformsTotalPieModel = platformsTotalPieModel;
	}

	/**
	 * @param versionsAndroidPieModel
	 *            the versionsAndroidPieModel to set
	 */
	public void setVersionsAndroidPieModel(PieChartModel versionsAndroidPieModel)
	{
		this.versionsAndroidPieModel = versionsAndroidPieModel;
	}

	/**
	 * @param versionsIosPieModel
	 *            the versionsIosPieModel to set
	 */
	public void setVersionsIosPieModel(PieChartModel versionsIosPieModel)
	{
		this.versionsIosPieModel = versionsIosPieModel;
	}

	/**
	 * @param versionsWindowsPhonePieModel
	 *            the versionsWindowsPhonePieModel to set
	 */
	public void setVersionsWindowsPhonePieModel(PieChartModel versionsWindowsPhonePieModel)
	{
		this.versionsWindowsPhonePieModel = versionsWindowsPhonePieModel;
	}

	/**
	 * @param managedTotalNumbersModel
	 *            the managedTotalNumbersModel to set
	 */
	public void setManagedTotalNumbersModel(List<String[]> managedTotalNumbersModel)
	{
		this.managedTotalNumbersModel = managedTotalNumbersModel;
	}

	/**
	 * @param managedTotalPieModel
	 *            the managedTotalPieModel to set
	 */
	public void setManagedTotalPieModel(PieChartModel managedTotalPieModel)
	{
		this.managedTotalPieModel = managedTotalPieModel;
	}

	/**
	 * @param managedAndroidPieModel
	 *            the managedAndroidPieModel to set
	 */
	public void setManagedAndroidPieModel(PieChartModel managedAndroidPieModel)
	{
		this.managedAndroidPieModel = managedAndroidPieModel;
	}

	/**
	 * @param managedIosPieModel
	 *            the managedIosPieModel to set
	 */
	public void setManagedIosPieModel(PieChartModel managedIosPieModel)
	{
		this.managedIosPieModel = managedIosPieModel;
	}

	/**
	 * @param managedWindowsPhonePieModel
	 *            the managedWindowsPhonePieModel to set
	 */
	public void setManagedWindowsPhonePieModel(PieChartModel managedWindowsPhonePieModel)
	{
		this.managedWindowsPhonePieModel = managedWindowsPhonePieModel;
	}

	/**
	 * @param compliantTotalNumbersModel
	 *            the compliantTotalNumbersModel to set
	 */
	public void setCompliantTotalNumbersModel(List<String[]> compliantTotalNumbersModel)
	{
		this.compliantTotalNumbersModel = compliantTotalNumbersModel;
	}

	/**
	 * @param compliantTotalPieModel
	 *            the compliantTotalPieModel to set
	 */
	public void setCompliantTotalPieModel(PieChartModel compliantTotalPieModel)
	{
		this.compliantTotalPieModel = compliantTotalPieModel;
	}

	/**
	 * @param compliantAndroidPieModel
	 *            the compliantAndroidPieModel to set
	 */
	public void setCompliantAndroidPieModel(PieChartModel compliantAndroidPieModel)
	{
		this.compliantAndroidPieModel = compliantAndroidPieModel;
	}

	/**
	 * @param compliantIosPieModel
	 *            the compliantIosPieModel to set
	 */
	public void setCompliantIosPieModel(PieChartModel compliantIosPieModel)
	{
		this.compliantIosPieModel = compliantIosPieModel;
	}

	/**
	 * @param compliantWindowsPhonePieModel
	 *            the compliantWindowsPhonePieModel to set
	 */
	public void setCompliantWindowsPhonePieModel(PieChartModel compliantWindowsPhonePieModel)
	{
		this.compliantWindowsPhonePieModel = compliantWindowsPhonePieModel;
	}

}
