/*
 * Adapts the generic profile list to Android profiles by overriding three hooks: the entity class,
 * the managed object type and the named query that selects one customer's profiles. These three
 * overrides are its only Android-specific code. As a stateless bean it runs with transactions not
 * supported, and every call passes through the debug and gateway exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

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
 * Stateless gateway for search operations on {@link AndroidProfile}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class AndroidProfileList extends AbstractProfileList<AndroidProfile> implements Serializable {

    private static final long serialVersionUID = 3618850128093358722L;

    @Override
    protected Class<AndroidProfile> getProfileClass() {
        return AndroidProfile.class;
    }

    // Must agree with getProfileClass: androidProfile for AndroidProfile.
    @Override
    protected ManagedObjectType getManagedObjectType() {
        return ManagedObjectType.androidProfile;
    }

    // Returns the name of a named query that AndroidProfile declares, not the query text.
    @Override
    protected String getSelectAllForCustomerQuery() {
        return AndroidProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }
}
