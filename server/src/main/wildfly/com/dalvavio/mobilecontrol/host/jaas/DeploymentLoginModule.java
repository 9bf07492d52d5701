package com.dalvavio.mobilecontrol.host.jaas;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.PolicyContextHandler;

import org.wildfly.security.auth.server.SecurityDomain;
import org.wildfly.security.auth.server.SecurityIdentity;

/**
 * Host glue for WildFly 26 (a static module that bin/server builds; not part of the program). Elytron's jaas-realm
 * loads its login modules from a static module, so it cannot load the login modules that the EAR holds. This one
 * stands in the realm's JAAS entry: it takes the EAR's class loader from the EJB named by the option "lookup" and hands
 * every call on to the EAR's login module named by the option "delegate". Elytron's identities keep none of the JAAS
 * subject's principals, so it answers PolicyContext "javax.security.auth.Subject.container", which the code reads, with
 * the subject of the current identity's last login.
 */
public class DeploymentLoginModule implements LoginModule {

    private static final String SUBJECT_KEY = "javax.security.auth.Subject.container";

    private static final Map<String, Subject> SUBJECTS = new ConcurrentHashMap<>();

    static {
        try {
            PolicyContext.registerHandler(SUBJECT_KEY, new PolicyContextHandler() {
                @Override
                public Object getContext(String key, Object data) {
                    SecurityDomain domain = SecurityDomain.getCurrent();
                    SecurityIdentity identity = domain == null ? null : domain.getCurrentSecurityIdentity();
                    return identity == null ? null : SUBJECTS.get(identity.getPrincipal().getName());
                }

                @Override
                public boolean supports(String key) {
                    return SUBJECT_KEY.equals(key);
                }

                @Override
                public String[] getKeys() {
                    return new String[] { SUBJECT_KEY };
                }
            }, true);
        } catch (PolicyContextException e) {
            throw new IllegalStateException(e);
        }
    }

    private LoginModule delegate;
    private LoginException failure;
    private Subject subject;
    private String name;

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        CallbackHandler naming = callbacks -> {
            handler.handle(callbacks);
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    name = ((NameCallback) callback).getName();
                }
            }
        };
        try {
            ClassLoader loader = new InitialContext().lookup((String) options.get("lookup")).getClass().getClassLoader();
            delegate = (LoginModule) Class.forName((String) options.get("delegate"), true, loader)
                    .getDeclaredConstructor().newInstance();
            delegate.initialize(subject, naming, sharedState, options);
        } catch (Exception e) {
            failure = new LoginException("could not load the login module " + options.get("delegate") + ": " + e);
        }
    }

    @Override
    public boolean login() throws LoginException {
        if (failure != null) {
            throw failure;
        }
        return delegate.login();
    }

    @Override
    public boolean commit() throws LoginException {
        boolean committed = delegate.commit();
        if (committed && name != null) {
            // a copy: the realm logs the login context out once it has verified the password, which empties the subject
            SUBJECTS.put(name, new Subject(true, new HashSet<>(subject.getPrincipals()), Collections.emptySet(), Collections.emptySet()));
        }
        return committed;
    }

    @Override
    public boolean abort() throws LoginException {
        return delegate == null || delegate.abort();
    }

    @Override
    public boolean logout() throws LoginException {
        return delegate == null || delegate.logout();
    }
}
