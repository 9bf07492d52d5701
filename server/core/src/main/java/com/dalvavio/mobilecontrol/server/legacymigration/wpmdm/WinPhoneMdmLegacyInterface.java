/*
 * Receives legacy Windows Phone MDM SyncML messages, as XML or WBXML, and forwards them to
 * WinPhoneMdmBean for a device that is identified from the message itself. handleMessage parses
 * the body into a SyncML object to read the header's source LocURI. It converts WBXML to XML with
 * kXML first. It then looks that value up in WinPhoneMDMLegacyInterfaceCache to get a device id.
 * Requests with no readable identifier or an unknown one are rejected before the bean is called.
 * The instance is session scoped, and when it is destroyed it calls the bean's destroy.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.wpmdm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.RequestParseException;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.WinPhoneMdmBean;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.legacymigration.OptimisticLockExceptionUtilties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@Path("/")
@SessionScoped
@Named("WinPhoneMdmLegacyInterface")
@Interceptors(value = { DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class WinPhoneMdmLegacyInterface implements Serializable {

	private static final long serialVersionUID = 2495256955391794766L;

	public static final String CONTENT_TYPE_WBXML = "application/vnd.syncml.dm+wbxml";

	// Extra attempts allowed after an optimistic lock failure; with 1, handleMdmRequest runs at
	// most twice per message.
	public static final Integer MAX_OPTIMISTIC_LOCK_RETRIES = 1;

	@Inject
	private Logger logger;

	@Inject
	private WinPhoneMdmBean mdmBean;

	@Inject
	WinPhoneMDMLegacyInterfaceCache redirectCache;
	
	
	// Bare WinPhoneMDMServlet path, with no content type restriction, handled exactly like the
	// sub-path variant.
	@POST
	@Path("WinPhoneMDMServlet")
	public Response doPost(byte[] data, @Context HttpServletRequest request) {
		return handleMessage(data, request);
	}

	// Any suffix after WinPhoneMDMServlet/ matches through {var:.*}; the suffix itself is never
	// read.
	@POST
	@Path("WinPhoneMDMServlet/{var:.*}")
	@Consumes(value = { "application/vnd.syncml.dm+xml", WinPhoneMdmLegacyInterface.CONTENT_TYPE_WBXML })
	@Produces(value = { "application/vnd.syncml.dm+xml", WinPhoneMdmLegacyInterface.CONTENT_TYPE_WBXML })
	public Response handleMessage(byte[] data, @Context HttpServletRequest request) {
		logger.debug("handleMessage() called");
		
		// The request's content type decides whether WBXML decoding happens; null means the body
		// did not parse or had no SyncHdr.
		String uuid = getUuidFromRequestData(data, request.getContentType());
		if (uuid == null) {
			logger.info("could not find device uuid in request");
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		Long deviceId = redirectCache.getDeviceId(uuid);
		// A readable identifier that is absent from the cache gives 403, while an unreadable one
		// gives 400 above.
		if (deviceId == null) {
			logger.info("could not find uuid \"" + uuid + "\" in windows phone legacy device cache");
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		
		Response response = null;
		int attempts = 0;
		boolean requestFinal = false;

		// Loop trace: attempt 1 hits an optimistic lock and 1 <= 1 allows a retry; if attempt 2
		// hits one too, 2 <= 1 fails and the result is 500.
		while (!requestFinal) {
			attempts++;
			try {
				// The original bytes and content type are passed, not the XML produced while
				// reading the identifier, so the bean receives the message as sent.
				response = mdmBean.handleMdmRequest(deviceId, data, request.getContentType());
				requestFinal = true;
			} catch (ClientApiOperationException e) {
				logger.info("could not handle windows phone mdm request for device with id " + deviceId + ". Reason: " + e.getMessage());
				response = e.getResponse();
				requestFinal = true;
			} catch (Exception e) {
				// Only optimistic lock failures within the retry limit loop again; every other
				// exception ends the loop with a 500.
				if (OptimisticLockExceptionUtilties.isOptimisticLockException(e) && attempts <= MAX_OPTIMISTIC_LOCK_RETRIES) {
					//just continue the loop, method will be called again
				} else {
					logger.error("could not handle windows phone request for device with id " + deviceId, e);
					response = Response.serverError().build();
					requestFinal = true;
				}
			}
		}

		return response;
	}

	// Returns the SyncHdr source LocURI, or null when the header is absent or parsing fails; parse
	// errors are logged here and not rethrown.
	String getUuidFromRequestData(byte[] data, String contentType) {
		String result = null;
		SyncML requestML = null;
		try {
			requestML = parseSyncMLRequest(data, contentType);
			if (requestML == null || requestML.getSyncHdr() == null) {
				result = null;
			} else {
				result = requestML.getSyncHdr().getSource().getLocURI();
			}
		} catch (RequestParseException e) {
			logger.error("could not parse windows phone mdm request");
			logger.debug(e);
			result = null;
		}
		return result;
	}

	/**
	 * Parses windows phone mdm request message in either wbxml or xml format.
	 * 
	 * @param data message to parse
	 * @param mimeType content type of the message
	 * @return parsed request object
	 * @throws RequestParseException
	 */
	SyncML parseSyncMLRequest(byte[] data, String mimeType) throws RequestParseException {
		SyncML result = null;

		byte[] msg = null;
		// Calling equalsIgnoreCase on the constant means a null content type is treated as plain
		// XML.
		if (CONTENT_TYPE_WBXML.equalsIgnoreCase(mimeType)) {
			logger.debug("converting from wbxml to xml");
			try {
				msg = wbxmlToXml(data);
			} catch (Exception e) {
				logger.error("could not convert from wbxml to xml", e);
				throw new RequestParseException("could not convert from wbxml to xml", e);
			}
		} else {
			msg = data;
		}

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(msg);
			Serializer serializer = new Persister();
			// Simple XML's Persister maps the XML onto the SyncML element classes; any mapping
			// error becomes a RequestParseException.
			result = serializer.read(SyncML.class, in);
		} catch (Exception e) {
			throw new RequestParseException("could not parse windows phone request message", e);
		}

		return result;
	}

	// Decodes WBXML with kXML's SyncML DM parser into an in-memory kDOM document, then writes that
	// document back out as UTF-8 XML bytes.
	byte[] wbxmlToXml(byte[] wbxml) throws XmlPullParserException, IOException {
		XmlPullParser parser = org.kxml2.wap.syncml.SyncML.createDMParser();
		parser.setInput(new ByteArrayInputStream(wbxml), "UTF-8");

		Document doc = new Document();
		doc.parse(parser);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		XmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(out, "UTF-8");
		doc.write(serializer);

		return out.toByteArray();
	}

	@PreDestroy
	private void destroy() {
		mdmBean.destroy();
	}

}
