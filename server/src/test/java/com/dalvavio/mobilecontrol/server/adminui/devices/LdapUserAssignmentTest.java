package com.dalvavio.mobilecontrol.server.adminui.devices;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;

import javax.faces.application.FacesMessage;

import org.jboss.logging.Logger;
import org.junit.Test;

/**
 * The wizard that searches a user to assign to a device.
 */
public class LdapUserAssignmentTest {

    // the wizard opens with empty search fields and the admin presses Next without filling any
    @Test
    public void asksForSearchParametersWhenNoneWasEntered() {
        LdapUserAssignment assignment = new LdapUserAssignment();
        assignment.logger = Logger.getLogger(getClass());
        assignment.facesContextService = mock(FacesContextService.class);

        assertEquals(LdapUserAssignment.LDAP_WIZARD_TAB_FIRST, assignment.handleFlowStep1Next(
                LdapUserAssignment.LDAP_WIZARD_TAB_FIRST, LdapUserAssignment.LDAP_WIZARD_TAB_SECOND));
        verify(assignment.facesContextService).addGlobalMessageToContext("search_params_not_given",
                FacesMessage.SEVERITY_ERROR);
    }
}
