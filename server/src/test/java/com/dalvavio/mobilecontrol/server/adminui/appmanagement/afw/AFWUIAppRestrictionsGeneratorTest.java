/*
 * Tests createRowForTypeBundle with a "proxy" bundle restriction that has two string children,
 * host and port. The stored managed configuration holds values for both children. The generator's
 * maps start empty, so after the call they hold only what this bundle produced. The test then
 * rebuilds a bundle/child path for each field from those maps and compares the values.
 * FacesContext is a deep-stub mock whose expression factory returns a mocked ValueExpression for
 * every field.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.api.services.androidenterprise.model.AppRestrictionsSchemaRestriction;
import com.google.api.services.androidenterprise.model.ManagedConfiguration;
import com.google.api.services.androidenterprise.model.ManagedProperty;
import com.google.api.services.androidenterprise.model.ManagedPropertyBundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.el.ValueExpression;
import javax.faces.context.FacesContext;

import org.junit.Test;

/** A bundle's children each get their own field, filled with their stored value and saved back into the bundle. */
public class AFWUIAppRestrictionsGeneratorTest {

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * The bundle has no entries, and its base name is the one the JSF loggers look up.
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

    @Test
    public void bundleChildrenKeepTheirOwnStoredValues() {
        AFWUIAppRestrictionsGenerator generator = new AFWUIAppRestrictionsGenerator();
        // Deep stubs let getApplication().getExpressionFactory() return mocks, so only the final
        // createValueExpression call needs a stub.
        generator.facesContext = mock(FacesContext.class, RETURNS_DEEP_STUBS);
        when(generator.facesContext.getApplication().getExpressionFactory().createValueExpression(any(), anyString(), any()))
                .thenReturn(mock(ValueExpression.class));
        generator.appRestrictionsString = new HashMap<>();
        generator.mapRestKeyToBundleKey = new HashMap<>();
        generator.mapEscapedKeyToOriginalKey = new HashMap<>();
        // The stored values are example.org for host and 8080 for port, both inside the proxy
        // bundle.
        generator.appRestrictionsConfiguration = new ManagedConfiguration().setManagedProperty(Arrays.asList(
                new ManagedProperty().setKey("proxy").setValueBundle(new ManagedPropertyBundle().setManagedProperty(Arrays.asList(
                        new ManagedProperty().setKey("host").setValueString("example.org"),
                        new ManagedProperty().setKey("port").setValueString("8080"))))));
        AppRestrictionsSchemaRestriction bundle = new AppRestrictionsSchemaRestriction().setKey("proxy").setRestrictionType("bundle")
                .setNestedRestriction(Arrays.asList(new AppRestrictionsSchemaRestriction().setKey("host").setRestrictionType("string"),
                        new AppRestrictionsSchemaRestriction().setKey("port").setRestrictionType("string")));

        generator.createRowForTypeBundle(bundle, true);

        // Two string fields, one for each child of the bundle.
        assertEquals(2, generator.appRestrictionsString.size());
        // Saving strips the bundle key from each field's original key and files the rest under the bundle.
        Map<String, String> saved = new HashMap<>();
        // For each field, the field key leads to the original key and the original key to its
        // bundle key. The expected map requires that the text after the bundle key's length be the
        // child key, for example "host" under "proxy", giving "proxy/host".
        for (Map.Entry<String, String> field : generator.appRestrictionsString.entrySet()) {
            String original = generator.mapEscapedKeyToOriginalKey.get(field.getKey());
            String bundleKey = generator.mapRestKeyToBundleKey.get(original);
            saved.put(bundleKey + "/" + original.substring(bundleKey.length()), field.getValue());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("proxy/host", "example.org");
        expected.put("proxy/port", "8080");
        assertEquals(expected, saved);
    }
}
