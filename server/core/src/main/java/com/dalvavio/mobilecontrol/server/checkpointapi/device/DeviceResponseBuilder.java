/*
 * Turns a list of devices into the checkpoint JSON response. It writes one CheckpointDevice entry
 * for each MAC address of each device, so a device with two addresses appears twice with the same
 * compliance, OS and managed data. In debug mode it also serializes the response with Jackson and
 * logs it.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi.device;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Creates the checkpoint device response, containing the api version and
 * one entry per mac address of the given devices.
 */
public class DeviceResponseBuilder
{
	/**
	 * Sent as apiVersion in every response built here.
	 */
	private static final String API_VERSION = "1";
	
	private static final Logger logger = Logger.getLogger(DeviceResponseBuilder.class);

	/**
	 * Creates the JSON response for the given devices.
	 * 
	 * @param checkResult the devices to put into the response
	 * @return the response containing the device list
	 */
	public Response createResponse(List<Device> checkResult)
	{
		Response response = Response.serverError().build();

		// build objects
		DeviceResponse deviceResponse = new DeviceResponse();
		deviceResponse.setApiVersion(API_VERSION);
		
		List<CheckpointDevice> deviceList = new ArrayList<>();
		// An empty device list still gives a 200 response with an empty device list.
		for (Device device : checkResult)
		{
			// The entries share their device's state; only the MAC address differs between a
			// device's entries.
			for (String macAddress : DeviceUtils.getMacAddresses(device))
			{
				CheckpointDevice checkPointDevice = new CheckpointDevice();
				checkPointDevice.setMacAddress(macAddress);

				Compliance compliance = new Compliance();
				compliance.setCompliant(device.getCompliant());

				// Network access is reported as allowed only for the two ALLOWED_* NAC states;
				// every other state, including null, gives false.
				boolean nacAllowed =  (NACState.ALLOWED_BY_ADMIN.equals(device.getNacState()) 
										|| NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState())) 
										? true : false;
				compliance.setNetworkAccessAllowed(nacAllowed);

				// Only a device that is explicitly non-compliant gets failureReason and
				// remediation set to null here; when compliant is null or true, neither is
				// touched.
				if (compliance.getCompliant() != null && !compliance.getCompliant())
				{
					compliance.setFailureReason(null);
					compliance.setRemediation(null);
				}
				
				checkPointDevice.setCompliance(compliance);
				
				
				// Assumes every device has an OS and a managed state; a missing one makes the
				// whole response fail.
				checkPointDevice.setOsVersion(device.getOs().getName());
				
				// Only ManagedState.managed maps to true; every other state is reported as
				// unmanaged.
				checkPointDevice.setManagedStatus(device.getManagedState().equals(ManagedState.managed));

				
				deviceList.add(checkPointDevice);
			}
		}

		deviceResponse.setDeviceList(deviceList);
				
		// The entity is the DeviceResponse object itself; JSON is written later by the JAX-RS
		// provider, not by this method.
		response = Response.ok(deviceResponse,
				MediaType.APPLICATION_JSON).build();
		
		// log the JSON response in debug mode
		if (logger.isDebugEnabled())
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectMapper mapperDebug = new ObjectMapper(); 
			try
			{
				mapperDebug.writeValue(bout, deviceResponse);
			} 
			catch (Exception e)
			{
				logger.debug("could not write json string for usage report", e);
			}
			byte[] bytes = bout.toByteArray();
			logger.debug("return message: " + new String(bytes));
		}
		
		return response;
	}
	
}
