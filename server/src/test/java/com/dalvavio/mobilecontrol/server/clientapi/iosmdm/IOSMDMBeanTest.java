/*
 * Checks that IOSMDMBean, after the result handler accepts an Acknowledged result, returns the
 * next pending iOS MDM command instead of the plain result response. The transition and command
 * ids come out of CommandUUID, and the transition is loaded through the entity manager. The
 * preprocessor supplies the next active transition and its response. All collaborators are mocks
 * set by reflection.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dd.plist.NSDictionary;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.junit.Test;

public class IOSMDMBeanTest {

    @Test
    public void pendingIosMdmTransitionIsSentAfterAnAcknowledgedResult() throws Exception {
        Device device = mock(Device.class);
        Transition done = mock(Transition.class);
        Transition next = mock(Transition.class);
        NSDictionary dict = new NSDictionary();
        // transition 7, command 42
        dict.put("CommandUUID", "00000000-0000-0007-0000-00000000002a");

        IOSMDMBean bean = new IOSMDMBean();
        set(bean, "logger", Logger.getLogger(IOSMDMBeanTest.class));
        EntityManager em = mock(EntityManager.class);
        // In the UUID, the group 0007 gives transition 7 and the last group 00000000002a gives
        // 0x2a = 42.
        when(em.find(Transition.class, 7L)).thenReturn(done);
        set(bean, "em", em);
        IOSMDMCommandResultHandler resultHandler = mock(IOSMDMCommandResultHandler.class);
        // Stubbed only for these exact arguments, so the bean must pass the loaded transition and
        // 42L; any other call gets null from the mock.
        when(resultHandler.handleCommandResult(device, "Acknowledged", dict, done, 42L))
                .thenReturn(new CommandResultResponse(Response.Status.OK));
        set(bean, "commandResultHandler", resultHandler);
        set(bean, "postProcessorBean", mock(IOSMDMPostProcessorBean.class));
        IOSMDMPreProcessorBean preProcessor = mock(IOSMDMPreProcessorBean.class);
        when(preProcessor.findActiveTransition(device)).thenReturn(next);
        when(preProcessor.isIOSMDMTransition(next)).thenReturn(true);
        Response nextCommand = Response.ok("<plist/>").build();
        when(preProcessor.createResponseFromTransition(next, device)).thenReturn(nextCommand);
        set(bean, "preProcessorBean", preProcessor);

        // assertSame requires the very response built for the next transition to come back.
        assertSame(nextCommand, bean.handleCommandResult(device, "Acknowledged", dict));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = IOSMDMBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
