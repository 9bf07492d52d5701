/*
 * Writes debug logs of what an intercepted method received and what it returned. On each call the
 * logger is taken from the target's class, and the arguments are rendered and logged before the
 * method runs. The method then proceeds, and its result is described according to its declared
 * return type. For JAX-RS Response objects the status, media type, entity and headers are used.
 * The result is returned unchanged, and exceptions from the method pass through without a response
 * log.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;

/**
 * Interceptor to protocol REST-Calls.
 * This should only log very basic information.
 */
public class DebugRequestAndResponseInterceptor implements Serializable {
    /** Serial UID - Identifier. */
    private static final long serialVersionUID = -4382883017783937664L;
    /**
     * Reassigned at the start of each invocation to the logger of the target's class;
     * handleRequest and handleResponse both read it from here.
     */
    private Logger LOGGER;

    @AroundInvoke
    protected Object protocolInvocationOfMethod(InvocationContext ic) throws Exception {
        LOGGER = Logger.getLogger(ic.getTarget().getClass());

        // Log REST-request
        handleRequest(ic);

        // Log REST-response
        return handleResponse(ic);
    }

    /**
     * Handling REST-Request data.
     *
     * @param ic
     *            - Context of the intercepted method.
     * @throws Exception
     *             - Exception thrown by the proceeded method.
     */
    private void handleRequest(final InvocationContext ic) throws Exception {
        // All argument rendering sits behind this check, so none of the string building runs
        // unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder content = new StringBuilder();
            URI uri = null;
            int loopCount = 0;
            // Arguments are matched to the declared parameters by position through loopCount, so
            // the annotation looked up belongs to the argument being rendered.
            for (Object parameter : ic.getParameters()) {
                boolean obscure = false;
                ObscureToLog obscureToLogAnnotation = null;
                Method method = ic.getMethod();

                Parameter[] parameters = method.getParameters();

                if (parameters != null) {
                    if (parameters.length > loopCount) {
                        obscureToLogAnnotation = parameters[loopCount].getAnnotation(ObscureToLog.class);
                        // An argument is masked only when its parameter carries ObscureToLog with
                        // value true; the mask takes the value's place, so positions in the log
                        // still line up.
                        if (obscureToLogAnnotation != null && obscureToLogAnnotation.value()) {
                            obscure = true;
                        }
                    }
                }

                if (obscure) {
                    content.append("***-OBSCURED-***");
                    content.append(",");
                } else if (parameter != null && UriInfo.class.isInstance(parameter)) {
                    UriInfo uriInfo = UriInfo.class.cast(parameter);
                    uri = uriInfo.getRequestUri();
                    content.append(uriInfo.getRequestUri());
                    content.append(",");
                } else if (parameter != null && parameter.getClass().isArray() && parameter instanceof byte[]) {
                    byte[] data = (byte[]) parameter;
                    content.append(new String(data, StandardCharsets.UTF_8));
                    content.append(",");
                } else if (parameter != null && parameter instanceof Object[]) {
                    Object[] array = (Object[]) parameter;
                    content.append("[");
                    StringBuilder innerContent = new StringBuilder();
                    for (Object element : array) {
                        innerContent.append(element);
                        innerContent.append(",");
                    }
                    // remove last comma
                    if (innerContent.length() > 0) {
                        innerContent.deleteCharAt(innerContent.length() - 1);
                    }
                    content.append(innerContent.toString());
                    content.append("]");
                    content.append(",");
                } else {
                    // A null argument appends as the text null.
                    content.append(parameter);
                    content.append(",");
                }
                loopCount++;
            }

            // Every branch ends with a comma, so the last one is dropped; with no arguments
            // nothing was written and nothing is removed.
            if (content.length() > 0) {
                content.deleteCharAt(content.length() - 1);
            }

            // Four message shapes cover each combination of content present or empty and URI found
            // or not, e.g. received [a,[1,2]] when no UriInfo was passed.
            if (content.length() > 0 && uri != null) {
                LOGGER.debug("received [" + content.toString() + "] on \"" + uri + "\"");
            } else if (content.length() > 0) {
                LOGGER.debug("received [" + content.toString() + "]");
            } else if (uri != null) {
                LOGGER.debug("received no content on \"" + uri + "\"");
            } else {
                LOGGER.debug("received no content on request");
            }
        }
    }

    /**
     * Handling REST-Response.
     *
     * @param ic
     *            - Context of the intercepted method.
     * @return result of the intercepted method.
     * @throws Exception
     *             - Exception thrown by the proceeded method.
     */
    private Object handleResponse(final InvocationContext ic) throws Exception {
        // The method runs only here, after the request was logged; an exception from it propagates
        // and skips the response logging.
        Object returner = ic.proceed();

        // Response handling applies only to a non-null result of a method declared to return
        // Response; a null Response falls to the else branch and is logged as NULL.
        if (returner != null && ic.getMethod().getReturnType().equals(Response.class)) {
            if (returner instanceof Response) {
                Response response = Response.class.cast(returner);
                // The status line is passed to debug before the isDebugEnabled check; the detailed
                // entity and header logging below is guarded by that check.
                LOGGER.debug("responding request with status " + response.getStatus());

                if (LOGGER.isDebugEnabled()) {
                    MediaType mediaType = response.getMediaType();
                    // Media types are compared by their string forms. For an octet-stream only the
                    // size is logged, e.g. a 2048-element byte[] entity logs 2048 Bytes of data;
                    // any other entity keeps the default text.
                    if (mediaType != null && MediaType.APPLICATION_OCTET_STREAM_TYPE.toString().equals(
                            mediaType.toString())) {
                        String metaInformation = "no further information given (length could not be determined)";
                        if (response.getEntity() instanceof byte[] && response.getEntity() != null) {
                            byte[] data = (byte[]) response.getEntity();
                            metaInformation = data.length + " Bytes of data";
                        }
                        LOGGER.debug("response to request is an octec-stream with " + metaInformation);
                    } else if (mediaType != null && MediaType.APPLICATION_JSON.toString().equals(
                            mediaType.toString())) {
                        // The entity is serialized to JSON only for the log; a serialization
                        // failure is logged together with the raw entity and never reaches the
                        // caller.
                        ObjectMapper jacksonMapper = new ObjectMapper();
                        try {
                            String jsonString = jacksonMapper.writeValueAsString(response.getEntity());
                            LOGGER.debug("response to request is json \"" + jsonString + "\"");
                        } catch (Exception e) {
                            LOGGER.debug(
                                    "response to request should be json data, but it cannot be converted \""
                                            + response.getEntity() + "\"",
                                    e);
                        }
                    } else if (response.getEntity() instanceof byte[]) {
                        LOGGER.debug(
                                "response to request is \""
                                        + new String((byte[]) response.getEntity(), StandardCharsets.UTF_8)
                                        + "\"");
                    } else {
                        LOGGER.debug("response to request is \"" + response.getEntity() + "\"");
                    }

                    // Each header value is logged on its own line, so a header with two values
                    // produces two lines.
                    Set<Map.Entry<String, List<Object>>> headers = response.getHeaders().entrySet();
                    for (Map.Entry<String, List<Object>> entry : headers) {
                        for (Object val : entry.getValue()) {
                            LOGGER.debug("header: " + entry.getKey() + "=" + val);
                        }
                    }
                }
            }
        } else {
            // For other return types a void method logs nothing, a non-null result logs its
            // toString and a null result logs NULL.
            if (returner != null && !ic.getMethod().getReturnType().equals(void.class)) {
                LOGGER.debug("response to request is \"" + returner.toString() + "\"");
            } else if (returner == null && !ic.getMethod().getReturnType().equals(void.class)) {
                LOGGER.debug("response to request is \"NULL\"");
            }
        }
        return returner;
    }
}
