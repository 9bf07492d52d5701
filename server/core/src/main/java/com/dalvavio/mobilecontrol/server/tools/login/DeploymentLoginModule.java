package com.dalvavio.mobilecontrol.server.tools.login;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Runs a login module of the deployment under WildFly 26's Elytron jaas-realm, which loads login modules only from a
 * server module. This class alone is that module (bin/server installs it); it loads the login module named by the
 * option "delegate" with the class loader of the deployment's bean named by the option "lookup" (a JNDI name) and
 * hands every call on to it, with that class loader as the thread's context class loader.
 */
public class DeploymentLoginModule implements LoginModule {

	private LoginModule delegate;
	private ClassLoader loader;
	private Exception failure;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		try {
			loader = new InitialContext().lookup((String) options.get("lookup")).getClass().getClassLoader();
			delegate = (LoginModule) Class.forName((String) options.get("delegate"), true, loader)
					.getDeclaredConstructor().newInstance();
			call(() -> {
				delegate.initialize(subject, callbackHandler, sharedState, options);
				return null;
			});
		} catch (Exception e) {
			failure = e;
		}
	}

	@Override
	public boolean login() throws LoginException {
		if (failure != null) {
			throw (LoginException) new LoginException("could not load the login module: " + failure).initCause(failure);
		}
		return call(delegate::login);
	}

	@Override
	public boolean commit() throws LoginException {
		return call(delegate::commit);
	}

	@Override
	public boolean abort() throws LoginException {
		return delegate == null || call(delegate::abort);
	}

	@Override
	public boolean logout() throws LoginException {
		return delegate == null || call(delegate::logout);
	}

	private <T> T call(Callable<T> action) throws LoginException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return action.call();
		} catch (LoginException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw (LoginException) new LoginException(e.toString()).initCause(e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
