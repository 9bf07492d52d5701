/*
 * Checks that AndroidDeviceModelManager.init opens a Windows IoT and a macOS device whose
 * assignment list throws WrongClassException when iterated. It must do so without the error
 * message and without navigating away. Each pass builds fresh mocks: device 3 with the platform's
 * Os, services returning it for request parameter id 3, and a page whose own and inherited @Inject
 * fields are filled by reflection. The FacesContext mock grants every role and has an empty
 * session map.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.hibernate.WrongClassException;
import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/**
 * The Android device page, which the device list opens for every platform without a page of its own.
 */
public class AndroidDeviceModelManagerTest {

    /**
     * Abstract and never constructed; it only exposes the protected static setCurrentInstance.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    // a Windows IoT or macOS device holding its platform's policy opens on the Android page; the older
    // entities can't load such an assignment (the policy's discriminator maps no older class)
    @Test
    @SuppressWarnings("unchecked")
    public void opensADeviceOfAnotherPlatformHoldingItsPolicy() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);

        // Each platform runs the same setup with new mocks, so one pass leaves no stubbing for the
        // other.
        for (OsPlatform platform : new OsPlatform[] {OsPlatform.windowsiot, OsPlatform.macos}) {
            Os os = new Os();
            os.setPlatform(platform);
            Device device = new Device();
            device.setDeviceId(3L);
            device.setModelName("Box");
            device.setOs(os);
            device.setDeviceProperties(new HashMap<>());
            // Only iterator() is stubbed: any for-each over the assignments throws with id 6 and
            // the entity name, while other List calls get Mockito defaults such as size()
            // returning 0.
            List<AssignedObject> assignedObjects = mock(List.class);
            when(assignedObjects.iterator()).thenThrow(new WrongClassException("not of the specified subclass", 6L,
                    "com.dalvavio.mobilecontrol.server.managedobject.ManagedObject"));
            device.setAssignedObjects(assignedObjects);

            FacesContextService facesContextService = mock(FacesContextService.class);
            // Request parameter id 3 matches the id of the device the device service returns.
            when(facesContextService.getRequestParameterAsLong("id")).thenReturn(3L);
            DeviceService deviceService = mock(DeviceService.class);
            when(deviceService.get(3L)).thenReturn(device);
            MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
            // An empty list of status-only device property keys.
            when(config.getGuiDevicePropertyKeysShowStatusOnly()).thenReturn("");
            CustomerService customerService = mock(CustomerService.class);
            when(customerService.get(any())).thenReturn(new Customer());

            AndroidDeviceModelManager page = new AndroidDeviceModelManager();
            // Walks from the class up to, but not including, Object, so @Inject fields of
            // superclasses are filled too.
            for (Class<?> c = page.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(javax.inject.Inject.class)) {
                        continue;
                    }
                    Object value = mock(field.getType());
                    // A fresh mock unless one of these fits the field type, the last fitting one
                    // winning; an injected Logger field gets a real JBoss logger.
                    for (Object given : new Object[] {facesContextService, deviceService, config, customerService,
                            Logger.getLogger(getClass())}) {
                        if (field.getType().isInstance(given)) {
                            value = given;
                        }
                    }
                    field.setAccessible(true);
                    field.set(page, value);
                }
            }
            page.init();

            // The failed assignment load must be handled without the general error message or a
            // redirect.
            verify(facesContextService, never()).displayErrorOccuredMessage();
            verify(facesContextService, never()).navigateToPage(anyString());
        }
    }
}
