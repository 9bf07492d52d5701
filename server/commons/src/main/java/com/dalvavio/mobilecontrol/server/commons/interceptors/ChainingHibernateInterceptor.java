/*
 * Combines a fixed list of Hibernate interceptors into one, so a session can be given a single
 * interceptor. The constructor builds the chain from the class list. It also reads once, from a
 * CDI-managed SystemProperties bean, whether the server is the central backend. Each callback
 * streams the chain in list order, drops members that the cloud filter rejects and forwards the
 * call to the rest. Callbacks that return a boolean answer true when any forwarded member returned
 * true. Failures while building the chain or reading the properties are logged, not thrown.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogHibernateInterceptor;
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

public class ChainingHibernateInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 673984032668705340L;

    private static Logger LOGGER = Logger.getLogger(ChainingHibernateInterceptor.class);

    /**
     * Optional interface for chain members: a member that implements it and answers false is
     * skipped on every callback while the server runs as the central backend.
     */
    @FunctionalInterface
    public interface IsCloudEnabled {
        boolean isCloudEnabled();
    }

    /**
     * Set once in the constructor; it stays false if the properties lookup fails, so in that case
     * no member is skipped.
     */
    private boolean smcRunningInCloud;

    /**
     * Keeps a member unless all three hold: it implements IsCloudEnabled, the server is the
     * central backend, and its isCloudEnabled() returns false.
     */
    private Predicate<Interceptor> cloudFilter = (interceptor) -> {

        if ((interceptor instanceof IsCloudEnabled) && smcRunningInCloud){
            IsCloudEnabled isCloudEnabled = (IsCloudEnabled) interceptor;
            if (!isCloudEnabled.isCloudEnabled()){
                return false;
            }
        }
        return true;
    };

    /**
     * Logical OR of the members' answers, seeded with false by reduce. For example, answers false,
     * true, false give true, and an empty chain gives false. Reduce consumes every mapped element,
     * so each kept member's callback still runs after one has answered true.
     */
    private BinaryOperator<Boolean> booleanReducer = (result, value) -> {
        if (result) {
            return result;
        } else {
            return value;
        }
    };

    /**
     * Chain members in call order; each is created reflectively through newInstance, so each needs
     * an accessible no-argument constructor.
     */
    private static List<Class<? extends Interceptor>> hibernateInterceptors =
            Arrays.asList(AuditLogHibernateInterceptor.class, NotifyWorkerInterceptor.class);

    /**
     * Each chain instance creates its own member instances, so any state a member collects belongs
     * to this chain.
     */
    private List<Interceptor> interceptorChain = new ArrayList<>();

    public ChainingHibernateInterceptor(){

        for (Class<? extends Interceptor> interceptorClass : hibernateInterceptors){
            try {
                // A class that cannot be instantiated is logged and left out; the remaining
                // members still form the chain.
                interceptorChain.add(interceptorClass.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                LOGGER.error("Could not instantiate hibernate interceptor", e);
            }
        }

        try {
            InitialContext initialContext = new InitialContext();
            // The bean is not injected here; it is fetched through the BeanManager bound in JNDI
            // and resolved to one bean, and any failure on the way lands in the catch below.
            BeanManager beanManager = (BeanManager) initialContext.lookup("java:comp/BeanManager");

            Set<Bean<?>> beans = beanManager.getBeans(SystemProperties.class);
            Bean<?> bean = beanManager.resolve(beans);
            CreationalContext<?> creationalContext = beanManager.createCreationalContext(bean);
            SystemProperties systemProperties = (SystemProperties) beanManager.getReference(bean, SystemProperties.class,
                    creationalContext);

            smcRunningInCloud = systemProperties.isCentralBackend();

        } catch (Exception e) {
            LOGGER.error("Could not lookup system properties", e);
        }
    }

    @Override
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        // A true result tells Hibernate the state array was changed; the chain reports true when
        // at least one kept member changed it.
        return interceptorChain.stream().filter(cloudFilter).map(
                i -> i.onLoad(entity, id, state, propertyNames, types)
        ).reduce(false, booleanReducer);
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) throws CallbackException {
        return interceptorChain.stream().filter(cloudFilter).map(
                i -> i.onFlushDirty(entity, id, currentState, previousState, propertyNames, types)
        ).reduce(false, booleanReducer);
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        return interceptorChain.stream().filter(cloudFilter).map(
                i -> i.onSave(entity, id, state, propertyNames, types)
        ).reduce(false, booleanReducer);
    }

    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        // Void callbacks are forwarded to each kept member in chain order, with no result to
        // combine.
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.onDelete(entity, id, state, propertyNames, types)
        );
    }

    @Override
    public void onCollectionRecreate(Object collection, Serializable key) throws CallbackException {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.onCollectionRecreate(collection, key)
        );
    }

    @Override
    public void onCollectionRemove(Object collection, Serializable key) throws CallbackException {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.onCollectionRemove(collection, key)
        );
    }

    @Override
    public void onCollectionUpdate(Object collection, Serializable key) throws CallbackException {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.onCollectionUpdate(collection, key)
        );
    }

    @Override
    public void preFlush(Iterator entities) throws CallbackException {
        // Every kept member receives the same Iterator object.
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.preFlush(entities)
        );
    }

    @Override
    public void postFlush(Iterator entities) throws CallbackException {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.postFlush(entities)
        );
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.afterTransactionBegin(tx)
        );
    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.beforeTransactionCompletion(tx)
        );
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        interceptorChain.stream().filter(cloudFilter).forEach(
                i -> i.afterTransactionCompletion(tx)
        );
    }
}
