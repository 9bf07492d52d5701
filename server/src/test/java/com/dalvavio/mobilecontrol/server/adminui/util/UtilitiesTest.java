/*
 * Checks two helpers of Utilities: the model text of a device whose model is not resolved, and the
 * numeric id taken from an App Store link. The model test runs with a mocked FacesContext
 * installed as the current instance, whose view root reports English. tearDown clears that
 * instance again, so no later test sees the mock.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.Arrays;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Test;

/** The admin UI's texts built from a prefix and a value. */
public class UtilitiesTest {

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * Attaches an entry-less bundle to the named logger and returns that logger. The static list
     * keeps the loggers strongly reachable, since the logging manager holds loggers only weakly
     * and a collected logger would lose the bundle.
     */
    private static java.util.logging.Logger jsfLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            // Logger.setResourceBundle rejects a bundle without a base name, and an anonymous
            // ListResourceBundle has none of its own.
            @Override
            public String getBaseBundleName() {
                return "javax.faces.LogStrings";
            }
        });
        return logger;
    }

    /**
     * Never instantiated: it only makes the protected static setCurrentInstance of FacesContext
     * callable from this test.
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

    @Test
    public void anIpadWhoseModelIsNotResolvedShowsThePlatformTextWithItsModelIdentifier() {
        // the device page's model: "inv_devices_model_" + platform + "_unresolved" with the reported identifier
        FacesContext faces = mock(FacesContext.class);
        UIViewRoot root = mock(UIViewRoot.class);
        when(faces.getViewRoot()).thenReturn(root);
        when(root.getLocale()).thenReturn(Locale.ENGLISH);
        CurrentFacesContext.set(faces);
        Os os = new Os();
        os.setPlatform(OsPlatform.ios);
        Device ipad = new Device();
        ipad.setOs(os);
        ipad.setProperty("ModelMapperModel", "iPad13,1", DevicePropertyType.server);

        assertEquals("iOS (iPad13,1)", Utilities.getDeviceModelNameWithUnresolvedModel(ipad));
    }

    @Test
    public void aStoreLinkWithATenDigitIdGivesThatId() {
        assertEquals("6443512345", Utilities.extractAppStoreIdFromLink("https://apps.apple.com/us/app/some-app/id6443512345"));
    }
}
