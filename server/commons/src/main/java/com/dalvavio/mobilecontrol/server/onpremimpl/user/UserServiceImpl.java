/*
 * Stateless session bean, selected by the BasicUserService qualifier, that implements UserService
 * without reading any argument; every call first passes through DebugMethodCallInterceptor, and no
 * declared ExternalService exception is ever thrown.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.user;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.user.BasicUserService;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserDTO;
import com.dalvavio.mobilecontrol.server.commons.user.UserListDTO;
import com.dalvavio.mobilecontrol.server.commons.user.UserService;

import java.util.List;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

/**
 * This is currently just a dummy implementation; every lookup returns null.
 */
@Stateless
@BasicUserService
@Interceptors(DebugMethodCallInterceptor.class)
public class UserServiceImpl implements UserService
{

    /**
     * Both ids are ignored, so callers cannot tell an unknown user from an unsupported lookup:
     * each yields null.
     */
    @Override
    public UserDTO getUserByCloudId(String cloudCustomerId, String cloudUserId) throws ExternalServiceIOException, ExternalServicePreconditionException
    {
        return null;
    }

    /**
     * On premises there is no cloud user directory, so no user is found for a guid (like getUserByCloudId).
     */
    public UserDTO getUserByGuid(Long customerId, String guid) throws ExternalServiceIOException, ExternalServicePreconditionException
    {
        return null;
    }

    /**
     * The paging and sort arguments are not read; the result is null rather than an empty list, so
     * a caller that iterates it must check for null first.
     */
    @Override
    public List<UserDTO> searchByString(String searchString, Long customerId, int limit, int offset, String sortField, Boolean sortDirection) throws ExternalServiceIOException, ExternalServicePreconditionException
    {
        return null;
    }

    /**
     * No User is built or looked up from the customer and DTO.
     */
    @Override
    public User getUserByUserDTO(Customer customer, UserDTO userDto)
    {
        return null;
    }

    /**
     * Callers get null instead of a list wrapper with zero entries, so reading any contents needs
     * a null check.
     */
    @Override
    public UserListDTO searchByStringGetUserListDTO(String searchString, Long customerId, int limit, int offset, String sortField, Boolean sortDirection) throws ExternalServiceIOException, ExternalServicePreconditionException
    {
        return null;
    }

}
