package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav;

import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.Category;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleCopyToClipboard;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleSaveOffline;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleShare;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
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
 * WebDAV interface to retrieve documents/files for the client application.
 */
@RequestScoped
@Path("/webdav")
@Named("WebInterfaceWebDAVInterface")
@Interceptors({
        DebugMethodCallInterceptor.class,
        DebugRequestAndResponseInterceptor.class,
        HttpRequestKeyPerformanceInterceptor.class
})
public class WebDAVInterface {

    private static final Logger LOGGER = Logger.getLogger(WebDAVInterface.class);

    private static final String CONTENT_TYPE_XML_UTF8 = "application/xml;charset=UTF-8";
    // 64 * 1024 = 65536 bytes of read buffer around the payload stream.
    private static final int CONTENT_BUFFER_SIZE = 64 * 1024;

    /**
     * JEE bean.
     */
    @Inject
    private WebDAVBean webDavBean;

    /**
     * Method to find and list all documents for the specified device (which will be visible to the device).
     *
     * @param deviceId
     *            id of the device for which to find documents
     * @param depth
     *            depth to descend into the document tree
     * @return list of static WebDAV properties for all found documents
     * @throws IOException
     * @throws URISyntaxException
     * @see net.java.dev.webdav.jaxrs.methods.PROPFIND
     */
    @PROPFIND
    @Path("{deviceId: [0-9]*}")
    @Produces(MediaType.APPLICATION_XML)
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.WEBDAV)
    public Response propfindRoot(@PathParam("deviceId") final Long deviceId, @HeaderParam("Depth") @DefaultValue("1") int depth, @HeaderParam("Authorization") String authorization)
            throws URISyntaxException, IOException {

        // if depth is 0 send an empty data set
        if (depth == 0) {
            // A missing Depth header arrives as 1, which lists the same documents as infinity for this flat collection.
            // This branch returns before the bean is called.
            return Response.status(207).entity(new MultiStatus()).type(CONTENT_TYPE_XML_UTF8).build();
        }

        final List<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new ArrayList<>();

        List<ManagedDocument> documents = null;
        try {
            documents = webDavBean.listDocuments(deviceId, authorization);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "received client api operation exeption from webdav bean");
            // The exception carries the response prepared by the bean, for example 404 for an
            // unknown device or 403 with a Basic challenge for a missing license.
            return e.getResponse();
        }

        // A JPA result list is never null, so an empty group yields an empty multistatus body.
        for (final ManagedDocument document : documents) {
            responses.add(createPropfindDocumentResponse(document, deviceId));
        }

        net.java.dev.webdav.jaxrs.xml.elements.MultiStatus st = new net.java.dev.webdav.jaxrs.xml.elements.MultiStatus(
                responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));
        // 207 is the WebDAV Multi-Status code; each document is one response element inside it.
        return Response.status(207).entity(st).type(CONTENT_TYPE_XML_UTF8).build();
    }

    /**
     * Return information about a specific document. (which will be visible to the device)
     *
     * @param deviceId
     *            id of the device which tries to access the document
     * @param documentName
     *            name of the document to return
     * @return static WebDAV properties about the document
     * @throws IOException
     * @throws URISyntaxException
     * @see net.java.dev.webdav.jaxrs.methods.PROPFIND
     */
    @PROPFIND
    @Path("{deviceId: [0-9]*}/{documentName}")
    @Produces(MediaType.APPLICATION_XML)
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.WEBDAV)
    public Response propfindDocument(@PathParam("deviceId") final Long deviceId, @PathParam("documentName") final String documentName, @HeaderParam("Authorization") String authorization)
            throws URISyntaxException, IOException {

        ManagedDocument document = null;

        try {
            document = webDavBean.getDocument(deviceId, authorization, documentName);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "received client api operation exeption from webdav bean");
            return e.getResponse();
        }

        final List<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new ArrayList<>();

        if(document == null) {
            // An unknown document name is answered with 404 and a Basic challenge.
            return Response.status(Response.Status.NOT_FOUND).header(HttpHeaders.WWW_AUTHENTICATE, "Basic").build();
        }

        responses.add(createPropfindDocumentResponse(document, deviceId));

        net.java.dev.webdav.jaxrs.xml.elements.MultiStatus st = new net.java.dev.webdav.jaxrs.xml.elements.MultiStatus(
                responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));

        return Response.status(207).entity(st).type(CONTENT_TYPE_XML_UTF8).build();
    }

    /**
     * @param document
     *            document for which to create the WebDAV response
     * @param deviceId
     *            id of the device, part of the document URI
     * @return response as xml
     */
    private net.java.dev.webdav.jaxrs.xml.elements.Response createPropfindDocumentResponse(final ManagedDocument document, final Long deviceId) {
        // This is the same fallback the bean uses for GET, so PROPFIND and GET report the same
        // date. It also serves as the creation date.
        Date lastModified = document.getMdmFile().getUpdateDate();
        if (lastModified == null) {
            lastModified = document.getMdmFile().getInsertDate();
        }

        // The prefix is fixed here and must match where this resource is mounted. UriBuilder
        // encodes the values, so device 42 and file name "a b.pdf" give
        // /client-api/webdav/42/a%20b.pdf.
        URI uri = UriBuilder.fromPath("/client-api/webdav/{deviceId}/{documentName}").build(deviceId, document.getMdmFile().getFileName());

        // One PropStat with status 200 holds all properties, including Category and the three DLP
        // rule extensions. The empty array means no property is reported under another status.
        return new net.java.dev.webdav.jaxrs.xml.elements.Response(new HRef(uri), null, null, null, new PropStat(new Prop(new CreationDate(lastModified), new GetLastModified(lastModified), new GetContentType(
                MediaType.APPLICATION_OCTET_STREAM), new GetContentLength(document.getMdmFile().getSize()), new DisplayName(document.getMdmFile().getFileName()), ResourceType.RESOURCETYPE, new Category(
                document.getCategory()), new DLPRuleCopyToClipboard(document.getDlpCopyContent()), new DLPRuleShare(document.getDlpShare()), new DLPRuleSaveOffline(document.getDlpTakeOffline())),
                new Status(Response.Status.OK)), new PropStat[0]);
    }

    /**
     * Return a stream containing the document's payload.
     *
     * @param deviceId
     *            id of the device for which to retrieve the document
     * @param documentName
     *            name of the document to return
     * @return a input stream containing the document's content/payload
     * @throws FileNotFoundException
     */
    @GET
    @Path("{deviceId: [0-9]*}/{documentName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.WEBDAV)
    public Response getDocument(@PathParam("deviceId") final Long deviceId, @PathParam("documentName") final String documentName, @HeaderParam("Authorization") String authorization)
            throws FileNotFoundException {

        DocumentWrapper doc = null;

        try {
            doc = webDavBean.getExtendedDocument(deviceId, authorization, documentName);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "received client api operation exeption from webdav bean");
            return e.getResponse();
        }

        if(doc == null) {
            // A null from the bean means the name matched no document in the device's group.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        Response.ResponseBuilder builder = Response.ok();

        // The buffered stream wraps the one from DocumentWrapper and is handed to JAX-RS as the
        // entity to write out.
        InputStream in = new BufferedInputStream(doc.getInputStream(), CONTENT_BUFFER_SIZE);

        // Last-Modified uses the RFC 1123 date format that HTTP headers expect.
        builder.header("Last-Modified", new Rfc1123DateFormat().format(doc.getLastModified()));
        // Content-Length comes from the stored file size, not from counting the stream.
        builder.header(HttpHeaders.CONTENT_LENGTH, doc.getSize());
        return builder.entity(in).build();
    }

    @OPTIONS
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.WEBDAV)
    public Response options() {
        Response.ResponseBuilder builder = Response.ok();
        // "DAV: 1" advertises WebDAV compliance class 1 only, and Allow lists exactly the methods
        // this class serves.
        builder.header("DAV", "1");
        builder.header("Allow", "OPTIONS,GET,PROPFIND");
        // "MS-Author-Via: DAV" tells clients that honor it to use WebDAV for authoring.
        builder.header("MS-Author-Via", "DAV");

        return builder.build();
    }
}
