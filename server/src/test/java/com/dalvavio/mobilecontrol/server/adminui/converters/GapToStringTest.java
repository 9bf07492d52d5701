/*
 * Checks that ScanGapToString and TimeGapToString turn an interval, given as a string of
 * milliseconds, into its label. setUp installs a mocked FacesContext whose view root reports
 * English. Utilities.getLocalizedMessage in the test and in the converters then read the same
 * bundle. Comparing against that lookup keeps the test independent of the label wording.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.Arrays;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A stored interval, in milliseconds as the compliance check reads it, is shown with its own label. */
public class GapToStringTest {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * Gives the named logger an empty bundle under the JSF base name, so component logging finds a
     * bundle of that name.
     */
    private static java.util.logging.Logger jsfLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            @Override
            public String getBaseBundleName() {
                return "javax.faces.LogStrings";
            }
        });
        return logger;
    }

    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() {
        FacesContext faces = mock(FacesContext.class);
        UIViewRoot root = mock(UIViewRoot.class);
        // Only the view root and its locale are stubbed; other FacesContext calls get Mockito
        // defaults.
        when(faces.getViewRoot()).thenReturn(root);
        when(root.getLocale()).thenReturn(Locale.ENGLISH);
        CurrentFacesContext.set(faces);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void scanIntervalsShowTheirLabels() {
        ScanGapToString converter = new ScanGapToString();
        // 6 * HOUR is 21,600,000 ms; the context and component arguments are null, as the
        // converter is called here without them.
        assertEquals(Utilities.getLocalizedMessage("general_interval_6hours"), converter.getAsString(null, null, String.valueOf(6 * HOUR)));
        // 48 hours, 172,800,000 ms, must pick the two-day label, not an hours label.
        assertEquals(Utilities.getLocalizedMessage("general_interval_2days"), converter.getAsString(null, null, String.valueOf(48 * HOUR)));
        // 72 hours is 259,200,000 ms.
        assertEquals(Utilities.getLocalizedMessage("general_interval_3days"), converter.getAsString(null, null, String.valueOf(72 * HOUR)));
    }

    @Test
    public void aTwoDayIntervalShowsItsLabel() {
        // TimeGapToString maps the same 48-hour value to the same two-day key.
        assertEquals(Utilities.getLocalizedMessage("general_interval_2days"),
                new TimeGapToString().getAsString(null, null, String.valueOf(48 * HOUR)));
    }
}
