/*
 * Checks how ContainerSubject keeps an admin login's Subject in the HTTP session and serves it
 * back through PolicyContext under its KEY. setUp installs a CDI provider whose HttpServletRequest
 * is a mock with a mock session, then calls contextInitialized, after which PolicyContext lookups
 * of the key reach ContainerSubject. keep must add the role group's rights to the subject as
 * direct principals and store a separate Subject in the session. Lookups later read that Subject
 * through getSession(false) and yield null when there is no session.
 */
package com.dalvavio.mobilecontrol.server.tools.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminCallerGroup;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminRightPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminRoleGroup;

import java.util.Date;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The subject of an admin login, as the session reads it through PolicyContext once the login context is logged out.
 */
public class ContainerSubjectTest {

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpSession session = mock(HttpSession.class);

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        CDI<Object> cdi = mock(CDI.class);
        Instance<HttpServletRequest> instance = mock(Instance.class);
        when(cdi.select(HttpServletRequest.class)).thenReturn(instance);
        when(instance.get()).thenReturn(request);
        // CDI.current() now answers with this mock, so ContainerSubject reaches the mocked request
        // through CDI.
        CDI.setCDIProvider(() -> cdi);
        when(request.getSession()).thenReturn(session);
        // Must run before any PolicyContext lookup of KEY, and both tests perform one.
        new ContainerSubject().contextInitialized(null);
    }

    @Test
    public void theLoginsSubjectOutlivesTheLogoutAndItsRightsBecomeRoles() throws Exception {
        Subject subject = new Subject();
        SMCAdminCallerGroup caller = new SMCAdminCallerGroup();
        caller.addMember(new SMCPrincipal(7L, "smc[@]admin", 0L, 1L, new Date(), false, "", ""));
        SMCAdminRoleGroup roles = new SMCAdminRoleGroup();
        roles.addMember(new SMCAdminRightPrincipal("admin_ui_right"));
        subject.getPrincipals().add(caller);
        subject.getPrincipals().add(roles);

        ContainerSubject.keep(subject);
        // After keep, the right is a direct principal of the subject, not only a member of the
        // role group.
        assertTrue(subject.getPrincipals().contains(new SMCAdminRightPrincipal("admin_ui_right")));

        ArgumentCaptor<Object> kept = ArgumentCaptor.forClass(Object.class);
        // Captures the single value stored in the session; verify fails if setAttribute ran other
        // than once.
        verify(session).setAttribute(ArgumentCaptor.forClass(String.class).capture(), kept.capture());
        // The original subject's principals are cleared, yet the caller is still found in the
        // stored Subject below, which shows the session holds a separate Subject.
        subject.getPrincipals().clear();
        // The lookup goes through getSession(false), stubbed here to return the session; left
        // unstubbed, it returns null, which is the case of the second test.
        when(request.getSession(false)).thenReturn(session);
        when(session.getAttribute(ContainerSubject.class.getName())).thenReturn(kept.getValue());

        Subject container = (Subject) PolicyContext.getContext(ContainerSubject.KEY);
        assertTrue(container.getPrincipals().contains(caller));
        assertSame(kept.getValue(), container);
    }

    @Test
    public void withoutASessionThereIsNoSubject() throws Exception {
        // getSession(false) is not stubbed here, so the mock returns null and the lookup finds no
        // subject.
        assertNull(PolicyContext.getContext(ContainerSubject.KEY));
    }
}
