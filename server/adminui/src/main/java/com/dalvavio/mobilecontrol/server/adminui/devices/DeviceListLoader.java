/*
 * Builds the JPA criteria query behind a lazily loaded device table. It defines the columns of
 * each DeviceWrapper row and turns the table's global search text and the stored extended device
 * filter settings into FilterDTO entries. addConctructor sets the selection and returns sort
 * expressions by key, getFilters returns the restrictions, and getDao supplies the injected
 * LazyDeviceDAO; all three override the inherited lazy-loading model. Two caller-set fields,
 * fromDeviceList and userId, decide whether the computed display columns and the matching global
 * searches are built. userId also restricts rows to one user's devices.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.lazyloading.AbstractLazyLoadingModel;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject_;
import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerStateFilter;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp_;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate_;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile_;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.AbstractLazyLoadingDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.DeviceWrapper;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.LazyDeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.PredicateDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SingleFilterDTO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.os.Os_;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.TimestampConstants;
import com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dependent-scoped, so each injection point gets its own instance and its own fromDeviceList and
 * userId settings. The type parameters pair the queried entity, Device, with the row type built by
 * the constructor expression, DeviceWrapper.
 */
@Dependent
public class DeviceListLoader extends AbstractLazyLoadingModel<Device, DeviceWrapper> {

    /**
     * Placeholder text for the e-mail, model, management type and owner columns when the query is
     * built for neither the device list nor a single user. Each DeviceWrapper constructor position
     * still receives a value.
     */
    private static final String COLUMN_NOT_AVAILABLE = "not available";

    private static final long serialVersionUID = -5955350785094140233L;

    /**
     * Compared with the stored certificate expiry setting in addInstalledCertificateFilter. "0"
     * selects certificates that have already expired. "30" and "90" select certificates that
     * expire within that many days from now and have not expired yet.
     */
    public static final String CERT_EXPIRED = "0";

    public static final String CERT_EXPIRY_30DAYS = "30";

    public static final String CERT_EXPIRY_90DAYS = "90";

    /**
     * Bound together when the managed-state filter is notManaged, so that choice also finds
     * decommissioned, wiped, checked-out and enrolling devices. Every other managed state is
     * matched exactly.
     */
    private static final List<ManagedState> NOT_MANAGED_STATES = Arrays.asList(
            ManagedState.notManaged, ManagedState.decommissioned, ManagedState.wiped, ManagedState.checkedOut,
            ManagedState.enrolling);

    /**
     * Bound when the NAC filter is ALLOWED_BY_ADMIN. Both allowed states and both green states
     * count as allowed, so a device that is green by compliance appears under the allowed choice.
     */
    private static final List<NACState> NAC_STATE_ALLOWED = Arrays
            .asList(NACState.ALLOWED_BY_ADMIN, NACState.ALLOWED_BY_COMPLIANCE, NACState.GREEN_BY_ADMIN,
                    NACState.GREEN_BY_COMPLIANCE);

    /**
     * Bound when the NAC filter is DENIED_BY_ADMIN: the denied, yellow and red states from either
     * admin or compliance, six states in all.
     */
    private static final List<NACState> NAC_STATES_DENIED_BY_ADMIN = Arrays
            .asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE, NACState.YELLOW_BY_ADMIN,
                    NACState.YELLOW_BY_COMPLIANCE, NACState.RED_BY_ADMIN, NACState.RED_BY_COMPLIANCE);

    /**
     * The green, yellow and red lists each pair the admin and compliance variants of one colour.
     * Picking the admin value in the filter therefore also finds devices set by compliance.
     */
    private static final List<NACState> NAC_STATES_GREEN_BY_ADMIN = Arrays.asList(
            NACState.GREEN_BY_ADMIN, NACState.GREEN_BY_COMPLIANCE);

    private static final List<NACState> NAC_STATES_YELLOW_BY_ADMIN = Arrays.asList(
            NACState.YELLOW_BY_ADMIN, NACState.YELLOW_BY_COMPLIANCE);

    private static final List<NACState> NAC_STATES_RED_BY_ADMIN = Arrays.asList(
            NACState.RED_BY_ADMIN, NACState.RED_BY_COMPLIANCE);

    /**
     * Lists bound by addContainerStateFilter; the allowed and denied lists each pair the admin and
     * compliance variants. The containerActive flag bound alongside them separates the
     * with-container choices from the no-container choices.
     */
    private static final List<ContainerState> CONTAINER_STATES_ALLOWED = Arrays
            .asList(ContainerState.ALLOWED_BY_ADMIN, ContainerState.ALLOWED_BY_COMPLIANCE);

    private static final List<ContainerState> CONTAINER_STATES_DENIED = Arrays
            .asList(ContainerState.DENIED_BY_ADMIN, ContainerState.DENIED_BY_COMPLIANCE);

    /**
     * Used for the no-container choices, where containerActive is bound to false instead of true.
     */
    private static final List<ContainerState> CONTAINER_STATES_ALLOWED_NO_CONTAINER = Arrays
            .asList(ContainerState.ALLOWED_BY_ADMIN, ContainerState.ALLOWED_BY_COMPLIANCE);

    private static final List<ContainerState> CONTAINER_STATES_DENIED_NO_CONTAINER = Arrays
            .asList(ContainerState.DENIED_BY_ADMIN, ContainerState.DENIED_BY_COMPLIANCE);

    /**
     * Keys returned by getGlobalFilterExclusions for the inherited global-filter handling. E-mail
     * and model name are searched by addEmailFilter and addModelNameFilter in this class, which
     * read the global value themselves.
     */
    private static final List<String> EXCLUSIONS = Arrays.asList("deviceId", "phonenumber", "insertedBy", "updatedBy", "email", "modelName");

    /**
     * Returned by getDao; this is the only DAO the loader works with.
     */
    @Inject
    private LazyDeviceDAO dao;

    /**
     * Session-held filter state. getFilters reads whether the extended device filter is active
     * and, if it is, the settings to convert.
     */
    @Inject
    private FilterSettingsBean filterSettingsBean;

    /**
     * Used by getLocalizedMessage to turn message keys into display text, which is then fixed into
     * query literals.
     */
    @Inject
    private FacesContextService facesContextService;

    /**
     * Set by setFromDeviceList. When it is true, or when userId is set, the query gets the
     * computed display columns and the user, e-mail, model, management type and owner global
     * searches.
     */
    private boolean fromDeviceList;

    /**
     * Set by setUserId. When it is non-null, getFilters restricts rows to devices whose user has
     * this id, and the full column set is built as for the device list.
     */
    private Long userId;

    /**
     * Supplies the injected DAO to the inherited lazy-loading logic.
     */
    @Override
    protected AbstractLazyLoadingDAO<Device, DeviceWrapper> getDao() {
        return dao;
    }

    /**
     * Sets the query's selection to a DeviceWrapper constructor call. Returns the sort expressions
     * registered by the case builders, keyed by name, for example "easOrdinal" or
     * "managementTypeTranslated". When neither fromDeviceList nor userId is set, the map stays
     * empty and every computed column is a constant, so no correlated user subquery or localized
     * case expression is built.
     */
    @Override
    protected Map<String, Expression<?>> addConctructor(CriteriaBuilder cb, CriteriaQuery<DeviceWrapper> q,
                Root<Device> root) {
        // Filled by each addSelectCase method and left empty in the reduced mode.
        Map<String, Expression<?>> orderByAliases = new HashMap<>();

        Expression<?> modelCase = cb.literal(COLUMN_NOT_AVAILABLE);
        // Default user selection for the reduced mode: a subquery over User that selects a null
        // literal and has no where clause. The user position of the constructor still gets an
        // expression of type User.
        Subquery<User> sqUser = q.subquery(User.class).select(cb.nullLiteral(User.class)).distinct(true);
        sqUser.from(User.class);
        Expression<?> emailCase = cb.literal(COLUMN_NOT_AVAILABLE);
        Expression<?> managementTypeCase = cb.literal(COLUMN_NOT_AVAILABLE);
        // In full mode these positions receive the integer case expressions, so their defaults are
        // integers too.
        Expression<?> managementStateCase = cb.literal(0);
        Expression<?> easCase = cb.literal(0);
        Expression<?> nacCase = cb.literal(0);
        Expression<?> conCase = cb.literal(0);
        Expression<?> sspCase = cb.literal(0);
        Expression<?> deviceOwnerCase = cb.literal(COLUMN_NOT_AVAILABLE);

        // The device list and a single user's view both build the full columns. Any other use
        // keeps the constants set above.
        if (fromDeviceList || userId != null) {
            modelCase = addSelectCaseModelName(cb, root, orderByAliases);
            // The correlated user subquery replaces the default. It is passed on to the e-mail
            // case, so one subquery feeds both the user column and the choice of address.
            sqUser = addUserSubselect(cb, q, root);
            emailCase = addSelectCaseEmail(cb, q, root, orderByAliases, sqUser);
            managementTypeCase = addSelectCaseManagementType(cb, root, orderByAliases);
            managementStateCase = addSelectCaseManagedState(cb, root, orderByAliases);
            easCase = addSelectCaseEas(cb, root, orderByAliases);
            nacCase = addSelectCaseNac(cb, root, orderByAliases);
            conCase = addSelectCaseContainerState(cb, root, orderByAliases);
            sspCase = addSelectCaseSspState(cb, root, orderByAliases);
            deviceOwnerCase = addSelectCaseDeviceOwner(cb, root, orderByAliases);
        }

        // Arguments are positional. DeviceWrapper needs a constructor whose 27 parameters match
        // this order and these types, so adding, removing or reordering an entry here needs the
        // same change in that constructor. The raw enum columns, such as managedState and
        // easState, are passed next to their ordinal or translated case columns, which are the
        // expressions registered for sorting.
        q.select(cb.construct(DeviceWrapper.class,
                root.get(Device_.deviceId),
                root.get(Device_.deviceGroup),
                sqUser.getSelection(),
                root.get(Device_.os),
                root.get(Device_.name),
                root.get(Device_.description),
                emailCase,
                root.get(Base_.insertDate),
                root.get(Device_.lastSeenDate),
                root.get(Device_.managedState),
                root.get(Device_.compliant),
                root.get(Device_.easState),
                root.get(Device_.containerState),
                root.get(Device_.containerActive),
                root.get(Device_.deviceOwner),
                root.get(Device_.nacState),
                root.get(Device_.sspState),
                root.get(Device_.complianceViolationSeverity),
                modelCase,
                root.get(Device_.managementType),
                managementTypeCase,
                managementStateCase,
                easCase,
                nacCase,
                conCase,
                sspCase,
                deviceOwnerCase)
        );

        return orderByAliases;
    }

    /**
     * Chooses the e-mail shown for a device. When the correlated user subquery finds no user, the
     * device's own email column is used; otherwise the assigned user's email comes from a second
     * correlated subquery. For example, a device that has its own email but also has a user
     * assigned shows the user's address.
     */
    Expression<?> addSelectCaseEmail(CriteriaBuilder cb, CriteriaQuery<DeviceWrapper> q, Root<Device> root,
            Map<String, Expression<?>> orderByAliases, Subquery<User> sqUser) {
        Subquery<String> sqUserEmail = q.subquery(String.class);
        Root<User> userRootEmail = sqUserEmail.from(User.class);
        sqUserEmail.select(userRootEmail.get(User_.email)).distinct(true);
        // Correlates the subquery to the outer device row, so only the user that this device
        // points to is read.
        sqUserEmail.where(cb.equal(userRootEmail, root.get(Device_.user)));

        Expression<?> emailCase = cb.selectCase()
            .when(cb.not(cb.exists(sqUser)), root.get(Device_.email))
            .otherwise(sqUserEmail.getSelection());

        // Keying by the email attribute name makes a sort on that column use the displayed address
        // rather than the raw device column.
        orderByAliases.put(Device_.email.getName(), emailCase);

        return emailCase;
    }

    /**
     * Each branch compares the column with one constant; any other value, including null, falls
     * through to the UNKNOWN label. The labels come from getLocalizedMessage while the query is
     * built, so they are constant literals inside the query.
     */
    Expression<?> addSelectCaseManagementType(CriteriaBuilder cb, Root<Device> root,
            Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> managementTypeAfwDevice = cb.equal(root.get(Device_.managementType), ManagementType.AFW_DEVICE_OWNED);
        Expression<Boolean> managementTypeAfwProfile = cb.equal(root.get(Device_.managementType), ManagementType.AFW_PROFILE_OWNED);
        Expression<Boolean> managementTypeFullMdm = cb.equal(root.get(Device_.managementType), ManagementType.FULL_MDM);
        Expression<Boolean> managementTypeNotManaged = cb.equal(root.get(Device_.managementType), ManagementType.NOT_MANAGED);
        Expression<Boolean> managementTypeSmcSecOnly = cb.equal(root.get(Device_.managementType), ManagementType.SMSEC_ONLY);
        Expression<Boolean> managementTypeContainerOnly = cb.equal(root.get(Device_.managementType), ManagementType.DALVAVIO_CONTAINER_ONLY);

        /*
         * The management type is selected as localized text, so ordering by
         * "managementTypeTranslated" uses the translated value.
         */
        Expression<?> mTypeCase = cb.selectCase()
            .when(managementTypeAfwDevice, getLocalizedMessage(ManagementType.AFW_DEVICE_OWNED.getMessageKey()))
            .when(managementTypeAfwProfile, getLocalizedMessage(ManagementType.AFW_PROFILE_OWNED.getMessageKey()))
            .when(managementTypeFullMdm, getLocalizedMessage(ManagementType.FULL_MDM.getMessageKey()))
            .when(managementTypeNotManaged, getLocalizedMessage(ManagementType.NOT_MANAGED.getMessageKey()))
            .when(managementTypeSmcSecOnly, getLocalizedMessage(ManagementType.SMSEC_ONLY.getMessageKey()))
            .when(managementTypeContainerOnly, getLocalizedMessage(ManagementType.DALVAVIO_CONTAINER_ONLY.getMessageKey()))
            .otherwise(getLocalizedMessage(ManagementType.UNKNOWN.getMessageKey()));

        orderByAliases.put("managementTypeTranslated", mTypeCase);

        return mTypeCase;
    }

    /**
     * Turns managedState into a fixed integer, so sorting follows this listing: managed 0,
     * notManaged 1, decommissioned 2, checkedOut 3, wiped 4, enrolling 5, and -1 for any other
     * value or null. In ascending order, devices with an unlisted state come first, then managed
     * devices.
     */
    Expression<?> addSelectCaseManagedState(CriteriaBuilder cb, Root<Device> root,
            Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> managedStateManaged = cb.equal(root.get(Device_.managedState), ManagedState.managed);
        Expression<Boolean> managedStateNotManaged = cb.equal(root.get(Device_.managedState), ManagedState.notManaged);
        Expression<Boolean> managedStateDecomissioned = cb.equal(root.get(Device_.managedState), ManagedState.decommissioned);
        Expression<Boolean> managedStateCheckedOut = cb.equal(root.get(Device_.managedState), ManagedState.checkedOut);
        Expression<Boolean> managedStateWiped = cb.equal(root.get(Device_.managedState), ManagedState.wiped);
        Expression<Boolean> managedStateEnrolling = cb.equal(root.get(Device_.managedState), ManagedState.enrolling);

        Expression<?> mStateCase = cb.selectCase()
            .when(managedStateManaged, 0)
            .when(managedStateNotManaged, 1)
            .when(managedStateDecomissioned, 2)
            .when(managedStateCheckedOut, 3)
            .when(managedStateWiped, 4)
            .when(managedStateEnrolling, 5)
            .otherwise(-1);

        // A sort on "managedStateOrdinal" follows the numbers above instead of the stored
        // representation of the enum.
        orderByAliases.put("managedStateOrdinal", mStateCase);

        return mStateCase;
    }

    /**
     * Same scheme for the EAS state: ALLOWED_BY_ADMIN 0 through NOT_SUPPORTED 4, and -1 otherwise.
     * A device denied by compliance gets 3 and sorts after one denied by admin, which gets 2.
     */
    Expression<?> addSelectCaseEas(CriteriaBuilder cb, Root<Device> root, Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> easStateAllowedByAdmin = cb.equal(root.get(Device_.easState), EASState.ALLOWED_BY_ADMIN);
        Expression<Boolean> easStateAllowedByCompliance = cb.equal(root.get(Device_.easState), EASState.ALLOWED_BY_COMPLIANCE);
        Expression<Boolean> easStateDeniedByAdmin = cb.equal(root.get(Device_.easState), EASState.DENIED_BY_ADMIN);
        Expression<Boolean> easStateDeniedByCompliance = cb.equal(root.get(Device_.easState), EASState.DENIED_BY_COMPLIANCE);
        Expression<Boolean> easStateNotSupported = cb.equal(root.get(Device_.easState), EASState.NOT_SUPPORTED);

        Expression<?> easCase = cb.selectCase()
            .when(easStateAllowedByAdmin, 0)
            .when(easStateAllowedByCompliance, 1)
            .when(easStateDeniedByAdmin, 2)
            .when(easStateDeniedByCompliance, 3)
            .when(easStateNotSupported, 4)
            .otherwise(-1);

        orderByAliases.put("easOrdinal", easCase);

        return easCase;
    }

    /**
     * The ten NAC states get 0 to 9 in pairs, admin before compliance, for allowed, denied, green,
     * yellow and red. For example, YELLOW_BY_COMPLIANCE maps to 7. A value outside these ten, or
     * null, gets -1.
     */
    Expression<?> addSelectCaseNac(CriteriaBuilder cb, Root<Device> root, Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> nacStateAllowedByAdmin = cb.equal(root.get(Device_.nacState), NACState.ALLOWED_BY_ADMIN);
        Expression<Boolean> nacStateAllowedByCompliance = cb.equal(root.get(Device_.nacState), NACState.ALLOWED_BY_COMPLIANCE);
        Expression<Boolean> nacStateDeniedByAdmin = cb.equal(root.get(Device_.nacState), NACState.DENIED_BY_ADMIN);
        Expression<Boolean> nacStateDeniedByCompliance = cb.equal(root.get(Device_.nacState), NACState.DENIED_BY_COMPLIANCE);
        Expression<Boolean> nacStateGreenByAdmin = cb.equal(root.get(Device_.nacState), NACState.GREEN_BY_ADMIN);
        Expression<Boolean> nacStateGreenByCompliance = cb.equal(root.get(Device_.nacState), NACState.GREEN_BY_COMPLIANCE);
        Expression<Boolean> nacStateYellowByAdmin = cb.equal(root.get(Device_.nacState), NACState.YELLOW_BY_ADMIN);
        Expression<Boolean> nacStateYellowByCompliance = cb.equal(root.get(Device_.nacState), NACState.YELLOW_BY_COMPLIANCE);
        Expression<Boolean> nacStateRedByAdmin = cb.equal(root.get(Device_.nacState), NACState.RED_BY_ADMIN);
        Expression<Boolean> nacStateRedByCompliance = cb.equal(root.get(Device_.nacState), NACState.RED_BY_COMPLIANCE);

        Expression<?> nacCase = cb.selectCase()
            .when(nacStateAllowedByAdmin, 0)
            .when(nacStateAllowedByCompliance, 1)
            .when(nacStateDeniedByAdmin, 2)
            .when(nacStateDeniedByCompliance, 3)
            .when(nacStateGreenByAdmin, 4)
            .when(nacStateGreenByCompliance, 5)
            .when(nacStateYellowByAdmin, 6)
            .when(nacStateYellowByCompliance, 7)
            .when(nacStateRedByAdmin, 8)
            .when(nacStateRedByCompliance, 9)
            .otherwise(-1);

        orderByAliases.put("nacOrdinal", nacCase);

        return nacCase;
    }

    /**
     * Container state ordinals run 0 to 4 in the same order as the EAS mapping, with -1 otherwise.
     * Only the state column is read; containerActive does not change the ordinal, so a denied
     * device sorts the same with or without an active container.
     */
    Expression<?> addSelectCaseContainerState(CriteriaBuilder cb, Root<Device> root,
            Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> conStateAllowedByAdmin = cb.equal(root.get(Device_.containerState), ContainerState.ALLOWED_BY_ADMIN);
        Expression<Boolean> conStateAllowedByCompliance = cb.equal(root.get(Device_.containerState), ContainerState.ALLOWED_BY_COMPLIANCE);
        Expression<Boolean> conStateDeniedByAdmin = cb.equal(root.get(Device_.containerState), ContainerState.DENIED_BY_ADMIN);
        Expression<Boolean> conStateDeniedByCompliance = cb.equal(root.get(Device_.containerState), ContainerState.DENIED_BY_COMPLIANCE);
        Expression<Boolean> conStateNotSupported = cb.equal(root.get(Device_.containerState), ContainerState.NOT_SUPPORTED);

        Expression<?> conCase = cb.selectCase()
            .when(conStateAllowedByAdmin, 0)
            .when(conStateAllowedByCompliance, 1)
            .when(conStateDeniedByAdmin, 2)
            .when(conStateDeniedByCompliance, 3)
            .when(conStateNotSupported, 4)
            .otherwise(-1);

        orderByAliases.put("containerStateOrdinal", conCase);

        return conCase;
    }

    /**
     * Any other SSP value, or null, gets -1. In ascending order, devices without a listed state
     * come first, then the three unfinished states together, then finished ones.
     */
    Expression<?> addSelectCaseSspState(CriteriaBuilder cb, Root<Device> root, Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> sspStateFinished = cb.equal(root.get(Device_.sspState), SSPState.SELFPROVISIONING_FINISHED);
        Expression<Boolean> sspStateFailed = cb.equal(root.get(Device_.sspState), SSPState.SELFPROVISIONING_FAILED);
        Expression<Boolean> sspStateDecomissioned = cb.equal(root.get(Device_.sspState), SSPState.SELFPROVISIONING_DECOMMISSIONED);
        Expression<Boolean> sspStateProgress = cb.equal(root.get(Device_.sspState), SSPState.SELFPROVISIONING_INPROGRESS);

        // Finished sorts as 1; failed, decommissioned and in progress sort as 0
        Expression<?> sspCase = cb.selectCase()
                .when(sspStateFinished, 1)
                .when(sspStateFailed, 0)
                .when(sspStateDecomissioned, 0)
                .when(sspStateProgress, 0)
                .otherwise(-1);

        orderByAliases.put("sspStateOrdinal", sspCase);

        return sspCase;
    }

    /**
     * Translates the owner to localized text for display and for sorting under
     * "deviceOwnerTranslated". Corporate and employee have their own labels; everything else,
     * including null, shows the unknown label.
     */
    Expression<?> addSelectCaseDeviceOwner(CriteriaBuilder cb, Root<Device> root, Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> deviceOwnerCorporate = cb.equal(root.get(Device_.deviceOwner), DeviceOwner.corporate);
        Expression<Boolean> deviceOwnerEmploee = cb.equal(root.get(Device_.deviceOwner), DeviceOwner.employee);

        Expression<?> mTypeCase = cb.selectCase()
            .when(deviceOwnerCorporate, getLocalizedMessage(DeviceOwner.corporate.getMessageKey()))
            .when(deviceOwnerEmploee, getLocalizedMessage(DeviceOwner.employee.getMessageKey()))
            .otherwise(getLocalizedMessage(DeviceOwner.unknown.getMessageKey()));

        orderByAliases.put("deviceOwnerTranslated", mTypeCase);

        return mTypeCase;
    }

    /**
     * Correlated subquery that returns the device's own user entity. When the device has no user
     * it yields no row, which the e-mail case tests with exists. It is also placed directly into
     * the constructor call as the user argument.
     */
    Subquery<User> addUserSubselect(CriteriaBuilder cb, CriteriaQuery<DeviceWrapper> q, Root<Device> root) {
        Subquery<User> sqUser = q.subquery(User.class);
        Root<User> userRoot = sqUser.from(User.class);
        sqUser.select(userRoot);
        sqUser.where(cb.equal(userRoot, root.get(Device_.user)));
        return sqUser;
    }

    /**
     * Replaces a missing model name with a localized text for the platform. For example, an
     * Android device whose modelName is null shows the text for
     * "inv_devices_model_android_not_set". A model name that is set is shown as stored. A null
     * model on a platform not listed here stays null.
     */
    Expression<?> addSelectCaseModelName(CriteriaBuilder cb, Root<Device> root,
            Map<String, Expression<?>> orderByAliases) {
        Expression<Boolean> emailNullAndAndroid = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.android));
        Expression<Boolean> emailNullAndIos = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.ios));
        Expression<Boolean> emailNullAndWinphone = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.windowsphone));
        Expression<Boolean> emailNullAndWindesktop = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.windowsdesktop));
        Expression<Boolean> emailNullAndWinIot = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.windowsiot));
        Expression<Boolean> emailNullAndAndroidIot = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.androidiot));
        Expression<Boolean> emailNullAndMacOs = cb.and(cb.isNull(root.get(Device_.modelName)),
                cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.macos));

        Expression<?> modelCase = cb.selectCase()
            .when(emailNullAndAndroid, getLocalizedMessage("inv_devices_model_android_not_set"))
            .when(emailNullAndIos, getLocalizedMessage("inv_devices_model_ios_not_set"))
            .when(emailNullAndWinphone, getLocalizedMessage("inv_devices_model_windowsphone_not_set"))
            .when(emailNullAndWindesktop, getLocalizedMessage("inv_devices_model_windowsdesktop_not_set"))
            .when(emailNullAndWinIot, getLocalizedMessage("inv_devices_model_windowsiot_not_set"))
            .when(emailNullAndAndroidIot, getLocalizedMessage("inv_devices_model_androidiot_not_set"))
            .when(emailNullAndMacOs, getLocalizedMessage("inv_devices_model_macos_not_set"))
            .otherwise(root.get(Device_.modelName));

        // Registered under the modelName attribute name, so a sort on the model column orders by
        // the shown text, placeholders included.
        orderByAliases.put(Device_.modelName.getName(), modelCase);

        return modelCase;
    }

    /**
     * Collects the restrictions for one query build in a fixed order. First comes the optional
     * user restriction, then the two global searches used in every mode, then the searches tied to
     * the full column set. Only when the session's device filter is active does it add one call
     * per extended setting. Each helper appends zero or more entries to the shared list; an empty
     * list means no restriction. Subqueries and joins are created from the q and root passed in,
     * so the entries belong to this query instance.
     */
    @Override
    protected List<FilterDTO> getFilters(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            Map<String, Object> primeFacesFilters) {
        List<FilterDTO> filters = new ArrayList<>();

        // Added before any other entry and regardless of the search text or the stored settings.
        if (userId != null) {
            addUserIdFilter(userId, cb, root, filters);
        }
        addOsNameFilter(cb, root, q, primeFacesFilters, filters);
        addDeviceGroupGlobalFilter(cb, root, q, primeFacesFilters, filters);

        // These searches match the user, e-mail, model, management type and owner values that the
        // full mode displays, so they are added only in that mode.
        if (fromDeviceList || userId != null) {
            addUserNameFilter(cb, root, q, primeFacesFilters, filters);
            addEmailFilter(cb, root, q, primeFacesFilters, filters);
            addModelNameFilter(cb, root, primeFacesFilters, filters);
            addManagementTypeGlobalFilter(cb, root, primeFacesFilters, filters);
            addDeviceOwnerGlobalFilter(cb, root, primeFacesFilters, filters);
        }

        // With the extended filter switched off, the stored settings are not read at all and only
        // the entries above apply.
        if (!filterSettingsBean.getDeviceFilterActive()) {
            return filters;
        }

        // The session bean holds the older settings class; its properties carry over by name.
        DeviceFilterSettings filterSettings = JSONTools.OBJECT_MAPPER
                .convertValue(filterSettingsBean.getDeviceFilterSettings(), DeviceFilterSettings.class);
        // Each helper checks its own setting and adds nothing when that setting is null, blank or
        // empty, so all of them can be called unconditionally. addOsFilter also reads the
        // container-state setting from the same converted object.
        addManagedStateFilter(cb, root, filterSettings, filters);
        addManagementTypeExtendedFilter(cb, root, filterSettings, filters);
        addComplianceFilter(cb, root, filterSettings, filters);
        addComplianceSeverityFilter(cb, root, filterSettings, filters);
        addDeviceOwnerExtendedFilter(cb, root, filterSettings, filters);
        addEasStateFilter(cb, root, filterSettings, filters);
        addNacStateFilter(cb, root, filterSettings, filters);
        addContainerStateFilter(cb, root, filterSettings, filters);
        addSspStateFilter(cb, root, filterSettings, filters);
        addOsFilter(cb, root, filterSettings, filters);
        addDeviceGroupExtendedFilter(cb, root, filterSettings, filters);
        addInstalledAppFilter(cb, root, q, filterSettings, filters);
        addInstalledProfileFilter(cb, root, q, filterSettings, filters);
        addDevicePropertyFilter(cb, root, q, filterSettings, filters);
        addCreatedAtFilter(cb, root, filterSettings, filters);
        addLastSeenFilter(cb, root, filterSettings, filters);
        addInstalledCertificateFilter(cb, root, filterSettings, filters);
        addUserExistsFilter(cb, root, filterSettings, filters);
        addDevicePropertyMultiValue(cb, root, filterSettings, filters);

        return filters;
    }

    /**
     * Binds the given id to a parameter compared with the id of the device's user. The path runs
     * through the user association, so devices without a user cannot match.
     */
    void addUserIdFilter(final Long userId, CriteriaBuilder cb, Root<Device> root, List<FilterDTO> filters) {
        ParameterExpression<Long> param = cb.parameter(Long.class);
        Predicate pred = cb.equal(root.get(Device_.user).get(User_.userId), param);
        filters.add(new SingleFilterDTO(userId, param, pred, false));
    }

    /**
     * Filter for global filter value. This is not a stored filter value in the
     * settings bean, but the global value, to filter for devices with matching
     * Os names
     *
     * @param cb
     * @param root
     * @param q
     * @param primeFacesFilters
     * @param filters
     */
    void addOsNameFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            Map<String, Object> primeFacesFilters, List<FilterDTO> filters) {
        // Skipped when the inherited check finds no global search text.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);
            // EXISTS on a subquery correlated to the device's os keeps only devices whose own OS
            // name contains the search text.
            Subquery<Device> subquery = q.subquery(Device.class);
            Root<Os> subRoot = subquery.from(Os.class);
            subquery.select(subRoot.get("osId"));
            subquery.where(
                cb.and(
                    cb.like(subRoot.get(Os_.name), param),
                    cb.equal(subRoot, root.get(Device_.os))
                )
            );
            Predicate pred = cb.exists(subquery);

            String value = getGlobalFilterValue(primeFacesFilters);
            // The text is wrapped in wildcards, so a search for "pixel" binds "%pixel%" and
            // matches any name containing it. The trailing true marks a global-search entry, as in
            // the other global filters; the filters built from stored settings pass false.
            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));
        }
    }

    /**
     * Filter for global filter value. This is not a stored filter value in the
     * settings bean, but the global value, to filter for devices with matching
     * device groups
     *
     * @param cb
     * @param root
     * @param q
     * @param primeFacesFilters
     * @param filters
     */
    void addDeviceGroupGlobalFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            Map<String, Object> primeFacesFilters, List<FilterDTO> filters) {
        // Same pattern as addOsNameFilter, applied to the name of the device's own group.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);
            Subquery<Device> subquery = q.subquery(Device.class);
            Root<DeviceGroup> subRoot = subquery.from(DeviceGroup.class);
            subquery.select(subRoot.get("deviceGroupId"));
            subquery.where(
                cb.and(
                    cb.like(subRoot.get(DeviceGroup_.name), param),
                    cb.equal(subRoot, root.get(Device_.deviceGroup))
                )
            );
            Predicate pred = cb.exists(subquery);

            String value = getGlobalFilterValue(primeFacesFilters);
            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));
        }
    }

    /**
     * Filter for global filter value. This is not a stored filter value in the
     * settings bean, but the global value, to filter for devices with matching
     * user names
     *
     * @param cb
     * @param root
     * @param q
     * @param primeFacesFilters
     * @param filters
     */
    void addUserNameFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            Map<String, Object> primeFacesFilters, List<FilterDTO> filters) {
        // Matches the display name of the device's assigned user through a correlated EXISTS.
        // Devices without a user never match this entry.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);
            Subquery<Device> subquery = q.subquery(Device.class);
            Root<User> subRoot = subquery.from(User.class);
            subquery.select(subRoot.get("userId"));
            subquery.where(
                    cb.and(
                        cb.like(subRoot.get(User_.displayName), param),
                        cb.equal(subRoot, root.get(Device_.user))
                    )
                );
            Predicate pred = cb.exists(subquery);

            String value = getGlobalFilterValue(primeFacesFilters);
            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));
        }
    }

    /**
     * Filter for global filter value. This is not a stored filter value in the
     * settings bean, but the global value, to filter for devices with matching
     * e-mail address
     *
     * @param cb
     * @param root
     * @param q
     * @param primeFacesFilters
     * @param filters
     */
    void addEmailFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            Map<String, Object> primeFacesFilters, List<FilterDTO> filters) {
        // Mirrors the e-mail column. The device's own email is searched only when the device has
        // no assigned user; otherwise the user's email is searched. The search therefore hits the
        // address the list shows. One parameter serves both LIKE tests, so it is bound once with
        // the wrapped text.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);
            Expression<String> expression = root.get(Device_.email);
            Predicate predEmailDevice = cb.like(expression, param);
            Subquery<Device> subqueryUserNotExist = q.subquery(Device.class);
            Root<User> subRootUserNotExist = subqueryUserNotExist.from(User.class);
            subqueryUserNotExist.select(subRootUserNotExist.get("userId"));
            subqueryUserNotExist.where(
                    cb.and(
                        cb.equal(subRootUserNotExist, root.get(Device_.user))
                    )
            );

            // True only when the device has no user row; it gates the device-level email match.
            Predicate predUserNotExist = cb.not(cb.exists(subqueryUserNotExist));

            Predicate predEmailDeviceFull = cb.and(predEmailDevice, predUserNotExist);

            Subquery<Device> subquery2 = q.subquery(Device.class);
            Root<User> subRoot = subquery2.from(User.class);
            subquery2.select(subRoot.get("userId"));
            subquery2.where(
                cb.and(
                    cb.like(subRoot.get(User_.email), param),
                    cb.equal(subRoot, root.get(Device_.user))
                )
            );
            Predicate predUserEmail = cb.exists(subquery2);

            String value = getGlobalFilterValue(primeFacesFilters);

            // For a device with a user, only the second branch can hold, because the first
            // requires that no user exists.
            Predicate pred = cb.or(predEmailDeviceFull, predUserEmail);

            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));
        }
    }

    /**
     * Filter for global filter value. Filters for model name
     *
     * @param cb
     * @param root
     * @param primeFacesFilters
     * @param filters
     */
    void addModelNameFilter(CriteriaBuilder cb, Root<Device> root, Map<String, Object> primeFacesFilters,
            List<FilterDTO> filters) {
        // Matches either a stored model name containing the text or, for devices without a model
        // name, the localized not-set label of their platform, mirroring addSelectCaseModelName. A
        // LIKE on a literal lets the database compare the search text with the label fixed into
        // the query. Example: if the Android label contained "not set" and the search were "not",
        // every Android device with a null model would match.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);
            Predicate predModelNameNotNull = cb.isNotNull(root.get(Device_.modelName));
            Predicate predModelNameDevice = cb.like(root.get(Device_.modelName), param);
            Predicate predModelNotNullAndLike = cb.and(predModelNameNotNull, predModelNameDevice);

            Predicate predModelNameNull = cb.isNull(root.get(Device_.modelName));
            Predicate predDeviceIsAndroid = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.android));
            Predicate predModelLikeAndroid = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_android_not_set")), param);
            Predicate predModelNullAndAndroid = cb
                    .and(predModelNameNull, predDeviceIsAndroid, predModelLikeAndroid);

            Predicate predDeviceIsIos = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.ios));
            Predicate predModelLikeIos = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_ios_not_set")), param);
            Predicate predModelNullAndIos = cb.and(predModelNameNull, predDeviceIsIos, predModelLikeIos);

            Predicate predDeviceIsWinphone = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.windowsphone));
            Predicate predModelLikeWinphone = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_windowsphone_not_set")), param);
            Predicate predModelNullAndWinphone = cb.and(predModelNameNull, predDeviceIsWinphone, predModelLikeWinphone);

            Predicate predDeviceIsWindesktop = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.windowsdesktop));
            Predicate predModelLikeWindesktop = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_windowsdesktop_not_set")), param);
            Predicate predModelNullAndWindesktop = cb
                    .and(predModelNameNull, predDeviceIsWindesktop, predModelLikeWindesktop);

            Predicate predDeviceIsWinIot = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.windowsiot));
            Predicate predModelLikeWinIot = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_windowsiot_not_set")), param);
            Predicate predModelNullAndWinIot = cb
                    .and(predModelNameNull, predDeviceIsWinIot, predModelLikeWinIot);

            Predicate predDeviceIsAndIot = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.androidiot));
            Predicate predModelLikeAndIot = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_androidiot_not_set")), param);
            Predicate predModelNullAndAndIot = cb
                    .and(predModelNameNull, predDeviceIsAndIot, predModelLikeAndIot);

            Predicate predDeviceIsMacOs = cb
                    .equal(root.get(Device_.os).get(Os_.platform), cb.literal(OsPlatform.macos));
            Predicate predModelLikeMacOs = cb
                    .like(cb.literal(getLocalizedMessage("inv_devices_model_macos_not_set")), param);
            Predicate predModelNullAndMacOs = cb
                    .and(predModelNameNull, predDeviceIsMacOs, predModelLikeMacOs);

            // At most one of these can hold for a device. Each null-model branch requires a
            // different platform, and the first branch requires a non-null model.
            Predicate predModelName = cb.or(
                    predModelNotNullAndLike,
                    predModelNullAndAndroid,
                    predModelNullAndIos,
                    predModelNullAndWinphone,
                    predModelNullAndWindesktop,
                    predModelNullAndWinIot,
                    predModelNullAndAndIot,
                    predModelNullAndMacOs);

            filters.add(new SingleFilterDTO("%" + getGlobalFilterValue(primeFacesFilters) + "%", param, predModelName,
                    true));
        }
    }

    /**
     * Filter for global filter value. Filters for managementType.
     *
     * @param cb
     * @param root
     * @param primeFacesFilters
     * @param filters
     */
    void addManagementTypeGlobalFilter(CriteriaBuilder cb, Root<Device> root, Map<String, Object> primeFacesFilters,
            List<FilterDTO> filters) {
        // Searches the translated management type label rather than the enum name. Each branch
        // pairs a type check with a LIKE of the search text against that type's localized label. A
        // search for "mdm" matches FULL_MDM devices only if that label contains "mdm".
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);

            Predicate predManagemenTypeAfwDevice = cb.equal(root.get(Device_.managementType),
                    ManagementType.AFW_DEVICE_OWNED);
            Predicate predManagemenTypeLikeAfwDevice = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.AFW_DEVICE_OWNED.getMessageKey())), param);
            Predicate predManagemenTypeAndAfwDevice = cb
                    .and(predManagemenTypeAfwDevice, predManagemenTypeLikeAfwDevice);

            Predicate predManagemenTypeAfwProfile = cb.equal(root.get(Device_.managementType),
                    ManagementType.AFW_PROFILE_OWNED);
            Predicate predManagemenTypeLikeAfwProfile = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.AFW_PROFILE_OWNED.getMessageKey())), param);
            Predicate predManagemenTypeAndAfwProfile = cb
                    .and(predManagemenTypeAfwProfile, predManagemenTypeLikeAfwProfile);

            Predicate predManagemenTypeFullMdm = cb.equal(root.get(Device_.managementType),
                    ManagementType.FULL_MDM);
            Predicate predManagemenTypeLikeFullMdm = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.FULL_MDM.getMessageKey())), param);
            Predicate predManagemenTypeAndFullMdm = cb
                    .and(predManagemenTypeFullMdm, predManagemenTypeLikeFullMdm);

            Predicate predManagemenTypeNotManaged = cb.equal(root.get(Device_.managementType),
                    ManagementType.NOT_MANAGED);
            Predicate predManagemenTypeLikeNotManaged = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.NOT_MANAGED.getMessageKey())), param);
            Predicate predManagemenTypeAndNotManaged = cb
                    .and(predManagemenTypeNotManaged, predManagemenTypeLikeNotManaged);

            Predicate predManagemenTypeSmSec = cb.equal(root.get(Device_.managementType),
                    ManagementType.SMSEC_ONLY);
            Predicate predManagemenTypeLikeSmSec = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.SMSEC_ONLY.getMessageKey())), param);
            Predicate predManagemenTypeAndSmSec = cb
                    .and(predManagemenTypeSmSec, predManagemenTypeLikeSmSec);

            Predicate predManagemenTypeContainer = cb.equal(root.get(Device_.managementType),
                    ManagementType.DALVAVIO_CONTAINER_ONLY);
            Predicate predManagemenTypeLikeContainer = cb
                    .like(cb.literal(getLocalizedMessage(ManagementType.DALVAVIO_CONTAINER_ONLY.getMessageKey())), param);
            Predicate predManagemenTypeAndContainer = cb
                    .and(predManagemenTypeContainer, predManagemenTypeLikeContainer);

            // The six type-and-label pairs are alternatives; a device passes when its own type's
            // label matches.
            Predicate pred = cb.or(
                    predManagemenTypeAndAfwDevice,
                    predManagemenTypeAndAfwProfile,
                    predManagemenTypeAndFullMdm,
                    predManagemenTypeAndNotManaged,
                    predManagemenTypeAndSmSec,
                    predManagemenTypeAndContainer);

            filters.add(new SingleFilterDTO("%" + getGlobalFilterValue(primeFacesFilters) + "%", param, pred, true));
        }
    }

    /**
     * Filter for global filter value. Filters for deviceOwner.
     *
     * @param cb
     * @param root
     * @param primeFacesFilters
     * @param filters
     */

    void addDeviceOwnerGlobalFilter(CriteriaBuilder cb, Root<Device> root, Map<String, Object> primeFacesFilters,
            List<FilterDTO> filters) {
        // Same approach for the owner labels. Corporate and employee each pair an equality check
        // with a LIKE of the search text against their localized label.
        if (isGlobalFilterActive(primeFacesFilters)) {
            ParameterExpression<String> param = cb.parameter(String.class);

            Predicate predDeviceOwnerCorporate = cb.equal(root.get(Device_.deviceOwner), DeviceOwner.corporate);
            Predicate predDeviceOwnerCorporateLike = cb
                    .like(cb.literal(getLocalizedMessage(DeviceOwner.corporate.getMessageKey())), param);
            Predicate DeviceOwnerCorporateAnd = cb
                    .and(predDeviceOwnerCorporate, predDeviceOwnerCorporateLike);

            Predicate predDeviceOwnerEmployee = cb.equal(root.get(Device_.deviceOwner), DeviceOwner.employee);
            Predicate predDeviceOwnerEmployeeLike = cb
                    .like(cb.literal(getLocalizedMessage(DeviceOwner.employee.getMessageKey())), param);
            Predicate DeviceOwnerEmployeeAnd = cb
                    .and(predDeviceOwnerEmployee, predDeviceOwnerEmployeeLike);

            Predicate pred = cb.or(
                    DeviceOwnerCorporateAnd,
                    DeviceOwnerEmployeeAnd);

            filters.add(new SingleFilterDTO("%" + getGlobalFilterValue(primeFacesFilters) + "%", param, pred, true));
        }
    }

    /**
     * Adds nothing when no managed state is stored. Choosing notManaged binds all five entries of
     * NOT_MANAGED_STATES to an IN test. Any other state, for example managed, binds that single
     * value to an equality test.
     */
    void addManagedStateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getManagedState() != null) {
            ParameterExpression<ManagedState> param = cb.parameter(ManagedState.class);
            if (filterSettings.getManagedState().equals(ManagedState.notManaged)) {
                Expression<ManagedState> expression = root.get(Device_.managedState);
                Predicate pred = expression.in(param);
                filters.add(new SingleFilterDTO(NOT_MANAGED_STATES, param, pred, false));
            } else {
                Predicate pred = cb.equal(root.get(Device_.managedState), param);
                filters.add(new SingleFilterDTO(filterSettings.getManagedState(), param, pred, false));
            }
        }
    }

    /**
     * Binds the whole stored list of management types to one IN parameter; a null or empty list
     * adds nothing.
     */
    void addManagementTypeExtendedFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (CollectionUtils.isNotEmpty(filterSettings.getManagementTypes())) {
            ParameterExpression<ManagementType> param = cb.parameter(ManagementType.class);
            Expression<ManagementType> expression = root.get(Device_.managementType);
            Predicate pred = expression.in(param);
            filters.add(new SingleFilterDTO(filterSettings.getManagementTypes(), param, pred, false));
        }
    }

    /**
     * TRUE keeps only compliant devices and FALSE only non-compliant ones; null leaves compliance
     * unfiltered. Rows whose compliant column is null match neither value under SQL equality.
     */
    void addComplianceFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getCompliant() != null) {
            ParameterExpression<Boolean> param = cb.parameter(Boolean.class);
            Predicate pred = cb.equal(root.get(Device_.compliant), param);
            filters.add(new SingleFilterDTO(filterSettings.getCompliant(), param, pred, false));
        }
    }

    /**
     * Exact match on the stored severity; null adds nothing.
     */
    void addComplianceSeverityFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getComplianceViolationSeverity() != null) {
            ParameterExpression<ComplianceViolationSeverity> param = cb
                    .parameter(ComplianceViolationSeverity.class);
            Predicate pred = cb.equal(root.get(Device_.complianceViolationSeverity), param);
            filters.add(new SingleFilterDTO(filterSettings.getComplianceViolationSeverity(), param, pred, false));
        }
    }

    /**
     * Exact match on the stored owner; null adds nothing. This is separate from the text search in
     * addDeviceOwnerGlobalFilter.
     */
    void addDeviceOwnerExtendedFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getDeviceOwner() != null) {
            ParameterExpression<DeviceOwner> param = cb.parameter(DeviceOwner.class);
            Predicate pred = cb.equal(root.get(Device_.deviceOwner), param);
            filters.add(new SingleFilterDTO(filterSettings.getDeviceOwner(), param, pred, false));
        }
    }

    /**
     * Only two choices filter. ALLOWED_BY_ADMIN widens to both allowed states and DENIED_BY_ADMIN
     * to both denied states. Any other stored EAS value, such as NOT_SUPPORTED, adds no entry.
     */
    void addEasStateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getEasState() != null) {
            if (EASState.ALLOWED_BY_ADMIN.equals(filterSettings.getEasState())) {
                ParameterExpression<EASState> param = cb.parameter(EASState.class);
                Expression<EASState> expression = root.get(Device_.easState);
                Predicate pred = expression.in(param);
                filters.add(new SingleFilterDTO(
                        Arrays.asList(EASState.ALLOWED_BY_ADMIN, EASState.ALLOWED_BY_COMPLIANCE), param, pred,
                        false));
            } else if (EASState.DENIED_BY_ADMIN.equals(filterSettings.getEasState())) {
                ParameterExpression<EASState> param = cb.parameter(EASState.class);
                Expression<EASState> expression = root.get(Device_.easState);
                Predicate pred = expression.in(param);
                filters.add(new SingleFilterDTO(
                        Arrays.asList(EASState.DENIED_BY_ADMIN, EASState.DENIED_BY_COMPLIANCE), param, pred,
                        false));
            }
        }
    }

    /**
     * One IN parameter is created first and bound to the list that matches the stored choice. Only
     * the five by-admin values are recognised; any other value leaves the parameter unbound and
     * adds nothing. Example: GREEN_BY_ADMIN binds NAC_STATES_GREEN_BY_ADMIN, so devices green by
     * admin or by compliance pass.
     */
    void addNacStateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getNacState() != null) {
            ParameterExpression<NACState> param = cb.parameter(NACState.class);
            Expression<NACState> expression = root.get(Device_.nacState);
            Predicate pred = expression.in(param);

            if (NACState.ALLOWED_BY_ADMIN.equals(filterSettings.getNacState())) {
                filters.add(new SingleFilterDTO(NAC_STATE_ALLOWED, param, pred, false));
            } else if (NACState.DENIED_BY_ADMIN.equals(filterSettings.getNacState())) {
                filters.add(new SingleFilterDTO(NAC_STATES_DENIED_BY_ADMIN, param, pred, false));
            } else if (NACState.GREEN_BY_ADMIN.equals(filterSettings.getNacState())) {
                filters.add(new SingleFilterDTO(NAC_STATES_GREEN_BY_ADMIN, param, pred, false));
            } else if (NACState.YELLOW_BY_ADMIN.equals(filterSettings.getNacState())) {
                filters.add(new SingleFilterDTO(NAC_STATES_YELLOW_BY_ADMIN, param, pred, false));
            } else if (NACState.RED_BY_ADMIN.equals(filterSettings.getNacState())) {
                filters.add(new SingleFilterDTO(NAC_STATES_RED_BY_ADMIN, param, pred, false));
            }
        }
    }

    /**
     * Each recognised choice except NOT_SUPPORTED adds two entries: an IN test on the state and an
     * equality on containerActive. For ALLOWED, the state must be allowed by admin or by
     * compliance and the container active (true). ALLOWED_NO_CONTAINER uses the same states with
     * false.
     */
    void addContainerStateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getContainerState() != null) {
            ParameterExpression<ContainerState> paramContainerState = cb.parameter(ContainerState.class);
            Expression<ContainerState> expression = root.get(Device_.containerState);
            Predicate predContainerState = expression.in(paramContainerState);
            ParameterExpression<Boolean> paramContainerActive = cb.parameter(Boolean.class);
            Predicate predContainerActive = cb.equal(root.get(Device_.containerActive), paramContainerActive);

            if (ContainerStateFilter.ALLOWED.equals(filterSettings.getContainerState())) {
                filters.add(new SingleFilterDTO(CONTAINER_STATES_ALLOWED, paramContainerState, predContainerState,
                        false));
                filters.add(new SingleFilterDTO(true, paramContainerActive, predContainerActive, false));
            } else if (ContainerStateFilter.DENIED.equals(filterSettings.getContainerState())) {
                filters.add(
                        new SingleFilterDTO(CONTAINER_STATES_DENIED, paramContainerState, predContainerState, false));
                filters.add(new SingleFilterDTO(true, paramContainerActive, predContainerActive, false));
            } else if (ContainerStateFilter.ALLOWED_NO_CONTAINER.equals(filterSettings.getContainerState())) {
                filters.add(new SingleFilterDTO(CONTAINER_STATES_ALLOWED_NO_CONTAINER, paramContainerState,
                        predContainerState, false));
                filters.add(new SingleFilterDTO(false, paramContainerActive, predContainerActive, false));
            } else if (ContainerStateFilter.DENIED_NO_CONTAINER.equals(filterSettings.getContainerState())) {
                filters.add(new SingleFilterDTO(CONTAINER_STATES_DENIED_NO_CONTAINER, paramContainerState,
                        predContainerState, false));
                filters.add(new SingleFilterDTO(false, paramContainerActive, predContainerActive, false));
            } else if (ContainerStateFilter.NOT_SUPPORTED.equals(filterSettings.getContainerState())) {
                Predicate pred = cb.or(cb.equal(root.get(Device_.containerState), paramContainerState));
                filters.add(new SingleFilterDTO(ContainerState.NOT_SUPPORTED, paramContainerState, pred, false));
            }
        }
    }

    void addSspStateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (filterSettings.getSspState() != null) {
            ParameterExpression<SSPState> param = cb.parameter(SSPState.class);
            Predicate pred = cb.equal(root.get(Device_.sspState), param);
            filters.add(new SingleFilterDTO(filterSettings.getSspState(), param, pred, false));
        }
    }

    /**
     * Collects the selected OS ids of each platform whose list is non-empty and whose availability
     * flag is set. It then binds them to one IN test on the device's os id. The Windows Phone and
     * Windows desktop lists are taken only when no container-state filter is stored.
     */
    void addOsFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroid())
                || CollectionUtils.isNotEmpty(filterSettings.getOssWp8())
                || CollectionUtils.isNotEmpty(filterSettings.getOssWinDesk())
                || CollectionUtils.isNotEmpty(filterSettings.getOssIos())
                || CollectionUtils.isNotEmpty(filterSettings.getOssMacOs())
                || CollectionUtils.isNotEmpty(filterSettings.getOssAndroidIot())
                || CollectionUtils.isNotEmpty(filterSettings.getOssWindowsIot())) {
            List<Long> ids = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroid())
                    && filterSettings.isAndroidAvailable()) {
                ids.addAll(filterSettings.getOssAndroid());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssIos())
                    && filterSettings.isIosAvailable()) {
                ids.addAll(filterSettings.getOssIos());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssMacOs()) && filterSettings.isMacosAvailable()) {
                ids.addAll(filterSettings.getOssMacOs());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssAndroidIot())
                    && filterSettings.isAndroidIotAvailable()) {
                ids.addAll(filterSettings.getOssAndroidIot());
            }
            if (CollectionUtils.isNotEmpty(filterSettings.getOssWindowsIot())
                    && filterSettings.isWindowsIotAvailable()) {
                ids.addAll(filterSettings.getOssWindowsIot());
            }
            if (filterSettings.getContainerState() == null) {
                if (CollectionUtils.isNotEmpty(filterSettings.getOssWp8()) && filterSettings.isWpAvailable()) {
                    ids.addAll(filterSettings.getOssWp8());
                }
                if (CollectionUtils.isNotEmpty(filterSettings.getOssWinDesk())
                        && filterSettings.isWdAvailable()) {
                    ids.addAll(filterSettings.getOssWinDesk());
                }
                if (CollectionUtils.isNotEmpty(filterSettings.getOssMacOs())
                        && filterSettings.isMacosAvailable()) {
                    ids.addAll(filterSettings.getOssMacOs());
                }
            }
            // If every selected list belongs to an unavailable platform, ids stays empty and no OS
            // restriction is added.
            if (CollectionUtils.isNotEmpty(ids)) {
                ParameterExpression<Long> param = cb.parameter(Long.class);
                Expression<Long> expression = root.get(Device_.os).get(Os_.osId);
                Predicate pred = expression.in(param);
                filters.add(new SingleFilterDTO(ids, param, pred, false));
            }
        }
    }

    /**
     * Binds the stored group ids to an IN on the device's group id. Devices without a group cannot
     * match, because the path runs through the group association.
     */
    void addDeviceGroupExtendedFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (CollectionUtils.isNotEmpty(filterSettings.getDeviceGroups())) {
            ParameterExpression<Long> param = cb.parameter(Long.class);
            Expression<Long> expression = root.get(Device_.deviceGroup).get(DeviceGroup_.deviceGroupId);
            Predicate pred = expression.in(param);
            filters.add(new SingleFilterDTO(filterSettings.getDeviceGroups(), param, pred, false));
        }
    }

    /**
     * Runs only when an app name or identifier is given; a version on its own never starts this
     * filter. With isAppInstalled, a join to the device's installed apps adds one contains-LIKE
     * per given field on the joined row, so name, identifier and version must all hold for the
     * same app. Otherwise, the device id must not be among the devices that have an app matching
     * the collected conditions.
     */
    void addInstalledAppFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            DeviceFilterSettings filterSettings, List<FilterDTO> filters) {
        if (StringUtils.isNotBlank(filterSettings.getInstalledAppName()) || StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {
            if (filterSettings.isAppInstalled()) {
                Join<Device, InstalledApp> installedAppJoin = root.join(Device_.installedApps);
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppName())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    Predicate pred = cb.like(installedAppJoin.get(InstalledApp_.name), param);
                    filters.add(new SingleFilterDTO("%" + filterSettings.getInstalledAppName() + "%", param, pred,
                            false));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    Predicate pred = cb.like(installedAppJoin.get(InstalledApp_.identifier), param);
                    filters.add(new SingleFilterDTO("%" + filterSettings.getInstalledAppIdentifier() + "%", param, pred,
                            false));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppVersion())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    Predicate pred = cb.like(installedAppJoin.get(InstalledApp_.version), param);
                    filters.add(new SingleFilterDTO("%" + filterSettings.getInstalledAppVersion() + "%", param, pred,
                            false));
                }
            } else {
                Subquery<Device> subquery = q.subquery(Device.class);
                Root<InstalledApp> subRoot = subquery.from(InstalledApp.class);
                // The subquery yields device references from InstalledApp rows, which the NOT IN
                // below compares with the outer device id.
                subquery.select(subRoot.get(InstalledApp_.device));
                List<Predicate> subPredicates = new ArrayList<>();
                String value = "";

                Expression<Long> expression = root.get(Device_.deviceId);
                Predicate pred = cb.not(expression.in(subquery));

                if (StringUtils.isNotBlank(filterSettings.getInstalledAppName())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    subPredicates.add(cb.like(subRoot.get(InstalledApp_.name), param));
                    value = "%" + filterSettings.getInstalledAppName() + "%";
                    filters.add(new SingleFilterDTO(value, param, pred, false));
                }
                if (StringUtils.isNotBlank(filterSettings.getInstalledAppIdentifier())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    subPredicates.add(cb.like(subRoot.get(InstalledApp_.identifier), param));
                    value = "%" + filterSettings.getInstalledAppIdentifier() + "%";
                    filters.add(new SingleFilterDTO(value, param, pred, false));
                }

                if (StringUtils.isNotBlank(filterSettings.getInstalledAppVersion())) {
                    ParameterExpression<String> param = cb.parameter(String.class);
                    subPredicates.add(cb.like(subRoot.get(InstalledApp_.version), param));
                    // The version is a prefix match here: "2.1" becomes "2.1%", which matches
                    // "2.1.3" but not "12.1".
                    value = filterSettings.getInstalledAppVersion() + "%";
                    filters.add(new SingleFilterDTO(value, param, pred, false));
                }

                // The where clause is attached only after all conditions are collected. The NOT IN
                // predicate built above refers to this same subquery object, so it sees these
                // conditions.
                subquery.where(subPredicates.toArray(new Predicate[0]));
            }
        }
    }

    /**
     * add filter for installed profile. This filter filters for profiles
     * installed (two subqueries, one for the installed profiles and one for the
     * assigned objects of the device) or for profiles not installed.
     *
     * @param cb
     * @param root
     * @param q
     * @param filterSettings
     * @param filters
     */
    void addInstalledProfileFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            DeviceFilterSettings filterSettings, List<FilterDTO> filters) {

        // Only a profile name starts this filter. A device counts as having the profile when the
        // name occurs in its installed profiles or in the names of objects assigned to it. The
        // contains-LIKE uses a literal pattern, not a bound parameter.
        if (StringUtils.isNotBlank(filterSettings.getInstalledProfileName())) {

            // subquery for installed profiles
            Subquery<Device> subqueryInstProfile = q.subquery(Device.class);
            Root<InstalledProfile> subRootInstProfile = subqueryInstProfile.from(InstalledProfile.class);
            subqueryInstProfile.select(subRootInstProfile.get(InstalledProfile_.device));
            List<Predicate> subPredicatesInstProfile = new ArrayList<>();

            Predicate instProfileNamePred = cb.like(subRootInstProfile.get(InstalledProfile_.name), "%" + filterSettings.getInstalledProfileName() + "%");
            Expression<Long> expressionInstProfile = root.get(Device_.deviceId);

            // subquery for assigned objects
            Subquery<Device> subqueryAssObj = q.subquery(Device.class);
            Root<AssignedObject> subRootAssObj = subqueryAssObj.from(AssignedObject.class);
            subqueryAssObj.select(subRootAssObj.get(AssignedObject_.device));
            List<Predicate> subPredicatesAssObj = new ArrayList<>();

            Predicate assObjectNamePred = cb.like(subRootAssObj.get(AssignedObject_.assigned).get(ManagedObject_.name), "%" + filterSettings.getInstalledProfileName() + "%");
            Expression<Long> expressionAssObj = root.get(Device_.deviceId);

            // only when version is provided we need another restriction
            if (filterSettings.getInstalledProfileVersion() == null) {
                // for installed profiles only name needs to be checked
                subPredicatesInstProfile.add(instProfileNamePred);
                // for assigned objects as well
                subPredicatesAssObj.add(assObjectNamePred);
            } else {
                // With a version, each subquery requires name and version on the same row. The
                // version is a prefix, so "3" matches both "3.0" and "30".
                Predicate instProfileVersionPred = cb.like(subRootInstProfile.get(InstalledProfile_.version), filterSettings.getInstalledProfileVersion() + "%");

                // for installed profiles name and version need to be checked
                subPredicatesInstProfile.add(cb.and(instProfileNamePred, instProfileVersionPred));

                Predicate assObjectVersionPred = cb.like(subRootAssObj.get(AssignedObject_.assigned).get(ManagedObject_.version), filterSettings.getInstalledProfileVersion() + "%");
                // for assigned objects name and version need to be checked
                subPredicatesAssObj.add(cb.and(assObjectNamePred, assObjectVersionPred));
            }

            // The two subqueries are alternatives; a match from either source is enough.
            Predicate inInstProfileOrAssObject = cb.or(expressionInstProfile.in(subqueryInstProfile), expressionAssObj.in(subqueryAssObj));

            if (filterSettings.isProfileInstalled()) {
                // select devices with matching installed or assigned profiles
                filters.add(new PredicateDTO(inInstProfileOrAssObject));
            } else {
                // select devices without matching installed or assigned profiles
                filters.add(new PredicateDTO(cb.not(inInstProfileOrAssObject)));
            }

            // The where clauses are attached last, after the DTO is stored. The predicate refers
            // to the same subquery objects, so the restrictions still take effect.
            subqueryInstProfile.where(subPredicatesInstProfile.toArray(new Predicate[0]));
            subqueryAssObj.where(subPredicatesAssObj.toArray(new Predicate[0]));
        }
    }

    /**
     * Runs when a property key or value is given. With isDevicePropertyPresent, key and value get
     * separate EXISTS tests, so the key may match one property row and the value another row of
     * the same device. Without it, both conditions go into one subquery, and the device is
     * excluded when any single property matches every given condition.
     */
    void addDevicePropertyFilter(CriteriaBuilder cb, Root<Device> root, CriteriaQuery<?> q,
            DeviceFilterSettings filterSettings, List<FilterDTO> filters) {
        if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey())
                || StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {
            if (filterSettings.isDevicePropertyPresent()) {

                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey())) {
                    Subquery<Device> subquery = q.subquery(Device.class);
                    Root<DeviceProperty> subRoot = subquery.from(DeviceProperty.class);
                    // EXISTS only tests whether a row exists, so selecting the outer device here
                    // does not change the result.
                    subquery.select(root);

                    subquery.where(
                        cb.and(
                            cb.equal(subRoot.get(DeviceProperty_.device), root),
                            cb.like(subRoot.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                                "%" + filterSettings.getDevicePropertyKey() + "%")
                        )
                    );
                    Predicate existsPred = cb.exists(subquery);
                    filters.add(new PredicateDTO(existsPred));

                }
                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {
                    Subquery<Device> subquery = q.subquery(Device.class);
                    Root<DeviceProperty> subRoot = subquery.from(DeviceProperty.class);
                    subquery.select(root);

                    subquery.where(
                        cb.and(
                            cb.equal(subRoot.get(DeviceProperty_.device), root),
                            cb.like(subRoot.get(DeviceProperty_.value),
                                "%" + filterSettings.getDevicePropertyValue() + "%")
                        )
                    );
                    Predicate existsPred = cb.exists(subquery);
                    filters.add(new PredicateDTO(existsPred));
                }
            } else {
                // Absent case: the subquery lists devices with a property matching all given
                // conditions, and NOT IN removes them.
                Subquery<Device> subquery = q.subquery(Device.class);
                Root<DeviceProperty> subRoot = subquery.from(DeviceProperty.class);
                subquery.select(subRoot.get(DeviceProperty_.device));
                List<Predicate> subPredicates = new ArrayList<>();

                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyKey())) {
                    subPredicates.add(cb.like(subRoot.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                            "%" + filterSettings.getDevicePropertyKey() + "%"));
                }
                if (StringUtils.isNotBlank(filterSettings.getDevicePropertyValue())) {
                    subPredicates.add(cb.like(subRoot.get(DeviceProperty_.value),
                            "%" + filterSettings.getDevicePropertyValue() + "%"));
                }
                subquery.where(subPredicates.toArray(new Predicate[0]));

                Expression<Long> expression = root.get(Device_.deviceId);
                filters.add(new PredicateDTO(cb.not(expression.in(subquery))));
            }
        }
    }

    /**
     * Each cutoff is computed from the current time when the query is built.
     * "timestamp_gap_less_3_month" keeps devices inserted after now minus GAP_3_MONTH. Every other
     * key keeps devices inserted before now minus its gap; for example, "timestamp_gap_12_months"
     * keeps devices older than GAP_12_MONTHS.
     */
    void addCreatedAtFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (StringUtils.isNotBlank(filterSettings.getCreatedAt())) {
            long currentMillis = System.currentTimeMillis();
            ParameterExpression<Date> param = cb.parameter(Date.class);
            SingleFilterDTO dto = null;

            if ("timestamp_gap_less_3_month".equals(filterSettings.getCreatedAt())) { // < 3 months
                Predicate pred = cb.greaterThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_MONTH), param, pred,
                        false);
            } else if ("timestamp_gap_3_month".equals(filterSettings.getCreatedAt())) { // > 3 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_MONTH), param, pred,
                        false);
            } else if ("timestamp_gap_6_months".equals(filterSettings.getCreatedAt())) { // > 6 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_6_MONTHS), param, pred,
                        false);
            } else if ("timestamp_gap_12_months".equals(filterSettings.getCreatedAt())) { // > 12 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_12_MONTHS), param, pred,
                        false);
            } else if ("timestamp_gap_18_months".equals(filterSettings.getCreatedAt())) { // > 18 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_18_MONTHS), param, pred,
                        false);
            } else if ("timestamp_gap_24_months".equals(filterSettings.getCreatedAt())) { // > 24 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_24_MONTHS), param, pred,
                        false);
            } else if ("timestamp_gap_30_months".equals(filterSettings.getCreatedAt())) { // > 30 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_30_MONTHS), param, pred,
                        false);
            } else if ("timestamp_gap_36_months".equals(filterSettings.getCreatedAt())) { // > 36 months
                Predicate pred = cb.lessThan(root.get(Base_.insertDate), param);
                dto = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_36_MONTHS), param, pred,
                        false);
            }
            // An unrecognised key leaves dto null, so nothing is added.
            if (dto != null) {
                filters.add(dto);
            }
        }
    }

    /**
     * Two families of keys. "timestamp_gap_*" keeps devices last seen before now minus the gap,
     * meaning not seen for at least that long. "timestamp_last_*" keeps devices seen after now
     * minus the gap. "timestamp_gap_never" keeps devices with no last-seen date and is the only
     * case without a parameter.
     */
    void addLastSeenFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {
        if (StringUtils.isNotBlank(filterSettings.getLastSeen())) {
            long currentMillis = System.currentTimeMillis();
            ParameterExpression<Date> param = cb.parameter(Date.class);
            FilterDTO o = null;

            if ("timestamp_gap_few_minutes".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_1_hour".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_12_hours".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_1_day".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_3_days".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_1_week".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_1_month".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_3_month".equals(filterSettings.getLastSeen())
                    || "timestamp_gap_6_months".equals(filterSettings.getLastSeen())) {
                // Starts with the few-minutes cutoff, which stays for "timestamp_gap_few_minutes".
                // Each other key in this group replaces it below with its own gap.
                Predicate pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_FEW_MINUTES), param, pred,
                        false);
                if ("timestamp_gap_1_hour".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_HOUR), param, pred,
                            false);
                } else if ("timestamp_gap_12_hours".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_12_HOURS), param, pred,
                            false);
                } else if ("timestamp_gap_1_day".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_DAY), param, pred,
                            false);
                } else if ("timestamp_gap_3_days".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_DAYS), param, pred,
                            false);
                } else if ("timestamp_gap_1_week".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_WEEK), param, pred,
                            false);
                } else if ("timestamp_gap_1_month".equals(filterSettings.getLastSeen())) {
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_MONTH), param, pred,
                            false);
                } else if ("timestamp_gap_3_month".equals(filterSettings.getLastSeen())) { // > 3 months
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_MONTH), param, pred,
                            false);
                } else if ("timestamp_gap_6_months".equals(filterSettings.getLastSeen())) { // > 6 months
                    pred = cb.lessThan(root.get(Device_.lastSeenDate), param);
                    o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_6_MONTHS), param, pred,
                            false);
                }

            } else if ("timestamp_gap_never".equals(filterSettings.getLastSeen())) { // never
                // A null lastSeenDate fails every comparison above, so devices that were never
                // seen appear only under this choice.
                Predicate pred = cb.isNull(root.get(Device_.lastSeenDate));
                o = new PredicateDTO(pred);
            } else if ("timestamp_last_15_mins".equals(filterSettings.getLastSeen())) { // last 15 minutes
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_15_MIN), param, pred,
                        false);
            } else if ("timestamp_last_1_hour".equals(filterSettings.getLastSeen())) { // last 1 hour
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_HOUR), param, pred,
                        false);
            } else if ("timestamp_last_12_hours".equals(filterSettings.getLastSeen())) { // last 12 hours
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_12_HOURS), param, pred,
                        false);
            } else if ("timestamp_last_1_day".equals(filterSettings.getLastSeen())) { // last 1 day
                // Example: this binds now minus GAP_1_DAY, so a device seen two hours ago passes
                // and one seen two days ago does not.
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_DAY), param, pred,
                        false);
            } else if ("timestamp_last_3_days".equals(filterSettings.getLastSeen())) { // last 3 days
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_DAYS), param, pred,
                        false);
            } else if ("timestamp_last_7_days".equals(filterSettings.getLastSeen())) { // last 7 days
                // The "7 days", "30 days" and "90 days" choices use the week, month and
                // three-month constants, so their length follows those constants.
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_WEEK), param, pred,
                        false);
            } else if ("timestamp_last_30_days".equals(filterSettings.getLastSeen())) { // last 30 days
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_1_MONTH), param, pred,
                        false);
            } else if ("timestamp_last_90_days".equals(filterSettings.getLastSeen())) { // last 90 days
                Predicate pred = cb.greaterThan(root.get(Device_.lastSeenDate), param);
                o = new SingleFilterDTO(new Date(currentMillis - TimestampConstants.GAP_3_MONTH), param, pred,
                        false);
            }

            // Unrecognised keys leave o null and add nothing.
            if (o != null) {
                filters.add(o);
            }
        }
    }

    /**
     * Filters for especially configured Date and Strings to filter for. Note
     * that the SingleFilterDTOs below will be added as AND related on the set
     * of predicates.
     *
     * @param cb
     * @param root
     * @param filterSettings
     * @param filters
     */
    void addInstalledCertificateFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings,
            List<FilterDTO> filters) {

        // Joins the device's installed certificates once and puts every given condition on that
        // join, so issuer, subject and expiry must all match the same certificate. Issuer and
        // subject are contains-matches.
        if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateExpiry())
                || StringUtils.isNotBlank(filterSettings.getDeviceCertificateIssuer())
                || StringUtils.isNotBlank(filterSettings.getDeviceCertificateSubject())) {
            SetJoin<Device, InstalledCertificate> installedCertsJoin = root.join(Device_.installedCertificates);

            if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateIssuer())) {
                ParameterExpression<String> param = cb.parameter(String.class);
                Predicate pred = cb.like(installedCertsJoin.get(InstalledCertificate_.issuerDN), param);
                SingleFilterDTO filter = new SingleFilterDTO(
                        "%" + filterSettings.getDeviceCertificateIssuer() + "%", param, pred, false);
                filters.add(filter);
            }

            if (StringUtils.isNotBlank(filterSettings.getDeviceCertificateSubject())) {
                ParameterExpression<String> param = cb.parameter(String.class);
                Predicate pred = cb.like(installedCertsJoin.get(InstalledCertificate_.subjectDN), param);
                SingleFilterDTO filter = new SingleFilterDTO(
                        "%" + filterSettings.getDeviceCertificateSubject() + "%", param, pred, false);
                filters.add(filter);
            }

            long currentMillis = System.currentTimeMillis();
            // The 30L forces long arithmetic. 30 * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, above
            // the int maximum. The 90-day span is 7,776,000,000 ms.
            long date30days = 30L * 24 * 60 * 60 * 1000;
            long date90days = 90L * 24 * 60 * 60 * 1000;

            // Expired means that validTo is at or before the current time.
            if (CERT_EXPIRED.equals(filterSettings.getDeviceCertificateExpiry())) {
                // expired certs
                ParameterExpression<Date> param = cb.parameter(Date.class);
                Predicate pred = cb.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), param);
                SingleFilterDTO filter = new SingleFilterDTO(new Date(currentMillis), param, pred, false);
                filters.add(filter);
            } else if (CERT_EXPIRY_30DAYS.equals(filterSettings.getDeviceCertificateExpiry())) {
                // Expiring soon is the window from now, exclusive, to now plus 30 days, inclusive.
                // A certificate valid for another 10 days matches; one valid for 40 days, or
                // already expired, does not.
                ParameterExpression<Date> param1 = cb.parameter(Date.class);
                Predicate p1 = cb.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), param1);
                SingleFilterDTO filter1 = new SingleFilterDTO(new Date(currentMillis + date30days), param1, p1,
                        false);
                filters.add(filter1);

                ParameterExpression<Date> param2 = cb.parameter(Date.class);
                Predicate p2 = cb.greaterThan(installedCertsJoin.get(InstalledCertificate_.validTo), param2);
                SingleFilterDTO filter2 = new SingleFilterDTO(new Date(currentMillis), param2, p2, false);
                filters.add(filter2);
            } else if (CERT_EXPIRY_90DAYS.equals(filterSettings.getDeviceCertificateExpiry())) {
                // Same window as the 30-day case, with the 90-day span.
                ParameterExpression<Date> param1 = cb.parameter(Date.class);
                Predicate p1 = cb.lessThanOrEqualTo(installedCertsJoin.get(InstalledCertificate_.validTo), param1);
                SingleFilterDTO filter1 = new SingleFilterDTO(new Date(currentMillis + date90days), param1, p1,
                        false);
                filters.add(filter1);

                ParameterExpression<Date> param2 = cb.parameter(Date.class);
                Predicate p2 = cb.greaterThan(installedCertsJoin.get(InstalledCertificate_.validTo), param2);
                SingleFilterDTO filter2 = new SingleFilterDTO(new Date(currentMillis), param2, p2, false);
                filters.add(filter2);
            }
        }
    }

    /**
     * Checks only whether a user is linked. Any other value of the setting, including null, adds
     * nothing, because equals is called on the literal keys.
     */
    void addUserExistsFilter(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings, List<FilterDTO> filters) {
        String userAssignmentFilter = filterSettings.getUserAssignment();
        if ("inv_devices_user_assigned_value_assigned".equals(userAssignmentFilter)) {
            Predicate userAssignmentPred = cb.isNotNull(root.get(Device_.user));
            filters.add(new PredicateDTO(userAssignmentPred));
        } else if ("inv_devices_user_assigned_value_not_assigned".equals(userAssignmentFilter)) {
            Predicate userAssignmentPred = cb.isNull(root.get(Device_.user));
            filters.add(new PredicateDTO(userAssignmentPred));
        }
    }

    /**
     * Joins the device's properties and keeps devices with a property whose key contains the given
     * text and whose value is exactly one of the listed values. Both conditions apply to the same
     * property row. The values go into the IN directly rather than through a parameter.
     */
    void addDevicePropertyMultiValue(CriteriaBuilder cb, Root<Device> root, DeviceFilterSettings filterSettings, List<FilterDTO> filters) {
        if (StringUtils.isNotBlank(filterSettings.getDevicePropertyMultiKey())) {
            Join<Device, DeviceProperty> devicePropertiesJoin = root.join(Device_.deviceProperties);
            Predicate predKey = cb.like(devicePropertiesJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                    "%" + filterSettings.getDevicePropertyMultiKey() + "%");
            Predicate predVal = devicePropertiesJoin.get(DeviceProperty_.value).in(filterSettings.getDevicePropertyMultiValue());
            Predicate pred = cb.and(predKey, predVal);

            filters.add(new PredicateDTO(pred));
        }
    }

    /**
     * Resolved while the query is built, so each label is fixed into the query as a literal.
     */
    String getLocalizedMessage(final String messageKey) {
        return facesContextService.getLocalizedMessage(messageKey);
    }

    /**
     * Returns the shared EXCLUSIONS list itself. Arrays.asList makes it fixed-size.
     */
    @Override
    protected List<String> getGlobalFilterExclusions() {
        return EXCLUSIONS;
    }

    /**
     * Tells the inherited model which row type the constructor expression produces.
     */
    @Override
    public Class<DeviceWrapper> getWrappedType() {
        return DeviceWrapper.class;
    }

    /**
     * Must be set before the query is built, because addConctructor and getFilters read it at that
     * point.
     */
    public void setFromDeviceList(final boolean fromDeviceList) {
        this.fromDeviceList = fromDeviceList;
    }

    /**
     * Like fromDeviceList, read while the query is built; passing null removes the user
     * restriction on the next build.
     */
    public void setUserId(final Long userId) {
        this.userId = userId;
    }

}
