/*
 * Implements the customer-scoped operations on Windows desktop profiles: listing, reading,
 * downloading, creating, updating, replacing the file and deleting. Every method that takes an
 * auth token first resolves it to LoginData from LoginBean's cache and passes that customer id to
 * each lookup. Uploaded files arrive in the multipart "content" part, must parse as
 * WindowsDesktopConfig XML, and are encrypted with a customer-specific key and the configured AES
 * IV into an MdmFile. Downloads decrypt with the same key and IV. Writes follow one order: set the
 * fields, compute the checksum, validate uniqueness, then save. Failures are turned into HTTP
 * statuses: 400 for bad input, 404 when a profile is not found, 409 for persistence or conflict
 * errors, and 500 for encryption errors.
 */
package com.dalvavio.mobilecontrol.server.rs.windesktopprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileList;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * NOT_SUPPORTED makes these methods run outside any container transaction. Saves and deletes go
 * through the gateway rather than this bean's EntityManager.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSWindesktopProfileBean implements Serializable
{
	private static final long serialVersionUID = 1881735803418279468L;

	/**
	 * One content type serves both as the stored file's type and as the download response type.
	 * Uploads are also parsed as XML before they are stored.
	 */
	public static final String MIMETYPE_WINDESKTOPPROFILE = "application/xml";

	/**
	 * Multipart part names: "content" carries the profile file and "profile" carries the JSON
	 * metadata. Each must appear exactly once, or the request gets 400.
	 */
	public static final String MULTIPART_FORM_DATA_CONTENT = "content";

	public static final String MULTIPART_FORM_DATA_PROFILE = "profile";

	/**
	 * Used only to look up the caller's Customer when a profile is created.
	 */
	@PersistenceContext
	private EntityManager em;

	@Inject
	private Logger logger;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	private WindowsDesktopProfileList windesktopProfileList;

	@EJB
	private WindowsDesktopProfileGateway windesktopProfileGateway;

	@Inject
	private OsList osList;

	@Inject
	private LoginBean login;

	@PostConstruct
	public void init()
	{
		logger.debug("init()");
	}

	@PreDestroy
	public void destroy()
	{
		logger.debug("destroy()");
		windesktopProfileGateway.destroy();
	}

	/**
	 * A database or concurrency failure gives 409, so callers can tell a failure from a customer
	 * with no profiles.
	 */
	public List<RSWindesktopProfileResult> getList(String authToken)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of windesktop profiles");
		List<WindowsDesktopProfile> tmpList;
		try
		{
			tmpList = windesktopProfileList.list(loginData.getCustomerId());
		} catch (PersistenceOperationException e)
		{
			logger.error("a database error occured while retrieving windesktopProfileList", e);
			throw new WebApplicationException(409);
		} catch (ConcurrentModificationException e)
		{
			logger.error("a concurrency issue occured while retrieving windesktopProfileList", e);
			throw new WebApplicationException(409);
		}
		// The result list is pre-sized to the entity count. Each entity becomes one result tagged
		// with the caller's customer id, in the order the list returned them.
		List<RSWindesktopProfileResult> result = new ArrayList<RSWindesktopProfileResult>(tmpList.size());
		for (WindowsDesktopProfile rcsMoWindesktopProfile : tmpList)
		{
			result.add(new RSWindesktopProfileResult(rcsMoWindesktopProfile, loginData.getCustomerId()));
		}
		return result;
	}

	/**
	 * Same as getList, filtered by one property name/value pair, with the same 409 on failure.
	 */
	public List<RSWindesktopProfileResult> getList(String authToken, String propName, String propValue)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of windesktop profiles");
		List<ManagedObject> tmpList;
		try
		{
			tmpList = windesktopProfileList.listByProperty(loginData.getCustomerId(), propName,
					 propValue);
		} catch (PersistenceOperationException e)
		{
			logger.error("a database error occured while retrieving windesktopProfileList", e);
			throw new WebApplicationException(409);
		} catch (ConcurrentModificationException e)
		{
			logger.error("a concurrency issue occured while retrieving windesktopProfileList", e);
			throw new WebApplicationException(409);
		}
		// Here the list holds ManagedObjects, each mapped one-for-one through the result's
		// ManagedObject constructor.
		List<RSWindesktopProfileResult> result = tmpList.stream()
				.map(managedObjectProfile -> new RSWindesktopProfileResult(managedObjectProfile, loginData.getCustomerId()))
				.collect(Collectors.toList());
		return result;
	}

	/**
	 * Loads through loadOwnedWindowsDesktopProfile, so an id that is missing or belongs to another
	 * customer gives 404 and other load failures give 409.
	 */
	public RSWindesktopProfileDetailedResult getDetailed(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get windesktop profile with id " + id);
		WindowsDesktopProfile profile = loadOwnedWindowsDesktopProfile(id, loginData.getCustomerId());

		RSWindesktopProfileDetailedResult result = new RSWindesktopProfileDetailedResult(profile,
				loginData.getCustomerId());

		if (profile.getManagedObjectProperties() != null)
		{//get all managedobjectproperties from the profile
			// The detailed-result constructor has already filled properties from this same map.
			// This step rebuilds the list from the map's entries with the two-argument
			// RSMoProperty constructor and replaces it.
			List<RSMoProperty> properties = profile.getManagedObjectProperties().entrySet().stream()
				.map(entry -> new RSMoProperty(entry.getValue().getPropertyKey(),
						entry.getValue().getValue()))
				.collect(Collectors.toList());
			result.setProperties(properties);
		}
		return result;
	}

	/**
	 * Decrypts the stored file, buffers it whole in memory and returns it as an attachment with
	 * no-cache headers. Any failure, including an id owned by another customer or a decryption
	 * error, is logged at info level and answered with 404.
	 */
	public Response getDetailedFile(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get windows desktop profile file with id " + id);
		InputStream in = null;
		// The key is derived before the try so that the finally block can zero it on every path.
		byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
		try
		{
			WindowsDesktopProfile profile = windesktopProfileGateway.findOwnedProfile(id, loginData.getCustomerId());
			in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, this.mdmSystemConfiguration.getAesInitVector());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 2048-byte chunks until read returns -1. For example, a 5000-byte file
			// takes reads of 2048, 2048 and 904 bytes.
			byte buffer[] = new byte[2048];
			int read = 0;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
			@SuppressWarnings("unchecked")
			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
			// These headers forbid caching of the decrypted content, and replaceAll puts them on
			// the response.
			headers.add("Pragma", "private");
			headers.add("Expires", "0");
			headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			// The stored file name is placed between quotes in the header, with control characters,
			// quotes and backslashes replaced.
			headers.add("Content-Disposition",
					"attachment; filename=\""
							+ String.valueOf(profile.getMdmFile().getFileName()).replaceAll("[\\p{Cntrl}\"\\\\]", "_")
							+ "\";");
			// The length is the decrypted byte count, the same array that is passed to ok.
			headers.add("Content-Length", out.toByteArray().length);
			return Response.ok(out.toByteArray()).cacheControl(cacheControl).replaceAll(headers)
					.type(MIMETYPE_WINDESKTOPPROFILE).build();
		} catch (Exception e)
		{
			logger.info("could not get profile file with id " + id, e);
			throw new WebApplicationException(404);
		} finally
		{
			// Overwrites the key bytes once the response is built or the request has failed.
			// closeQuietly also accepts a stream that was never opened.
			if (decryptionKey != null)
			{
				Arrays.fill(decryptionKey, (byte) 0);
			}
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the JSON "profile" part and requires a non-blank name and description. It then builds
	 * an entity owned by and assigned to the caller's customer, attaches the encrypted "content"
	 * file named after the profile, and sets every windowsdesktop OS entry. Last, it computes the
	 * checksum, checks uniqueness and saves.
	 */
	public RSWindesktopProfileDetailedResult createWindesktopProfile(String authToken, MultipartFormDataInput input)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " create new windows desktop profile");

		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

		List<InputPart> profileInputParts = uploadForm.get(MULTIPART_FORM_DATA_PROFILE);
		if (profileInputParts == null)
		{
			logger.info("could not find " + MULTIPART_FORM_DATA_PROFILE
					+ " parameter in multipartform data request");
			throw new WebApplicationException(400);
		}

		// Both a missing list entry and repeated parts fail here. For example, a form that sends
		// "profile" twice gets 400.
		if (profileInputParts.size() != 1)
		{
			logger.info("found " + profileInputParts.size() + " " + MULTIPART_FORM_DATA_PROFILE
					+ " parameter, but should be exactly one");
			throw new WebApplicationException(400);
		}

		RSWindesktopProfile profile = null;
		InputStream profileIn = null;
		try
		{
			profileIn = profileInputParts.get(0).getBody(InputStream.class, null);

			ObjectMapper om = new ObjectMapper();
			// Malformed JSON or an unreadable part falls into the catch below and gives 400.
			profile = om.readValue(profileIn, RSWindesktopProfile.class);
		} catch (Exception e)
		{
			logger.info("could not read windows desktop profile from request", e);
			throw new WebApplicationException(400);
		} finally
		{
			IOUtils.closeQuietly(profileIn);
		}

		if (StringUtils.isBlank(profile.getName()))
		{
			logger.info("given profile has no name");
			throw new WebApplicationException(400);
		}

		if (StringUtils.isBlank(profile.getDescription()))
		{
			logger.info("given profile has no description");
			throw new WebApplicationException(400);
		}

		Customer customer = null;
		try
		{
			customer = em.find(Customer.class, loginData.getCustomerId());
			if (customer == null)
			{
				logger.error("Could not find customer " + loginData.getCustomerId());
				throw new WebApplicationException(409);
			}

			WindowsDesktopProfile newProfile = new WindowsDesktopProfile();
			newProfile.setName(profile.getName());
			newProfile.setVersion(profile.getVersion());
			newProfile.setDescription(profile.getDescription());
			if (profile.getProperties() != null)
			{
				for (RSMoProperty prop : profile.getProperties())
				{
					newProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
				}
			}
			// This call raises its own 400 or 500 WebApplicationException. The first catch below
			// rethrows it unchanged instead of turning it into 409.
			newProfile.setMdmFile(getMdmFileFromMultipartDataInput(input, loginData, profile.getName()));
			newProfile.setCustomer(customer);
			List<Customer> assignedCustomers = new ArrayList<Customer>();
			assignedCustomers.add(customer);
			newProfile.setAssignedCustomers(assignedCustomers);
			newProfile.setOss(osList.list(OsPlatform.windowsdesktop));
			// The checksum is computed once every other field is set, just before the uniqueness
			// check and save.
			newProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newProfile));
			newProfile.setInsertedBy(loginData.getUserName());

			// The uniqueness check runs before save. Any non-web exception from either call
			// becomes 409.
			windesktopProfileGateway.validateUniqueness(newProfile);
			windesktopProfileGateway.save(newProfile, loginData.getUserName());

			return new RSWindesktopProfileDetailedResult(newProfile, loginData.getCustomerId());
		} catch (WebApplicationException e)
		{
			// Keeps the 400, 409 or 500 raised inside the try, which the generic catch would
			// otherwise replace with 409.
			throw e;
		} catch (Exception e)
		{
			logger.error("could not create windows desktop profile", e);
			throw new WebApplicationException(409);
		}
	}

	/**
	 * Partial update. A blank name or description, or a null version, leaves the stored value in
	 * place, while an empty-string version does replace it. Each property in the request is set on
	 * the entity, and the stored file is not touched.
	 */
	public void updateWindesktopProfile(String authToken, Long id, RSWindesktopProfile profile)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " update windows desktop profile with id " + id);

		// The load happens before the try, so its 404 or 409 reaches the caller directly.
		WindowsDesktopProfile profileLoaded = loadOwnedWindowsDesktopProfile(id, loginData.getCustomerId());
		if (StringUtils.isNotBlank(profile.getName()))
		{
			profileLoaded.setName(profile.getName());
		}
		if (profile.getVersion() != null)
		{
			profileLoaded.setVersion(profile.getVersion());
		}
		if (StringUtils.isNotBlank(profile.getDescription()))
		{
			profileLoaded.setDescription(profile.getDescription());
		}
		if (profile.getProperties() != null)
		{
			for (RSMoProperty prop : profile.getProperties())
			{
				profileLoaded.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
			}
		}

		try
		{
			profileLoaded.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profileLoaded));
			profileLoaded.setUpdatedBy(loginData.getUserName());

			windesktopProfileGateway.validateUniqueness(profileLoaded);
			windesktopProfileGateway.save(profileLoaded, loginData.getUserName());
		} catch (WebApplicationException e)
		{
			throw e;
		} catch (ObjectNotFoundException e)
		{
			// An ObjectNotFoundException from the uniqueness check or save gives 404. Every other
			// non-web failure gives 409.
			logger.error("could not update windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(404);
		} catch (Exception e)
		{
			logger.error("could not update windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(409);
		}
	}

	/**
	 * Replaces only the stored file, which takes the profile's current name as its file name. The
	 * checksum is recomputed afterwards. Here the load happens inside the try, and its
	 * WebApplicationException is rethrown unchanged.
	 */
	public void updateWindesktopProfileFile(String authToken, Long id, MultipartFormDataInput input)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " update windesktop profile config with id " + id);

		try
		{
			WindowsDesktopProfile profile = loadOwnedWindowsDesktopProfile(id, loginData.getCustomerId());

			profile.setMdmFile(getMdmFileFromMultipartDataInput(input, loginData, profile.getName()));

			profile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profile));
			profile.setUpdatedBy(loginData.getUserName());

			windesktopProfileGateway.validateUniqueness(profile);
			windesktopProfileGateway.save(profile, loginData.getUserName());
		} catch (WebApplicationException e)
		{
			throw e;
		} catch (ObjectNotFoundException e)
		{
			logger.error("could not update windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(404);
		} catch (Exception e)
		{
			logger.error("could not update windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(409);
		}
	}

	/**
	 * Looks the profile up with the caller's customer id before deleting it. Not found gives 404,
	 * and any other failure gives 409.
	 */
	public void deleteWindesktopProfile(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " delete windesktop profile with id " + id);

		try
		{
			windesktopProfileGateway.delete(windesktopProfileGateway.findOwnedProfile(id, loginData.getCustomerId()),
					loginData.getUserName());
		} catch (WebApplicationException e)
		{
			throw e;
		} catch (ObjectNotFoundException e)
		{
			logger.error("could not delete windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(404);
		} catch (Exception e)
		{
			logger.error("could not delete windows desktop profile with id " + id + ", and customer id "
					+ loginData.getCustomerId(), e);
			throw new WebApplicationException(409);
		}
	}

	/**
	 * Takes the single "content" part and reads it fully into memory. It requires the bytes,
	 * decoded as UTF-8, to parse as a WindowsDesktopConfig, then encrypts them with the customer
	 * key and AES IV into an MdmFile with the given file name and the XML content type.
	 */
	public MdmFile getMdmFileFromMultipartDataInput(MultipartFormDataInput input, LoginData loginData,
			String fileName)
	{
		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
		List<InputPart> contentInputParts = uploadForm.get(MULTIPART_FORM_DATA_CONTENT);
		if (contentInputParts == null)
		{
			logger.info("could not find " + MULTIPART_FORM_DATA_CONTENT
					+ " parameter in multipartform data request");
			throw new WebApplicationException(400);
		}

		if (contentInputParts.size() != 1)
		{
			logger.info("found " + contentInputParts.size() + " " + MULTIPART_FORM_DATA_CONTENT
					+ " parameter, but should be exactly one");
			throw new WebApplicationException(400);
		}

		// The key is created only after the part checks, so a missing or repeated part fails
		// before any key exists.
		InputStream in = null;
		byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
		try
		{
			in = contentInputParts.get(0).getBody(InputStream.class, null);
			byte[] content = IOUtils.toByteArray(in);
			// The parsed result is discarded; the call only validates. A parse failure lands in
			// the general catch below and gives 400.
			WindowsDesktopConfig.fromXml(new String(content, "UTF-8"));
			return MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(content), fileName,
					MIMETYPE_WINDESKTOPPROFILE, encryptionKey,
					this.mdmSystemConfiguration.getAesInitVector());
		} catch (IOException e)
		{
			// The catch order matters: I/O failures give 400, encryption failures give 500, and
			// everything else, including invalid XML, gives 400. The general Exception catch must
			// stay last.
			logger.error("could not read windows desktop profile from multipart form data request", e);
			throw new WebApplicationException(400);
		} catch (EncryptionException | NoSuchAlgorithmException e)
		{
			logger.error("could not encrypt windows desktop profile file", e);
			throw new WebApplicationException(500);
		} catch (Exception e)
		{
			logger.error("could not read windows desktop profile from data", e);
			throw new WebApplicationException(400);
		} finally
		{
			// Zeroes the encryption key on every path, success or failure.
			Arrays.fill(encryptionKey, (byte) 0);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Shared lookup used by getDetailed and by both update methods. A missing or foreign id gives
	 * 404, and any other failure gives 409.
	 */
	public WindowsDesktopProfile loadOwnedWindowsDesktopProfile(Long id, Long customerId)
	{
		WindowsDesktopProfile profile;
		try
		{
			profile = windesktopProfileGateway.findOwnedProfile(id, customerId);
		} catch (ObjectNotFoundException e)
		{
			logger.error("could not load windows desktop profile with id " + id + ", and customer id "
					+ customerId, e);
			throw new WebApplicationException(404);
		} catch (Exception e)
		{
			logger.error("could not load windows desktop profile with id " + id + ", and customer id "
					+ customerId, e);
			throw new WebApplicationException(409);
		}
		return profile;
	}
}
