/*
 * Checks that deleting several selected rows in the task view archive passes on only the plain
 * transitions. Those linked to a task bundle task are held back. The test grants only the
 * TRANSITION_DELETE role and puts a shared TransitionService mock, a Logger or fresh mocks into
 * the bean's @Inject fields. It then verifies the exact id list given to deleteTransitions.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

public class TaskviewArchiveBeanTest {

    /**
     * Lets the test set the protected current FacesContext instance.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Resets the thread's FacesContext to null after each test.
     */
    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void deletingSeveralRowsKeepsTheTransitionsOfATaskBundle() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // Only this role is granted; isUserInRole returns false for any other role name.
        when(external.isUserInRole("TRANSITION_DELETE")).thenReturn(true);
        CurrentFacesContext.set(faces);
        TransitionService transitions = mock(TransitionService.class);
        TaskviewArchiveBean bean = new TaskviewArchiveBean();
        // Only fields declared on TaskviewArchiveBean itself are examined; inherited fields keep
        // their constructor values.
        for (Field field : TaskviewArchiveBean.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                // By type, a field gets a real Logger, the shared TransitionService, or a fresh
                // mock.
                field.set(bean, field.getType() == Logger.class ? Logger.getLogger(getClass())
                        : field.getType() == TransitionService.class ? transitions : mock(field.getType()));
            }
        }
        Transition single = new Transition();
        single.setTransitionId(1L);
        Transition ofBundle = new Transition();
        ofBundle.setTransitionId(2L);
        // A TaskBundleTransitionTask attached to transition 2 is what separates it from transition
        // 1.
        ofBundle.setAssociatedTaskBundleTask(new TaskBundleTransitionTask());
        // The ArrayList wrapper makes the selection resizable, because Arrays.asList returns a
        // fixed-size list.
        bean.setSelectedTransitions(new ArrayList<>(Arrays.asList(single, ofBundle)));

        bean.onConfirmDeleteTransitions();

        // From the two selected rows, 1 and 2, the call must receive exactly [1]; the
        // bundle-linked transition 2 is left out.
        verify(transitions).deleteTransitions(Collections.singletonList(1L));
    }
}
