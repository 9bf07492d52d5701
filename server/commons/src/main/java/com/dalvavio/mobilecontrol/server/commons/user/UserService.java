/*
 * Declares the user directory lookups: one user by cloud customer and user id, one by guid within
 * a customer, and paged, sortable text searches; it also turns a directory result into a User for
 * a given customer.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;

import java.util.List;

/**
 * Looks up users in the user directory of a central management.
 */
public interface UserService {

    UserDTO getUserByCloudId(String cloudCustomerId, String cloudUserId)
        throws ExternalServiceIOException, ExternalServicePreconditionException;

    List<UserDTO> searchByString(String searchString, Long customerId, int limit, int offset, String sortField,
        Boolean sortDirection) throws ExternalServiceIOException, ExternalServicePreconditionException;

    /**
     * Unlike the other methods, declares no ExternalServiceIOException, only the precondition
     * exception.
     */
    User getUserByUserDTO(Customer customer, UserDTO userDto) throws ExternalServicePreconditionException;

    UserDTO getUserByGuid(Long customerId, String guid)
        throws ExternalServiceIOException, ExternalServicePreconditionException;

    /**
     * Takes the same arguments as searchByString but returns a UserListDTO instead of a plain
     * list.
     */
    UserListDTO searchByStringGetUserListDTO(String searchString, Long customerId, int limit, int offset,
        String sortField, Boolean sortDirection) throws ExternalServiceIOException, ExternalServicePreconditionException;
}
