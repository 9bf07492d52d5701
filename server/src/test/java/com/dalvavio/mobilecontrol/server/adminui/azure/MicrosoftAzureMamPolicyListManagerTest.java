/*
 * Wires the list manager by field type to a mocked Graph API, to an Azure session bean that
 * reports a valid session with a fixed token, and to a mocked session-information object. A mocked
 * FacesContext is the current one for the test. The single test stubs the Graph API for that token
 * and expects init to keep as many policies as were returned.
 */
package com.dalvavio.mobilecontrol.server.adminui.azure;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.azure.MicrosoftGraphAPI;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.ManagedAppPolicy;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Azure app protection policy list shows the policies the Graph API gives for the admin's Azure session. */
public class MicrosoftAzureMamPolicyListManagerTest {

    /**
     * Backs getSessionMap of the mocked ExternalContext.
     */
    private final Map<String, Object> sessionMap = new HashMap<>();
    private final MicrosoftGraphAPI graphApi = mock(MicrosoftGraphAPI.class);
    private final MicrosoftAzureSessionBean azureSession = mock(MicrosoftAzureSessionBean.class);

    /**
     * setCurrentInstance is protected in FacesContext, so this never-instantiated subclass exposes
     * it to the test.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(sessionMap);
        CurrentFacesContext.set(faces);
        // The valid session and the fixed token are what listManagedAppPolicies is stubbed against
        // in the test.
        when(azureSession.checkSession()).thenReturn(true);
        when(azureSession.getAdminToken()).thenReturn("token");
    }

    @After
    public void tearDown() {
        // Clears the thread's current FacesContext so the mock does not reach later tests on the
        // same thread.
        CurrentFacesContext.set(null);
    }

    /**
     * Injects by exact field type, not by name or annotation. A field whose type is a supertype of
     * these classes does not match and keeps its default.
     */
    private MicrosoftAzureMamPolicyListManager listManager() throws Exception {
        MicrosoftAzureMamPolicyListManager manager = new MicrosoftAzureMamPolicyListManager();
        for (Field field : MicrosoftAzureMamPolicyListManager.class.getDeclaredFields()) {
            Object value = field.getType() == MicrosoftGraphAPI.class ? graphApi
                    : field.getType() == MicrosoftAzureSessionBean.class ? azureSession
                    : field.getType() == SessionInformation.class ? mock(SessionInformation.class) : null;
            if (value != null) {
                field.setAccessible(true);
                field.set(manager, value);
            }
        }
        return manager;
    }

    @Test
    public void listsThePoliciesOfTheAdminsAzureSession() throws Exception {
        // Two empty policies are enough because only the list size is checked.
        when(graphApi.listManagedAppPolicies("token")).thenReturn(Arrays.asList(new ManagedAppPolicy(), new ManagedAppPolicy()));
        MicrosoftAzureMamPolicyListManager manager = listManager();
        manager.init();
        assertEquals(2, manager.getPolicies().size());
    }
}
