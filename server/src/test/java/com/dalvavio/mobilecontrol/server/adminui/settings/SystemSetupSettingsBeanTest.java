/*
 * Checks that a system message created on the system setup page, with no end date, is added to the
 * page's list and closes the edit dialog. The test installs a mocked FacesContext in which every
 * role check passes and the session map is empty. It then fills each @Inject field of the bean
 * with a real Logger, a fresh mock, or one of the two prepared mocks, chosen by field type.
 * Finally it runs the UI sequence of new, edit, apply.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/** The system setup page's system messages: a new message without an end date is applied to the list. */
public class SystemSetupSettingsBeanTest {

    /**
     * FacesContext.setCurrentInstance is protected, so this never-instantiated subclass exposes it
     * to the test.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Clears the thread-local FacesContext so that later tests on the same thread do not inherit
     * this mock.
     */
    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aNewSystemMessageWithoutEndDateIsApplied() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // Granting every role keeps the bean's permission checks from blocking creation or apply.
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        SessionInformation sessionInformation = mock(SessionInformation.class);
        when(sessionInformation.isMtaWorkingInMtaAccount()).thenReturn(true);
        SystemMessageService systemMessageService = mock(SystemMessageService.class);
        // thenAnswer gives each create() call its own SystemMessage instead of one shared
        // instance.
        when(systemMessageService.create()).thenAnswer(call -> new SystemMessage());
        SystemSetupSettingsBean bean = new SystemSetupSettingsBean();
        for (Field field : SystemSetupSettingsBean.class.getDeclaredFields()) {
            // Static fields and fields without @Inject keep the values the constructor gave them.
            if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                continue;
            }
            // Each injected field starts as a real Logger or a fresh mock, and the loop below
            // replaces it when a prepared mock fits the type.
            Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : mock(field.getType());
            for (Object given : new Object[] {sessionInformation, systemMessageService}) {
                if (field.getType().isInstance(given)) {
                    value = given;
                }
            }
            field.setAccessible(true);
            field.set(bean, value);
        }
        // The list must exist before apply, which adds the new message to it.
        bean.setSystemMessages(new ArrayList<>());

        // The order matters: onNewSystemMessage creates the message that getSystemMessage returns,
        // and apply then adds it.
        bean.onNewSystemMessage();
        bean.getSystemMessage().setSubject("Maintenance");
        bean.getSystemMessage().setMessage("The server restarts tonight.");
        bean.onApplySystemMessage();

        // Exactly one entry: the new message, added once to an empty list.
        assertEquals(1, bean.getSystemMessages().size());
        assertFalse(bean.isShowSystemMessagesEditDialog());
    }
}
