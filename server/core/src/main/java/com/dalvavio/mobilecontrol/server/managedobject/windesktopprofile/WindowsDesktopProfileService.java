/*
 * Service for Windows desktop profiles built on AbstractProfileService, whose logger, session,
 * gateway and list fields it fills through setter injection. It builds new, unsaved profiles for
 * the session's current customer and hands the SSP reference lookup to the Windows desktop
 * gateway.
 */
package com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class WindowsDesktopProfileService extends AbstractProfileService<WindowsDesktopProfile> implements Serializable {

  private static final long serialVersionUID = 2849625461295248518L;

  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Inject
  public void setSessionInformation(SessionInformation sessionInformation) {
    this.sessionInformation = sessionInformation;
  }

  @Inject
  public void setProfileGateway(WindowsDesktopProfileGateway profileGateway) {
    this.profileGateway = profileGateway;
  }

  @Inject
  public void setProfileList(WindowsDesktopProfileList profileList) {
    this.profileList = profileList;
  }

  @PreDestroy
  @Override
  public void destroy() {
    // Runs the base class cleanup when the container disposes of this dependent bean.
    super.destroy();
  }

  // The profile is not persisted here. The session's current customer is both its owner and its
  // only assigned customer, and it starts with an empty, non-null OS list.
  public WindowsDesktopProfile create() {
    WindowsDesktopProfile profile = new WindowsDesktopProfile();
    profile.setCustomer(sessionInformation.getCurrentCustomer());
    List<Customer> assignedCustomers = new ArrayList<>();
    assignedCustomers.add(sessionInformation.getCurrentCustomer());
    profile.setAssignedCustomers(assignedCustomers);
    profile.setOss(new ArrayList<>());
    return profile;
  }

  public List<Customer> getListOfSSPCustomerReferences(WindowsDesktopProfile profile) {
    // The cast reaches the gateway method that the base gateway type does not expose.
    return ((WindowsDesktopProfileGateway) profileGateway).getListOfSSPCustomerReferences(profile);
  }

}
