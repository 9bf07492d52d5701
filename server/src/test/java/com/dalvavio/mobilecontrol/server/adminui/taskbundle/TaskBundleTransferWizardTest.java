/*
 * Checks that the task bundle transfer wizard redirects to the bundle list when the bundle in the
 * session no longer exists. The session mock points at bundle 3, and the bundle service throws
 * ObjectNotFoundException for that id. Every @Inject field in the wizard's class hierarchy is
 * filled by type, and init() must then redirect through the mocked ExternalContext.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

public class TaskBundleTransferWizardTest {

    /**
     * Exposes FacesContext.setCurrentInstance, which is protected, for setting and clearing the
     * thread's context.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Removes the mocked context from the thread so that it cannot leak into other tests.
     */
    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aBundleThatIsGoneSendsTheUserBackToTheBundleList() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        SessionInformation session = mock(SessionInformation.class);
        // Bundle id 3 is the one the service below rejects.
        when(session.getTaskBundleId()).thenReturn(3L);
        CustomerService customers = mock(CustomerService.class);
        // Any customer lookup succeeds, so only the missing bundle can stop init().
        when(customers.get(any())).thenReturn(new Customer());
        TaskBundleService bundles = mock(TaskBundleService.class);
        // get(3L) throws in place of returning a bundle; init() has to handle this and not
        // propagate it.
        when(bundles.get(3L)).thenThrow(new ObjectNotFoundException("no bundle 3"));
        TaskBundleTransferWizard wizard = new TaskBundleTransferWizard();
        // Walks from the wizard's class up to, but not including, Object, so that @Inject fields
        // declared in superclasses are filled too.
        for (Class<?> c = wizard.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                // A real Logger or a fresh mock is the default; a prepared mock of a matching type
                // replaces it in the next loop.
                Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : mock(field.getType());
                for (Object given : new Object[] {session, customers, bundles}) {
                    // When several prepared mocks fit, the last one in the array wins.
                    value = field.getType().isInstance(given) ? given : value;
                }
                field.setAccessible(true);
                field.set(wizard, value);
            }
        }

        wizard.init();

        // The redirect goes to the bundle list with faces-redirect=true.
        verify(external).redirect("/admin/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true");
    }
}
