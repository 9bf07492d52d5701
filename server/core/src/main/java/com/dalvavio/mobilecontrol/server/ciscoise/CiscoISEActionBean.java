/*
 * Carries out Cisco ISE requests to send messages to, lock, decommission or wipe devices. Each
 * public entry point authorizes the header through Authorization, then parses the XML body with a
 * Simple Persister. It collects the Wi-Fi MAC addresses from the identifiers and looks up matching
 * devices, across all customers for MTA customers or within the caller's customer otherwise. Each
 * found device is passed to the matching wizard, with failures caught per device. Every requested
 * MAC that matched no device gets a "device not registered" entry. The per-device results are
 * written back as XML in an ActionResponse. The lock, decommission and wipe paths share
 * createResponseForAction, while sending messages has its own copy of the same flow.
 */
package com.dalvavio.mobilecontrol.server.ciscoise;

import com.dalvavio.mobilecontrol.server.ciscoise.action.ActionDevice;
import com.dalvavio.mobilecontrol.server.ciscoise.action.ActionRequest;
import com.dalvavio.mobilecontrol.server.ciscoise.action.ActionResponse;
import com.dalvavio.mobilecontrol.server.ciscoise.action.Identifier;
import com.dalvavio.mobilecontrol.server.ciscoise.action.Result;
import com.dalvavio.mobilecontrol.server.ciscoise.action.SendMessageRequest;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.core.decommission.DeviceDecommissionWizard;
import com.dalvavio.mobilecontrol.server.core.devicelock.DeviceLockWizard;
import com.dalvavio.mobilecontrol.server.core.devicewipe.DeviceWipeWizard;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.message.MessageWizard;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Handles action requests from Cisco ISE.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class CiscoISEActionBean implements Serializable
{
	/** The UID this bean. */
	private static final long serialVersionUID = -5235676125088937413L;
	
	/**
	 * Response name used for the lock, decommission and wipe actions; sending messages uses
	 * ACTION_SEND_MESSAGE instead.
	 */
	private static final String NAME_ACTION = "action";
	/**
	 * Creator label passed to every wizard call, recording who requested the transition.
	 */
	private static final String CREATED_BY_CISCO_ISE = "Cisco ISE";
	
	/**
	 * The action constants are what createResponseForAction compares actionType against to choose
	 * a wizard.
	 */
	private static final String ACTION_LOCK_PIN    		 = "lock";
	private static final String ACTION_DECOMISSION 		 = "decommissioning";
	private static final String ACTION_WIPE 	   		 = "wipe"; 
	private static final String ACTION_SEND_MESSAGE 	 = "sendmessage";
	
	@Inject
	private Logger logger;

	/**
	 * Resolves the authorization header to a customer, or null when the request is not authorized.
	 */
	@Inject
	private Authorization authorization;

	@PersistenceContext
    private EntityManager em;
	
	@Inject
	private DeviceLockWizard deviceLockWizard;
	@Inject
	private DeviceDecommissionWizard deviceDecommissionWizard;
	@Inject
	private MessageWizard messageWizard;
	@Inject
	private DeviceWipeWizard deviceWipeWizard;


	/**
	 * Sends a message to devices specified in the request.
	 * @param auth the authorization header string
	 * @param data data in REST action message
	 * @return response to REST action message
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response actionSendMessage(String auth, byte[] data)
    {
    	// Unlike the other actions, finding no device here does not give 404: every requested MAC
    	// just comes back as "device not registered".
    	logger.debug("actionSendMessage()");
    	
		Response response = Response.serverError().build();
		
		Customer customer = null;
		customer = authorization.authorizeSession(auth);
		
		if (customer == null)
		{
			logger.info("could not authorize session");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			return response;
		}
		

        // A body that does not parse as SendMessageRequest gives 400.
        Serializer serializer = new Persister();
        SendMessageRequest request = null;
        try
        {
            request = serializer.read(SendMessageRequest.class,
                                                    new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            logger.error("Could not read send message request", e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
		
		// get all mac addresses from request
		ArrayList<String> valueMacList = new ArrayList<String>();
		// Identifiers without a MAC address, such as ones carrying only a user name, are logged
		// and skipped.
		for (Identifier identifier: request.getIdentifiers())
		{
			if (identifier.getMacaddress() == null || identifier.getMacaddress().isEmpty())
			{
			   logger.info("skipping identifier with username=\""+identifier.getUsername()+"\"");
			   continue;
			}
			
			valueMacList.add(identifier.getMacaddress());
		}
		
		// If every identifier was skipped, there is nothing to query, so the request gives 400.
		if (valueMacList.isEmpty())
		{
			logger.error("could not query devices, no macaddress is given");
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		TypedQuery<Device> tq = null;
		
    	// Same scoping as the other actions: MTA customers match devices of any customer, others
    	// only their own through param3.
    	if (customer.isMtaCustomer())
    	{
	    	tq = em.createNamedQuery("Device.selectAllByPropertyList", Device.class);
	    	tq.setParameter("param1", "Wi-Fi MAC address");
	    	tq.setParameter("param2", valueMacList);
    	}
    	else
    	{
	    	tq = em.createNamedQuery("Device.selectByPropertyList", Device.class);
	    	tq.setParameter("param1", "Wi-Fi MAC address");
	    	tq.setParameter("param2", valueMacList);
	    	tq.setParameter("param3", customer.getCustomerId());
    	}
		
		List<Device> selectedDevices = tq.getResultList();
		
		// build response
		ActionResponse actionResponse = new ActionResponse();
		actionResponse.setApiVersion("1");
		actionResponse.setName(ACTION_SEND_MESSAGE);
		
		ArrayList<ActionDevice> deviceList = new ArrayList<ActionDevice>();
		
		// build string message
		StringBuilder messageBuilder = new StringBuilder();
		// The text sent is header and body joined by " - ", e.g. header "Alert" and body
		// "Reconnect" give "Alert - Reconnect".
		messageBuilder.append(request.getMessage().getMessageHeader());
		messageBuilder.append(" - ");
		messageBuilder.append(request.getMessage().getMessageBody());
		
		String message = messageBuilder.toString();


		for (Device device: selectedDevices)
		{
			ActionDevice actionDevice = new ActionDevice();
			actionDevice.setMacAddress(device.getPropertyValue("Wi-Fi MAC address"));
			
			Result result = null;
			try
			{
				// The customer id comes from the device's group, not from the caller, so for an
				// MTA caller the message belongs to the device's own customer.
				messageWizard.sendMessageToDevice(device.getDeviceId(), message, 
										   		  new Date(), 
										   		  device.getDeviceGroup().getCustomer().getCustomerId(), 
										   		  CREATED_BY_CISCO_ISE, TransitionCreator.system);
				
				result = new Result();
				result.setMessageStatus(true);
                
                logger.info("create send message transition for device=\""+device+"\"");
			}
			catch (Exception e)
			{
				logger.error("could not create send message transition for "+device);
				
				result = new Result();
				result.setMessageStatus(false);
				
                result.setFailureReason("could not send message");
			}
			
			actionDevice.setResult(result);
			
			deviceList.add(actionDevice);
			// Removes this device's MAC from the request list, so that after the loop the list
			// holds only MACs that matched no device.
			valueMacList.remove(device.getPropertyValue("Wi-Fi MAC address"));
		}
		 
		// create error entry for non-existing devices in database
		for (String macAddress: valueMacList)
		{
			ActionDevice actionDevice = new ActionDevice();
			actionDevice.setMacAddress(macAddress);
			
			Result result = new Result();
			result.setMessageStatus(false);
			result.setFailureReason("device not registered");
			
			actionDevice.setResult(result);
			
			deviceList.add(actionDevice);
		}
		
		actionResponse.setDeviceList(deviceList);
		
		// write response XML
		try
		{
			byte[] content = null;
			
			serializer = new Persister();
			
			// write xml to plain xml
			ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
			
			// The OutputStreamWriter uses the platform default charset for the XML bytes.
			Writer writer = new OutputStreamWriter(plainOut);
			// The XmlWriter serves only for its close() below, which must run before toByteArray
			// so the writer's buffered characters have been passed to plainOut.
			AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer);
			
            serializer.write(actionResponse, writer);
            
			abstractXmlWriter.close();
            
			content = plainOut.toByteArray();
			
			response = Response.ok(content).build();
			
			return response;
		}
		catch (Exception e)
		{
			logger.error(
					"could not create cisco ise action response message", e);
			return Response.serverError().build();
		}		
    }

	/**
	 * Locks devices specified in the request.
	 * @param auth the authorization header string
	 * @param data data in REST action message
	 * @return response to REST action message
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response actionPinLock(String auth, byte[] data)
    {
		// Lock, decommission and wipe differ only in the actionType constant passed to
		// createResponseForAction.
		Response response = Response.serverError().build();
		
		Customer customer = null;
		customer = authorization.authorizeSession(auth);
		
		if (customer == null)
		{
			logger.info("could not authorize session");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			return response;
		}
		
    	Serializer serializer = new Persister();
    	ActionRequest actionRequest = null;
		
		try
		{
			// A body that does not parse as ActionRequest gives 400.
			actionRequest = serializer.read(ActionRequest.class, new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			logger.error("Could not read content", e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		logger.info("do action for actionType=\"pin_lock");
		response = createResponseForAction(customer, actionRequest.getIdentifiers(), ACTION_LOCK_PIN);

		return response;
    }

	/**
	 * Decommission devices specified in the request.
	 * @param auth the authorization header string
	 * @param data data in REST action message
	 * @return response to REST action message
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response actionDecomission(String auth, byte[] data)
    {
		Response response = Response.serverError().build();
		
		Customer customer = null;
		customer = authorization.authorizeSession(auth);
		
		if (customer == null)
		{
			logger.info("could not authorize session");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			return response;
		}
		
    	Serializer serializer = new Persister();
    	ActionRequest actionRequest = null;
		
		try
		{
			// Same parsing and 400 handling as the lock action.
			actionRequest = serializer.read(ActionRequest.class, new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			logger.info("Could not read content", e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		logger.info("do action for actionType=\"corporate_wipe");
		response = createResponseForAction(customer, actionRequest.getIdentifiers(), ACTION_DECOMISSION);

		return response;
    }

	/**
	 * Wipes devices specified in the request.
	 * @param auth the authorization header string
	 * @param data data in REST action message
	 * @return response to REST action message
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response actionWipe(String auth, byte[] data)
    {
		Response response = Response.serverError().build();
		
		Customer customer = null;
		customer = authorization.authorizeSession(auth);
		
		if (customer == null)
		{
			logger.info("could not authorize session");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
			return response;
		}
		
    	Serializer serializer = new Persister();
    	ActionRequest actionRequest = null;
		
		try
		{
			// Same parsing and 400 handling as the lock action.
			actionRequest = serializer.read(ActionRequest.class, new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			logger.info("Could not read content", e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		logger.info("do action for actionType=\"full_wipe");
		response = createResponseForAction(customer, actionRequest.getIdentifiers(), ACTION_WIPE);

		return response;
    }
    
	/**
	 * Queries database for devices with given identifiers and performs the given action.
	 * After execution, the result is returned to the requesting ISE appliance.
	 * 
	 * @param customer the customer which is requesting
	 * @param identifiers the identifiers for the query
	 * @param actionType the type of action which should be performed (values are: lock, decommissioning, wipe)
	 * @return response to send back to requesting ISE appliance
	 */
	private Response createResponseForAction(Customer customer,
											ArrayList<Identifier> identifiers,
											String actionType)
	{			
		// get all mac addresses from request
		ArrayList<String> valueMacList = new ArrayList<String>();
		// Identifiers without a MAC address are skipped, as in actionSendMessage.
		for (Identifier identifier: identifiers)
		{
			if (identifier.getMacaddress() == null || identifier.getMacaddress().isEmpty())
			{
			   logger.info("skipping identifier with username=\""+identifier.getUsername()+"\"");
			   continue;
			}
			
			valueMacList.add(identifier.getMacaddress());
		}
		
		// If no identifier carried a MAC address, nothing can be queried, so the request gives
		// 400.
		if (valueMacList.isEmpty())
		{
			logger.error("could not query devices, no macaddress is given");
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		TypedQuery<Device> tq;
				
    	if (customer.isMtaCustomer())
    	{
	    	tq = em.createNamedQuery("Device.selectAllByPropertyList", Device.class);
	    	tq.setParameter("param1", "Wi-Fi MAC address");
	    	tq.setParameter("param2", valueMacList);
    	}
    	else
    	{
	    	tq = em.createNamedQuery("Device.selectByPropertyList", Device.class);
	    	tq.setParameter("param1", "Wi-Fi MAC address");
	    	tq.setParameter("param2", valueMacList);
	    	tq.setParameter("param3", customer.getCustomerId());
    	}
		
		List<Device> selectedDevices = tq.getResultList();
		
		// Here, unlike actionSendMessage, finding none of the requested devices gives 404 instead
		// of a list of "device not registered" entries.
		if (selectedDevices == null || selectedDevices.isEmpty())
		{
			logger.info("could not find devices for customer with customerId=\""+customer.getCustomerId()+"\"");
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		// build response
		ActionResponse actionResponse = new ActionResponse();
		actionResponse.setApiVersion("1");
		actionResponse.setName(NAME_ACTION);
		
		ArrayList<ActionDevice> deviceList = new ArrayList<ActionDevice>();

		for (Device device: selectedDevices)
		{
			ActionDevice actionDevice = new ActionDevice();
			actionDevice.setMacAddress(device.getPropertyValue("Wi-Fi MAC address"));
			
			Result result;
			try
			{
				// actionType is fixed for the whole call, so the branch taken is the same for
				// every device. All three callers pass one of the three constants.
				if (ACTION_LOCK_PIN.equals(actionType))
				{
					deviceLockWizard.lockDevice(device.getDeviceId(),
											    new Date(),
											    device.getDeviceGroup().getCustomer().getCustomerId(),
											    CREATED_BY_CISCO_ISE,
											    null,
											    null,
											    TransitionCreator.system);
				}
				else if (ACTION_DECOMISSION.equals(actionType))
				{
					deviceDecommissionWizard.decommissionDevice(device.getDeviceId(),
										   					    new Date(),
										   					    device.getDeviceGroup().getCustomer().getCustomerId(),
										   					    CREATED_BY_CISCO_ISE,
										   					    TransitionCreator.system);
				}
				else if (ACTION_WIPE.equals(actionType))
				{
					deviceWipeWizard.wipeDevice(device.getDeviceId(),
									            new Date(),
									            device.getDeviceGroup().getCustomer().getCustomerId(),
									            CREATED_BY_CISCO_ISE,
									            TransitionCreator.system);
				}
				else
				{
					// Leaves the method with 400 from inside the loop, so no response body is
					// built.
					logger.error("could not execute action, no valid action given");
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
				
				// Success means only that the wizard call returned without throwing.
				result = new Result(true, null);
				logger.info("create "+actionType+" transition for device=\""+device+"\"");
			}
			catch (Exception e)
			{
				logger.error("could not "+actionType+" device=\""+device+"\"");
				
				result = new Result(false, "could not lock device");				
			}
			
			actionDevice.setResult(result);
			deviceList.add(actionDevice);
			// Removes the matched MAC, leaving in valueMacList only MACs that matched no device.
			valueMacList.remove(device.getPropertyValue("Wi-Fi MAC address"));
		}
		 
		// create error entry for non-existing devices in database
		for (String macAddress: valueMacList)
		{
			ActionDevice actionDevice = new ActionDevice();
			actionDevice.setMacAddress(macAddress);
			
			Result result = new Result(false, "device not registered");
			
			actionDevice.setResult(result);
			
			deviceList.add(actionDevice);
		}
		
		actionResponse.setDeviceList(deviceList);
		
		// write response XML
		try
		{
			byte[] content = null;

			Serializer serializer = new Persister();
			
			// write xml to plain xml
			ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
			
			// As in actionSendMessage, the XmlWriter's close() must run before toByteArray so the
			// buffered characters reach plainOut.
			Writer writer = new OutputStreamWriter(plainOut);
			AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer);
			
            serializer.write(actionResponse, writer);
            
			abstractXmlWriter.close();
            
			content = plainOut.toByteArray();
			
			return Response.ok(content).build();
		}
		catch (Exception e)
		{
			logger.error(
					"could not create cisco ise action response message", e);
			return Response.serverError().build();
		}
	}
}
