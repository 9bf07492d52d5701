/*
 * Checks CloudUserModelManager.init against a mocked FacesContext that grants every role and has
 * an empty session map. The first test reads the list page's XHTML and sets id 10 on each session
 * bean that a "Show" target names. It then expects the page holding the newer SessionInformation
 * to load user 10. The second test makes the customer lookup throw and expects a redirect home
 * with no user lookup.
 */
package com.dalvavio.mobilecontrol.server.adminui.clouduser;

import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyType;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.user.cloud.CloudUserService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import org.junit.After;
import org.junit.Test;

/** The cloud user list's "Show" opens the user on the cloud user page. */
public class CloudUserModelManagerTest {

    /**
     * Abstract and never constructed; it only opens the protected static setCurrentInstance to the
     * test.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        // Clears the thread's current FacesContext so this test's mock does not leak into others.
        CurrentFacesContext.set(null);
    }

    /**
     * Writes a field declared on CloudUserModelManager itself; a wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = CloudUserModelManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // the id that "Show" sets through the list page's EL reaches the session bean the model manager reads
    @Test
    public void showOpensTheUserTheListSet() throws Exception {
        // both session beans by their EL names, as the page's #{name.userManagementId} resolves them
        SessionInformation newer = new SessionInformation();
        // Bean name to instance, keyed by each class's @Named value as EL resolves it; a target
        // naming any other bean finds null here and fails the test.
        Map<String, Object> beans = new HashMap<>();
        beans.put(SessionInformation.class.getAnnotation(Named.class).value(), newer);
        beans.put(com.dalvavio.mobilecontrol.server.cdi.SessionInformation.class.getAnnotation(Named.class).value(),
                new com.dalvavio.mobilecontrol.server.cdi.SessionInformation());
        // Read relative to the working directory, so the test has to run from the directory that
        // holds adminui.
        String list = new String(Files.readAllBytes(Paths.get(
                "adminui/src/main/webapp/content/clouduser/listCloudUser.xhtml")), StandardCharsets.UTF_8);
        // Captures the bean name of each target whose value is #{user.userId}; for
        // target="#{abc.userManagementId}" value="#{user.userId}" the group is abc.
        Matcher target = Pattern.compile("target=\"#\\{(\\w+)\\.userManagementId\\}\" value=\"#\\{user\\.userId\\}\"")
                .matcher(list);
        // Each match calls the public setUserManagementId(Long) with 10, as the page's listener
        // would; with no match nothing is set and the final assertSame fails.
        while (target.find()) {
            beans.get(target.group(1)).getClass().getMethod("setUserManagementId", Long.class)
                    .invoke(beans.get(target.group(1)), 10L);
        }

        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        Customer customer = new Customer();
        customer.setProperty("general.usermanagement.mode", "cloud", CustomerPropertyType.internal);
        CustomerService customerService = mock(CustomerService.class);
        when(customerService.get(any(), any())).thenReturn(customer);
        CloudUser user = new CloudUser();
        CloudUserService cloudUserService = mock(CloudUserService.class);
        // Only id 10 returns the user; any other id gets the mock's default null.
        when(cloudUserService.get(eq(10L), any())).thenReturn(user);

        // Only the newer SessionInformation is injected, so the user appears only if the page's
        // target reached that bean.
        CloudUserModelManager page = new CloudUserModelManager();
        set(page, "sessionInformation", newer);
        set(page, "customerService", customerService);
        set(page, "cloudUserService", cloudUserService);
        page.init();

        assertSame(user, page.getCloudUser());
    }

    // when the session's customer cannot be read, the page goes home and shows no user
    @Test
    public void aDatabaseErrorOnTheCustomerLeadsHomeWithoutLoadingTheUser() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        SessionInformation session = new SessionInformation();
        // The id is set directly, as this test is about the customer read, not the list page.
        session.setUserManagementId(10L);
        CustomerService customerService = mock(CustomerService.class);
        when(customerService.get(any(), any())).thenThrow(new PersistenceOperationException("database error"));
        CloudUserService cloudUserService = mock(CloudUserService.class);

        CloudUserModelManager page = new CloudUserModelManager();
        set(page, "sessionInformation", session);
        set(page, "customerService", customerService);
        set(page, "cloudUserService", cloudUserService);
        page.init();

        // The home page redirect goes through the mocked external context.
        verify(external).redirect("/admin/content/index.xhtml?faces-redirect=true");
        // Once the customer read has failed, the user lookup must not run.
        verify(cloudUserService, never()).get(any(), any());
    }
}
