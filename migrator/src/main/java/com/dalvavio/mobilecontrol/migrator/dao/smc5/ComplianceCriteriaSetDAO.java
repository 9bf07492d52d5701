package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria_;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationActionPK_;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction_;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.List;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

/**
 * ComplianceCriteriaSetDAO<br>
 */
public class ComplianceCriteriaSetDAO extends GenericDAO<ComplianceCriteriaSet>
{

	/**
	 * Default constructor to injekt an connection property to parent <code>GenericDAO</code> constructor.
	 * 
	 * @param dbConfig
	 *            <code>DBconfig</code> This parameters contains all data to connect to the DAO Database
	 * @throws Exception
	 */
	public ComplianceCriteriaSetDAO(DBConfig dbConfig) throws Exception
	{
		// The parent constructor sets up the connection first, and only then is the inherited
		// logger switched to this class's name.
		super(dbConfig);
		logger = Logger.getLogger(ComplianceCriteriaSetDAO.class);
	}

	/**
	 * Returns all violation actions whose primary key has the given action key AND
	 * whose compliance criteria has the given platform.
	 * 
	 * @param actionKey
	 * @param platform
	 * @return matching violation actions
	 */
	public List<ComplianceViolationAction> getListByActionKeyAndPlatform(
	        ComplianceCriteriaAction actionKey, OsPlatform platform)
	{
		// This queries ComplianceViolationAction rather than this DAO's own entity type, using the
		// inherited builder and entity manager.
		CriteriaQuery<ComplianceViolationAction> criteria = builder
		        .createQuery(ComplianceViolationAction.class);
		Root<ComplianceViolationAction> root = criteria.from(ComplianceViolationAction.class);
		criteria.select(root);

		// The query starts from an always-true conjunction, so each and() narrows the result by
		// one more condition.
		Predicate predicate = builder.conjunction();
		predicate = builder.and(
		        predicate,
		        builder.equal(
		                root.get(ComplianceViolationAction_.complianceViolationActionPK).get(
		                        ComplianceViolationActionPK_.actionKey), actionKey));
		// The platform is read through the action's compliance criteria, so the match depends on
		// that related criteria's platform.
		predicate = builder.and(
		        predicate,
		        builder.equal(
		                root.get(ComplianceViolationAction_.complianceCriteria).get(
		                        ComplianceCriteria_.platform), platform));

		criteria.where(predicate);

		// When nothing matches, the result is an empty list, never null.
		return em.createQuery(criteria).getResultList();
	}

}
