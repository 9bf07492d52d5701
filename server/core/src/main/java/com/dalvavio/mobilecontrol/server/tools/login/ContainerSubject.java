package com.dalvavio.mobilecontrol.server.tools.login;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import javax.enterprise.inject.spi.CDI;
import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

/**
 * The container subject of a login, as the code reads it: PolicyContext.getContext("javax.security.auth.Subject.container")
 * gives the subject the login module filled. WildFly 26 (Elytron's jaas-realm) keeps neither that subject nor
 * such a handler, so the login module hands its subject over in commit ({@link #keep(Subject)}), which stores it in
 * the session of the login (a copy), and this handler, registered by the web module (listener in web.xml), returns the one
 * of the current request's session. As the older host did with the group named "Roles", its members become roles:
 * they are added as principals of their own, which the jaas-realm turns into an attribute named after their class.
 */
public class ContainerSubject implements PolicyContextHandler, ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(ContainerSubject.class);

	public static final String KEY = "javax.security.auth.Subject.container";

	private static final String SESSION_ATTRIBUTE = ContainerSubject.class.getName();

	private static final String ROLES_GROUP = "Roles";

	/**
	 * Called by a login module in commit, on the thread of the request that logs in.
	 */
	public static void keep(Subject subject) {
		for (Principal principal : new ArrayList<>(subject.getPrincipals())) {
			if (principal instanceof SMCGroup && ROLES_GROUP.equals(principal.getName())) {
				subject.getPrincipals().addAll(Collections.list(((SMCGroup) principal).members()));
			}
		}
		// a copy: the realm logs the login context out once it has read the subject, which empties it
		currentRequest().getSession().setAttribute(SESSION_ATTRIBUTE, new Subject(false,
				new HashSet<>(subject.getPrincipals()), subject.getPublicCredentials(), subject.getPrivateCredentials()));
	}

	private static HttpServletRequest currentRequest() {
		return CDI.current().select(HttpServletRequest.class).get();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			PolicyContext.registerHandler(KEY, new ContainerSubject(), true);
		} catch (Exception e) {
			LOGGER.error("could not register the container subject handler", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	@Override
	public Object getContext(String key, Object data) {
		HttpSession session = currentRequest().getSession(false);
		return session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
	}

	@Override
	public boolean supports(String key) {
		return KEY.equals(key);
	}

	@Override
	public String[] getKeys() {
		return new String[] { KEY };
	}
}
