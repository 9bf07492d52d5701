package com.dalvavio.mobilecontrol.server.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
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
 * Interceptor for getting the for the request to the EJB calls given parameters as string. These can
 * be returned to the logger or something other.
 *
 */
public class DebugRequestAndResponseInterceptor implements Serializable
{

    /** serial */
    private static final long serialVersionUID = -4382883017783937664L;

    /** {@link Logger} for the invocation */
    private Logger logger;

    /**
     * Logs the parameters before the call and the result after it. Unlike
     * DebugMethodCallInterceptor, this is not bound to timeout callbacks.
     */
    @AroundInvoke
    protected Object protocolInvocationOfMethod(InvocationContext ic) throws Exception
    {
        // The logger is looked up from the target's class on each call, so entries appear under
        // the bean's own category.
        this.logger = Logger.getLogger(ic.getTarget().getClass());

        // The request is logged before proceed, so the parameters show up even when the method
        // then throws. Response logging happens only if proceed returns.
        this.handleRequest(ic);

        return this.handleResponse(ic);
    }

    private void handleRequest(final InvocationContext ic) throws Exception
    {
    	// Nothing is rendered unless debug is enabled, so parameter formatting costs nothing
    	// otherwise.
    	if (logger.isDebugEnabled())
        {
    		//Create a new content object
    		StringBuilder content = new StringBuilder();
    		//Create an URI object that remains null if no UriInfo object is found
    		URI uri = null;
    		//Create a loop count for requesting parameters from the invoked method
    		int loopCount = 0;

            // iterate over the parameters contained in this context
    		for (Object parameter : ic.getParameters())
            {
    			//Create a boolean for obscuring the parameter which is false by default
                boolean obscure = false;
                //Create a parameter annotation
                ObscureToLog obscureToLogAnnotation = null;
                //Create a method object
                Method method = ic.getMethod();
                //Get only the parameters from the method
                Parameter[] parameters = method.getParameters();
                //Check if parameters are found and the parameter count is greater than the loop count.
                if (parameters != null && parameters.length > loopCount)
                {
                	//Get the annotation of the parameter at this loop count
                	obscureToLogAnnotation = parameters[loopCount].getAnnotation(ObscureToLog.class);
                	//By default the parameter is not obscured
                    if (obscureToLogAnnotation != null && obscureToLogAnnotation.value())
                    {
                        // The ObscureToLog annotation is read from the declared parameter at the
                        // same position. loopCount keeps that position in step with the argument
                        // values.
                        obscure = true;
                    }
                }

                //If we should obscure the parameter, append that string and add a , to it.
            	if (obscure)
            	{
            		// Obscuring is tested first, so it takes precedence over the UriInfo, byte
            		// array and toString renderings.
            		content.append("***-OBSCURED-***");
                    content.append(",");
            	}
    			// check if the parameter is a UriInfo object
    			else if (parameter != null && UriInfo.class.isInstance(parameter))
                {
                    // The request URI goes into the parameter list and is also kept so it can be
                    // appended to the final message.
                    UriInfo uriInfo = UriInfo.class.cast(parameter);

                    // save the url for log message at the end
                    uri = uriInfo.getRequestUri();

                    // add information to the string builder
                    content.append(uriInfo.getRequestUri());
                    content.append(",");
                }
                // check if the parameter is a byte array
    			else if (parameter != null && parameter.getClass().isArray() && parameter instanceof byte[])
    			{
    				byte[] data = (byte[]) parameter;

    				// Bytes are decoded as UTF-8. Sequences that are not valid UTF-8 become
    				// replacement characters rather than failing.
    				content.append(new String(data, "UTF-8"));
    				content.append(",");
    			}
    			// check if the parameter is an object array
                else if (parameter != null && parameter instanceof Object[])
                {
                    // convert the parameter to Object[]
                    Object[] array = (Object[]) parameter;

                    // build the content
                    content.append("[");

                    // create a new StringBuilder to store the array content
                    StringBuilder innerContent = new StringBuilder();
                    // iterate the array
                    for (Object element : array)
                    {
                        // append the element to the StringBuilder
                        innerContent.append(element);
                        // append the comma
                        innerContent.append(",");
                    }
                    // The guard leaves an empty array as "[]" instead of deleting a character that
                    // is not a comma.
                    if (innerContent.length() > 0)
                    {
                        // remove the last comma
                        innerContent.deleteCharAt(innerContent.length() - 1);
                    }

                    // append the array to the content
                    content.append(innerContent.toString());
                    content.append("]");
                    // add another comma for next parameter
                    content.append(",");
                }
                else
                {
                    // add information to the string builder
                    content.append(parameter);
                    content.append(",");
                }

                //Increase the loop count for annotation parameter
            	loopCount ++;
            }

            // remove the last comma
            if (content.length() > 0)
            {
                // Every parameter, null included, appends a trailing comma. Arguments "a" and null
                // end up as "a,null".
                content.deleteCharAt(content.length() - 1);
            }

            // only print an uri if it is set
            if (content.length() > 0 && uri != null)
            {
                // There are four message forms, depending on whether any content was rendered and
                // whether a UriInfo argument supplied a URI. A method without parameters logs
                // "received no content on request".
                logger.debug("received [" + content.toString() + "] on \"" + uri + "\"");
            }
            else if (content.length() > 0)
            {
                logger.debug("received [" + content.toString() + "]");
            }
            else if (uri != null)
            {
                logger.debug("received no content on \"" + uri + "\"");
            }
            else
            {
                logger.debug("received no content on request");
            }
        }
    }

    private Object handleResponse(final InvocationContext ic) throws Exception
    {
        // The bean method always runs. Its exceptions propagate without any response logging.
        Object returner = ic.proceed();

        // if response object is set and the return type is {@code Response}
        if (returner != null && ic.getMethod().getReturnType().equals(Response.class))
        {
            // create as {@code Response} shortcut
            if (returner instanceof Response)
            {
                Response response = Response.class.cast(returner);

                // This call sits outside the isDebugEnabled guard. The logger itself discards it
                // when debug is off.
                logger.debug("responding request with status " + response.getStatus());

                if (logger.isDebugEnabled())
                {
                    MediaType mediaType = response.getMediaType();

                    // if this is an octet-stream, a byte-array is responded
                    if (mediaType != null && MediaType.APPLICATION_OCTET_STREAM_TYPE.toString().equals(mediaType.toString()))
                    {
                        String metaInformation = "no further information given (length could not be determined)";
                        // Only a byte[] entity yields a length. Any other entity keeps the
                        // fallback text.
                        if (response.getEntity() instanceof byte[] && response.getEntity() != null)
                        {
                            byte[] data = (byte[]) response.getEntity();

                            metaInformation = data.length + " Bytes of data";
                        }
                        logger.debug("response to request is an octec-stream with " + metaInformation);

                    }
                    // it is an application/json result
                    else if (mediaType != null && "application/json".toString().equals(mediaType.toString()))
                    {
                        // A new mapper is created per response. A serialization failure is logged
                        // with its exception and is not rethrown, so the response is still
                        // returned.
                        ObjectMapper jacksonMapper = new ObjectMapper();
                        try
                        {
                            // convert the object to JSON-String
                            String jsonString = jacksonMapper.writeValueAsString(response.getEntity());

                            logger.debug("response to request is json \"" + jsonString + "\"");
                        }
                        catch (Exception e)
                        {
                            logger.debug(
                                    "response to request should be json data, but it cannot be converted \""
                                            + response.getEntity() + "\"", e);
                        }
                    }
                    // it could be responded a byte-array, that should be displayed as result
                    else if (response.getEntity() instanceof byte[])
                    {
                        // Here the bytes are decoded with the platform default charset.
                        logger.debug("response to request is \"" + new String((byte[]) response.getEntity()) + "\"");
                    }
                    else
                    {
                        // request was returned with content
                        logger.debug("response to request is \"" + response.getEntity() + "\"");
                    }

                    // Multi-valued headers produce one log line per value.
                    Set<Map.Entry<String, List<Object>>> headers = response.getHeaders().entrySet();
                    // iterate over the headers
                    for (Map.Entry<String, List<Object>> entry : headers)
                    {
                        // now on each key a list of objects are available
                        for (Object val : entry.getValue())
                        {
                            logger.debug("header: " + entry.getKey() + "=" + val);
                        }
                    }
                }
            }
        }
        else if (returner != null && !ic.getMethod().getReturnType().equals(void.class))
        {
            // request was returned with content
            logger.debug("response to request is \"" + returner.toString() + "\"");
        }
        else if (returner == null && !ic.getMethod().getReturnType().equals(void.class))
        {
            // no response object could be got back
            logger.debug("response to request is \"NULL\"");
        }

        // The result is returned exactly as the bean produced it.
        return returner;
    }

}
