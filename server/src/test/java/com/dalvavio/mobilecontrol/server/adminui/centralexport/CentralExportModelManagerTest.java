/*
 * Drives the central export page bean against mocked services and a mocked FacesContext installed
 * as the thread's current instance. setUp stubs the session map, the view root lookup of the pwd1
 * field, the export right, customer 7 and an export tree with one child. confirmDialog then
 * injects the bean reflectively and runs init, onExport and both password setters in that order.
 * Each test calls onConfirmExport and checks the outcome, whether sendExportMessage ran, the
 * dialog flag or the session messages; tearDown clears the current instance so no later test sees
 * these mocks.
 */
package com.dalvavio.mobilecontrol.server.adminui.centralexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/** The central export page: a confirmed password sends the tree with its derived key and salt; weak passwords and send errors. */
public class CentralExportModelManagerTest {

    /**
     * Outcome expected both after a sent export and after a failed send: a redirect back to the
     * export page.
     */
    private static final String PAGE = "/content/centralexport/centralexport.xhtml?faces-redirect=true";

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * Gets the JDK logger of that name and sets an empty bundle on it; the static list keeps each
     * configured logger referenced while the class is loaded.
     */
    private static java.util.logging.Logger jsfLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            // Logger.setResourceBundle rejects a bundle with no base name, or one whose base name
            // differs from a bundle name the logger already has, so this reports the JSF bundle's
            // name.
            @Override
            public String getBaseBundleName() {
                return "javax.faces.LogStrings";
            }
        });
        return logger;
    }

    /**
     * Abstract and never constructed: subclassing only opens the protected static
     * FacesContext.setCurrentInstance to the test.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            // The current instance is held per thread, so FacesContext.getCurrentInstance in the
            // bean returns what is set here on the same thread.
            setCurrentInstance(context);
        }
    }

    private final CentralExportService exportService = mock(CentralExportService.class);
    private final CentralExportImportSecurityContext securityContext = mock(CentralExportImportSecurityContext.class);
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final CustomerService customerService = mock(CustomerService.class);
    private final FacesContext faces = mock(FacesContext.class);
    private final UIViewRoot root = mock(UIViewRoot.class);
    private final UIInput pwd1 = mock(UIInput.class);
    /**
     * A real map, so the messages the bean stores in the session can be read back by the
     * failed-send test.
     */
    private final Map<String, Object> sessionMap = new HashMap<>();
    /**
     * A real root node, so getRoot can be checked by identity against what getExportTreeModel
     * returned.
     */
    private final TreeNode tree = new DefaultTreeNode("root", null);

    @Before
    public void setUp() throws Exception {
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(sessionMap);
        // The password field is reachable only through root, and root only where a test stubs
        // getViewRoot to return it.
        when(root.findComponent("centralExportForm:pwd1")).thenReturn(pwd1);
        CurrentFacesContext.set(faces);
        when(securityContext.hasExportRight()).thenReturn(true);
        when(sessionInformation.getCurrentCustomerId()).thenReturn(7L);
        when(customerService.get(anyLong(), any())).thenReturn(new Customer());
        // The parent argument adds this node to tree's children, so the tree handed over is not a
        // bare root.
        new DefaultTreeNode("default", "device groups", tree);
        when(exportService.getExportTreeModel()).thenReturn(tree);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aConfirmedPasswordSendsTheTreeWithItsDerivedKeyAndSaltAndClosesTheDialog() throws Exception {
        // the export is sent with a fresh salt and the PBKDF2 key of the password, then the dialog closes
        byte[][] sent = new byte[2][];
        // Keeps copies of the key (argument 1) and the salt (argument 2), so the assertions see
        // the bytes as they were at the call, whatever the caller later does with its arrays.
        doAnswer(call -> {
            sent[0] = ((byte[]) call.getArgument(1)).clone();
            sent[1] = ((byte[]) call.getArgument(2)).clone();
            return null;
        }).when(exportService).sendExportMessage(any(), any(), any());
        CentralExportModelManager page = confirmDialog("Export2024");

        assertEquals(PAGE, page.onConfirmExport());
        verify(exportService).sendExportMessage(any(), any(), any());
        assertFalse(page.isShowExportDialog());
        assertSame(tree, page.getRoot());
        // The salt must be 32 bytes and filled with generated bytes, not left as an unfilled array
        // of that length.
        assertEquals(32, sent[1].length);
        assertFalse(Arrays.equals(new byte[32], sent[1]));
        // Rebuilds the key the bean must send: PBKDF2 with HMAC-SHA256 over the password and the
        // sent salt, 100000 iterations, 256 bits, which is 32 bytes; a different count or length
        // in the bean makes the arrays differ.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("Export2024".toCharArray(), sent[1], 100000, 256)).getEncoded();
        assertArrayEquals(expected, sent[0]);
    }

    @Test
    public void aWeakPasswordIsRefusedAtItsFieldAndNothingIsSent() throws Exception {
        // rule: the export password needs 8 characters with a digit and a letter; the page stays with the error at pwd1
        CentralExportModelManager page = confirmDialog("export-now");
        // the bundle is not on the test classpath: no view root for the text, then the view root for the field
        when(faces.getViewRoot()).thenReturn(null, root, null);

        // An empty outcome keeps the current view; "export-now" has ten characters and letters but
        // no digit, and Mockito repeats the last stubbed null for every getViewRoot call after the
        // third.
        assertEquals("", page.onConfirmExport());
        verify(pwd1).setValid(false);
        verify(exportService, never()).sendExportMessage(any(), any(), any());
        assertTrue(page.isShowExportDialog());
    }

    @Test
    public void aFailedSendGivesTheGeneralError() throws Exception {
        // error path: the message can't be sent, the user gets the general error and the page again
        doThrow(new MessagingException("queue down")).when(exportService).sendExportMessage(any(), any(), any());
        CentralExportModelManager page = confirmDialog("Export2024");

        assertEquals(PAGE, page.onConfirmExport());
        // The error key is read from the map the bean keeps under GLOBAL_MESSAGE_LISTENER in the
        // real session map; a failed send still returns the page redirect, unlike a refused
        // password.
        assertTrue(((Map<?, ?>) sessionMap.get("GLOBAL_MESSAGE_LISTENER")).containsKey("general_error"));
    }

    private CentralExportModelManager confirmDialog(String password) throws Exception {
        CentralExportModelManager page = new CentralExportModelManager();
        Object[] services = {exportService, securityContext, sessionInformation, customerService};
        for (Field field : CentralExportModelManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                continue;
            }
            Object value = mock(field.getType());
            for (Object service : services) {
                // isInstance also matches a field declared as a supertype; if several services
                // fit, the last one in the array wins.
                if (field.getType().isInstance(service)) {
                    value = service;
                }
            }
            field.setAccessible(true);
            field.set(page, value);
        }
        // init runs first, as after injection, and onExport opens the dialog before the passwords
        // are entered.
        page.init();
        page.onExport();
        page.setPassword(password);
        page.setPasswordConfirm(password);
        return page;
    }
}
