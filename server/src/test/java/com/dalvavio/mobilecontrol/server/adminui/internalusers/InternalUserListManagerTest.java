package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/** The internal user list for a customer whose users are not managed internally. */
public class InternalUserListManagerTest {

    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aCustomerWithoutInternalUserManagementIsSentToTheDashboardByOneRedirect() throws Exception {
        // the redirect names faces-redirect once: navigateToPage adds it to the page it is given
        ExternalContext external = mock(ExternalContext.class);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        CurrentFacesContext.set(faces);
        CustomerService customers = mock(CustomerService.class);
        when(customers.get(any())).thenReturn(new Customer());

        InternalUserListManager manager = new InternalUserListManager();
        for (Field field : InternalUserListManager.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                field.set(manager, field.getType() == Logger.class ? Logger.getLogger(getClass())
                        : field.getType() == CustomerService.class ? customers : mock(field.getType()));
            }
        }
        manager.init();

        verify(external).redirect("/admin/content/index.xhtml?faces-redirect=true");
    }
}
