/*
 * Connects Windows desktop profiles to the shared profile search of AbstractProfileList by
 * returning the entity class, the managed object type and the name of the per-customer select
 * query. The bean is stateless and its transaction attribute is NOT_SUPPORTED, so its searches run
 * outside any caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileList;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Stateless gateway for search operations on {@link WindowsDesktopProfile}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class WindowsDesktopProfileList extends AbstractProfileList<WindowsDesktopProfile> implements Serializable {

    private static final long serialVersionUID = -2129675509837166841L;

    @Override
    protected Class<WindowsDesktopProfile> getProfileClass() {
        return WindowsDesktopProfile.class;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        // Must match the type that the WindowsDesktopProfile constructor sets on every instance.
        return ManagedObjectType.windesktopProfile;
    }

    @Override
    protected String getSelectAllForCustomerQuery() {
        // This query takes the customer id as param1 and returns its results ordered by name.
        return WindowsDesktopProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }
}
