/*
 * Serves a device's managed documents over a read-only subset of WebDAV under /webdav. PROPFIND on
 * /{deviceId} lists the documents, PROPFIND on /{deviceId}/{documentName} describes one, GET
 * streams its bytes, and OPTIONS advertises the allowed methods. Each data method hands the path
 * values and the raw Authorization header to the injected WebDAVBean; when that throws
 * ClientApiOperationException, the response carried by the exception is returned unchanged. Both
 * PROPFIND methods build their entries through one helper, so they report the same properties,
 * including category and the three DLP flags.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.Category;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleCopyToClipboard;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleSaveOffline;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleShare;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;

import net.java.dev.webdav.jaxrs.methods.PROPFIND;
import net.java.dev.webdav.jaxrs.xml.elements.HRef;
import net.java.dev.webdav.jaxrs.xml.elements.MultiStatus;
import net.java.dev.webdav.jaxrs.xml.elements.Prop;
import net.java.dev.webdav.jaxrs.xml.elements.PropStat;
import net.java.dev.webdav.jaxrs.xml.elements.Rfc1123DateFormat;
import net.java.dev.webdav.jaxrs.xml.elements.Status;
import net.java.dev.webdav.jaxrs.xml.properties.CreationDate;
import net.java.dev.webdav.jaxrs.xml.properties.DisplayName;
import net.java.dev.webdav.jaxrs.xml.properties.GetContentLength;
import net.java.dev.webdav.jaxrs.xml.properties.GetContentType;
import net.java.dev.webdav.jaxrs.xml.properties.GetLastModified;
import net.java.dev.webdav.jaxrs.xml.properties.ResourceType;

import org.jboss.logging.Logger;

/**
 * Request scope gives each HTTP request its own instance, and every resource method runs through
 * both debug interceptors.
 */
@RequestScoped
@Path("/webdav")
@Named(value = "WebDAVInterface")
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class WebDAVInterface {


	// Charset is stated explicitly so clients decode the multistatus XML as UTF-8.
	private static final String CONTENT_TYPE_XML_UTF8 = MediaType.APPLICATION_XML + ";charset=UTF-8";

	// 64 KiB buffer placed in front of the document stream in GET.
	private static final int CONTENT_BUFFER_SIZE = 65536;

	@Inject
	private Logger logger;

	@Inject
	private WebDAVBean webDavBean;

	// Lists the device's collection. A missing Depth header becomes 1, so only an explicit Depth
	// of 0 leaves the documents out.
	@PROPFIND
    @Path("{deviceId: [0-9]*}")
    @Produces({ MediaType.APPLICATION_XML })
    public Response propfindRoot(@PathParam("deviceId")Long deviceId,  @HeaderParam("Depth") @DefaultValue("1") int depth,
    		@HeaderParam("Authorization") String authorization) throws URISyntaxException, IOException {

		// return empty MultiStatus if depth is 0
		if (depth == 0) {
			// 207 is the WebDAV Multi-Status code, which PROPFIND replies use even when empty.
			return Response.status(207).entity(new MultiStatus()).type(CONTENT_TYPE_XML_UTF8).build();
		}

		List<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new ArrayList<net.java.dev.webdav.jaxrs.xml.elements.Response>();

		List<ManagedDocument> documents = null;
		try {
			// Authentication is delegated with the raw header; an exception carries the complete
			// error response, for example a 401, so nothing here builds error statuses.
			documents = webDavBean.listDocuments(deviceId, authorization);
		} catch (ClientApiOperationException e) {
			logger.debug("received client api operation exeption from webdav bean", e);
			return e.getResponse();
		}

		// An empty list still yields a valid 207 with no response entries.
		for (ManagedDocument document : documents) {
			responses.add(createPropfindDocumentResponse(document, deviceId));
		}

		MultiStatus st = new MultiStatus(responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));
		return Response.status(207).entity(st).type(CONTENT_TYPE_XML_UTF8).build();
	}

	@PROPFIND
    @Path("{deviceId: [0-9]*}/{documentName}")
    @Produces({ MediaType.APPLICATION_XML })
    public Response propfindDocument(@PathParam("deviceId")Long deviceId, @PathParam("documentName")
    		String documentName, @HeaderParam("Authorization") String authorization) throws URISyntaxException, IOException {
		ManagedDocument document = null;

		try {
			// Single-document lookup also authenticates through the bean, so PROPFIND on one file
			// has the same access rules as the listing.
			document = webDavBean.getDocument(deviceId, authorization, documentName);
		} catch (ClientApiOperationException e) {
			logger.debug("received client api operation exeption from webdav bean", e);
			return e.getResponse();
		}

		List<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new ArrayList<net.java.dev.webdav.jaxrs.xml.elements.Response>();
		responses.add(createPropfindDocumentResponse(document, deviceId));

		MultiStatus st = new MultiStatus(responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));
		return Response.status(207).entity(st).type(CONTENT_TYPE_XML_UTF8).build();
	}


	// Builds one multistatus entry whose properties all sit in one propstat with status 200.
	private net.java.dev.webdav.jaxrs.xml.elements.Response createPropfindDocumentResponse(
			ManagedDocument document, Long deviceId) {
		// Documents never updated have no update date, so the insert date stands in; the same date
		// fills both creation date and last-modified.
		Date lastModified = document.getUpdateDate();
		if (lastModified == null) {
			lastModified = document.getInsertDate();
		}
		// UriBuilder encodes the template values, so device 42 and file "a b.pdf" give the href
		// "/client-api/webdav/42/a%20b.pdf".
		URI uri = UriBuilder.fromPath("/client-api/webdav/{deviceId}/{documentName}").build(deviceId, document.getMdmFile().getFileName());
		return new net.java.dev.webdav.jaxrs.xml.elements.Response(new HRef(uri), null, null, null,
				new PropStat(new Prop(new Object[] {
						new CreationDate(lastModified),
						new GetLastModified(lastModified),
						new GetContentType(MediaType.APPLICATION_OCTET_STREAM),
						new GetContentLength(document.getMdmFile().getSize()),
						new DisplayName(document.getMdmFile().getFileName()),
						ResourceType.RESOURCETYPE,
						new Category(document.getCategory()),
						new DLPRuleCopyToClipboard(document.getDlpCopyContent()),
						new DLPRuleShare(document.getDlpShare()),
						new DLPRuleSaveOffline(document.getDlpTakeOffline()),
				}), new Status(Response.Status.OK)));
	}


	@GET
    @Path("{deviceId: [0-9]*}/{documentName}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getDocument(@PathParam("deviceId")Long deviceId, @PathParam("documentName") String documentName,
    		@HeaderParam("Authorization") String authorization) throws FileNotFoundException {

		DocumentWrapper doc = null;
		try {
			// Returns null, not an exception, for a missing document, which becomes 404 below;
			// authentication failures still arrive as exceptions.
			doc = webDavBean.getExtendedDocument(deviceId, authorization, documentName);
		} catch (ClientApiOperationException e) {
			logger.debug("received client api operation exeption from webdav bean", e);
			return e.getResponse();
		}

		if (doc == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		ResponseBuilder builder = Response.ok();
		// The stream is handed to JAX-RS as the entity and is read only when the response body is
		// written.
		InputStream in = new BufferedInputStream(doc.getInputStream(), CONTENT_BUFFER_SIZE);
		builder.header("Last-Modified", new Rfc1123DateFormat().format(doc.getLastModified()));
		// Sets the length from the stored size so the client knows the body length before the
		// stream is read.
		builder.header("Content-Length", doc.getSize());
		return builder.entity(in).build();
	}

	// Bound to the /webdav root only; it reports DAV compliance class 1, the three supported
	// methods, and the MS-Author-Via header some clients check before using WebDAV.
	@OPTIONS
	public Response options() {
		ResponseBuilder builder = Response.ok();
		builder.header("DAV", "1");
		builder.header("Allow", "OPTIONS,GET,PROPFIND");
		builder.header("MS-Author-Via", "DAV");
		return builder.build();
	}

}
