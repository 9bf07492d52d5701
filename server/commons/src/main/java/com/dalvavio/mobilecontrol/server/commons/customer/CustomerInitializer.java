package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetTools;
import com.dalvavio.mobilecontrol.server.commons.customer.sspconfig.SSPProvisioningConfig;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.IsProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsDAO;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windesktop.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * Stateless bean that seeds the default objects for a cloud customer. Every call passes through
 * the debug-logging and DAO-exception interceptors, and all seeded objects are saved as "system".
 */
@Stateless
@Interceptors( {DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class CustomerInitializer {

  private static final Logger LOGGER = Logger.getLogger(CustomerInitializer.class);
  static final String VALUE_DEFAULT = "Default";
  static final String DALVAVIO_MOBILE_CONTROL ="Dalvavio Mobile";
  static final String ENROLLMENT_TASKBUNDLE_ENROLLMENT_TASK_NAME = "Enroll";
  static final String ENROLLMENT_TASKBUNDLE_NAME = "SSP enrollment task bundle";
  static final String ENROLLMENT_TASKBUNDLE_VERSION = "1";
  static final String PROFILE_NAME = "SSP enrollment profile";
  static final String PROFILE_VERSION = "1";
  static final String MIMETYPE_XML = "application/xml";
  @PersistenceContext
  private EntityManager em;
  @Inject
  private SystemProperties systemProperties;
  @Inject
  private AppDAO appDAO;
  @Inject
  private TaskBundleDAO taskBundleDAO;
  @Inject
  private WindowsPhoneProfileDAO wpProfileDAO;
  @Inject
  private WindowsDesktopProfileDAO wdProfileDAO;
  @Inject
  private OsDAO osDAO;

  @Inject
  private MdmSystemConfiguration mdmConfig;

  @Inject
  private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

  // REQUIRED joins the caller's transaction, so every save below shares it. Seeding runs only
  // while "cloud.initialize" is true and removes that flag at the end, so a second call seeds
  // nothing. A null id throws IllegalArgumentException and an unknown id throws NoResultException.
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void initializeCustomer(Long customerId, boolean firstLogin) throws Exception {

    if (customerId == null) {
      throw new IllegalArgumentException("CustomerId must not be null");
    }

    Customer customer = em.find(Customer.class, customerId);
    if (customer == null) {
      throw new NoResultException();
    }

    // default handling for a cloud customer
    if (BooleanParser.isValueTrue(customer.getPropertyValue("cloud.initialize"))) {

      // default compliance criteria sets
      InitialComplianceCriteriaSetDTO complianceCriteriaSetDTO = createDefaultComplianceSets(customer);

      // safe add initial compliance criteria set
      if(customer.getComplianceCriteriaSets() == null){
        // A customer may have no set yet. Creating it here keeps the addAll below from failing on
        // null.
        customer.setComplianceCriteriaSets(new HashSet<>());
      }
      customer.getComplianceCriteriaSets().addAll(complianceCriteriaSetDTO.getAllInitialComplianceCriteriaSets());

      // default device group
      Set<DeviceGroup> deviceGroups = new HashSet<>();
      DeviceGroup group = new DeviceGroup();
      group.setCustomer(customer);
      group.setName(VALUE_DEFAULT);
      group.setDescription(VALUE_DEFAULT);
      group.setInsertedBy("system");
      group.setAutoEnrollmentEnabled(false);

      //compliance
      group.setCorporateComplianceCriteriaSet(complianceCriteriaSetDTO.getDefaultComplianceCriteriaSet());
      // Corporate and employee devices both start on the same default set. The HIPAA and PCI sets
      // are only attached to the customer, not to the group.
      group.setEmployeeComplianceCriteriaSet(complianceCriteriaSetDTO.getDefaultComplianceCriteriaSet());

      deviceGroups.add(group);
      // This replaces the customer's device groups with a set holding only the new default group.
      customer.setDeviceGroups(deviceGroups);

      // default apps
      List<App> initialApps = ManagedObjectUtils.createInitialApps(customer, mdmConfig);
      for (App app : initialApps) {
        // The checksum is taken from the fully populated app before it is saved.
        app.setChecksum(ManagedObjectUtils.calculateObjectChecksum(app));
        appDAO.save(app, "system");
      }

      // create the initial ssp settings etc. for this customer
      createDefaultSspSettings(customer, group);

      // remove init customer property
      customer.deleteProperty("cloud.initialize");
    }

    // remove firstlogin property
    if (firstLogin) {
      // This is independent of the cloud flag and runs for any customer when firstLogin is true.
      customer.deleteProperty("cloud.never.logged.in");
    }
  }

  /**
   * Holds the complex return value of the initial compliance criteria set method
   *
   */
  public static class InitialComplianceCriteriaSetDTO {

    /**
     * The three seeded sets, HIPAA and PCI included.
     */
    Set<ComplianceCriteriaSet> allInitialComplianceCriteriaSets;
    /**
     * One of the members of the set above, used as the group's compliance set.
     */
    ComplianceCriteriaSet defaultComplianceCriteriaSet;

    public InitialComplianceCriteriaSetDTO(Set<ComplianceCriteriaSet> allInitialComplianceCriteriaSets, ComplianceCriteriaSet defaultComplianceCriteriaSet) {
      this.allInitialComplianceCriteriaSets = allInitialComplianceCriteriaSets;
      this.defaultComplianceCriteriaSet = defaultComplianceCriteriaSet;
    }

    public Set<ComplianceCriteriaSet> getAllInitialComplianceCriteriaSets() {
      return allInitialComplianceCriteriaSets;
    }

    public ComplianceCriteriaSet getDefaultComplianceCriteriaSet() {
      return defaultComplianceCriteriaSet;
    }
  }

  /**
   * Create initial compliance criteria set and system os or other default os and compliance criteria set objects for a
   * new customer.
   *
   * @param customerToCreate for which customer to create the initial objects.
   * @return CustomerInitializer.InitialComplianceCriteriaSetDTO containing default compliance criteria sets
   * @throws ReflectiveOperationException
   * @throws InconsistentComplianceSettingException if compliance criteria set to save or update are inconsistent
   */
  InitialComplianceCriteriaSetDTO createDefaultComplianceSets(Customer customerToCreate)
      throws ReflectiveOperationException, InconsistentComplianceSettingException {

    // Order matters. The default set is saved first, then the extra system OS entries are created,
    // and only then are the HIPAA and PCI sets built and saved.
    LOGGER.debug("create default compliance sets for "+customerToCreate);

    Set<ComplianceCriteriaSet> complianceCriteriaSets = new HashSet<ComplianceCriteriaSet>();
    ComplianceCriteriaSet complianceCriteriaSetDefault = null;
    ComplianceCriteriaSet complianceCriteriaSetHipaa = null;
    ComplianceCriteriaSet complianceCriteriaSetPci = null;


    // All three sets take the same central-backend switch from system properties.
    complianceCriteriaSetDefault = ComplianceCriteriaSetTools.createDefault(customerToCreate, systemProperties.isCentralBackend());
    complianceCriteriaSetDAO.save(complianceCriteriaSetDefault, "system");

    // create additional system oss
    osDAO.createDefaultPciHipaaOss("system");

    complianceCriteriaSetHipaa = ComplianceCriteriaSetTools.createDefaultHipaa(customerToCreate, systemProperties.isCentralBackend());
    complianceCriteriaSetDAO.save(complianceCriteriaSetHipaa, "system");

    complianceCriteriaSetPci = ComplianceCriteriaSetTools.createDefaultPci(customerToCreate, systemProperties.isCentralBackend());
    complianceCriteriaSetDAO.save(complianceCriteriaSetPci, "system");

    complianceCriteriaSets.add(complianceCriteriaSetDefault);
    complianceCriteriaSets.add(complianceCriteriaSetHipaa);
    complianceCriteriaSets.add(complianceCriteriaSetPci);

    // The default set is returned on its own as well because the caller assigns it to the default
    // device group.
    return new InitialComplianceCriteriaSetDTO(complianceCriteriaSets, complianceCriteriaSetDefault);
  }


  /**
   * Creates default ssp settings for the given customer:
   * <p/>
   * a task bundle or profile for each platform, a provisioning config and default actions
   *
   * @param customerToCreate the new customer
   * @param deviceGroup      the default device group to link the default settings with
   * @throws Exception
   */
  void createDefaultSspSettings(Customer customerToCreate, DeviceGroup deviceGroup) throws Exception {

    // The bundles and profiles are saved first so their managed object ids exist when the
    // provisioning config reads them.
    LOGGER.debug("create default ssp settings for " + customerToCreate);

    // create an enrollment task bundle for each task bundle platform
    TaskBundle taskBundleAndroid = createSspCompatibleTaskBundle(customerToCreate, OsPlatform.android);
    TaskBundle taskBundleIos = createSspCompatibleTaskBundle(customerToCreate, OsPlatform.ios);

    // create a profile for each windows platform to send initial settings to the device
    WindowsPhoneProfile windowsPhoneProfile = createInitialWindowsPhoneProfile(customerToCreate);
    WindowsDesktopProfile windowsDesktopProfile = createInitialWindowsDesktopProfile(customerToCreate);

    // create provisioning config and link it with the created profiles/task bundles
    SSPProvisioningConfig sspProvisioningConfig =
        CustomerUtils.createDefaultSspProvisioningConfig(deviceGroup);

    // All four platforms are enabled and point at the same default group. Corporate and personal
    // enrollment use the same bundle or profile id per platform.
    sspProvisioningConfig.setAndroidDeviceGroupId(deviceGroup.getDeviceGroupId());
    sspProvisioningConfig.setAndroidDeviceGroupName(deviceGroup.getName());
    sspProvisioningConfig.setAndroidEnabled(true);
    sspProvisioningConfig.setAndroidTaskBundleIdCorporate(taskBundleAndroid.getManagedObjectId());
    sspProvisioningConfig.setAndroidTaskBundleIdPersonal(taskBundleAndroid.getManagedObjectId());
    sspProvisioningConfig.setIosDeviceGroupId(deviceGroup.getDeviceGroupId());
    sspProvisioningConfig.setIosDeviceGroupName(deviceGroup.getName());
    sspProvisioningConfig.setIosEnabled(true);
    sspProvisioningConfig.setIosTaskBundleIdCorporate(taskBundleIos.getManagedObjectId());
    sspProvisioningConfig.setIosTaskBundleIdPersonal(taskBundleIos.getManagedObjectId());
    sspProvisioningConfig.setWinPhoneDeviceGroupId(deviceGroup.getDeviceGroupId());
    sspProvisioningConfig.setWinPhoneDeviceGroupName(deviceGroup.getName());
    sspProvisioningConfig.setWinPhoneEnabled(true);
    sspProvisioningConfig.setWinPhoneProfileIdCorporate(windowsPhoneProfile.getManagedObjectId());
    sspProvisioningConfig.setWinPhoneProfileIdPersonal(windowsPhoneProfile.getManagedObjectId());
    sspProvisioningConfig.setWinDesktopDeviceGroupId(deviceGroup.getDeviceGroupId());
    sspProvisioningConfig.setWinDesktopDeviceGroupName(deviceGroup.getName());
    sspProvisioningConfig.setWinDesktopEnabled(true);
    sspProvisioningConfig.setWinDesktopProfileIdCorporate(windowsDesktopProfile.getManagedObjectId());
    sspProvisioningConfig.setWinDesktopProfileIdPersonal(windowsDesktopProfile.getManagedObjectId());

    // The customer gets exactly one provisioning config.
    CustomerUtils.setSSPProvisioningConfig(customerToCreate, Arrays.asList(sspProvisioningConfig));

    // create default ssp actions
    CustomerUtils.setDefaultSspActions(customerToCreate);
  }


  /**
   * Wraps the payload into a Profile object which is then persisted
   *
   * @param profile         An instance of the desired Profile derivate
   * @param payload         string content, stored utf-8 encoded
   * @param fileSuffix      The file suffix to use for the MdmFile
   * @param dao             The DAO of the desired Profile derivate
   * @param customer        The customer this profile belongs to
   * @param <T>             The desired Profile derivate
   * @return a profile containing the payload
   * @throws Exception
   */
  <T extends ManagedObject> T createInitialWindowsProfile(T profile, String payload, String fileSuffix, AbstractManagedObjectDAO<T> dao, Customer customer) throws Exception {

    if (!(profile instanceof IsProfile)) {
      throw new IllegalArgumentException("managed object has to be a profile here");
    }

    profile.setCustomer(customer);
    Set<Customer> assignedCustomers = new HashSet<>();
    assignedCustomers.add(customer);
    profile.setAssignedCustomers(assignedCustomers);
    // Version, name and description are the same fixed values for every initial profile.
    profile.setVersion(PROFILE_VERSION);
    profile.setName(PROFILE_NAME);
    profile.setDescription(DALVAVIO_MOBILE_CONTROL);

    // write profile data to mdm file
    byte[] profileData = payload.getBytes(StandardCharsets.UTF_8);
    ByteArrayInputStream bis = new ByteArrayInputStream(profileData);
    // The file name is the profile name plus the suffix, for example "SSP enrollment
    // profile.windowsphoneconfig", with an XML mime type.
    MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis,
        profile.getName()+fileSuffix,
        MIMETYPE_XML, null,
        systemProperties.isCentralBackend());
    ((IsProfile) profile).setMdmFile(mdmFile);

    // The checksum is taken only after the file is attached, so the file is part of what it
    // covers.
    profile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profile));
    dao.save(profile, "system");

    return profile;
  }

  /**
   * Creates an initial windows phone profile object for the given customer, persists it,
   * and returns a managed reference.
   * @param customer where the profile should belong to
   * @return an initial (versioned) windows phone profile object
   * @throws Exception
   */
  WindowsPhoneProfile createInitialWindowsPhoneProfile(Customer customer) throws Exception {

    LOGGER.debug("create create initial windows phone profile for "+customer);

    // The payload is a default WindowsPhoneConfig serialized to XML.
    return createInitialWindowsProfile(new WindowsPhoneProfile(),
        WindowsPhoneConfig.toXml(new WindowsPhoneConfig()),
        ".windowsphoneconfig",
        wpProfileDAO, customer);
  }

  /**
   * Creates an initial windows desktop profile object for the given customer, persists it,
   * and returns a managed reference.
   * @param customer where the profile should belong to
   * @return an initial (versioned) windows desktop profile object
   * @throws Exception
   */
  WindowsDesktopProfile createInitialWindowsDesktopProfile(Customer customer) throws Exception {

    LOGGER.debug("create create initial windows desktop profile for "+customer);

    // The payload is a default WindowsDesktopConfig serialized to XML.
    return createInitialWindowsProfile(new WindowsDesktopProfile(),
        WindowsDesktopConfig.toXml(new WindowsDesktopConfig()),
        ".windowsdesktopconfig",
        wdProfileDAO, customer);
  }

  /**
   * Creates a task bundle with a default enrollment task for given customer and platform
   *
   * @param customerToCreate for which customer to create the initial objects
   * @param platform         to which platform the task bundle belongs
   * @return a persisted task bundle which contains the enrollment task
   * @throws NoSuchAlgorithmException
   */
  TaskBundle createSspCompatibleTaskBundle(Customer customerToCreate, OsPlatform platform) throws NoSuchAlgorithmException {

    // One bundle per platform, each holding a single enroll task at position 0.
    LOGGER.debug("create "+platform+"ssp taskbundle for "+customerToCreate);

    TaskBundle taskBundle = new TaskBundle();
    taskBundle.setCustomer(customerToCreate);
    Set<Customer> assignedCustomers = new HashSet<>();
    assignedCustomers.add(customerToCreate);
    taskBundle.setAssignedCustomers(assignedCustomers);
    taskBundle.setPlatform(platform);
    taskBundle.setVersion(ENROLLMENT_TASKBUNDLE_VERSION);
    taskBundle.setName(ENROLLMENT_TASKBUNDLE_NAME);
    taskBundle.setDescription(DALVAVIO_MOBILE_CONTROL);
    // The enrollment bundle cannot be picked as a compliance action.
    taskBundle.setUsableAsComplianceAction(false);

    TaskBundleTask task = new TaskBundleTask();
    task.setPosition(0);
    task.setName(ENROLLMENT_TASKBUNDLE_ENROLLMENT_TASK_NAME);
    task.setTransitionType(TransitionType.enroll);
    task.setInsertedBy("system");
    // Both sides of the bundle/task link are set before the checksum so it covers the task.
    task.setTaskBundle(taskBundle);

    taskBundle.addTaskBundleTask(task);
    taskBundle.setChecksum(ManagedObjectUtils.calculateObjectChecksum(taskBundle));

    taskBundleDAO.save(taskBundle, "system");

    return taskBundle;
  }
}
