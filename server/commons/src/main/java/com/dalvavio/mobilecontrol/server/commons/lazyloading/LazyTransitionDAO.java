/*
 * Binds the shared lazy-loading query code to Transition, which is both the queried entity and the
 * row type of a page.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * NOT_SUPPORTED suspends any caller transaction, so these queries run without one; both
 * interceptors wrap every business method in the listed order.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class
              })
public class LazyTransitionDAO extends AbstractLazyLoadingDAO<Transition, Transition> {


   @Override
   public Class<Transition> getDaoType() {
      return Transition.class;
   }

}
