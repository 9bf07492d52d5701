package com.dalvavio.mobilecontrol.server.commons.mdmuser.role;

import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

/**
 * Data access object for {@link MdmRole}
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class MdmRoleDAO extends AbstractDAO<MdmRole> {

  /**
   * The MdmRole ID of the administrator
   */
  private static final long MDM_ROLE_ID_ADMINISTRATOR = 1L;

  /**
   * Public no-arg constructor, needed by the EJB container for a stateless bean.
   */
  public MdmRoleDAO() {
  }

  /**
   * Find a MDM role by its unique ID
   *
   * @return the role if found, {@code null} otherwise
   */
  public MdmRole find(final Long id) throws PersistenceOperationException {
    // EntityManager.find returns null when no row exists. It throws IllegalArgumentException for a
    // null id.
    return em.find(MdmRole.class, id);
  }

  /**
   * List all roles of a customer from the database.
   *
   * @param customerId the customer for which to list the roles
   * @return List of the customers roles.
   */
  public List<MdmRole> list(final Long customerId) throws PersistenceOperationException {
    // The parameter name must match the one declared in the named query "selectRoles".
    final TypedQuery<MdmRole> tq = em.createNamedQuery("selectRoles", MdmRole.class);
    tq.setParameter("param1", customerId);
    return tq.getResultList();
  }

  @Override
  protected Class<MdmRole> getType() {
    return MdmRole.class;
  }

  /**
   * Always looks up the fixed id 1, whatever the customer. Returns null if that row is absent.
   */
  public MdmRole findAdminRole() {
    return find(MDM_ROLE_ID_ADMINISTRATOR);
  }
}
