package com.dalvavio.mobilecontrol.server.clientapi.webdav;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.authenticator.BasicAuthenticator;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.mdmfile.filesystem.FileSystemDAO;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * By default no transaction runs; each public lookup opens its own with REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class WebDAVBean implements Serializable
{

	private static final long serialVersionUID = 4467829635895797434L;

	private static final Logger webDAVDocumentsLogger = Logger.getLogger(WebDAVDocumentsLogger.class);

	@Inject
	private Logger logger;

	@Inject
	private MdmSystemConfiguration config;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private FileSystemDAO fileSystemDAO;

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public List<ManagedDocument> listDocuments(Long deviceId, String authorization) throws ClientApiOperationException
	{
		// Throws a 404 ClientApiOperationException for an unknown device, so device is never null
		// below. The license check runs before the credential check, so an unlicensed customer
		// gets 403 even with wrong credentials.
		Device device = loadDevice(deviceId);

		//Check if the customer has a valid advanced license
		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense())
		{
			this.logger.info("customer has no valid advanced license anymore, denied the access to documents" + device);
			Response response = Response.status(Response.Status.FORBIDDEN).header("WWW-Authenticate", "Basic").build();
			throw new ClientApiOperationException("customer has no advanced license \"" + device + "\"", response);
		}

		// generate a key based on the customer id
		byte[] decryptionKey = this.config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

		//Authorize device
		try
		{
			// checkCredentials reports failure by throwing. The finally block still zeroes the key
			// in that case.
			BasicAuthenticator.checkCredentials(device, authorization, decryptionKey, this.config.getAesInitVector());
		}
		finally
		{
			// don't leave the decryption key in memory
			if (decryptionKey != null)
			{
				Arrays.fill(decryptionKey, (byte) 0);
			}
		}

		// Returns an empty list when the group has no documents.
		TypedQuery<ManagedDocument> tq = this.em.createNamedQuery("ManagedDocument.select_all_for_group",
			ManagedDocument.class);
		tq.setParameter("param1", device.getDeviceGroup());

		return tq.getResultList();
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public ManagedDocument getDocument(Long deviceId, String authorization, String documentName) throws ClientApiOperationException
	{
		Device device = loadDevice(deviceId);

		// Check if the customer has a valid advanced license
		if (!device.getDeviceGroup().getCustomer().getAdvancedLicense())
		{
			this.logger.info("customer has no valid advanced license anymore, denied the access to documents, " + device);
			Response response = Response.status(Response.Status.FORBIDDEN).header("WWW-Authenticate", "Basic").build();
			throw new ClientApiOperationException("customer has no advanced license \"" + device + "\"", response);
		}

		// generate a key based on the customer id
		byte[] decryptionKey = this.config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

		// Authorize device
		try
		{
			BasicAuthenticator.checkCredentials(device, authorization, decryptionKey, this.config.getAesInitVector());
		}
		finally
		{
			// don't leave the decryption key in memory
			if (decryptionKey != null)
			{
				Arrays.fill(decryptionKey, (byte) 0);
			}
		}

		try
		{
			TypedQuery<ManagedDocument> tq = this.em.createNamedQuery("ManagedDocument.get_by_name_and_group",
				ManagedDocument.class);
			tq.setParameter("param1", documentName);
			tq.setParameter("param2", device.getDeviceGroup());

			// NoResultException maps to null rather than an error, so callers must check for null.
			return tq.getSingleResult();
		}
		catch (NoResultException e)
		{
			logger.debug("could not find document \"" + documentName + "\" for device \"" + device + "\"");
			return null;
		}
	}

	/**
	 * Find the document in the database, authorize the device, retrieve the file
	 * and return it with all the informations.
	 * 
	 * @param deviceId The deviceId of the calling device.
	 * 
	 * @param authorization The basic authentication header.
	 * 
	 * @param documentName the name of the document to retrieve.
	 * @return {@link DocumentWrapper} if the managed object is found and all the
	 *         checks are passed, null otherwise.
	 * @throws ClientApiOperationException if the device is not allowed to get the object
	 *         or the file could not be opened
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public DocumentWrapper getExtendedDocument(Long deviceId, String authorization, String documentName) throws ClientApiOperationException
	{

		// Called as a plain method, not through the container, so its REQUIRES_NEW does not apply
		// and it runs in this method's transaction. A null for an unknown name is passed straight
		// up.
		ManagedDocument document = getDocument(deviceId, authorization, documentName);

		if (document == null)
		{
			return null;
		}

		// Loaded again because getDocument does not hand back the device.
		Device device = loadDevice(deviceId);

		webDAVDocumentsLogger.info(document + " is being downloaded by " + device);

		//generate a key based on the customer id
		byte[] decryptionKey = this.config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
		// A fresh key is needed because getDocument zeroes its own copy. This one is zeroed in
		// finally, on success and on IOException alike.
		try
		{
			InputStream in = this.fileSystemDAO.openInputStream(document.getMdmFile(), decryptionKey);
			// Last modified falls back to the insert date when the document was never updated.
			return new DocumentWrapper(document.getName(), document.getCategory(), document.getMdmFile().getSize(), document.getUpdateDate() != null
							? document.getUpdateDate() : document.getInsertDate(), in);

		}
		catch (IOException e)
		{
			// An IOException becomes a ClientApiOperationException carrying a 500.
			throw new ClientApiOperationException("could not get file input stream from managed object \"" + document + "\"", e, Response.serverError().build());
		}
		finally
		{
			// try to overwrite the decryption key in memory
			if (decryptionKey != null)
			{
				Arrays.fill(decryptionKey, (byte) 0);
			}
		}
	}

	/**
	 * Maps both a null result and EntityNotFoundException to a 404 ClientApiOperationException, so
	 * it never returns null.
	 */
	protected Device loadDevice(Long deviceId) throws ClientApiOperationException
	{
		Device device = null;

		try
		{
			device = this.em.find(Device.class, deviceId);

			if (device == null)
			{
				logger.debug("could not find device with id " + deviceId);
				Response response = Response.status(Response.Status.NOT_FOUND).build();
				throw new ClientApiOperationException("could not find device with id " + deviceId, response);
			}

			return device;

		}
		catch (EntityNotFoundException e)
		{
			logger.debug("could not find device with id " + deviceId, e);
			Response response = Response.status(Response.Status.NOT_FOUND).build();
			throw new ClientApiOperationException("could not find device with id " + deviceId, response);
		}
	}
}
