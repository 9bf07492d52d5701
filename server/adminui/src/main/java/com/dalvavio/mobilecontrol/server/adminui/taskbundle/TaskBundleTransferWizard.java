/*
 * Runs the wizard that transfers one task bundle to chosen devices or device groups, building on
 * InstallWizard's inherited selection state. init reads the bundle id and platform from the
 * session, loads the bundle and the device groups, and sets up the device filter from the bundle's
 * operating systems; if the bundle could not be loaded, it navigates back to the list page.
 * onGoToDeviceSelection and onGoToGroupsSelection switch showDeviceSelection. That flag decides
 * whether onFinishElementToInstallWizard turns the selected devices or the selected groups into
 * ids for TaskBundleWizard, together with the execution date, customer, user name and transition
 * creator.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * View scoped, so the selections made across the wizard's steps are kept until it finishes.
 */
@Named("taskBundleTransferWizard")
@ViewScoped
public class TaskBundleTransferWizard extends InstallWizard implements Serializable {


  private static final long serialVersionUID = -3438961975417136190L;

  @Inject
  private TaskBundleService taskBundleService;

  @Inject
  private UserBean userBean;

  @Inject
  private SessionParams params;

  @Inject
  private SessionInformation sessionInfo;

  @Inject
  private TaskBundleWizard taskBundleWizard;

  /**
   * Stays null when the load in init fails, in which case init leaves the page.
   */
  private TaskBundle taskBundle;


  /**
   * The base init runs first, so the assignments after it win over anything it sets for these
   * fields.
   */
  @PostConstruct
  @Override
  public void init() {
    this.logger.debug("init()");
    super.init();

    long taskBundleId = this.sessionInfo.getTaskBundleId();
    this.platform = this.sessionInfo.getPlatform();
    this.setShowDeviceSelection(true);
    this.executionMode = "0";

    try {
      this.taskBundle = this.taskBundleService.get(taskBundleId);
    } catch (ObjectNotFoundException e) {
      this.logger.error("could not find taskBundle with id " + taskBundleId);
      Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
    } catch (PersistenceOperationException | NonUniqueException e) {
      this.logger.error("could not find taskBundle with id " + taskBundleId + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    } catch (ConcurrentModificationException e) {
      this.logger.error("could not find taskBundle with id " + taskBundleId + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }

    // The device groups are loaded even if the bundle failed; on error the field keeps whatever
    // value it already had.
    try {
      this.deviceGroups = this.deviceGroupService.listDeviceGroups();
    } catch (PersistenceOperationException e) {
      Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
      this.logger.error("database error", e);
    } catch (ConcurrentModificationException e) {
      Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
      this.logger.error("concurrency error", e);
    }

    // Returns before initDeviceFilter, which needs the bundle to read its operating systems.
    if (this.taskBundle == null) {
      Utilities.navigateToPage("/content/taskbundle/listTaskBundles.xhtml");
      return;
    }
    this.initDeviceFilter(this.taskBundle.getOss(), false);
  }

  /**
   * Releases the task bundle service's state when the view ends.
   */
  @Override
  @PreDestroy
  public void destroy() {
    this.taskBundleService.destroy();
  }


  /**
   * Collects the ids for the current selection mode and creates the transitions in one call, then
   * redirects to the task view.
   */
  @Override
  public String onFinishElementToInstallWizard() {
    this.logger.debug("onFinishElementToInstallWizard()");

    // The date is computed in the user's time zone.
    Date execDate = this.getExecDate(this.userBean.getTimeZone());

    if (this.isShowDeviceSelection()) {
      // For example, selected devices with ids 4, 9 and 12 give [4, 9, 12] and a single call for
      // all three.
      List<Long> ids = new ArrayList<Long>();
      for (Device device : this.selectedDevices) {
        ids.add(device.getDeviceId());
      }
      this.taskBundleWizard.createTaskBundleTransitionForDevices(ids, this.taskBundle.getManagedObjectId(), execDate, this.sessionInfo.getCustomerId(), this.sessionInfo.getUserName(), this.sessionInfo.getTransitionCreator());

    } else {
      List<Long> ids = new ArrayList<Long>();
      // In group mode, the selected groups' ids are sent instead, and any selected devices are
      // ignored.
      for (DeviceGroup group : this.selectedDeviceGroups) {
        ids.add(group.getDeviceGroupId());
      }
      this.taskBundleWizard.createTaskBundleTransitionForDeviceGroups(ids, this.taskBundle.getManagedObjectId(), execDate, this.sessionInfo.getCustomerId(), this.sessionInfo.getUserName(),
          this.sessionInfo.getTransitionCreator());
    }

    this.params.addRequestParameter("smc_param_objectId", "1");
    return "/content/taskview/taskview.xhtml?faces-redirect=true";
  }

  @Override
  public boolean onFilterByLastSeen(Object value, Object filter, Locale locale) {
    this.logger.debug("onFilterByLastSeen()");
    // Delegates to the shared device filter in Utilities, so this list filters by last seen the
    // same way as other device lists.
    return Utilities.onFilterDeviceByLastSeen(value, filter, locale);
  }


  @Override
  public void onGoToGroupsSelection() {
    this.logger.debug("onGoToGroupsSelection()");
    // Switches onFinishElementToInstallWizard to use the selected device groups.
    this.setShowDeviceSelection(false);
  }

  @Override
  public void onGoToDeviceSelection() {
    this.logger.debug("onGoToDeviceSelection()");
    this.setShowDeviceSelection(true);
  }

  @Override
  public OsPlatform getPlatform() {
    // Returns the platform that init copied from the session, unless setPlatform has changed it
    // since.
    return this.platform;
  }

  public void setPlatform(OsPlatform platform) {
    this.platform = platform;
  }

}
