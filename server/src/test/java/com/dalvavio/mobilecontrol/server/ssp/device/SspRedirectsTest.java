/*
 * Runs three SSP bean actions under a mocked FacesContext whose request context path is /ssp, and
 * checks where they redirect or what they pass on. The mock is installed as the thread's current
 * FacesContext before each test and removed after it. Beans get their collaborators from a
 * reflection helper that matches field types, not from injection. DeviceBean's resume actions look
 * up device 7 through a mocked DeviceService, and ReconfigureSmcAppBean's init goes to the portal
 * index when no device id is waiting.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;

import java.lang.reflect.Field;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SSP's redirects stay in the portal: they start with the request's context path. */
public class SspRedirectsTest {

    /**
     * Kept as a field so each test can verify redirects on the same external context that the
     * FacesContext hands out.
     */
    private final ExternalContext external = mock(ExternalContext.class);

    /**
     * FacesContext.setCurrentInstance is protected, so this abstract subclass exists only to call
     * it from the test; it is never instantiated.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() {
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getRequestContextPath()).thenReturn("/ssp");
        // An empty header map means the beans see no request headers.
        when(external.getRequestHeaderMap()).thenReturn(java.util.Collections.emptyMap());
        CurrentFacesContext.set(faces);
    }

    @After
    public void tearDown() {
        // Clears the thread's current FacesContext so the mock does not leak into later tests
        // running on the same thread.
        CurrentFacesContext.set(null);
    }

    @Test
    public void resumeEnrollmentOpensThePortalsWizard() throws Exception {
        DeviceService devices = mock(DeviceService.class);
        Os os = new Os();
        os.setPlatform(OsPlatform.android);
        Device device = new Device();
        device.setOs(os);
        // The three false flags must match the arguments the bean passes; otherwise the mock
        // returns null instead of this device.
        when(devices.get(7L, false, false, false)).thenReturn(device);
        DeviceBean bean = new DeviceBean();
        inject(bean, devices);

        bean.actionResumeEnrollment(7L);

        // The expected URL is the context path plus the wizard page, with state 4, the device id,
        // and the platform written as the enum constant's name.
        verify(external).redirect("/ssp/content/registerDevice/wizard.xhtml?state=4&deviceId=7&os=android&resumeEnrollment=true");
    }

    @Test
    public void resumeAppReconfigurationHandsItsDeviceToTheInstructionsPage() throws Exception {
        DeviceService devices = mock(DeviceService.class);
        Os os = new Os();
        os.setPlatform(OsPlatform.ios);
        Device device = new Device();
        device.setOs(os);
        when(devices.get(7L, false, false, false)).thenReturn(device);
        SspUserBean user = new SspUserBean();
        DeviceBean bean = new DeviceBean();
        inject(bean, devices, user);

        bean.actionResumeSMCAppReconfiguration(7L);

        // A real SspUserBean is used so the device id the action stores can be read back.
        assertEquals(Long.valueOf(7L), user.getDeviceIdForReconfigureSmcApp());
    }

    @Test
    public void appReconfigurationPageWithoutDeviceGoesBackToThePortalsDeviceList() throws Exception {
        SspUserBean user = mock(SspUserBean.class);
        // A null device id is the case that sends the page back to the portal's index.
        when(user.getDeviceIdForReconfigureSmcApp()).thenReturn(null);
        ReconfigureSmcAppBean bean = new ReconfigureSmcAppBean();
        inject(bean, Logger.getLogger(ReconfigureSmcAppBean.class), user, mock(TransitionService.class),
                mock(com.dalvavio.mobilecontrol.server.ssp.enrollment.EnrollmentUrlFactoryBean.class));

        bean.init();

        verify(external).redirect("/ssp/content/index.xhtml");
    }

    /**
     * Sets each field declared on the bean's own class to every service whose runtime type fits
     * the field's type. Inherited fields are skipped, and if several services fit one field, the
     * last of them in the argument list wins.
     */
    private static void inject(Object bean, Object... services) throws Exception {
        for (Field field : bean.getClass().getDeclaredFields()) {
            for (Object service : services) {
                if (field.getType().isInstance(service)) {
                    field.setAccessible(true);
                    field.set(bean, service);
                }
            }
        }
    }
}
