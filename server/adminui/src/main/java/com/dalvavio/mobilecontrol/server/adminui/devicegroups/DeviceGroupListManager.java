/*
 * A view-scoped JSF backing bean that lists device groups, checks access rights for opening a
 * group, and runs a two-step delete. onDeleteDeviceGroup loads the chosen group and refuses
 * deletion if customers reference it. Otherwise it gathers the other groups as move targets for
 * the group's devices and opens the delete dialog. onConfirmDeleteDeviceGroup then moves those
 * devices, deletes the group and reloads the list. The fields tmpDeviceGroup,
 * devicesInSelectedGroup and selectedDeviceGroupForMoving carry state from the first call to the
 * second. init must have filled deviceGroups before any delete check reads its size.
 */
package com.dalvavio.mobilecontrol.server.adminui.devicegroups;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("deviceGroupListManager")
@ViewScoped
public class DeviceGroupListManager implements Serializable
{

    private static final long serialVersionUID = -3576967352693976654L;
    @Inject
    private Logger logger;
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInformation;
    /**
     * Group list loaded in init and reloaded after each confirmed delete; its size decides whether
     * deletion is allowed at all.
     */
    private List<DeviceGroup> deviceGroups;
    /**
     * Filtered subset written back by the view through its setter; this bean never computes it.
     */
    private List<DeviceGroup> filteredDeviceGroups;
    /**
     * Move targets for the devices of the group being deleted; rebuilt on every delete request.
     */
    private List<SelectItem> selectableDeviceGroups;
    private List<Device> devicesInSelectedGroup;
    /**
     * ID of the group the devices are moved to on confirmation; preset to the first target and
     * then changeable by the user.
     */
    private Long selectedDeviceGroupForMoving;
    /**
     * Group picked for deletion, held between opening the dialog and confirming it; reset to null
     * only after a successful delete.
     */
    DeviceGroup tmpDeviceGroup;
    /**
     * Flags read by the page to decide which of the three delete-related dialogs to render.
     */
    private boolean showDeleteDialog = false;
    private boolean showNotDeletableDialog = false;
    private boolean showNotDeletableBecauseOfDepDialog = false;
    /**
     * Customers that block deletion, kept so the not-deletable dialogs can list them.
     */
    private List<Customer> referenceSSPCustomers = null;
    private List<Customer> referenceDepProfileCustomers = null;


    /**
     * Passes the UI flag straight through to the rights check for the "DEVICEGROUP_SHOW" right.
     */
    public boolean checkShowDeviceGroup(final boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_SHOW", methodCallByUi);
    }

    public boolean checkEditDeviceGroup(final boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_UPDATE", methodCallByUi);
    }

    public boolean checkCreateDeviceGroup(final boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_CREATE", methodCallByUi);
    }

    /**
     * Copies the request parameters into the session parameters, then checks the right that fits
     * the requested mode. On failure it returns "" and stays on the page; on success it redirects.
     * createNew is tested first, so if createNew and editMode are both true, only the create right
     * is checked.
     */
    public String onShowDeviceGroup()
    {
        logger.debug("onShowDeviceGroup()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        if (params.getParamAsBoolean("smc_param_createNew"))
        {
            if (!checkCreateDeviceGroup(false))
            {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_editMode"))
        {
            if (!checkEditDeviceGroup(false))
            {
                return "";
            }
        } else if (!params.getParamAsBoolean("smc_param_createNew") && !params.getParamAsBoolean(
                "smc_param_editMode"))
        {
            if (!checkShowDeviceGroup(false))
            {
                return "";
            }
        }

        return "/content/devicegroups/showDeviceGroup.xhtml?faces-redirect=true";
    }

    /**
     * Closes the delete dialog and the SSP-reference dialog. showNotDeletableBecauseOfDepDialog is
     * left unchanged.
     */
    public String query()
    {
        logger.debug("query()");
        showDeleteDialog = false;
        showNotDeletableDialog = false;
        return "";
    }


    /**
     * Requires the delete right and more than one loaded group, so the last remaining group can
     * never be deleted. For example, a size of 1 gives false. When methodCallByUi is false, a
     * denied check also calls rejectRequest, so server actions pass false and page rendering
     * passes true to get only the boolean.
     */
    public boolean checkDeleteDeviceGroup(boolean methodCallByUi)
    {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_DELETE") && deviceGroups.size() > 1;

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Called when a user requests to delete a DeviceGroup. It stores the deviceGroup into a temporary variable and triggers the
     * delete dialog. If the deviceGroup is referenced by a customer, a not-deletable dialog is triggered instead.
     *
     * @return Empty String to stay on the page.
     */
    public String onDeleteDeviceGroup(Long id)
    {
        logger.debug("onDeleteDeviceGroup()");
        if (!checkDeleteDeviceGroup(false))
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return "";
        }
        if (id == null)
        {
            return "";
        }

        try
        {
            tmpDeviceGroup = deviceGroupService.get(id);
            // Clears both not-deletable flags so a dialog left over from an earlier attempt does
            // not show for this group.
            showNotDeletableDialog = false;
            showNotDeletableBecauseOfDepDialog = false;

            // SSP references are checked before DEP references, so a group with both kinds shows
            // only the SSP dialog.
            referenceSSPCustomers = deviceGroupService.getListOfSSPCustomerReferences(tmpDeviceGroup);
            if (!referenceSSPCustomers.isEmpty())
            {
                showNotDeletableDialog = true;
                return "";
            }
            referenceDepProfileCustomers = deviceGroupService.getListOfDepCustomerReferences(tmpDeviceGroup);
            if (!referenceDepProfileCustomers.isEmpty())
            {
                showNotDeletableBecauseOfDepDialog = true;
                return "";
            }

            //Get devices from Group
            devicesInSelectedGroup = tmpDeviceGroup.getDevices();
            // Starts a fresh list so targets from an earlier delete attempt do not carry over.
            selectableDeviceGroups = new ArrayList<>();

            if (!devicesInSelectedGroup.isEmpty())
            {
                //Collect all other groups as targets for moving the devices
                for (DeviceGroup devGroup : deviceGroupService.listDeviceGroups())
                {
                    // Skips the group being deleted, so its devices cannot be moved back into it.
                    if (!devGroup.getDeviceGroupId().equals(tmpDeviceGroup.getDeviceGroupId()))
                    {
                        selectableDeviceGroups.add(new SelectItem(devGroup.getDeviceGroupId(), devGroup.getName()));
                    }
                }
                // Preselects the first other group as the default target. For example, with groups
                // 1, 2 and 3 and group 2 being deleted, the options are 1 and 3, and 1 is
                // preselected.
                selectedDeviceGroupForMoving = (Long) selectableDeviceGroups.get(0).getValue();
            }
        }
        catch (ObjectNotFoundException e)
        {
            logger.error("could not find deviceGroup with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
            return "";

        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not find deviceGroup with id " + id + " - Database error", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not find deviceGroup with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
            return "";

        }
        catch (NonUniqueException e)
        {
            logger.error("could not find deviceGroup with id " + id + ". This should never occur", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Reached only when the group was found and no customer references it; any exception has
        // already returned without opening the dialog.
        showDeleteDialog = true;
        return "";
    }

    /**
     * Called when a user confirms the deletion of a deviceGroup. It moves the group's devices to the selected group,
     * deletes the deviceGroup and reloads the deviceGroup list.
     *
     * @return An empty String if the action was aborted, otherwise the redirect to the deviceGroup list.
     */
    public String onConfirmDeleteDeviceGroup()
    {
        logger.info("onConfirmDeleteDeviceGroup");
        // Closes the dialog first so it stays closed on every return path below. The rights check
        // runs again because confirmation arrives as a separate request.
        showDeleteDialog = false;
        if (!checkDeleteDeviceGroup(false))
        {
            return "";
        }

        // Guards against a confirm without a preceding successful onDeleteDeviceGroup, or after
        // tmpDeviceGroup was reset by a successful delete.
        if (tmpDeviceGroup == null)
        {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // change device group for devices which are assign to this group
        List<Long> ids = new ArrayList<>();
        // Gathers the IDs of the devices captured when the dialog was opened, so all of them are
        // moved in one service call.
        for (Device device : devicesInSelectedGroup)
        {
            ids.add(device.getDeviceId());
        }
        if (!ids.isEmpty())
        {
            try
            {
                // Devices are moved before the group is deleted. If the move fails, the method
                // returns early and the group is kept with its devices.
                deviceService.changeDeviceGroupForDevices(ids, selectedDeviceGroupForMoving);
            }
            catch (ObjectNotFoundException e)
            {
                logger.error("could not change multiple device groups", e);
                Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed",
                        FacesMessage.SEVERITY_ERROR);
                return "";

            }
            catch (OperationFailedException ofe)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not check compliance", ofe);
                return "";
            }
        }

        // delete device group
        boolean deleted = false;
        try
        {
            // Fetches the group again by ID so the delete acts on its current persisted state
            // rather than the copy held since the dialog opened.
            tmpDeviceGroup = deviceGroupService.get(tmpDeviceGroup.getDeviceGroupId());
            deviceGroupService.delete(tmpDeviceGroup);
            deleted = true;
        }
        catch (OperationFailedException e)
        {
            logger.error("could not delete deviceGroup - it has been deleted by another transaction", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
        }
        catch (ObjectNotFoundException e)
        {
            logger.error("could not delete deviceGroup - it has been deleted by another transaction", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not delete deviceGroup - the database access failed", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not delete deviceGroup - it has been deleted by another transaction", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not delete deviceGroup - it has been deleted by another transaction", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                    FacesMessage.SEVERITY_ERROR);
        }

        // reload group list
        try
        {
            // The list is reloaded whether or not the delete succeeded, so the table matches the
            // database even after a failure.
            deviceGroups = deviceGroupService.listDeviceGroups();
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not load device group list for " + sessionInformation.getUserName() +
                                 " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // On a load failure the list becomes empty, not null. Later delete checks then see
            // size 0 and deny deletion.
            deviceGroups = new ArrayList<>();
        }
        catch (ConcurrentModificationException e)
        {
            logger.error(
                    "could not load device group list for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            deviceGroups = new ArrayList<>();
        }

        // After a failed delete, tmpDeviceGroup stays set and the page is kept; the error message
        // was already added above.
        if (!deleted)
        {
            return "";
        }

        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                FacesMessage.SEVERITY_INFO);

        tmpDeviceGroup = null;

        // A redirect, not an empty outcome, so the list page is loaded again with the success
        // message.
        return "/content/devicegroups/listDeviceGroups.xhtml?faces-redirect=true";
    }

    /**
     * Only hides the dialog; tmpDeviceGroup, the device list and the move target stay set until
     * the next delete request overwrites them.
     */
    public void onCancelGroupDeleteDialog()
    {
        showDeleteDialog = false;
    }

    /**
     * Called when the user confirms a not-deletable dialog. It closes all delete related dialogs.
     *
     * @return Empty String to stay on the page.
     */
    public String onConfirmNotDeletableDialog()
    {
        logger.debug("onConfirmNotDeletableDialog()");
        showDeleteDialog = false;
        showNotDeletableDialog = false;
        showNotDeletableBecauseOfDepDialog = false;
        return "";
    }

    /**
     * Loads the groups once per view. On a database or concurrency error it falls back to an empty
     * list so the page still renders and checkDeleteDeviceGroup can read a size.
     */
    @PostConstruct
    public void init()
    {
        logger.debug("init()");
        try
        {
            deviceGroups = deviceGroupService.listDeviceGroups();
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not load device groups - the database access failed", e);
            deviceGroups = new ArrayList<>();
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not load device groups - the database access failed because of concurrency", e);
            deviceGroups = new ArrayList<>();
        }
    }

    /**
     * Drops the group list and calls destroy on both injected services when the view scope ends.
     */
    @PreDestroy
    public void destroy()
    {
        logger.debug("destroy()");
        deviceGroups = null;
        deviceGroupService.destroy();
        deviceService.destroy();
    }

    public List<DeviceGroup> getDeviceGroups()
    {
        return deviceGroups;
    }

    public List<DeviceGroup> getFilteredDeviceGroups()
    {
        return filteredDeviceGroups;
    }

    public void setFilteredDeviceGroups(List<DeviceGroup> filteredDeviceGroups)
    {
        this.filteredDeviceGroups = filteredDeviceGroups;
    }

    public DeviceGroup getTmpDeviceGroup()
    {
        return tmpDeviceGroup;
    }

    public boolean isShowDeleteDialog()
    {
        return showDeleteDialog;
    }

    public List<SelectItem> getSelectableDeviceGroups()
    {
        return selectableDeviceGroups;
    }

    public List<Device> getDevicesInSelectedGroup()
    {
        return devicesInSelectedGroup;
    }

    public void setDevicesInSelectedGroup(List<Device> devicesInSelectedGroup)
    {
        this.devicesInSelectedGroup = devicesInSelectedGroup;
    }

    public Long getSelectedDeviceGroupForMoving()
    {
        return selectedDeviceGroupForMoving;
    }

    /**
     * Bound to the target selection in the delete dialog; its value is used by
     * onConfirmDeleteDeviceGroup as the destination group ID.
     */
    public void setSelectedDeviceGroupForMoving(Long selectedDeviceGroupForMoving)
    {
        this.selectedDeviceGroupForMoving = selectedDeviceGroupForMoving;
    }

    public boolean isShowNotDeletableDialog()
    {
        return showNotDeletableDialog;
    }

    public boolean isShowNotDeletableBecauseOfDepDialog()
    {
        return showNotDeletableBecauseOfDepDialog;
    }

    /**
     * Lets the page close the DEP-reference dialog directly, without going through
     * onConfirmNotDeletableDialog.
     */
    public void setShowNotDeletableBecauseOfDepDialog(boolean showNotDeletableBecauseOfDepDialog)
    {
        this.showNotDeletableBecauseOfDepDialog = showNotDeletableBecauseOfDepDialog;
    }
}
