/*
 * Turns device group REST calls into persistence work for the caller's customer. Each public
 * method first resolves the auth token to login data through the LoginBean cache. It then passes
 * the login data's customer id to DeviceGroupList or DeviceGroupGateway, and to named queries on
 * the EntityManager for compliance criteria sets. Checked failures from those calls become
 * WebApplicationExceptions: a missing object gives 404, persistence, concurrency, uniqueness or
 * failed operations give 409, unexpected query errors give 500 and malformed input gives 400. The
 * class-level NOT_SUPPORTED attribute makes the container suspend any caller transaction and start
 * none for these methods.
 */
package com.dalvavio.mobilecontrol.server.rs.devicegroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupGateway;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupList;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Implementation of business logic for the RESTful web services {@link DeviceGroup}
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSDeviceGroupBean {

	/**
	 * MultiPart String ID for the devicegroup
	 */
	public static final String MULTIPART_FORM_DATA_DEVICEGROUP = "devicegroup";

	@Inject
	private Logger logger;

	/**
	 * Used only for the compliance criteria set queries and the customer lookup in create and
	 * update; device groups themselves go through the gateway.
	 */
	@PersistenceContext
	private EntityManager em;

	/**
	 * Used only by getList; single-group reads, saves and deletes all go through
	 * deviceGroupGateway instead.
	 */
	@Inject
	private DeviceGroupList deviceGroupList;

	@EJB
	private DeviceGroupGateway deviceGroupGateway;

	@Inject
	private LoginBean login;

	@SuppressWarnings("javadoc")
	public RSDeviceGroupBean() {

	}

	@PostConstruct
	private void init() {
		logger.debug("init()");
	}

	@PreDestroy
	private void destroy() {
		logger.debug("destroy()");
		// Runs when the container discards this bean instance, and passes the shutdown on to the
		// gateway so its own teardown happens at the same point.
		deviceGroupGateway.destroy();
	}

	/**
	 * Retrieve all devicegroups
	 *
	 * @param authToken
	 *            (sent in header)
	 * @return list of devicegroups
	 */
	public List<RSDeviceGroupResult> getList(String authToken) {

		// Every public method starts with this lookup; the customer id it yields is passed to each
		// later find, list and query as a scope, and the user name is handed to save and delete.
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devicegroups");

		List<com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup> tmpList;
		// Database and concurrency failures give 409, as in the other methods, so a client can
		// tell them apart from a customer with no groups.
		try {
			tmpList = deviceGroupList.list(loginData.getCustomerId());
		} catch (PersistenceOperationException e) {
			logger.error("a database error occured while retrieving devicegroup list", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (ConcurrentModificationException e) {
			logger.error("a concurrency issue occured while retrieving devicegroup list", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}

		// Sized from the domain list, then each domain group is wrapped one to one in its REST
		// result, keeping order; a customer with no groups gets an empty list, not an error.
		List<RSDeviceGroupResult> result = new ArrayList<RSDeviceGroupResult>(tmpList.size());
		for (com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup devGrp : tmpList) {
			result.add(new RSDeviceGroupResult(devGrp));
		}

		return result;
	}

	/**
	 * Retrieve a devicegroup
	 *
	 * @param id
	 *            devicegroup id
	 * @param authToken
	 *            (sent in header)
	 * @return devicegroup data
	 */
	public RSDeviceGroupResultDetail getDetailed(String authToken, Long id) {

		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get devicegroup with id " + id);

		try {
			// The group is looked up by both its id and the caller's customer id, so the detail
			// returned is bound to that customer; an id matching nothing for that pair maps to
			// 404.
			com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup devGrp = deviceGroupGateway.find(id, loginData.getCustomerId());
			return new RSDeviceGroupResultDetail(devGrp);
		} catch (ObjectNotFoundException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId(), e);
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		} catch (PersistenceOperationException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - database error", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (ConcurrentModificationException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - concurrency issue", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (NonUniqueException e) {
			logger.error(
					"could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - conflicting multiple results",
					e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}
	}

	/**
	 * Creates new devicegroup
	 *
	 * @param authToken
	 *            (sent in header)
	 * @param deviceGroup
	 *            devicegroup object
	 * @return devicegroup data
	 */
	public RSDeviceGroupResultDetail createDeviceGroup(String authToken, RSDeviceGroup deviceGroup) {

		// On create, the name and both criteria set ids are required. Description and the auto
		// enrollment flag are optional and get defaults below.
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " create new devicegroup");

		// preconditions
		if (deviceGroup.getName() == null || deviceGroup.getName().isEmpty()) {
			logger.error("given devicegroup has no name");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		// An empty name was already rejected like a null one. Unlike update, create treats a
		// missing set id as a bad request rather than as "leave unchanged".
		if (deviceGroup.getCorporateComplianceCriteriaSetId() == null) {
			logger.error("given devicegroup has no corporateComplianceCriteriaSetId");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		if (deviceGroup.getEmployeeComplianceCriteriaSetId() == null) {
			logger.error("given devicegroup has no employeeComplianceCriteriaSetId");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		ComplianceCriteriaSet ccs = null;
		try {
			// The named query takes the set id as param1 and the customer id as param2.
			// getSingleResult throws NoResultException when nothing matches, giving 404. Any other
			// exception, including one for several matches, falls to the generic catch and gives
			// 500.
			TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.get", ComplianceCriteriaSet.class);

			tq.setParameter("param1", deviceGroup.getCorporateComplianceCriteriaSetId());
			tq.setParameter("param2", loginData.getCustomerId());

			ccs = tq.getSingleResult();
		} catch (NoResultException e) {
			logger.error("could not find customer with id " + loginData.getCustomerId(), e);
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		} catch (Exception e) {
			logger.error("could not find customer with id " + loginData.getCustomerId() + " - database error", e);
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}

		ComplianceCriteriaSet ecs = null;
		// Equal ids reuse the corporate set instead of querying again. For example, corporate 7
		// and employee 7 run one query, and both fields of the new group point to the same entity
		// instance.
		if (deviceGroup.getCorporateComplianceCriteriaSetId().equals(deviceGroup.getEmployeeComplianceCriteriaSetId())) {
			ecs = ccs;
		} else {
			try {
				TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.get", ComplianceCriteriaSet.class);

				tq.setParameter("param1", deviceGroup.getEmployeeComplianceCriteriaSetId());
				tq.setParameter("param2", loginData.getCustomerId());

				ecs = tq.getSingleResult();
			} catch (NoResultException e) {
				logger.error("could not find ComplianceCriteriaSet with id " + deviceGroup.getEmployeeComplianceCriteriaSetId(), e);
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			} catch (Exception e) {
				logger.error("could not find ComplianceCriteriaSet with id " + deviceGroup.getEmployeeComplianceCriteriaSetId() + " - database error", e);
				throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
			}
		}

		Customer customer = null;
		try {
			// em.find returns null rather than throwing for an unknown id, so absence is checked
			// by hand here.
			customer = em.find(Customer.class, loginData.getCustomerId());
			if (customer == null) {
				logger.error("could not find customer with id " + loginData.getCustomerId());
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		} catch (WebApplicationException e) {
			// The 404 thrown just above would otherwise be caught by the generic catch below and
			// turned into a 500. Rethrowing it first keeps the 404.
			throw e;
		} catch (Exception e) {
			logger.error("could not find customer with id " + loginData.getCustomerId() + " - database error", e);
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}

		// The entity is built only after all lookups succeed, so a 400 or 404 above never leaves a
		// half-filled group behind.
		com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup devGrp = new com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup();
		devGrp.setName(deviceGroup.getName());
		devGrp.setCustomer(customer);
		devGrp.setCorporateComplianceCriteriaSet(ccs);
		devGrp.setEmployeeComplianceCriteriaSet(ecs);

		// only set description if it is not empty
		if (deviceGroup.getDescription() != null && !deviceGroup.getDescription().isEmpty()) {
			// A null or empty description is treated alike and leaves the entity's description
			// unset.
			devGrp.setDescription(deviceGroup.getDescription());
		}
		// if no auto enrollment enabled field is given set default value
		if (deviceGroup.getAutoEnrollmentEnabled() == null) {
			// A request that omits the flag creates the group with auto enrollment off.
			devGrp.setAutoEnrollmentEnabled(false);
		} else {
			devGrp.setAutoEnrollmentEnabled(deviceGroup.getAutoEnrollmentEnabled());
		}

		try {
			// The caller's user name goes along with the save. Every checked failure here,
			// including a duplicate name (NonUniqueException), is reported as 409.
			deviceGroupGateway.save(devGrp, loginData.getUserName());
		} catch (ConcurrentModificationException e) {
			logger.error("could not save devicegroup", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (NonUniqueException e) {
			logger.error("could not save devicegroup, a devicegroup with this name already exists", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (PersistenceOperationException e) {
			logger.error("could not persist devicegroup", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}

		// The response is built from the entity after save returns, so it reflects whatever state
		// save left on devGrp.
		return new RSDeviceGroupResultDetail(devGrp);
	}

	/**
	 * Deletes devicegroup
	 *
	 * @param authToken
	 *            (sent in header)
	 * @param id
	 *            devicegroup id
	 */
	public void deleteDeviceGroup(String authToken, Long id) {
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " delete devicegroup with id " + id);

		try {
			// find runs before delete, so an unknown id or one belonging to another customer fails
			// with 404 before delete is attempted. OperationFailedException can only come from
			// delete, and gives 409.
			deviceGroupGateway.delete(deviceGroupGateway.find(id, loginData.getCustomerId()), loginData.getUserName());
			return;
		} catch (ObjectNotFoundException e) {
			logger.error("could not delete devicegroup with id " + id, e);
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		} catch (PersistenceOperationException e) {
			logger.error("could not delete devicegroup with id " + id + " - database error", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (ConcurrentModificationException e) {
			logger.error("could not delete devicegroup with id " + id + " - concurrency issue", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (NonUniqueException e) {
			logger.error("could not delete devicegroup with id " + id + " - conflicting multiple results", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (OperationFailedException e) {
			logger.error("could not delete devicegroup with id " + id + " - group has devices", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}
	}

	/**
	 * Updates devicegroup
	 *
	 * @param authToken
	 *            (sent in header)
	 * @param id
	 *            devicegroup id
	 * @param deviceGroup
	 *            devicegroup object
	 */
	public void updateDeviceGroup(String authToken, Long id, RSDeviceGroup deviceGroup) {
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " update devicegroup with id " + id);

		com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup devGrp = null;
		try {
			// Update is partial: it loads the stored group, and below only non-null request fields
			// overwrite it.
			devGrp = deviceGroupGateway.find(id, loginData.getCustomerId());
		} catch (ObjectNotFoundException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId(), e);
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		} catch (PersistenceOperationException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - database error", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (ConcurrentModificationException e) {
			logger.error("could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - concurrency issue", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (NonUniqueException e) {
			logger.error(
					"could not find devicegroup with id " + id + ", and customer id " + loginData.getCustomerId() + " - conflicting multiple results",
					e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}

		// A null or empty name leaves the stored name unchanged, so an update cannot clear the
		// name.
		if (deviceGroup.getName() != null && !deviceGroup.getName().isEmpty()) {
			devGrp.setName(deviceGroup.getName());
		}

		// A null corporate id keeps the current set; otherwise the new set must belong to the
		// caller's customer, or the update fails with 404 before anything is saved.
		if (deviceGroup.getCorporateComplianceCriteriaSetId() != null) {
			ComplianceCriteriaSet ccs = null;
			try {
				TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.get", ComplianceCriteriaSet.class);

				tq.setParameter("param1", deviceGroup.getCorporateComplianceCriteriaSetId());
				tq.setParameter("param2", loginData.getCustomerId());

				ccs = tq.getSingleResult();
			} catch (NoResultException e) {
				logger.error("could not find customer with id " + loginData.getCustomerId(), e);
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			} catch (Exception e) {
				logger.error("could not find customer with id " + loginData.getCustomerId() + " - database error", e);
				throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
			}
			devGrp.setCorporateComplianceCriteriaSet(ccs);
		}

		if (deviceGroup.getEmployeeComplianceCriteriaSetId() != null) {
			ComplianceCriteriaSet ecs = null;
			// When both ids are equal and non-null, the corporate block above has just set that
			// same set on devGrp, so it is copied across without a second query. For example,
			// corporate 5 and employee 5 give one query. If the corporate id is null, equals is
			// false and the employee set is queried on its own.
			if (deviceGroup.getEmployeeComplianceCriteriaSetId().equals(deviceGroup.getCorporateComplianceCriteriaSetId())) {
				devGrp.setEmployeeComplianceCriteriaSet(devGrp.getCorporateComplianceCriteriaSet());
			} else {
				try {
					TypedQuery<ComplianceCriteriaSet> tq = em.createNamedQuery("ComplianceCriteriaSet.get", ComplianceCriteriaSet.class);

					tq.setParameter("param1", deviceGroup.getEmployeeComplianceCriteriaSetId());
					tq.setParameter("param2", loginData.getCustomerId());

					ecs = tq.getSingleResult();
				} catch (NoResultException e) {
					logger.error("could not find customer with id " + loginData.getCustomerId(), e);
					throw new WebApplicationException(Response.Status.NOT_FOUND);
				} catch (Exception e) {
					logger.error("could not find customer with id " + loginData.getCustomerId() + " - database error", e);
					throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
				}
				devGrp.setEmployeeComplianceCriteriaSet(ecs);
			}
		}

		// An empty description is ignored like a null one, so update cannot clear an existing
		// description.
		if (deviceGroup.getDescription() != null && !deviceGroup.getDescription().isEmpty()) {
			devGrp.setDescription(deviceGroup.getDescription());
		}

		// Only a non-null flag changes the stored value; omitting it keeps the group's current
		// auto enrollment setting.
		if (deviceGroup.getAutoEnrollmentEnabled() != null) {
			devGrp.setAutoEnrollmentEnabled(deviceGroup.getAutoEnrollmentEnabled());
		}

		try {
			// Save failures map to 409 exactly as in createDeviceGroup, including the duplicate
			// name case.
			deviceGroupGateway.save(devGrp, loginData.getUserName());
		} catch (ConcurrentModificationException e) {
			logger.error("could not save devicegroup", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (NonUniqueException e) {
			logger.error("could not save devicegroup, a devicegroup with this name already exists", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		} catch (PersistenceOperationException e) {
			logger.error("could not persist devicegroup", e);
			throw new WebApplicationException(Response.Status.CONFLICT);
		}
	}

	/**
	 * Extracts the RSDeviceGroup object from multipart form data
	 *
	 * @param input
	 *            multipartform data containing data json stream with id 'devicegroup'
	 * @return {@link RSDeviceGroup} object
	 */
	public RSDeviceGroup getDeviceGroupFromMultiPartForm(MultipartFormDataInput input) {
		// Form parts are keyed by their part name, so the device group JSON must arrive under the
		// name in MULTIPART_FORM_DATA_DEVICEGROUP.
		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
		List<InputPart> devGrpParts = uploadForm.get(MULTIPART_FORM_DATA_DEVICEGROUP);

		if (devGrpParts == null) {
			logger.error("could not find " + MULTIPART_FORM_DATA_DEVICEGROUP + " parameter in multipartform data request");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		// Zero parts or several parts under that name are both rejected with 400, so exactly one
		// JSON body is parsed.
		if (devGrpParts.size() != 1) {
			logger.error("found " + devGrpParts.size() + " " + MULTIPART_FORM_DATA_DEVICEGROUP + " parameter, but should be exactly one");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		RSDeviceGroup deviceGroup = null;
		InputStream deviceGroupIn = null;

		try {
			// The part body is read as a raw stream and parsed with a fresh ObjectMapper.
			// RSDeviceGroup ignores unknown JSON properties, so extra fields pass, but any read or
			// parse error gives 400.
			deviceGroupIn = devGrpParts.get(0).getBody(InputStream.class, null);
			ObjectMapper om = new ObjectMapper();
			deviceGroup = om.readValue(deviceGroupIn, RSDeviceGroup.class);
		} catch (Exception e) {
			logger.error("could not read " + MULTIPART_FORM_DATA_DEVICEGROUP + " from request", e);
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		} finally {
			// Runs on success and on failure. closeQuietly accepts null, which is the case when
			// getBody threw before a stream was assigned.
			IOUtils.closeQuietly(deviceGroupIn);
		}

		return deviceGroup;
	}
}
