/*
 * Connects Windows phone profiles to the shared profile search of AbstractProfileList by returning
 * the entity class, the managed object type and the name of the per-customer select query. The
 * bean is stateless and its transaction attribute is NOT_SUPPORTED, so its searches run outside
 * any caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile;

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
 * Stateless gateway for search operations on {@link WindowsPhoneProfile}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class WindowsPhoneProfileList extends AbstractProfileList<WindowsPhoneProfile> implements Serializable {

    private static final long serialVersionUID = 4996281430726713645L;

    @Override
    protected Class<WindowsPhoneProfile> getProfileClass() {
        return WindowsPhoneProfile.class;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        // Must match the type that the WindowsPhoneProfile constructor sets on every instance.
        return ManagedObjectType.winphoneProfile;
    }

    @Override
    protected String getSelectAllForCustomerQuery() {
        // This query takes the customer id as param1 and returns its results ordered by name.
        return WindowsPhoneProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }
}
