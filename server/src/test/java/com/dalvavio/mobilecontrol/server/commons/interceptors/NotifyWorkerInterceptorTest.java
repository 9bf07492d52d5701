/*
 * Tests how NotifyWorkerInterceptor defers transition messages. onSave of a Transition holds it,
 * and afterTransactionCompletion sends it through Messaging only when the registry reports a
 * commit. A rolled-back transition is dropped, not carried into the next transaction. The
 * interceptor finds its BeanManager and TransactionSynchronizationRegistry through JNDI. Each test
 * therefore points the initial context factory property at Naming, whose static mock context
 * answers both lookups. The BeanManager mock resolves Messaging to a mock that is then verified.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.messaging.TransitionMessage;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.Hashtable;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.Status;
import javax.transaction.TransactionSynchronizationRegistry;

import org.junit.After;
import org.junit.Test;

public class NotifyWorkerInterceptorTest {

    /** The container's naming context: the interceptor looks its beans up there. */
    public static class Naming implements InitialContextFactory {
        /**
         * Static because JNDI creates this factory from its class name, so the test cannot hand it
         * an instance. Each test assigns a new mock before setting the property.
         */
        static Context context;

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return context;
        }
    }

    @After
    public void forgetNaming() {
        // Clearing the property after each test keeps later tests in the same JVM from getting the
        // mocked context.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    @Test
    public void aNewTransitionIsSentAfterACommitThatHibernateReportsWithoutTransaction() throws Exception {
        Messaging messaging = mock(Messaging.class);
        BeanManager beanManager = mock(BeanManager.class);
        Bean<?> bean = mock(Bean.class);
        // doReturn sidesteps the generic type mismatch that when(...).thenReturn hits with a
        // Bean<?> return type.
        doReturn(bean).when(beanManager).resolve(any());
        when(beanManager.getReference(eq(bean), eq(Messaging.class), any())).thenReturn(messaging);
        TransactionSynchronizationRegistry registry = mock(TransactionSynchronizationRegistry.class);
        // The interceptor reads the committed status from the registry, since Hibernate passes it
        // no transaction.
        when(registry.getTransactionStatus()).thenReturn(Status.STATUS_COMMITTED);
        Naming.context = mock(Context.class);
        when(Naming.context.lookup("java:comp/BeanManager")).thenReturn(beanManager);
        when(Naming.context.lookup("java:comp/TransactionSynchronizationRegistry")).thenReturn(registry);
        // The property is set last, once the static context is fully stubbed.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());

        NotifyWorkerInterceptor interceptor = new NotifyWorkerInterceptor();
        interceptor.onSave(new Transition(), null, null, null, null);
        // under JTA Hibernate hands the interceptor no transaction
        interceptor.afterTransactionCompletion(null);

        // Exactly one TransitionMessage must have gone out.
        verify(messaging).sendTransitionMessage(any(TransitionMessage.class));
    }

    @Test
    public void aTransitionOfARolledBackTransactionIsNotSentAfterTheNextCommit() throws Exception {
        Messaging messaging = mock(Messaging.class);
        BeanManager beanManager = mock(BeanManager.class);
        Bean<?> bean = mock(Bean.class);
        doReturn(bean).when(beanManager).resolve(any());
        when(beanManager.getReference(eq(bean), eq(Messaging.class), any())).thenReturn(messaging);
        TransactionSynchronizationRegistry registry = mock(TransactionSynchronizationRegistry.class);
        // Successive status reads return rolled back, then committed, one for each of the two
        // completion calls below.
        when(registry.getTransactionStatus()).thenReturn(Status.STATUS_ROLLEDBACK, Status.STATUS_COMMITTED);
        Naming.context = mock(Context.class);
        when(Naming.context.lookup("java:comp/BeanManager")).thenReturn(beanManager);
        when(Naming.context.lookup("java:comp/TransactionSynchronizationRegistry")).thenReturn(registry);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());

        NotifyWorkerInterceptor interceptor = new NotifyWorkerInterceptor();
        interceptor.onSave(new Transition(), null, null, null, null);
        // The first completion sees the rollback and must drop the pending transition.
        interceptor.afterTransactionCompletion(null);
        // the next transaction of the same session commits
        interceptor.afterTransactionCompletion(null);

        // Nothing is sent even after the commit, so the rolled-back transition was not kept.
        verify(messaging, never()).sendTransitionMessage(any(TransitionMessage.class));
    }
}
