package com.dalvavio.mobilecontrol.server.clientapi.webinterface.upload;

import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Interface class to build the RESTful webinterface for uploading requested files
 * from our client applications to SMC-S.
 * <p>
 * This class uses the EJB UploadBean and provides the information to
 * that bean class. The information was
 * sent in a POST request to "/{deviceId}/upload-file/{uploadToken}".
 * The return value of UploadBean will then generate a new response that will be
 * converted to JSON automatically.
 *
 */
@RequestScoped
@Path("/")
@Named("UploadInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class UploadInterface {
    // Passed to the retry handler, so its log lines and the failure message are attributed to this
    // endpoint.
    private static final Logger LOGGER = Logger.getLogger(UploadInterface.class);

    // The bean does the work in a new transaction of its own. This class only adds the route, the
    // media types and the retry.
    @Inject
    private UploadBean uploadBean;

    /**
     * This method will be called when an upload file request was posted to "POST {deviceId}/upload-file/{uploadToken}".
     *
     * @param deviceId The id of the device that should be upload the file.
     * @param uploadToken The token to verify the upload transition
     * @param signature   The request signature to verify the multipartfile data.
     * @param input       The multipartform data of the file upload request that should be sent to the SMC-S server. In our case, it will contain a logfile-parameter.
     * @return Response   The response of the handled upload-request.
     * */
    @POST
    @Path("{deviceId: [0-9]*}/upload-file/{uploadToken}")
    @Produces("application/vnd.dalvavio-v3+json")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.UPLOAD_CLIENT_API_V3)
    public Response uploadFile(@PathParam("deviceId") Long deviceId, @PathParam("uploadToken") String uploadToken, @HeaderParam("mdm-signature") String signature, MultipartFormDataInput input) {
        // The device id admits digits only, while the upload token can be any single path segment.
        // The signature header covers the log file bytes, which UploadBean checks. The failure
        // text names both values, e.g. "could not handle upload data request for transition with
        // uploadToken abc and device with id 7".
        return SynchronousRetryHandler.processAndRetryInterfaceCall(
                () -> uploadBean.uploadFile(deviceId, uploadToken, signature, input),
                LOGGER,
                true,
                "could not handle upload data request for transition with uploadToken " + uploadToken + " and device with id " + deviceId
        );
    }

}
