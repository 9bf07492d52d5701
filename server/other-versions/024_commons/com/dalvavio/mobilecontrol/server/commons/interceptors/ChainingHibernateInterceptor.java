/*
 * Fans each Hibernate session callback out to a fixed, ordered list of interceptors that are built
 * by reflection when the chain is constructed. At construction it also asks the CDI BeanManager,
 * looked up through JNDI, whether the system runs as central backend, and keeps that answer for
 * the life of the object. On every callback cloudFilter decides for each interceptor whether it
 * runs: when that flag is set, interceptors implementing IsCloudEnabled run only if they report
 * true. Callbacks that return a boolean call every interceptor that passes the filter and return
 * true if any of them did, while void callbacks call each one in list order.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.dalvavio.mobilecontrol.server.commons.auditlog.AuditLogHibernateInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;

import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.jboss.logging.Logger;

/**
 * Simple class that takes other hibernate interceptor classes as delegate to react on hibernate db operations.
 */
public class ChainingHibernateInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = 673984032668705340L;

	private static Logger LOGGER = Logger.getLogger(ChainingHibernateInterceptor.class);

    /**
     * This contains boolean if SMC is running as central backend instance.
     * <p>
     *     In this case the {@link SystemProperties#isCentralBackend()} will return true.
     * </p>
     *
     */
	private boolean smcRunningInCloud;

	/**
	 * Evaluated for every interceptor on every callback, so isCloudEnabled is asked again each
	 * time. Outside central-backend mode, and for interceptors that do not implement
	 * IsCloudEnabled, it always passes.
	 */
	private Predicate<Interceptor> cloudFilter = (interceptor) -> {
	    if (interceptor instanceof IsCloudEnabled) {
	        if (smcRunningInCloud) {
                return ((IsCloudEnabled) interceptor).isCloudEnabled();
            }
        }
	    return true;
    };

	/**
	 * Logical OR: once the accumulated result is true it stays true. Example with seed false and
	 * results false, true, false gives false, then true, then true. It cannot stop the stream, so
	 * every filtered interceptor is still called even after one has returned true.
	 */
	private BinaryOperator<Boolean> booleanReducer = (result, value) -> {
		if (result) {
			return result;
		}
		return value;
	};

	/**
	 * List of classes that ChainInterceptor shall control.
	 * <p>
	 * Just add a class that extends org.hibernate.Interceptor and the chaining
	 * will be used for this new interceptor.
	 * </p>
	 */
	private static List<Class<? extends Interceptor>> hibernateInterceptors = Arrays.asList(AuditLogHibernateInterceptor.class,
			NotifyWorkerInterceptor.class);


	private List<Interceptor> interceptorChain = new ArrayList<>();


	/**
	 * On construction all interceptors will be instantiated from the class list
	 */
	public ChainingHibernateInterceptor() {
		// List order is call order for every callback, so the audit-log interceptor runs before
		// NotifyWorkerInterceptor. newInstance needs an accessible no-arg constructor. Only the
		// two caught exceptions are handled: a class that fails with one of them is left out of
		// the chain while the rest still run. Anything thrown by the constructor itself is not
		// caught here.
		for (Class<? extends Interceptor> interceptorClass : hibernateInterceptors) {
			try {
				this.interceptorChain.add(interceptorClass.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				LOGGER.error("Could not instantiate hibernate interceptor", e);
			}
		}
		// Read once here, so later changes to the central-backend property are not seen by this
		// instance.
		this.smcRunningInCloud = isSmcRunningInCloud();
	}

	/**
	 * Resolves the SystemProperties bean by hand through the BeanManager bound in JNDI. Any
	 * failure along the way, such as a missing JNDI context or bean, is logged and yields false,
	 * which lets every interceptor run unfiltered.
	 */
	boolean isSmcRunningInCloud() {
		try {
			InitialContext initialContext = new InitialContext();
			BeanManager beanManager = (BeanManager) initialContext.lookup("java:comp/BeanManager");
			Set<Bean<?>> beans = beanManager.getBeans(SystemProperties.class);
			Bean<?> bean = beanManager.resolve(beans);
			CreationalContext<?> creationalContext = beanManager.createCreationalContext(bean);
			SystemProperties systemProperties = (SystemProperties) beanManager.getReference(bean, SystemProperties.class, creationalContext);

			return systemProperties.isCentralBackend();
		} catch (Exception e) {
			LOGGER.error("Could not lookup system properties", e);
		}
		return false;
	}

	/**
	 * Hibernate reads true from onLoad, onSave or onFlushDirty as "state was modified", so the
	 * chain reports a change if any interceptor made one. If no interceptor is left after
	 * filtering, the seed false is returned.
	 */
	public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		return
				this.interceptorChain.stream()
						.filter(cloudFilter)
						.map(i -> i.onLoad(entity, id, state, propertyNames, types))
						.reduce(false, booleanReducer);
	}

	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
		return
				this.interceptorChain.stream()
						.filter(cloudFilter)
						.map(i -> i.onFlushDirty(entity, id, currentState, previousState, propertyNames, types))
						.reduce(false, booleanReducer);
	}

	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		return
				this.interceptorChain.stream()
						.filter(cloudFilter)
						.map(i -> i.onSave(entity, id, state, propertyNames, types))
						.reduce(false, booleanReducer);
	}

	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.onDelete(entity, id, state, propertyNames, types));
	}

	public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.onCollectionRecreate(collection, key));
	}

	public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.onCollectionRemove(collection, key));
	}

	public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.onCollectionUpdate(collection, key));
	}

	public void preFlush(Iterator entities) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.preFlush(entities));
	}

	public void postFlush(Iterator entities) throws CallbackException {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.postFlush(entities));
	}

	public void afterTransactionBegin(Transaction tx) {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.afterTransactionBegin(tx));
	}

	public void beforeTransactionCompletion(Transaction tx) {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.beforeTransactionCompletion(tx));
	}

	public void afterTransactionCompletion(Transaction tx) {
		this.interceptorChain.stream()
				.filter(cloudFilter)
				.forEach(i -> i.afterTransactionCompletion(tx));
	}

	/**
	 * Interface to implement in Interceptor to control them in cloud environment
	 * <p>
	 *     If this interface is implemented this interceptor will be executed depending on boolean result
	 *     of {@link IsCloudEnabled#isCloudEnabled()}
	 * </p>
	 */
	@FunctionalInterface
	public interface IsCloudEnabled {
		boolean isCloudEnabled();
	}
}
