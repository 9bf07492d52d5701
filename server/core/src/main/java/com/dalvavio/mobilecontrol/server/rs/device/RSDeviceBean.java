/*
 * Implements the operations behind the device REST resource. The methods that take an auth token
 * first resolve the caller's login data and reject the MTA customer. They then load or build a
 * Device scoped to the caller's customer id, and either map it to RS result objects or save it
 * through DeviceGateway. Failures become WebApplicationException statuses: 400 for bad input, 404
 * for a device that is not found, and 409 for other errors. The write paths call checkSaveAllowed
 * before save. getDeviceFromMultiPartForm turns a multipart request into the RSDevice that
 * createDevice and updateDevice take.
 */
package com.dalvavio.mobilecontrol.server.rs.device;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceCreator;
import com.dalvavio.mobilecontrol.server.device.DeviceGateway;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceApp;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceAssignedObject;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceCertificate;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceComplianceViolation;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceProfile;
import com.dalvavio.mobilecontrol.server.rs.device.attributes.RSDeviceProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.rs.transition.RSTransitionResult;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * This class provides methods for the device RS
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSDeviceBean
{
	/**
	 * Form field name under which getDeviceFromMultiPartForm expects the single JSON part
	 * describing the device.
	 */
	public static String MULTIPART_FORM_DATA_DEVICE = "device";

	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private DeviceList deviceList;

	@EJB
	private DeviceGateway deviceGateway;

	@Inject
	private DeviceCreator deviceCreator;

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
		// Passes the container's pre-destroy callback on to the gateway after logging it.
		logger.debug("destroy()");
		deviceGateway.destroy();
	}

	/**
	 * Each method here that takes an auth token calls this before reading or writing any device.
	 * The MTA customer therefore gets 404 for all of them, the same status as a missing device.
	 */
	private void verifyNotMtaCustomer(Long customerId)
	{
		if (Customer.MTA_CUSTOMER_ID.equals(customerId))
		{
			logger.error("device operations are not accessible through MTA customer (customer id: " + customerId + ")");
			throw new WebApplicationException(404);
		}
	}

	/**
	 * Fetches the list of devices from database
	 * @param authToken
	 */
	public List<RSDeviceResult> getList(String authToken)
	{
		// The login data supplies the customer id that scopes every lookup below; the write
		// methods also take the user name from it and pass it to the gateway.
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devices");

		verifyNotMtaCustomer(loginData.getCustomerId());

		List<Device> tmpList;
		// Any listing failure is logged and answered with 409, as in the other operations, so
		// callers can tell a failure from a customer with no devices.
		try
		{
			tmpList = deviceList.list(loginData.getCustomerId());
		} catch(Exception e) {
			logger.error("could not list devices", e);
			throw new WebApplicationException(409);
		}

		// Presized to the device count, and each Device is wrapped one-to-one with the caller's
		// customer id. No devices yields an empty list.
		List<RSDeviceResult> result = new ArrayList<RSDeviceResult>(tmpList.size());
		for (Device device : tmpList)
		{
			result.add(new RSDeviceResult(device, loginData.getCustomerId()));
		}

		return result;
	}

	/**
	 * Looks the device up by id together with the caller's customer id. ObjectNotFoundException
	 * becomes 404 and any other failure 409, and both leave as WebApplicationException. This is
	 * why callers that wrap this call in their own try rethrow that type before their generic
	 * catch.
	 */
	private Device loadDevice(Long id, Long customerId)
	{
		Device device = null;
		try
		{
			device = deviceGateway.find(id, customerId);
		} catch(ObjectNotFoundException e) {
			logger.error("could not find device with id " + id + ", and customer id " + customerId, e);
			throw new WebApplicationException(404);
		} catch(Exception e) {
			logger.error("could not find device with id " + id + ", and customer id " + customerId, e);
			throw new WebApplicationException(409);
		}

		return device;
	}

	public RSDeviceDetailedResult getDetailed(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get device with id " + id);

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		return new RSDeviceDetailedResult(device, loginData.getCustomerId());
	}

	public List<RSDeviceCertificate> getCertificateList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devices certificates");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		// Each installed certificate is wrapped in its RS form; a device with none gives an empty
		// list, not an error.
		List<RSDeviceCertificate> result = new ArrayList<RSDeviceCertificate>(device.getInstalledCertificates().size());
		for (InstalledCertificate obj : device.getInstalledCertificates())
		{
			result.add(new RSDeviceCertificate(obj));
		}

		return result;
	}

	public List<RSDeviceApp> getAppList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devices apps");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		List<RSDeviceApp> result = new ArrayList<RSDeviceApp>(device.getInstalledApps().size());
		for (InstalledApp obj : device.getInstalledApps())
		{
			result.add(new RSDeviceApp(obj));
		}

		return result;
	}

	public List<RSDeviceProfile> getProfileList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devices profiles");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		List<RSDeviceProfile> result = new ArrayList<RSDeviceProfile>(device.getInstalledProfiles().size());
		for (InstalledProfile obj : device.getInstalledProfiles())
		{
			result.add(new RSDeviceProfile(obj));
		}

		return result;
	}

	public List<RSDeviceComplianceViolation> getComplianceViolationList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of devices compliance violations");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		List<RSDeviceComplianceViolation> result = new ArrayList<RSDeviceComplianceViolation>(device.getComplianceViolations().size());
		for (ComplianceViolation obj : device.getComplianceViolations())
		{
			result.add(new RSDeviceComplianceViolation(obj));
		}

		return result;
	}

	public List<RSDeviceAssignedObject> getAssignedObjectList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of device assigned objects");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		// Same shape as the other list getters: load the device under the caller's customer, then
		// wrap each element of one of its collections.
		List<RSDeviceAssignedObject> result = new ArrayList<RSDeviceAssignedObject>(device.getAssignedObjects().size());
		for (AssignedObject obj : device.getAssignedObjects())
		{
			result.add(new RSDeviceAssignedObject(obj));
		}

		return result;
	}

	public List<RSTransitionResult> getTransitionList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of device transitions");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		List<RSTransitionResult> result = new ArrayList<RSTransitionResult>(device.getTransitions().size());
		for (Transition obj : device.getTransitions())
		{
			result.add(new RSTransitionResult(obj));
		}

		return result;
	}

	public List<RSDeviceProperty> getDevicePropertiesList(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of device properties");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		List<RSDeviceProperty> result = new ArrayList<RSDeviceProperty>(device.getDeviceProperties().size());
		// Only the map values are turned into results and the keys are dropped. The list order
		// follows the iteration order of the map returned by getDeviceProperties.
		for (Entry<String,DeviceProperty> obj : device.getDeviceProperties().entrySet())
		{
			result.add(new RSDeviceProperty(obj.getValue()));
		}

		return result;
	}

	public void setDeviceProperty(String authToken, Long id, String propKey, String propValue)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " get list of device properties");

		verifyNotMtaCustomer(loginData.getCustomerId());

		Device device = loadDevice(id, loginData.getCustomerId());

		// A key for which getPropertyValue returns null is written as custom. Otherwise the type
		// already stored under that key is reused, so overwriting a value that createDevice set as
		// server type keeps it server type.
		DevicePropertyType type = DevicePropertyType.custom;
		if (device.getPropertyValue(propKey) != null)
		{
			type = device.getDeviceProperties().get(propKey).getType();
		}

		device.setProperty(propKey,propValue,type);
		try
		{
			// Both gateway calls run inside this try, while loadDevice above raised its own
			// statuses. If checkSaveAllowed throws, save is not reached: ObjectNotFoundException
			// maps to 404 and anything else to 409.
			deviceGateway.checkSaveAllowed(device);
			deviceGateway.save(device, loginData.getUserName());
			return;
		} catch (ObjectNotFoundException e) {
			logger.error("could not find device with id " + id + ", and customer id " + loginData.getCustomerId(), e);
			throw new WebApplicationException(404);
		} catch(Exception e) {
			logger.error("could not update device", e);
			throw new WebApplicationException(409);
		}
	}

	public void deleteDevice(String authToken, Long id)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " delete device with id " + id);

		verifyNotMtaCustomer(loginData.getCustomerId());

		// The device is loaded inside the try, so its 404 or 409 WebApplicationException must pass
		// through the rethrow clause below. Without that clause the generic catch would turn a
		// missing device into 409.
		try
		{
			deviceGateway.delete(loadDevice(id, loginData.getCustomerId()), loginData.getUserName());
			return;
		} catch(ObjectNotFoundException e) {
			logger.error("could not delete device with id " + id, e);
			throw new WebApplicationException(404);
		}catch(WebApplicationException e) {
			throw e;
		}catch(Exception e) {
			logger.error("could not update device", e);
			throw new WebApplicationException(409);
		}
	}

	public void updateDevice(String authToken, Long id, RSDevice rsDevice)
	{
		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " update device with id " + id);

		verifyNotMtaCustomer(loginData.getCustomerId());

		try
		{
			Device device = loadDevice(id, loginData.getCustomerId());
			// Only non-blank fields are applied; a null or blank field keeps the stored value.
			// This endpoint therefore cannot clear name, description, phone number or email.
			if(StringUtils.isNotBlank(rsDevice.getName()))
			{
				device.setName(rsDevice.getName());
			}
			if(StringUtils.isNotBlank(rsDevice.getDescription()))
			{
				device.setDescription(rsDevice.getDescription());
			}
			if(StringUtils.isNotBlank(rsDevice.getPhonenumber()))
			{
				device.setPhonenumber(rsDevice.getPhonenumber());
			}
			if(StringUtils.isNotBlank(rsDevice.getEmail()))
			{
				device.setEmail(rsDevice.getEmail());
			}
			if(StringUtils.isNotBlank(rsDevice.getDeviceOwner()))
			{
				// The match is exact, case included, against the toString of the two owner
				// constants; any other non-blank text gives 400.
				if(DeviceOwner.corporate.toString().equals(rsDevice.getDeviceOwner()))
				{
					device.setDeviceOwner(DeviceOwner.corporate);
				}
				else if(DeviceOwner.employee.toString().equals(rsDevice.getDeviceOwner()))
				{
					device.setDeviceOwner(DeviceOwner.employee);
				}
				else
				{
					String error = "Given device has unknown deviceOwner";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			if(StringUtils.isNotBlank(rsDevice.getContainerState()))
			{
				try
				{
					// valueOf needs the exact constant name. An unknown name throws
					// IllegalArgumentException, which is reported here as 400 instead of reaching
					// the 409 catch.
					device.setSmeState(SMEState.valueOf(rsDevice.getContainerState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given container state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			if(StringUtils.isNotBlank(rsDevice.getEasState()))
			{
				try
				{
					device.setEasState(EASState.valueOf(rsDevice.getEasState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given EAS state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			if(StringUtils.isNotBlank(rsDevice.getNacState()))
			{
				try
				{
					device.setNacState(NACState.valueOf(rsDevice.getNacState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given NAC state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			// When a group id is given, it must resolve through the DeviceGroup.get named query,
			// bound to the group id and the caller's customer id. No match, several matches or any
			// query error all give 400.
			if(rsDevice.getDeviceGroup() != null)
			{
				DeviceGroup deviceGroup;

				try
				{
					TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.get", DeviceGroup.class);
					tq.setParameter("param1", rsDevice.getDeviceGroup());
					tq.setParameter("param2", loginData.getCustomerId());
					deviceGroup = tq.getSingleResult();
				}
				catch(Exception e)
				{
					String error = "Given device has unknown deviceGroup";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}

				device.setDeviceGroup(deviceGroup);
			}

			// Reached only when every given field passed validation; a 400 above leaves before
			// anything is saved.
			deviceGateway.checkSaveAllowed(device);
			deviceGateway.save(device, loginData.getUserName());
			return;
		} catch (ObjectNotFoundException e) {
			logger.error("could not update device with id " + id, e);
			throw new WebApplicationException(404);
		} catch(WebApplicationException e) {
			throw e;
		} catch(Exception e) {
			logger.error("could not update device", e);
			throw new WebApplicationException(409);
		}
	}

	public RSDeviceDetailedResult createDevice(String authToken, RSDevice rsDevice)
	{
		Device device = null;

		LoginData loginData = login.retrieveLoginDataFromCache(authToken);
		logger.info(loginData + " create device");

		verifyNotMtaCustomer(loginData.getCustomerId());

		try
		{
			OsPlatform osPlatform = null;
			try
			{
				// Enum.valueOf throws NullPointerException for a null name, which is how a missing
				// osPlatform is told apart from an unknown one.
				osPlatform = OsPlatform.valueOf(rsDevice.getOsPlatform());
			}
			catch(IllegalArgumentException e)
			{
				String error = "Given device has unknown osPlatform";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}
			catch(NullPointerException e)
			{
				String error = "Given device requires an osPlatform";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}

			// The device is built from the platform before the other required fields are checked.
			// If a later check fails, the method throws and this device is never saved or
			// returned.
			device = deviceCreator.create(osPlatform);

			// On create, name, email, deviceGroup and deviceOwner are mandatory, unlike
			// updateDevice, where every field is optional.
			if(StringUtils.isBlank(rsDevice.getName()))
			{
				String error = "Given device requires a name";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}
			if(StringUtils.isBlank(rsDevice.getEmail()))
			{
				String error = "Given device requires an email";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}
			if(rsDevice.getDeviceGroup() == null)
			{
				String error = "Given device requires a deviceGroup";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}
			if(StringUtils.isBlank(rsDevice.getDeviceOwner()))
			{
				String error = "Given device requires a deviceOwner";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}

			device.setName(rsDevice.getName());
			device.setEmail(rsDevice.getEmail());
			if(StringUtils.isNotBlank(rsDevice.getDescription()))
			{
				device.setDescription(rsDevice.getDescription());
			}
			if(StringUtils.isNotBlank(rsDevice.getPhonenumber()))
			{
				device.setPhonenumber(rsDevice.getPhonenumber());
			}
			// deviceOwner is known to be non-blank here, so only the value check remains; the
			// matching rule is the same exact match as in updateDevice.
			if(DeviceOwner.corporate.toString().equals(rsDevice.getDeviceOwner()))
			{
				device.setDeviceOwner(DeviceOwner.corporate);
			}
			else if(DeviceOwner.employee.toString().equals(rsDevice.getDeviceOwner()))
			{
				device.setDeviceOwner(DeviceOwner.employee);
			}
			else
			{
				String error = "Given device has unknown deviceOwner";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}
			if(StringUtils.isNotBlank(rsDevice.getContainerState()))
			{
				try
				{
					device.setSmeState(SMEState.valueOf(rsDevice.getContainerState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given container state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			if(StringUtils.isNotBlank(rsDevice.getEasState()))
			{
				try
				{
					device.setEasState(EASState.valueOf(rsDevice.getEasState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given EAS state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}
			if(StringUtils.isNotBlank(rsDevice.getNacState()))
			{
				try
				{
					device.setNacState(NACState.valueOf(rsDevice.getNacState()));
				}
				catch(IllegalArgumentException e)
				{
					String error = "Given NAC state is invalid";
					logger.error(error);
					throw new WebApplicationException(error, 400);
				}
			}

			DeviceGroup deviceGroup = null;

			try
			{
				// Same lookup as in updateDevice; the group id is known to be non-null here
				// because of the check above.
				TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.get", DeviceGroup.class);
				tq.setParameter("param1", rsDevice.getDeviceGroup());
				tq.setParameter("param2", loginData.getCustomerId());
				deviceGroup = tq.getSingleResult();
			}
			catch(Exception e)
			{
				String error = "Given device has unknown deviceGroup";
				logger.error(error);
				throw new WebApplicationException(error, 400);
			}

			// Each new device gets these default properties, typed custom or server as written;
			// android devices get SupportsEncryptedCommandSms as well. The types matter later,
			// because setDeviceProperty keeps the existing type when a key is overwritten.
			device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
			device.setProperty("ActiveSync traffic allowed", "1", DevicePropertyType.server);
			device.setProperty("ActiveSync traffic auto permission", "0", DevicePropertyType.server);
			device.setProperty("serial number", "", DevicePropertyType.server);
			device.setProperty("OmaDmBootstrapped", "0", DevicePropertyType.server);
			if(OsPlatform.android.equals(osPlatform))
			{
				device.setProperty("SupportsEncryptedCommandSms", "1", DevicePropertyType.server);
			}
			device.setDeviceGroup(deviceGroup);

			// Runs only after all validation and defaults, so a device refused here leaves through
			// the catches below and is not returned.
			deviceGateway.checkSaveAllowed(device);
			deviceGateway.save(device, loginData.getUserName());
		} catch (ObjectNotFoundException e) {
			logger.error("could not create device", e);
			throw new WebApplicationException(404);
		} catch(WebApplicationException e) {
			throw e;
		} catch(Exception e) {
			logger.error("could not update device", e);
			throw new WebApplicationException(409);
		}

		// Built from the device only after save has returned without an exception.
		return new RSDeviceDetailedResult(device, loginData.getCustomerId());
	}

	/**
	 * Converts the MultipartFormDataInput to an RSDevice
	 * @param input the multipart request input (JSON)
	 * @return a device representation
	 */
	public RSDevice getDeviceFromMultiPartForm(MultipartFormDataInput input)
	{
		// Parts are grouped by form field name, and each name maps to the list of parts sent under
		// it.
		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

		List<InputPart> deviceParts = uploadForm.get(MULTIPART_FORM_DATA_DEVICE);
		if(deviceParts == null)
		{
			logger.error("could not find device parameter in multipartform data request");
			throw new WebApplicationException(400);
		}

		// Exactly one device part is accepted; an empty list or two parts under the same field
		// both give 400.
		if(deviceParts.size() != 1)
		{
			logger.error("found " + deviceParts.size() + " device parameter, but should be exactly one");
			throw new WebApplicationException(400);
		}

		RSDevice rsDevice = null;

		InputStream deviceIn = null;
		try
		{
			// The part body is read as a raw stream and bound to RSDevice with a fresh Jackson
			// ObjectMapper. Any read or parse error becomes 400, and no partly read RSDevice is
			// returned.
			deviceIn = deviceParts.get(0).getBody(InputStream.class,null);

			ObjectMapper om = new ObjectMapper();
			rsDevice = om.readValue(deviceIn, RSDevice.class);
		}
		catch(Exception e)
		{
			logger.error("could not read customer from request", e);
			throw new WebApplicationException(400);
		}
		finally
		{
			// Closes the stream on both success and failure and ignores any error while closing;
			// the null check covers a failure before the stream was obtained.
			if(deviceIn != null) IOUtils.closeQuietly(deviceIn);
		}

		return rsDevice;
	}
}
