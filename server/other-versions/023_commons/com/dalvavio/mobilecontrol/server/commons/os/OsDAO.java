/*
 * Stateless data access for Os rows that runs without a transaction unless a method asks for one.
 * Lookups run the named queries declared on Os, binding the platform to param1 and the version to
 * param2, and every call passes through the debug and exception interceptors.
 * createDefaultPciHipaaOss checks which fixed platform/version rows exist and sends each missing
 * one through createOs to save, which stamps the audit fields before persisting.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.text.WordUtils;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value =
	{ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class OsDAO extends AbstractDAO<Os> {

	// Returns the platform's single '---' version row; per JPA, getSingleResult throws when no row
	// or more than one row matches.
	public Os getDefault(OsPlatform platform) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException{
		TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_DEFAULT_OS, Os.class);
		tq.setParameter("param1" , platform);
		return tq.getSingleResult();
	}	

	public List<Os> list(OsPlatform platform) throws PersistenceOperationException{
		TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_LIST_FOR_PLATFORM, Os.class);
		tq.setParameter("param1" , platform);
		return tq.getResultList();
	}

	// Nothing here enforces uniqueness, so the list may be empty or hold several rows for the same
	// pair.
	public List<Os> listByPlatformAndVersion(OsPlatform platform, String version) throws PersistenceOperationException{
		TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_BY_VERSION_AND_PLATFORM, Os.class);
		tq.setParameter("param1" , platform);
		tq.setParameter("param2" , version);
		return tq.getResultList();
	}

	public List<Os> list() throws PersistenceOperationException{
		TypedQuery<Os> tq = em.createNamedQuery(Os.NQ_SELECT_ALL_OS, Os.class);
		return tq.getResultList();
	}
	
	// Runs in its own new transaction; insertedBy and insertDate are set before persist so they
	// are written with the row.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(Os os, String modifier)
	{
		os.setInsertedBy(modifier);
		os.setInsertDate(new Date());
		
		em.persist(os);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void createDefaultPciHipaaOss(String modifier)
	{
		TypedQuery<Os> tq = em
						.createNamedQuery(Os.NQ_SELECT_DEFUALT_PCI_HIPAA,
										  Os.class);

		boolean foundAndroid = false;
		boolean foundIos = false;
		boolean foundWinPhone = false;
		boolean foundWinDesktop = false;

		// The query returns only rows matching the four fixed platform/version pairs, so a flag
		// turns true only when its exact default row exists.
		for (Os os : tq.getResultList())
		{
			if (OsPlatform.android.equals(os.getPlatform()))
			{
				foundAndroid = true;
			}

			if (OsPlatform.ios.equals(os.getPlatform()))
			{
				foundIos = true;
			}

			if (OsPlatform.windowsphone.equals(os.getPlatform()))
			{
				foundWinPhone = true;
			}

			if (OsPlatform.windowsdesktop.equals(os.getPlatform()))
			{
				foundWinDesktop = true;
			}
		}

		// Only missing pairs are created, so a call made after an earlier one has committed adds
		// nothing.
		if (!foundAndroid)
		{
			createOs(OsPlatform.android,
					 Os.hipaaPciDefaultOsVersionAndroid,
					 modifier);
		}

		if (!foundIos)
		{
			createOs(OsPlatform.ios, Os.hipaaPciDefaultOsVersionIos, modifier);
		}

		if (!foundWinPhone)
		{
			createOs(OsPlatform.windowsphone,
					 Os.hipaaPciDefaultOsVersionWindowsPhone,
					 modifier);
		}

		if (!foundWinDesktop)
		{
			createOs(OsPlatform.windowsdesktop,
					 Os.hipaaPciDefaultOsVersionWindowsDesktop,
					 modifier);
		}
	}

	private void createOs(OsPlatform platform, String version, String modifier)
	{
		Os os = new Os();
		os.setPlatform(platform);
		os.setVersion(version);
		// Only the first letter of the enum name is capitalised: android with 5.0 gives 'Android
		// 5.0', and windowsphone with 10.0 gives 'Windowsphone 10.0'.
		os.setName(WordUtils.capitalize(platform.toString()) + " " + version);
		save(os, modifier);
	}

	@Override
	protected Class<Os> getType() {
		return Os.class;
	}
}
