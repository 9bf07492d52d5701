/*
 * Binds AbstractProfileList to iOS profiles by answering its three abstract hooks: the entity
 * class, the managed object type and the customer query name. Like AppList, it is a stateless bean
 * with no transaction and the same debug and exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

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
 * Stateless gateway for search operations on {@link IosProfile}s.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class IosProfileList extends AbstractProfileList<IosProfile> implements Serializable {

    private static final long serialVersionUID = -8032712461745893304L;

    @Override
    protected Class<IosProfile> getProfileClass() {
        return IosProfile.class;
    }

    @Override
    protected ManagedObjectType getManagedObjectType() {
        // This must be the iosProfile type that matches the IosProfile class, or searches would
        // mix in other kinds of managed object.
        return ManagedObjectType.iosProfile;
    }

    @Override
    protected String getSelectAllForCustomerQuery() {
        // Uses the IosProfile constant rather than a literal string, so the name follows that
        // class.
        return IosProfile.NQ_SELECT_ALL_FOR_CUSTOMER;
    }
}
