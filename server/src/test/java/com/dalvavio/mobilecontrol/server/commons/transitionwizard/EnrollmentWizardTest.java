/*
 * Checks that enrollDevices passes the device id, scheduled date, customer id, user, creator and
 * the trailing true flag unchanged to enrollDevice on the business object from the session
 * context. A mock takes the place of that business object, so the verify sees only calls made
 * through it and not direct calls on the wizard itself.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import javax.ejb.SessionContext;

import org.junit.Test;

public class EnrollmentWizardTest {

    @Test
    public void batchContainerEnrollmentPassesTheContainerFlagOn() throws Exception {
        EnrollmentWizard wizard = new EnrollmentWizard();
        SessionContext sc = mock(SessionContext.class);
        EnrollmentWizard self = mock(EnrollmentWizard.class);
        when(sc.getBusinessObject(EnrollmentWizard.class)).thenReturn(self);
        Field field = EnrollmentWizard.class.getDeclaredField("sc");
        field.setAccessible(true);
        field.set(wizard, sc);
        Date scheduled = new Date();

        wizard.enrollDevices(Collections.singletonList(1L), scheduled, 7L, "admin", TransitionCreator.admin, true);

        verify(self).enrollDevice(1L, scheduled, 7L, "admin", TransitionCreator.admin, true);
    }
}
