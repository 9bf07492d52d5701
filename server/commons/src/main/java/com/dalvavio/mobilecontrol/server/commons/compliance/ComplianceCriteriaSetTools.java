/*
 * Builds and copies compliance criteria sets, the per-customer bundles of platform flags, criteria
 * and violation actions. duplicate walks an existing set and rebuilds its criteria and their
 * actions as new objects linked to the new parent. The three factory methods start from
 * createBaseComplianceSet and then let one builder object per platform write into that shared set
 * through saveCriterias. They differ in what the builders hold first: createDefault passes freshly
 * constructed builders, while the HIPAA and PCI templates fill each builder through setters with a
 * value and action flags per criterion. Android receives container and SmSec availability from
 * CustomerUtils, iOS only container availability, and every other platform false for both.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.exception.InconsistentComplianceSettingException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A stateless holder of static helpers: final with a private constructor, so it is never
 * instantiated or subclassed. Each call builds and returns a new ComplianceCriteriaSet, and
 * nothing is kept in the class between calls.
 */
public final class ComplianceCriteriaSetTools {

  /**
   * Equals 24 × 60 × 60 × 1000, which is one day when the gap is counted in milliseconds. The
   * templates store it through toString as the decimal string "86400000" for the client and app
   * sync gaps.
   */
  private static final Long SYNC_GAP_1DAY = 86400000L;
  /**
   * Used only for the Android SmSec scan gap in the templates. Its value, 115200000, is 4/3 of
   * SYNC_GAP_1DAY (115200000 / 86400000 = 1.333…), that is 32 hours where SYNC_GAP_1DAY is 24.
   */
  private static final Long SMSEC_SYNC_GAP_1DAY = 115200000L;

  /**
   * Private, so callers reach this class only through its static methods.
   */
  private ComplianceCriteriaSetTools() {
  }

  /**
   * Deep-copies original into a new set owned by customer and named newName, and only reads
   * original. The description and all six platform flags are copied, but device groups are not, so
   * the copy starts with no corporate or employee groups. Fields not set here keep whatever a new
   * ComplianceCriteriaSet starts with. A null original, or a null criteria or action collection
   * inside it, makes a getter call or a for-each loop throw NullPointerException.
   */
  public static ComplianceCriteriaSet duplicate(final Customer customer, final ComplianceCriteriaSet original,
                                                final String newName) {
    final ComplianceCriteriaSet duplicate = new ComplianceCriteriaSet();

    // The owner comes from the caller and not from original, so a set can be copied to a different
    // customer.
    duplicate.setCustomer(customer);

    // newName is used as given. Nothing here checks it for null, for being empty or for clashing
    // with another set's name.
    duplicate.setName(newName);
    duplicate.setDescription(original.getDescription());
    // All six platform flags are copied, IoT ones included, whereas createBaseComplianceSet
    // enables only four.
    duplicate.setAndroidEnabled(original.getAndroidEnabled());
    duplicate.setIosEnabled(original.getIosEnabled());
    duplicate.setWinphoneEnabled(original.getWinphoneEnabled());
    duplicate.setWindesktopEnabled(original.getWindesktopEnabled());
    duplicate.setAndroidIotEnabled(original.getAndroidIotEnabled());
    duplicate.setWindowsIotEnabled(original.getWindowsIotEnabled());

    // Group assignments are not carried over. Collections.emptySet() is an immutable shared
    // instance, and adding to it directly throws UnsupportedOperationException.
    duplicate.setCorporateDeviceGroups(Collections.emptySet());
    duplicate.setEmployeeDeviceGroups(Collections.emptySet());

    // New collections are built for the copy instead of reusing the original's, so the copy and
    // the original never hold the same criterion or action objects.
    final Set<ComplianceCriteria> duplicateCriterias = new HashSet<ComplianceCriteria>();
    final Set<ComplianceCriteria> originalCriterias = original.getComplianceCriterias();

    // Each original criterion produces one new criterion object. An empty original collection
    // yields an empty collection in the copy.
    for (final ComplianceCriteria originalCriteria : originalCriterias) {
      final ComplianceCriteria duplicateCriteria = new ComplianceCriteria();

      // The back-reference points at the new parent and not at original, so each copied criterion
      // belongs to the copy it sits in.
      duplicateCriteria.setComplianceCriteriaSet(duplicate);
      duplicateCriteria.setCriteriaKey(originalCriteria.getCriteriaKey());
      duplicateCriteria.setPlatform(originalCriteria.getPlatform());
      duplicateCriteria.setValue(originalCriteria.getValue());
      // Key, platform, value and app reputation are the only criterion fields set on the copy.
      duplicateCriteria.setAppReputation(originalCriteria.getAppReputation());

      // Actions are copied the same way one level down, so no criterion in the copy points at an
      // action of the original.
      final Set<ComplianceViolationAction> duplicateActions = new HashSet<ComplianceViolationAction>();
      final Set<ComplianceViolationAction> originalActions = originalCriteria.getComplianceViolationActions();

      for (final ComplianceViolationAction originalAction : originalActions) {
        final ComplianceViolationAction duplicateAction = new ComplianceViolationAction();

        duplicateAction.setActionKey(originalAction.getActionKey());
        // Each action's back-reference is the new criterion, mirroring the criterion-to-set link
        // above. Only key, value and this link are set.
        duplicateAction.setComplianceCriteria(duplicateCriteria);
        duplicateAction.setValue(originalAction.getValue());

        duplicateActions.add(duplicateAction);
      }

      // The action set is attached before the criterion is added to duplicateCriterias, so the
      // criterion enters that set already complete.
      duplicateCriteria.setComplianceViolationActions(duplicateActions);
      duplicateCriterias.add(duplicateCriteria);
    }

    // Attached last, once every criterion and action exists. The returned graph is built only in
    // memory, and nothing in this method persists it.
    duplicate.setComplianceCriterias(duplicateCriterias);

    return duplicate;
  }

  /**
   * Shared starting point for the three factories: the customer, four platform flags set to true
   * and an empty criteria collection. The Android IoT and Windows IoT flags, name and description
   * are not touched, so they keep the new object's defaults. protected on a final class gives the
   * same reach as package access, since no subclass can exist.
   */
  protected static ComplianceCriteriaSet createBaseComplianceSet(final Customer customer) {
    ComplianceCriteriaSet complianceCriteriaSet = new ComplianceCriteriaSet();
    complianceCriteriaSet.setCustomer(customer);
    complianceCriteriaSet.setAndroidEnabled(true);
    complianceCriteriaSet.setIosEnabled(true);
    complianceCriteriaSet.setWinphoneEnabled(true);
    complianceCriteriaSet.setWindesktopEnabled(true);

    // A HashSet rather than null or an immutable set, so criteria can be added to the set's
    // collection afterwards.
    complianceCriteriaSet.setComplianceCriterias(new HashSet<ComplianceCriteria>());
    return complianceCriteriaSet;
  }

  /**
   * Builds the set named "Default". Fresh, unconfigured builders for all six platforms each get
   * one saveCriterias call, so every criterion comes from the builders' own initial state.
   * isSmcInCloud is only forwarded to CustomerUtils. Both declared exceptions propagate unchanged
   * because nothing is caught, and then no set is returned.
   */
  public static ComplianceCriteriaSet createDefault(
      final Customer customer, final boolean isSmcInCloud)
      throws ReflectiveOperationException, InconsistentComplianceSettingException {
    // Starting from the base set enables Android, iOS, Windows Phone and Windows desktop. The two
    // IoT flags keep their defaults even though their builders are saved below.
    ComplianceCriteriaSet complianceCriteriaSet = createBaseComplianceSet(customer);
    complianceCriteriaSet.setName("Default");
    complianceCriteriaSet.setDescription("Default");

    // The container check is computed once and used for two platforms. iOS receives the Dalvavio
    // container flag alone, while Android also treats isAfwConfigured as making a container
    // available.
    boolean dalvavioContainerAvailable = CustomerUtils.isDalvavioContainerAvailable(customer, isSmcInCloud);
    // The || short-circuits, so isAfwConfigured is consulted only when the Dalvavio container
    // check returned false.
    boolean androidContainerAvailable = dalvavioContainerAvailable || CustomerUtils.isAfwConfigured(customer);
    AndroidComplianceCriteriaSet androidCCS = new AndroidComplianceCriteriaSet();
    // Android is the only platform whose last argument is SmSec availability, looked up once per
    // call.
    androidCCS.saveCriterias(complianceCriteriaSet, androidContainerAvailable,
        CustomerUtils.isSmSecAvailable(customer, isSmcInCloud));
    IosComplianceCriteriaSet iosCCS = new IosComplianceCriteriaSet();
    // The last argument is a literal false for iOS, so its builder never receives SmSec
    // availability.
    iosCCS.saveCriterias(complianceCriteriaSet, dalvavioContainerAvailable,
        false);
    // Windows Phone, Windows desktop and both IoT builders get false for both flags, whatever the
    // customer's setup.
    WinPhoneComplianceCriteriaSet wpCCS = new WinPhoneComplianceCriteriaSet();
    wpCCS.saveCriterias(complianceCriteriaSet, false, false);
    WinDesktopComplianceCriteriaSet wdCCS = new WinDesktopComplianceCriteriaSet();
    wdCCS.saveCriterias(complianceCriteriaSet, false, false);
    // The IoT builders are created and saved only in createDefault. The HIPAA and PCI templates
    // create neither of them.
    AndroidIotComplianceCriteriaSet androidIotCCS = new AndroidIotComplianceCriteriaSet();
    androidIotCCS.saveCriterias(complianceCriteriaSet, false, false);

    WindowsIotComplianceCriteriaSet windowsIotCCS = new WindowsIotComplianceCriteriaSet();
    windowsIotCCS.saveCriterias(complianceCriteriaSet, false, false);
    // Returned without any persistence step in this method.
    return complianceCriteriaSet;
  }

  /**
   * Same flow as createDefault, but with preconfigured builders for four platforms: Android, iOS,
   * Windows Phone and Windows desktop. Each criterion is written as a value followed by action
   * flags for disallow EAS, disallow NAC, disallow SME (Android and iOS only) and send admin mail.
   * Apart from name and description, only the Android SmSec scan gap and unwanted-app criteria
   * differ from createDefaultPci. Every other setter receives the same value in both methods.
   */
  public static ComplianceCriteriaSet createDefaultHipaa(
      final Customer customer, final boolean isSmcInCloud)
      throws ReflectiveOperationException, InconsistentComplianceSettingException {
    // The base set comes first, and name and description are set before any criteria are added.
    ComplianceCriteriaSet complianceCriteriaSet = createBaseComplianceSet(customer);
    complianceCriteriaSet.setName("Template for HIPAA Compliance");
    // The two literals joined by + form a single compile-time constant string.
    complianceCriteriaSet.setDescription("This compliance rule is a template for your company’s compliance rules " +
        "to enforce HIPAA compliance on mobile devices");

    // The four builders are local objects created without arguments. Nothing reaches
    // complianceCriteriaSet until the saveCriterias calls at the end of the method.
    AndroidComplianceCriteriaSet androidCCS = new AndroidComplianceCriteriaSet();
    IosComplianceCriteriaSet iosCCS = new IosComplianceCriteriaSet();
    WinPhoneComplianceCriteriaSet winPhoneCCS = new WinPhoneComplianceCriteriaSet();
    WinDesktopComplianceCriteriaSet winDesktopCCS = new WinDesktopComplianceCriteriaSet();

    // Managed carries the value true but has all four actions off. Each boolean criterion value
    // goes through BooleanParser.parseStringNumber before it reaches the setter.
    androidCCS.setManaged(BooleanParser.parseStringNumber(true));
    androidCCS.setManagedActionDisallowEas(false);
    androidCCS.setManagedActionDisallowNac(false);
    androidCCS.setManagedActionDisallowSME(false);
    androidCCS.setManagedActionSendAdminMail(false);
    // Version criteria take plain strings. "7.0" is the minimum client version on Android, iOS and
    // Windows Phone, and all of these have their actions off.
    androidCCS.setMinClientVersion("7.0");
    androidCCS.setMinClientVersionActionDisallowEas(false);
    androidCCS.setMinClientVersionActionDisallowNac(false);
    androidCCS.setMinClientVersionActionDisallowSME(false);
    androidCCS.setMinClientVersionActionSendAdminMail(false);
    // Root, non-market install and ADB are each set to not allowed, with all four actions on.
    androidCCS.setRootAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setRootAllowedActionDisallowEas(true);
    androidCCS.setRootAllowedActionDisallowNac(true);
    androidCCS.setRootAllowedActionDisallowSME(true);
    androidCCS.setRootAllowedActionSendAdminMail(true);
    androidCCS.setNonMarketAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setNonMarketAllowedActionDisallowEas(true);
    androidCCS.setNonMarketAllowedActionDisallowNac(true);
    androidCCS.setNonMarketAllowedActionDisallowSME(true);
    androidCCS.setNonMarketAllowedActionSendAdminMail(true);
    androidCCS.setAdbAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setAdbAllowedActionDisallowEas(true);
    androidCCS.setAdbAllowedActionDisallowNac(true);
    androidCCS.setAdbAllowedActionDisallowSME(true);
    androidCCS.setAdbAllowedActionSendAdminMail(true);
    // Passcode present is required with all four actions on. The same setting appears for iOS,
    // Windows Phone and Windows desktop in this method.
    androidCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    androidCCS.setPasscodePresentActionDisallowEas(true);
    androidCCS.setPasscodePresentActionDisallowNac(true);
    androidCCS.setPasscodePresentActionDisallowSME(true);
    androidCCS.setPasscodePresentActionSendAdminMail(true);
    // Android's minimum OS version is "5.0", against "10.0" for iOS, Windows Phone and Windows
    // desktop. None of them has an action enabled.
    androidCCS.setMinVersion("5.0");
    androidCCS.setMinVersionActionDisallowEas(false);
    androidCCS.setMinVersionActionDisallowNac(false);
    androidCCS.setMinVersionActionDisallowSME(false);
    androidCCS.setMinVersionActionSendAdminMail(false);
    // The maximum version uses the same literal "---" on all four platforms, with every action
    // off.
    androidCCS.setMaxVersion("---");
    androidCCS.setMaxVersionActionDisallowEas(false);
    androidCCS.setMaxVersionActionDisallowNac(false);
    androidCCS.setMaxVersionActionDisallowSME(false);
    androidCCS.setMaxVersionActionSendAdminMail(false);
    // The client sync gap is the string form of SYNC_GAP_1DAY, "86400000", with all actions on.
    androidCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    androidCCS.setMaxClientSyncGapActionDisallowEas(true);
    androidCCS.setMaxClientSyncGapActionDisallowNac(true);
    androidCCS.setMaxClientSyncGapActionDisallowSME(true);
    androidCCS.setMaxClientSyncGapActionSendAdminMail(true);
    // The SmSec scan gap uses the larger SMSEC_SYNC_GAP_1DAY, "115200000". In this template its
    // actions are all off, whereas createDefaultPci turns them on.
    androidCCS.setMaxSmsecScanGap(SMSEC_SYNC_GAP_1DAY.toString());
    androidCCS.setMaxSmsecScanGapActionDisallowEas(false);
    androidCCS.setMaxSmsecScanGapActionDisallowNac(false);
    androidCCS.setMaxSmsecScanGapActionDisallowSME(false);
    androidCCS.setMaxSmsecScanGapActionSendAdminMail(false);
    // SmSec criteria are set on the builder whatever the customer's SmSec availability. That
    // availability is only passed to saveCriterias at the end.
    androidCCS.setSmsecAccessUsageRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setSmsecAccessUsageRequiredActionDisallowEas(false);
    androidCCS.setSmsecAccessUsageRequiredActionDisallowNac(false);
    androidCCS.setSmsecAccessUsageRequiredActionDisallowSME(false);
    androidCCS.setSmsecAccessUsageRequiredActionSendAdminMail(false);
    // Malware is not allowed, with all actions on. Suspicious apps below stay allowed with actions
    // off.
    androidCCS.setSmsecMalwareAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setSmsecMalwareAllowedActionDisallowEas(true);
    androidCCS.setSmsecMalwareAllowedActionDisallowNac(true);
    androidCCS.setSmsecMalwareAllowedActionDisallowSME(true);
    androidCCS.setSmsecMalwareAllowedActionSendAdminMail(true);
    androidCCS.setSmsecSuspiciousAllowed(BooleanParser.parseStringNumber(true));
    androidCCS.setSmsecSuspiciousAllowedActionDisallowEas(false);
    androidCCS.setSmsecSuspiciousAllowedActionDisallowNac(false);
    androidCCS.setSmsecSuspiciousAllowedActionDisallowSME(false);
    androidCCS.setSmsecSuspiciousAllowedActionSendAdminMail(false);
    // Unwanted apps are allowed with actions off. This is one of the two Android criteria where
    // createDefaultPci differs, setting false with every action on.
    androidCCS.setSmsecUnwantedAllowed(BooleanParser.parseStringNumber(true));
    androidCCS.setSmsecUnwantedAllowedActionDisallowEas(false);
    androidCCS.setSmsecUnwantedAllowedActionDisallowNac(false);
    androidCCS.setSmsecUnwantedAllowedActionDisallowSME(false);
    androidCCS.setSmsecUnwantedAllowedActionSendAdminMail(false);
    // Encryption is required with every action on, as on the other three platforms.
    androidCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    androidCCS.setEncryptionActiveActionDisallowEas(true);
    androidCCS.setEncryptionActiveActionDisallowNac(true);
    androidCCS.setEncryptionActiveActionDisallowSME(true);
    androidCCS.setEncryptionActiveActionSendAdminMail(true);
    androidCCS.setDataRoamingAllowed(BooleanParser.parseStringNumber(true));
    androidCCS.setDataRoamingAllowedActionDisallowEas(false);
    androidCCS.setDataRoamingAllowedActionDisallowNac(false);
    androidCCS.setDataRoamingAllowedActionDisallowSME(false);
    androidCCS.setDataRoamingAllowedActionSendAdminMail(false);
    // The container criterion is set to false with actions off, independent of the container
    // availability computed later for saveCriterias.
    androidCCS.setContainerActive(BooleanParser.parseStringNumber(false));
    androidCCS.setContainerActiveActionDisallowEas(false);
    androidCCS.setContainerActiveActionDisallowNac(false);
    androidCCS.setContainerActiveActionDisallowSME(false);
    androidCCS.setContainerActiveActionSendAdminMail(false);
    // Locate and usage access are not required and carry no actions.
    androidCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setLocateRequiredActionDisallowEas(false);
    androidCCS.setLocateRequiredActionDisallowNac(false);
    androidCCS.setLocateRequiredActionDisallowSME(false);
    androidCCS.setLocateRequiredActionSendAdminMail(false);
    androidCCS.setAccessUsageRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setAccessUsageRequiredActionDisallowEas(false);
    androidCCS.setAccessUsageRequiredActionDisallowNac(false);
    androidCCS.setAccessUsageRequiredActionDisallowSME(false);
    androidCCS.setAccessUsageRequiredActionSendAdminMail(false);
    // Both app reputation criteria get null with actions off, so the template supplies no app
    // reputation value.
    androidCCS.setBlacklistedAppReputation(null);
    androidCCS.setBlacklistedAppReputationActionDisallowEas(false);
    androidCCS.setBlacklistedAppReputationActionDisallowNac(false);
    androidCCS.setBlacklistedAppReputationActionDisallowSME(false);
    androidCCS.setBlacklistedAppReputationActionSendAdminMail(false);
    androidCCS.setMandatoryAppReputation(null);
    androidCCS.setMandatoryAppReputationActionDisallowEas(false);
    androidCCS.setMandatoryAppReputationActionDisallowNac(false);
    androidCCS.setMandatoryAppReputationActionDisallowSME(false);
    androidCCS.setMandatoryAppReputationActionSendAdminMail(false);
    // The iOS block uses the same values and action flags as Android for the criteria both
    // platforms share. iOS lacks the root, non-market, ADB, SmSec, container and usage-access
    // criteria, and adds jailbreak and an app sync gap.
    iosCCS.setManaged(BooleanParser.parseStringNumber(true));
    iosCCS.setManagedActionDisallowEas(false);
    iosCCS.setManagedActionDisallowNac(false);
    iosCCS.setManagedActionDisallowSME(false);
    iosCCS.setManagedActionSendAdminMail(false);
    iosCCS.setMinClientVersion("7.0");
    iosCCS.setMinClientVersionActionDisallowEas(false);
    iosCCS.setMinClientVersionActionDisallowNac(false);
    iosCCS.setMinClientVersionActionDisallowSME(false);
    iosCCS.setMinClientVersionActionSendAdminMail(false);
    // Jailbreak is set the same way as Android's root criterion: not allowed, with all four
    // actions on.
    iosCCS.setJailbreakAllowed(BooleanParser.parseStringNumber(false));
    iosCCS.setJailbreakAllowedActionDisallowEas(true);
    iosCCS.setJailbreakAllowedActionDisallowNac(true);
    iosCCS.setJailbreakAllowedActionDisallowSME(true);
    iosCCS.setJailbreakAllowedActionSendAdminMail(true);
    iosCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    iosCCS.setPasscodePresentActionDisallowEas(true);
    iosCCS.setPasscodePresentActionDisallowNac(true);
    iosCCS.setPasscodePresentActionDisallowSME(true);
    iosCCS.setPasscodePresentActionSendAdminMail(true);
    iosCCS.setMinVersion("10.0");
    iosCCS.setMinVersionActionDisallowEas(false);
    iosCCS.setMinVersionActionDisallowNac(false);
    iosCCS.setMinVersionActionDisallowSME(false);
    iosCCS.setMinVersionActionSendAdminMail(false);
    iosCCS.setMaxVersion("---");
    iosCCS.setMaxVersionActionDisallowEas(false);
    iosCCS.setMaxVersionActionDisallowNac(false);
    iosCCS.setMaxVersionActionDisallowSME(false);
    iosCCS.setMaxVersionActionSendAdminMail(false);
    iosCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    iosCCS.setMaxClientSyncGapActionDisallowEas(true);
    iosCCS.setMaxClientSyncGapActionDisallowNac(true);
    iosCCS.setMaxClientSyncGapActionDisallowSME(true);
    iosCCS.setMaxClientSyncGapActionSendAdminMail(true);
    // The app sync gap uses the same "86400000" value as the client sync gap, with all actions on.
    // Android sets no such criterion here.
    iosCCS.setMaxAppSyncGap(SYNC_GAP_1DAY.toString());
    iosCCS.setMaxAppSyncGapActionDisallowEas(true);
    iosCCS.setMaxAppSyncGapActionDisallowNac(true);
    iosCCS.setMaxAppSyncGapActionDisallowSME(true);
    iosCCS.setMaxAppSyncGapActionSendAdminMail(true);
    iosCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    iosCCS.setEncryptionActiveActionDisallowEas(true);
    iosCCS.setEncryptionActiveActionDisallowNac(true);
    iosCCS.setEncryptionActiveActionDisallowSME(true);
    iosCCS.setEncryptionActiveActionSendAdminMail(true);
    iosCCS.setDataRoamingAllowed(BooleanParser.parseStringNumber(true));
    iosCCS.setDataRoamingAllowedActionDisallowEas(false);
    iosCCS.setDataRoamingAllowedActionDisallowNac(false);
    iosCCS.setDataRoamingAllowedActionDisallowSME(false);
    iosCCS.setDataRoamingAllowedActionSendAdminMail(false);
    iosCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    iosCCS.setLocateRequiredActionDisallowEas(false);
    iosCCS.setLocateRequiredActionDisallowNac(false);
    iosCCS.setLocateRequiredActionDisallowSME(false);
    iosCCS.setLocateRequiredActionSendAdminMail(false);
    iosCCS.setBlacklistedAppReputation(null);
    iosCCS.setBlacklistedAppReputationActionDisallowEas(false);
    iosCCS.setBlacklistedAppReputationActionDisallowNac(false);
    iosCCS.setBlacklistedAppReputationActionDisallowSME(false);
    iosCCS.setBlacklistedAppReputationActionSendAdminMail(false);
    iosCCS.setMandatoryAppReputation(null);
    iosCCS.setMandatoryAppReputationActionDisallowEas(false);
    iosCCS.setMandatoryAppReputationActionDisallowNac(false);
    iosCCS.setMandatoryAppReputationActionDisallowSME(false);
    iosCCS.setMandatoryAppReputationActionSendAdminMail(false);
    // No SME action setter is called on the Windows Phone builder, so each of its criteria gets
    // three action flags instead of four.
    winPhoneCCS.setManaged(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setManagedActionDisallowEas(false);
    winPhoneCCS.setManagedActionDisallowNac(false);
    winPhoneCCS.setManagedActionSendAdminMail(false);
    winPhoneCCS.setMinClientVersion("7.0");
    winPhoneCCS.setMinClientVersionActionDisallowEas(false);
    winPhoneCCS.setMinClientVersionActionDisallowNac(false);
    winPhoneCCS.setMinClientVersionActionSendAdminMail(false);
    winPhoneCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setPasscodePresentActionDisallowEas(true);
    winPhoneCCS.setPasscodePresentActionDisallowNac(true);
    winPhoneCCS.setPasscodePresentActionSendAdminMail(true);
    winPhoneCCS.setMinVersion("10.0");
    winPhoneCCS.setMinVersionActionDisallowEas(false);
    winPhoneCCS.setMinVersionActionDisallowNac(false);
    winPhoneCCS.setMinVersionActionSendAdminMail(false);
    winPhoneCCS.setMaxVersion("---");
    winPhoneCCS.setMaxVersionActionDisallowEas(false);
    winPhoneCCS.setMaxVersionActionDisallowNac(false);
    winPhoneCCS.setMaxVersionActionSendAdminMail(false);
    // Windows Phone sets both the client and the app sync gap to SYNC_GAP_1DAY, as iOS does.
    winPhoneCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    winPhoneCCS.setMaxClientSyncGapActionDisallowEas(true);
    winPhoneCCS.setMaxClientSyncGapActionDisallowNac(true);
    winPhoneCCS.setMaxClientSyncGapActionSendAdminMail(true);
    winPhoneCCS.setMaxAppSyncGap(SYNC_GAP_1DAY.toString());
    winPhoneCCS.setMaxAppSyncGapActionDisallowEas(true);
    winPhoneCCS.setMaxAppSyncGapActionDisallowNac(true);
    winPhoneCCS.setMaxAppSyncGapActionSendAdminMail(true);
    winPhoneCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setEncryptionActiveActionDisallowEas(true);
    winPhoneCCS.setEncryptionActiveActionDisallowNac(true);
    winPhoneCCS.setEncryptionActiveActionSendAdminMail(true);
    winPhoneCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    winPhoneCCS.setLocateRequiredActionDisallowEas(false);
    winPhoneCCS.setLocateRequiredActionDisallowNac(false);
    winPhoneCCS.setLocateRequiredActionSendAdminMail(false);
    // Windows desktop also gets three action flags per criterion. It skips the minimum client
    // version, app sync gap and locate criteria that Windows Phone sets.
    winDesktopCCS.setManaged(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setManagedActionDisallowEas(false);
    winDesktopCCS.setManagedActionDisallowNac(false);
    winDesktopCCS.setManagedActionSendAdminMail(false);
    winDesktopCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setPasscodePresentActionDisallowEas(true);
    winDesktopCCS.setPasscodePresentActionDisallowNac(true);
    winDesktopCCS.setPasscodePresentActionSendAdminMail(true);
    winDesktopCCS.setMinVersion("10.0");
    winDesktopCCS.setMinVersionActionDisallowEas(false);
    winDesktopCCS.setMinVersionActionDisallowNac(false);
    winDesktopCCS.setMinVersionActionSendAdminMail(false);
    winDesktopCCS.setMaxVersion("---");
    winDesktopCCS.setMaxVersionActionDisallowEas(false);
    winDesktopCCS.setMaxVersionActionDisallowNac(false);
    winDesktopCCS.setMaxVersionActionSendAdminMail(false);
    winDesktopCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    winDesktopCCS.setMaxClientSyncGapActionDisallowEas(true);
    winDesktopCCS.setMaxClientSyncGapActionDisallowNac(true);
    winDesktopCCS.setMaxClientSyncGapActionSendAdminMail(true);
    winDesktopCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setEncryptionActiveActionDisallowEas(true);
    winDesktopCCS.setEncryptionActiveActionDisallowNac(true);
    winDesktopCCS.setEncryptionActiveActionSendAdminMail(true);
    // All three Defender criteria are required (true), with every action on.
    winDesktopCCS.setDefenderEnabled(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderEnabledActionDisallowEas(true);
    winDesktopCCS.setDefenderEnabledActionDisallowNac(true);
    winDesktopCCS.setDefenderEnabledActionSendAdminMail(true);
    winDesktopCCS.setDefenderComputerStateClean(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderComputerStateCleanActionDisallowEas(true);
    winDesktopCCS.setDefenderComputerStateCleanActionDisallowNac(true);
    winDesktopCCS.setDefenderComputerStateCleanActionSendAdminMail(true);
    winDesktopCCS.setDefenderSignatureUpToDate(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderSignatureUpToDateActionDisallowEas(true);
    winDesktopCCS.setDefenderSignatureUpToDateActionDisallowNac(true);
    winDesktopCCS.setDefenderSignatureUpToDateActionSendAdminMail(true);

    // Container and SmSec availability are fetched here with the same calls and the same
    // combination as in createDefault.
    boolean dalvavioContainerAvailable = CustomerUtils.isDalvavioContainerAvailable(customer, isSmcInCloud);
    boolean androidContainerAvailable = dalvavioContainerAvailable || CustomerUtils.isAfwConfigured(customer);
    // Only the four configured builders are saved. Neither IoT builder is created or saved in this
    // method.
    androidCCS.saveCriterias(complianceCriteriaSet, androidContainerAvailable,
        CustomerUtils.isSmSecAvailable(customer, isSmcInCloud));
    iosCCS.saveCriterias(complianceCriteriaSet, dalvavioContainerAvailable,
        false);
    // Windows Phone and Windows desktop again get false for both flags.
    winPhoneCCS.saveCriterias(complianceCriteriaSet, false, false);
    winDesktopCCS.saveCriterias(complianceCriteriaSet, false, false);

    // Returned without persistence. The set holds whatever the four saveCriterias calls wrote into
    // it.
    return complianceCriteriaSet;
  }

  /**
   * Builds the PCI template with the same structure, platform coverage and setter order as
   * createDefaultHipaa. It differs only in name, description and two Android SmSec criteria. The
   * declared exceptions propagate unchanged, and then no set is returned.
   */
  public static ComplianceCriteriaSet createDefaultPci(
      final Customer customer, final boolean isSmcInCloud)
      throws ReflectiveOperationException, InconsistentComplianceSettingException {
    // The same base set as the other factories, so again only the four non-IoT platforms are
    // enabled.
    ComplianceCriteriaSet complianceCriteriaSet = createBaseComplianceSet(customer);
    complianceCriteriaSet.setName("Template for PCI Compliance");
    complianceCriteriaSet.setDescription("This compliance rule is a template for your company’s compliance rules " +
        "to enforce PCI compliance on mobile devices");

    // One new builder per platform, local to this call. No builder state is shared with
    // createDefaultHipaa.
    AndroidComplianceCriteriaSet androidCCS = new AndroidComplianceCriteriaSet();
    IosComplianceCriteriaSet iosCCS = new IosComplianceCriteriaSet();
    WinPhoneComplianceCriteriaSet winPhoneCCS = new WinPhoneComplianceCriteriaSet();
    WinDesktopComplianceCriteriaSet winDesktopCCS = new WinDesktopComplianceCriteriaSet();

    androidCCS.setManaged(BooleanParser.parseStringNumber(true));
    androidCCS.setManagedActionDisallowEas(false);
    androidCCS.setManagedActionDisallowNac(false);
    androidCCS.setManagedActionDisallowSME(false);
    androidCCS.setManagedActionSendAdminMail(false);
    androidCCS.setMinClientVersion("7.0");
    androidCCS.setMinClientVersionActionDisallowEas(false);
    androidCCS.setMinClientVersionActionDisallowNac(false);
    androidCCS.setMinClientVersionActionDisallowSME(false);
    androidCCS.setMinClientVersionActionSendAdminMail(false);
    androidCCS.setRootAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setRootAllowedActionDisallowEas(true);
    androidCCS.setRootAllowedActionDisallowNac(true);
    androidCCS.setRootAllowedActionDisallowSME(true);
    androidCCS.setRootAllowedActionSendAdminMail(true);
    androidCCS.setNonMarketAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setNonMarketAllowedActionDisallowEas(true);
    androidCCS.setNonMarketAllowedActionDisallowNac(true);
    androidCCS.setNonMarketAllowedActionDisallowSME(true);
    androidCCS.setNonMarketAllowedActionSendAdminMail(true);
    androidCCS.setAdbAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setAdbAllowedActionDisallowEas(true);
    androidCCS.setAdbAllowedActionDisallowNac(true);
    androidCCS.setAdbAllowedActionDisallowSME(true);
    androidCCS.setAdbAllowedActionSendAdminMail(true);
    androidCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    androidCCS.setPasscodePresentActionDisallowEas(true);
    androidCCS.setPasscodePresentActionDisallowNac(true);
    androidCCS.setPasscodePresentActionDisallowSME(true);
    androidCCS.setPasscodePresentActionSendAdminMail(true);
    androidCCS.setMinVersion("5.0");
    androidCCS.setMinVersionActionDisallowEas(false);
    androidCCS.setMinVersionActionDisallowNac(false);
    androidCCS.setMinVersionActionDisallowSME(false);
    androidCCS.setMinVersionActionSendAdminMail(false);
    androidCCS.setMaxVersion("---");
    androidCCS.setMaxVersionActionDisallowEas(false);
    androidCCS.setMaxVersionActionDisallowNac(false);
    androidCCS.setMaxVersionActionDisallowSME(false);
    androidCCS.setMaxVersionActionSendAdminMail(false);
    androidCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    androidCCS.setMaxClientSyncGapActionDisallowEas(true);
    androidCCS.setMaxClientSyncGapActionDisallowNac(true);
    androidCCS.setMaxClientSyncGapActionDisallowSME(true);
    androidCCS.setMaxClientSyncGapActionSendAdminMail(true);
    // First difference from HIPAA: the SmSec scan gap keeps the "115200000" threshold but turns
    // all four actions on.
    androidCCS.setMaxSmsecScanGap(SMSEC_SYNC_GAP_1DAY.toString());
    androidCCS.setMaxSmsecScanGapActionDisallowEas(true);
    androidCCS.setMaxSmsecScanGapActionDisallowNac(true);
    androidCCS.setMaxSmsecScanGapActionDisallowSME(true);
    androidCCS.setMaxSmsecScanGapActionSendAdminMail(true);
    androidCCS.setSmsecAccessUsageRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setSmsecAccessUsageRequiredActionDisallowEas(false);
    androidCCS.setSmsecAccessUsageRequiredActionDisallowNac(false);
    androidCCS.setSmsecAccessUsageRequiredActionDisallowSME(false);
    androidCCS.setSmsecAccessUsageRequiredActionSendAdminMail(false);
    androidCCS.setSmsecMalwareAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setSmsecMalwareAllowedActionDisallowEas(true);
    androidCCS.setSmsecMalwareAllowedActionDisallowNac(true);
    androidCCS.setSmsecMalwareAllowedActionDisallowSME(true);
    androidCCS.setSmsecMalwareAllowedActionSendAdminMail(true);
    androidCCS.setSmsecSuspiciousAllowed(BooleanParser.parseStringNumber(true));
    androidCCS.setSmsecSuspiciousAllowedActionDisallowEas(false);
    androidCCS.setSmsecSuspiciousAllowedActionDisallowNac(false);
    androidCCS.setSmsecSuspiciousAllowedActionDisallowSME(false);
    androidCCS.setSmsecSuspiciousAllowedActionSendAdminMail(false);
    // Second difference from HIPAA: unwanted apps are not allowed and every action is on.
    // Suspicious apps above stay allowed with actions off, as in HIPAA.
    androidCCS.setSmsecUnwantedAllowed(BooleanParser.parseStringNumber(false));
    androidCCS.setSmsecUnwantedAllowedActionDisallowEas(true);
    androidCCS.setSmsecUnwantedAllowedActionDisallowNac(true);
    androidCCS.setSmsecUnwantedAllowedActionDisallowSME(true);
    androidCCS.setSmsecUnwantedAllowedActionSendAdminMail(true);
    androidCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    androidCCS.setEncryptionActiveActionDisallowEas(true);
    androidCCS.setEncryptionActiveActionDisallowNac(true);
    androidCCS.setEncryptionActiveActionDisallowSME(true);
    androidCCS.setEncryptionActiveActionSendAdminMail(true);
    androidCCS.setDataRoamingAllowed(BooleanParser.parseStringNumber(true));
    androidCCS.setDataRoamingAllowedActionDisallowEas(false);
    androidCCS.setDataRoamingAllowedActionDisallowNac(false);
    androidCCS.setDataRoamingAllowedActionDisallowSME(false);
    androidCCS.setDataRoamingAllowedActionSendAdminMail(false);
    androidCCS.setContainerActive(BooleanParser.parseStringNumber(false));
    androidCCS.setContainerActiveActionDisallowEas(false);
    androidCCS.setContainerActiveActionDisallowNac(false);
    androidCCS.setContainerActiveActionDisallowSME(false);
    androidCCS.setContainerActiveActionSendAdminMail(false);
    androidCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setLocateRequiredActionDisallowEas(false);
    androidCCS.setLocateRequiredActionDisallowNac(false);
    androidCCS.setLocateRequiredActionDisallowSME(false);
    androidCCS.setLocateRequiredActionSendAdminMail(false);
    androidCCS.setAccessUsageRequired(BooleanParser.parseStringNumber(false));
    androidCCS.setAccessUsageRequiredActionDisallowEas(false);
    androidCCS.setAccessUsageRequiredActionDisallowNac(false);
    androidCCS.setAccessUsageRequiredActionDisallowSME(false);
    androidCCS.setAccessUsageRequiredActionSendAdminMail(false);
    androidCCS.setBlacklistedAppReputation(null);
    androidCCS.setBlacklistedAppReputationActionDisallowEas(false);
    androidCCS.setBlacklistedAppReputationActionDisallowNac(false);
    androidCCS.setBlacklistedAppReputationActionDisallowSME(false);
    androidCCS.setBlacklistedAppReputationActionSendAdminMail(false);
    androidCCS.setMandatoryAppReputation(null);
    androidCCS.setMandatoryAppReputationActionDisallowEas(false);
    androidCCS.setMandatoryAppReputationActionDisallowNac(false);
    androidCCS.setMandatoryAppReputationActionDisallowSME(false);
    androidCCS.setMandatoryAppReputationActionSendAdminMail(false);
    // From here on, the iOS settings match createDefaultHipaa value for value.
    iosCCS.setManaged(BooleanParser.parseStringNumber(true));
    iosCCS.setManagedActionDisallowEas(false);
    iosCCS.setManagedActionDisallowNac(false);
    iosCCS.setManagedActionDisallowSME(false);
    iosCCS.setManagedActionSendAdminMail(false);
    iosCCS.setMinClientVersion("7.0");
    iosCCS.setMinClientVersionActionDisallowEas(false);
    iosCCS.setMinClientVersionActionDisallowNac(false);
    iosCCS.setMinClientVersionActionDisallowSME(false);
    iosCCS.setMinClientVersionActionSendAdminMail(false);
    iosCCS.setJailbreakAllowed(BooleanParser.parseStringNumber(false));
    iosCCS.setJailbreakAllowedActionDisallowEas(true);
    iosCCS.setJailbreakAllowedActionDisallowNac(true);
    iosCCS.setJailbreakAllowedActionDisallowSME(true);
    iosCCS.setJailbreakAllowedActionSendAdminMail(true);
    iosCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    iosCCS.setPasscodePresentActionDisallowEas(true);
    iosCCS.setPasscodePresentActionDisallowNac(true);
    iosCCS.setPasscodePresentActionDisallowSME(true);
    iosCCS.setPasscodePresentActionSendAdminMail(true);
    iosCCS.setMinVersion("10.0");
    iosCCS.setMinVersionActionDisallowEas(false);
    iosCCS.setMinVersionActionDisallowNac(false);
    iosCCS.setMinVersionActionDisallowSME(false);
    iosCCS.setMinVersionActionSendAdminMail(false);
    iosCCS.setMaxVersion("---");
    iosCCS.setMaxVersionActionDisallowEas(false);
    iosCCS.setMaxVersionActionDisallowNac(false);
    iosCCS.setMaxVersionActionDisallowSME(false);
    iosCCS.setMaxVersionActionSendAdminMail(false);
    iosCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    iosCCS.setMaxClientSyncGapActionDisallowEas(true);
    iosCCS.setMaxClientSyncGapActionDisallowNac(true);
    iosCCS.setMaxClientSyncGapActionDisallowSME(true);
    iosCCS.setMaxClientSyncGapActionSendAdminMail(true);
    iosCCS.setMaxAppSyncGap(SYNC_GAP_1DAY.toString());
    iosCCS.setMaxAppSyncGapActionDisallowEas(true);
    iosCCS.setMaxAppSyncGapActionDisallowNac(true);
    iosCCS.setMaxAppSyncGapActionDisallowSME(true);
    iosCCS.setMaxAppSyncGapActionSendAdminMail(true);
    iosCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    iosCCS.setEncryptionActiveActionDisallowEas(true);
    iosCCS.setEncryptionActiveActionDisallowNac(true);
    iosCCS.setEncryptionActiveActionDisallowSME(true);
    iosCCS.setEncryptionActiveActionSendAdminMail(true);
    iosCCS.setDataRoamingAllowed(BooleanParser.parseStringNumber(true));
    iosCCS.setDataRoamingAllowedActionDisallowEas(false);
    iosCCS.setDataRoamingAllowedActionDisallowNac(false);
    iosCCS.setDataRoamingAllowedActionDisallowSME(false);
    iosCCS.setDataRoamingAllowedActionSendAdminMail(false);
    iosCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    iosCCS.setLocateRequiredActionDisallowEas(false);
    iosCCS.setLocateRequiredActionDisallowNac(false);
    iosCCS.setLocateRequiredActionDisallowSME(false);
    iosCCS.setLocateRequiredActionSendAdminMail(false);
    iosCCS.setBlacklistedAppReputation(null);
    iosCCS.setBlacklistedAppReputationActionDisallowEas(false);
    iosCCS.setBlacklistedAppReputationActionDisallowNac(false);
    iosCCS.setBlacklistedAppReputationActionDisallowSME(false);
    iosCCS.setBlacklistedAppReputationActionSendAdminMail(false);
    iosCCS.setMandatoryAppReputation(null);
    iosCCS.setMandatoryAppReputationActionDisallowEas(false);
    iosCCS.setMandatoryAppReputationActionDisallowNac(false);
    iosCCS.setMandatoryAppReputationActionDisallowSME(false);
    iosCCS.setMandatoryAppReputationActionSendAdminMail(false);
    // Windows Phone again receives three action flags per criterion, with no SME setter.
    winPhoneCCS.setManaged(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setManagedActionDisallowEas(false);
    winPhoneCCS.setManagedActionDisallowNac(false);
    winPhoneCCS.setManagedActionSendAdminMail(false);
    winPhoneCCS.setMinClientVersion("7.0");
    winPhoneCCS.setMinClientVersionActionDisallowEas(false);
    winPhoneCCS.setMinClientVersionActionDisallowNac(false);
    winPhoneCCS.setMinClientVersionActionSendAdminMail(false);
    winPhoneCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setPasscodePresentActionDisallowEas(true);
    winPhoneCCS.setPasscodePresentActionDisallowNac(true);
    winPhoneCCS.setPasscodePresentActionSendAdminMail(true);
    winPhoneCCS.setMinVersion("10.0");
    winPhoneCCS.setMinVersionActionDisallowEas(false);
    winPhoneCCS.setMinVersionActionDisallowNac(false);
    winPhoneCCS.setMinVersionActionSendAdminMail(false);
    winPhoneCCS.setMaxVersion("---");
    winPhoneCCS.setMaxVersionActionDisallowEas(false);
    winPhoneCCS.setMaxVersionActionDisallowNac(false);
    winPhoneCCS.setMaxVersionActionSendAdminMail(false);
    winPhoneCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    winPhoneCCS.setMaxClientSyncGapActionDisallowEas(true);
    winPhoneCCS.setMaxClientSyncGapActionDisallowNac(true);
    winPhoneCCS.setMaxClientSyncGapActionSendAdminMail(true);
    winPhoneCCS.setMaxAppSyncGap(SYNC_GAP_1DAY.toString());
    winPhoneCCS.setMaxAppSyncGapActionDisallowEas(true);
    winPhoneCCS.setMaxAppSyncGapActionDisallowNac(true);
    winPhoneCCS.setMaxAppSyncGapActionSendAdminMail(true);
    winPhoneCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    winPhoneCCS.setEncryptionActiveActionDisallowEas(true);
    winPhoneCCS.setEncryptionActiveActionDisallowNac(true);
    winPhoneCCS.setEncryptionActiveActionSendAdminMail(true);
    winPhoneCCS.setLocateRequired(BooleanParser.parseStringNumber(false));
    winPhoneCCS.setLocateRequiredActionDisallowEas(false);
    winPhoneCCS.setLocateRequiredActionDisallowNac(false);
    winPhoneCCS.setLocateRequiredActionSendAdminMail(false);
    // Windows desktop matches the HIPAA template, including the three Defender criteria required
    // with all actions on.
    winDesktopCCS.setManaged(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setManagedActionDisallowEas(false);
    winDesktopCCS.setManagedActionDisallowNac(false);
    winDesktopCCS.setManagedActionSendAdminMail(false);
    winDesktopCCS.setPasscodePresent(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setPasscodePresentActionDisallowEas(true);
    winDesktopCCS.setPasscodePresentActionDisallowNac(true);
    winDesktopCCS.setPasscodePresentActionSendAdminMail(true);
    winDesktopCCS.setMinVersion("10.0");
    winDesktopCCS.setMinVersionActionDisallowEas(false);
    winDesktopCCS.setMinVersionActionDisallowNac(false);
    winDesktopCCS.setMinVersionActionSendAdminMail(false);
    winDesktopCCS.setMaxVersion("---");
    winDesktopCCS.setMaxVersionActionDisallowEas(false);
    winDesktopCCS.setMaxVersionActionDisallowNac(false);
    winDesktopCCS.setMaxVersionActionSendAdminMail(false);
    winDesktopCCS.setMaxClientSyncGap(SYNC_GAP_1DAY.toString());
    winDesktopCCS.setMaxClientSyncGapActionDisallowEas(true);
    winDesktopCCS.setMaxClientSyncGapActionDisallowNac(true);
    winDesktopCCS.setMaxClientSyncGapActionSendAdminMail(true);
    winDesktopCCS.setEncryptionActive(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setEncryptionActiveActionDisallowEas(true);
    winDesktopCCS.setEncryptionActiveActionDisallowNac(true);
    winDesktopCCS.setEncryptionActiveActionSendAdminMail(true);
    winDesktopCCS.setDefenderEnabled(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderEnabledActionDisallowEas(true);
    winDesktopCCS.setDefenderEnabledActionDisallowNac(true);
    winDesktopCCS.setDefenderEnabledActionSendAdminMail(true);
    winDesktopCCS.setDefenderComputerStateClean(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderComputerStateCleanActionDisallowEas(true);
    winDesktopCCS.setDefenderComputerStateCleanActionDisallowNac(true);
    winDesktopCCS.setDefenderComputerStateCleanActionSendAdminMail(true);
    winDesktopCCS.setDefenderSignatureUpToDate(BooleanParser.parseStringNumber(true));
    winDesktopCCS.setDefenderSignatureUpToDateActionDisallowEas(true);
    winDesktopCCS.setDefenderSignatureUpToDateActionDisallowNac(true);
    winDesktopCCS.setDefenderSignatureUpToDateActionSendAdminMail(true);

    // The same availability lookups as in the other two factories, done after the builders are
    // configured.
    boolean dalvavioContainerAvailable = CustomerUtils.isDalvavioContainerAvailable(customer, isSmcInCloud);
    boolean androidContainerAvailable = dalvavioContainerAvailable || CustomerUtils.isAfwConfigured(customer);
    // Android is saved with container and SmSec availability, and iOS with container availability
    // only.
    androidCCS.saveCriterias(complianceCriteriaSet, androidContainerAvailable,
        CustomerUtils.isSmSecAvailable(customer, isSmcInCloud));
    iosCCS.saveCriterias(complianceCriteriaSet, dalvavioContainerAvailable,
        false);
    // Both Windows builders get false for both flags, and no IoT builder is created in this
    // template.
    winPhoneCCS.saveCriterias(complianceCriteriaSet, false, false);
    winDesktopCCS.saveCriterias(complianceCriteriaSet, false, false);

    // Returned without being persisted in this method.
    return complianceCriteriaSet;
  }
}
