package com.dalvavio.mobilecontrol.easproxy.server.trafficproxy;

import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessNode;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.model.TrafficPermission;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;
import com.dalvavio.mobilecontrol.easproxy.server.util.NettyHandlerUtils;
import com.dalvavio.mobilecontrol.easproxy.server.util.StringUtils;
import com.dalvavio.mobilecontrol.easproxy.server.util.Version;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

/**
 * inbound handler.
 */
public class InboundHandler extends ChannelInboundHandlerAdapter {

    private static final String EWS_EXCHANGE_ASMX = "/ews/exchange.asmx";
    private static final String THREAD_NAME = "EAS_PROXY";
    private static final String THREAD_NAME_SHORT = "EASP_";

    private static final String DISPLAY_NAME = "Exchange ActiveSync Proxy";
    private static final String REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION = "ms-asprotocolversion";
    private static final String REQUEST_HEADER_USERAGENT = "user-agent";
    private static final String REQUEST_HEADER_AUTHORIZATION = "authorization";
    private static final String BASIC_AUTHORIZATION = "Basic";
    private static final String USERNAME_PASSWORD_SEPARATOR = ":";
    private static final String REQUEST_PARAMETER_USER = "User";
    private static final String REQUEST_PARAMETER_DEVICETYPE = "DeviceType";
    private static final String REQUEST_PARAM_DEVICEID = "DeviceId";
    private static final String REQUEST_PARAM_DEVICEID_2 = "deviceId";
    private static final String REQUEST_HEADER_APPLE_MAGIC_HEADER = "x-apple-config-magic";

    private static final int BASE64_POSITION_DEVICEID_LENGTH = 4;
    private static final int BASE64_POSITION_DEVICEID = 5;

    private static final String DO_GET_TEST_MSG = "<html><head><title>Exchange ActiveSync Proxy</title></head><body>" +
             DISPLAY_NAME + " [" + Version.getEasProxyVersion() + "] running.</body></html>";

    private static final String ACTIVESYNCID_VALIDATE = "validate";

    private static final char[] HEX_ALPHABET = "0123456789ABCDEF".toCharArray();

    private static final String SOAP_ENVELOPE_TAG = "<soap:Envelope";
    private static final String SOAP_ENVELOPE_TAG_SHORT = "<s:Envelope";
    private static final String SOAP_BODY_TAG = "<soap:Body";
    private static final String SOAP_BODY_TAG_SHORT = "<s:Body";

    protected final Logger logger;

    private Channel outboundChannel;

    protected final TrafficEASProxyInstance instance;

    private String activeSyncId;

    private ByteBuf responseBuffer;
    private FullHttpRequest request;

    private boolean threadNameSet;

    /**
     * constructor of class.
     *
     * @param instance instance
     */
    public InboundHandler(final TrafficEASProxyInstance instance) {
        this.logger = LogUtil.createLogger(instance, getClass());

        this.instance = instance;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {

        // create channel to the destination host
        final Channel inboundChannel = ctx.channel();
        this.logger.debug("opening outbound channel to redirect host...");

        final InstanceConfiguration conf = this.instance.getConfiguration();
        // Start the connection attempt.
        final Bootstrap b = new Bootstrap();
        b.group(inboundChannel.eventLoop());
        b.channel(inboundChannel.getClass());
        b.handler(new OutboundInitializer(this.instance, inboundChannel));
        b.option(ChannelOption.AUTO_READ, false);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        final ChannelFuture f = b.connect(new InetSocketAddress(conf.getDestinationHost(), conf.getDestinationPort()));
        this.outboundChannel = f.channel();
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    // connection complete start to read first data
                    inboundChannel.read();
                    InboundHandler.this.logger.debug("outbound channel to redirect host is open");
                } else {
                    // Close the connection if the connection attempt has failed.
                    inboundChannel.close();
                }
            }
        });
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws KeyManagementException,
            NoSuchAlgorithmException {

        boolean isEWSRequest = false;

        this.request = (FullHttpRequest) msg;

        // rewrite host header
        this.request.headers().set(HttpHeaderNames.HOST, this.instance.getConfiguration().getDestinationHost());

        if (this.instance.getConfiguration().isRequestDumpEnabled()) {
            this.logger.debug("{}{}{}", this.request, System.lineSeparator(), this.request.content().toString(StandardCharsets.UTF_8));
        }

        if (checkEWS(this.request)) {
            isEWSRequest = true;
            this.logger.debug("Valid EWS request of {}", ctx.channel().remoteAddress());
        }

        /**
         * Reject requests to non-whitelisted paths with 403
         */
        if (!isEWSRequest
                && checkReject(this.request)) {
            final HttpResponse deviceResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.FORBIDDEN);
            if (deviceResponse.headers().get("Strict-Transport-Security") == null) {
                deviceResponse.headers().set("Strict-Transport-Security", "max-age=31536000");
            }
            ResponseEncodingHttpObjectAggregator.ensureTemporaryResponseEncoding(ctx);
            this.logger.info("Rejecting request of {} to {}", ctx.channel().remoteAddress(), this.request.uri());
            this.logger.debug("Sending {} to {}", deviceResponse, ctx.channel().remoteAddress());
            final ChannelFuture future = ctx.writeAndFlush(deviceResponse);
            future.addListener(ChannelFutureListener.CLOSE);
            this.logger.debug("Sent {} to {}", deviceResponse, ctx.channel().remoteAddress());
            return;
        }

        TrafficPermission trafficPermission = TrafficPermission.TRAFFIC_DENIED;

        if (!isEWSRequest) {
            // do eas traffic verification
            final HttpMethod method = this.request.method();
            final Map<String, String[]> parameterMap = ensureParameterMap(this.request);
            if (method.equals(HttpMethod.OPTIONS)) {
                trafficPermission = handleOptions();
            } else if (method.equals(HttpMethod.GET)) {
                trafficPermission = handleGet(ctx, this.request, parameterMap);
            } else if (method.equals(HttpMethod.POST)) {
                trafficPermission = handlePost(this.request, parameterMap);
            }

            final String logMessage = String.format("active sync id '%s' has permission %s", this.activeSyncId, trafficPermission);
            if (trafficPermission != TrafficPermission.TRAFFIC_ALLOWED) {
                this.logger.info(logMessage);
            } else {
                this.logger.debug(logMessage);
            }

            this.logger.debug("Permission: {}", trafficPermission);
        }

        if (!this.threadNameSet && this.activeSyncId != null) {
            Thread.currentThread().setName(THREAD_NAME_SHORT + this.activeSyncId);
            this.threadNameSet = true;
        }

        if (!isEWSRequest && trafficPermission != TrafficPermission.TRAFFIC_ALLOWED) {
            // traffic is forbidden. send error response to device.
            final HttpResponseStatus responseStatus;
            if (trafficPermission == null || trafficPermission.equals(TrafficPermission.INTERNAL_ERROR)) {
                responseStatus = HttpResponseStatus.valueOf(this.instance.getConfiguration().getResponseCodeInternalError());
            } else {
                responseStatus = HttpResponseStatus.valueOf(this.instance.getConfiguration().getResponseCodeAccessDenied());
            }

            final HttpResponse deviceResponse;

            if (this.responseBuffer != null) {
                // there is a response buffer
                deviceResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, responseStatus, this.responseBuffer);
                deviceResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8");
            } else {
                // there is no response buffer
                deviceResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_0, responseStatus);
            }

            if (deviceResponse.headers().get("Strict-Transport-Security") == null) {
                deviceResponse.headers().set("Strict-Transport-Security", "max-age=31536000");
            }

            ResponseEncodingHttpObjectAggregator.ensureTemporaryResponseEncoding(ctx);

            this.logger.debug("sending HTTP Response...");
            this.logger.debug(deviceResponse);

            // send data
            ChannelFuture future = ctx.writeAndFlush(deviceResponse);
            future.addListener(ChannelFutureListener.CLOSE);

            this.logger.debug("HTTP Response sent.");
        } else {
            if (this.outboundChannel.isActive()) {
                // traffic is allowed. send data to ActiveSync server
                this.outboundChannel.writeAndFlush(this.request).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(final ChannelFuture future) {
                        if (future.isSuccess()) {
                            // was able to flush out data, start to read next data
                            ctx.channel().read();
                        } else {
                            future.channel().close();
                        }
                    }
                });
            }
        }
    }

    protected Map<String, String[]> ensureParameterMap(final FullHttpRequest request) {
        if (request == null) {
            return null;
        }

        final Map<String, String[]> parameterMap = new HashMap<>();
        final Map<String, ArrayList<String>> valueListByKey = new HashMap<>();
        final URI uri = URI.create(request.uri());
        final String query = uri.getQuery();
        if (query != null) {
            final String[] rawParameters = query.split("&");
            for (final String rawParam : rawParameters) {
                String key;
                String value;
                final String[] parts = rawParam.split("=", 2);
                if (parts.length == 1) {
                    if (rawParam.startsWith("=")) {
                        key = "";
                        value = parts[0];
                    } else {
                        key = parts[0];
                        value = "";
                    }
                } else if (parts.length == 2) {
                    key = parts[0];
                    value = parts[1];
                } else {
                    continue;
                }

                ArrayList<String> valueList = valueListByKey.get(key);
                if (valueList == null) {
                    valueList = new ArrayList<>();
                    valueListByKey.put(key, valueList);
                }

                valueList.add(value);

            }
        }

        final Set<Map.Entry<String, ArrayList<String>>> entries = valueListByKey.entrySet();
        for (final Map.Entry<String, ArrayList<String>> entry : entries) {
            final ArrayList<String> list = entry.getValue();
            parameterMap.put(entry.getKey(), list.toArray(new String[list.size()]));
        }

        return Collections.unmodifiableMap(parameterMap);

    }


    /**
     * Check if request is EWS and if validation is enabled
     *
     * @param request the request
     * @return true if the request is a valid EWS request
     */
    boolean checkEWS(final FullHttpRequest request) {
        if (this.instance.getConfiguration().isEwsEnabled() && request != null
                && request.uri().equalsIgnoreCase(EWS_EXCHANGE_ASMX)) {
            this.logger.debug("Validating EWS request");

            final String content = request.content().toString(StandardCharsets.UTF_8);

            this.logger.debug("content={}", content);
            return StringUtils.isEmpty(content) || checkValidEwsSoap(content);
        }
        return false;
    }


    /**
     * Check if the request is a valid EWS SOAP request
     *
     * @param content the request content
     * @return true if the content contains a SOAP envelope and body
     */
    protected boolean checkValidEwsSoap(final String content) {
        if (content == null) {
            return false;
        }
        return content.contains(SOAP_ENVELOPE_TAG) && content.contains(SOAP_BODY_TAG)
                || content.contains(SOAP_ENVELOPE_TAG_SHORT) && content.contains(SOAP_BODY_TAG_SHORT);
    }

    /**
     * Normalize a request uri and convert it to lower case
     *
     * @param uri the request uri
     */
    protected Optional<String> normalizeUri(final String uri) {

        try {
            return Optional.ofNullable(uri)
                    .map(URI::create)
                    .map(URI::normalize)
                    .map(URI::toString)
                    .map(String::toLowerCase);
        } catch (IllegalArgumentException e) {
            this.logger.debug("Failed to parse request uri: " + e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Check if a request should be rejected / blocked because its uri
     * does not match the request uri whitelist
     *
     * @param request the request
     * @return true if the request should be rejected
     */
    protected boolean checkReject(final FullHttpRequest request) {
        if (request == null) {
            return true;
        }

        final String toCheck = normalizeUri(request.uri()).orElse("");

        // Check is sane this should be potentially only a null check and if
        // the list is empty otherwise the startsWith would return always true
        // for empty string which does not translate to a behavior which should
        // be accepted
        boolean reject = true;
        if (this.instance.getServiceConfiguration().getRequestUriWhitelist() != null &&
                !this.instance.getServiceConfiguration().getRequestUriWhitelist().isEmpty()) {
            for (final String whiteListEntry : this.instance.getServiceConfiguration().getRequestUriWhitelist()) {
                final String lowerWhiteList = whiteListEntry.toLowerCase();
                if (!toCheck.startsWith(lowerWhiteList)) {
                    continue;
                }
                // Since we matched the beginning now verify that it ether
                // matches the endings or that it goes until a valid token on
                // which we ether end or continue with a query string
                final String checkSuffixString = toCheck.substring(lowerWhiteList.length(), toCheck.length());
                if (checkSuffixString.isEmpty()
                        || checkSuffixString.startsWith("/")
                        || checkSuffixString.startsWith("?")) {
                    reject = false;
                    break;
                }
            }
        } else {
            reject = false;
        }

        return reject;
    }

    /**
     * handle get request.
     *
     * @param ctx            channel
     * @param deviceRequest  request of device
     * @param parameterMap   the parsed request values
     * @return traffic permission
     */
    protected TrafficPermission handleGet(final ChannelHandlerContext ctx, final FullHttpRequest deviceRequest,
            final Map<String, String[]> parameterMap) {

        Thread.currentThread().setName(THREAD_NAME); // set proper thread name

        this.logger.debug("handleGet()");

        if (this.instance.getConfiguration().isVerificationEnabled()) { // active sync verification is enabled
            final String deviceId;
            try {
                deviceId = extractDeviceIdFromRequest(deviceRequest, parameterMap);
            } catch (final Exception e) {
                // could not retrieve device id from requests
                this.logger.warn("could not extract deviceId from request");
                this.logger.debug(deviceRequest);

                this.responseBuffer = ctx.alloc().buffer();
                this.responseBuffer.writeBytes(DO_GET_TEST_MSG.getBytes());

                return TrafficPermission.INTERNAL_ERROR;
            }

            return getTrafficPermission(deviceId, deviceRequest, parameterMap);

        } else { // active sync verification is disabled
            // traffic allowed
            return TrafficPermission.TRAFFIC_ALLOWED;
        }

    }

    /**
     * handle request with OPTIONS method.
     *
     * @return traffic permission
     */
    protected TrafficPermission handleOptions() {
        Thread.currentThread().setName(THREAD_NAME); // set proper thread name

        this.logger.debug("doOptions()");

        return TrafficPermission.TRAFFIC_ALLOWED;
    }

    /**
     * handle post request.
     *
     * @param deviceRequest  request sent by device
     * @param parameterMap   the parsed request values
     * @return traffic permission
     */
    protected TrafficPermission handlePost(final FullHttpRequest deviceRequest, final Map<String, String[]> parameterMap) {
        Thread.currentThread().setName(THREAD_NAME); // set proper thread name

        this.logger.debug("doPost()");

        if (this.instance.getConfiguration().isVerificationEnabled()) { // active sync verification is enabled
            final String deviceId;
            try {
                deviceId = extractDeviceIdFromRequest(deviceRequest, parameterMap);
            } catch (final Exception e) {
                // could not retrieve device id from requests
                this.logger.warn("could not extract deviceId from request");
                this.logger.debug(deviceRequest);
                return TrafficPermission.INTERNAL_ERROR;
            }

            return getTrafficPermission(deviceId, deviceRequest, parameterMap);
        } else { // active sync verification is disabled
            // traffic allowed
            return TrafficPermission.TRAFFIC_ALLOWED;
        }
    }

    /**
     * extract device id from request object.
     *
     * @param request request from device that is passed to the active sync server.  @return device id
     */
    protected String extractDeviceIdFromRequest(final FullHttpRequest request, final Map<String, String[]> parameterMap) {
        // first check if apple config magic header is present, if so use it instead of device id
        final String appleMagicHeader = request.headers().get(REQUEST_HEADER_APPLE_MAGIC_HEADER);
        if (appleMagicHeader != null && !(appleMagicHeader.isEmpty())) {
            this.logger.debug("found apple magic header in request, using apple magic header as active sync id");
            return appleMagicHeader;
        }

        if (parameterMap == null) {
            return null;
        }

        // device id determined by DeviceId request parameter
        String deviceId = extractDeviceIdAsString(parameterMap);

        // try to retrieve hex deviceId as a fallback for the normal deviceId request parameter
        final String hexDeviceId = extractDeviceIdAsHex(parameterMap);
        if ((hexDeviceId != null) && (hexDeviceId.length() > 0)) {
            deviceId = hexDeviceId;
        }

        // check content of url encoded form content
        if (deviceId == null || deviceId.length() == 0) {
            final String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {

                final int cap = request.content().readableBytes() < 512 ? request.content().readableBytes() : 512;
                final byte[] byteArr = new byte[cap];
                request.content().getBytes(request.content().readerIndex(), byteArr);
                final String content = new String(byteArr, StandardCharsets.UTF_8);
                if (!(content.isEmpty())) {

                    final Properties props = decodeUrlEncodedFormContent(content);
                    deviceId = props.getProperty(REQUEST_PARAM_DEVICEID);
                    if (deviceId == null) {
                        deviceId = props.getProperty(REQUEST_PARAM_DEVICEID_2);
                    }
                }
            }
        }

        if (deviceId != null) {
            Thread.currentThread().setName(THREAD_NAME_SHORT + deviceId); // set thread name
        }
        this.activeSyncId = deviceId;
        return deviceId;
    }

    /**
     * extract hex encoded device id.
     *
     * @param parameterMap the parameterMap
     *
     * @return device id
     */
    private String extractDeviceIdAsHex(final Map<String, String[]> parameterMap) {
        String deviceId = null;
        if (parameterMap.size() == 1) {

            final Set<String> params = parameterMap.keySet();
            String param = params.iterator().next();
            // caution: for some REST Verbs like opetions no parameter might be represented
            if (param != null && !param.equalsIgnoreCase(REQUEST_PARAMETER_DEVICETYPE)) {
                // replace whitespaces with plus signs, as these can appear on certain devices
                param = param.replaceAll(Matcher.quoteReplacement(" "), Matcher.quoteReplacement("+"));

                // ensure that params length is a multiple of 4
                while (param.length() % 4 != 0) {
                    param = param + '=';
                }

                try {
                    final byte[] decoded = Base64.getDecoder().decode(param);
                    final int deviceIdLength = decoded[BASE64_POSITION_DEVICEID_LENGTH];
                    final byte[] deviceIdBytes = new byte[deviceIdLength];
                    System.arraycopy(decoded, BASE64_POSITION_DEVICEID, deviceIdBytes, 0, deviceIdLength);
                    deviceId = getHexString(deviceIdBytes);
                } catch (final Exception t) {
                    this.logger.error("could not get hexadecimal deviceid from base64 encoded request parameter: '{}' Error: '{}'", param, t.getClass().getSimpleName());
                    this.logger.debug("Stacktrace: ", t);
                }
            }
        }
        return deviceId;
    }

    /**
     * returns uppercase hex string.
     *
     * @param raw raw data
     * @return hex string
     */
    protected String getHexString(final byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEX_ALPHABET[(b & 0xF0) >> 4]).append(HEX_ALPHABET[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * extract device id as string.
     *
     * @param parameterMap the parameterMap
     *
     * @return device id
     */
    private String extractDeviceIdAsString(final Map<String, String[]> parameterMap) {
        String deviceId = null;

        if (parameterMap.size() != 1) {
            // retrieve device id as part of DeviceID request parameter
            deviceId = getParameter(REQUEST_PARAM_DEVICEID, parameterMap);
            if (deviceId == null) {
                deviceId = getParameter(REQUEST_PARAM_DEVICEID_2, parameterMap);
            }
        } else {
            // retrieve device id as part of base64-encoded data
            final Set<String> params = parameterMap.keySet();
            String param = params.iterator().next();

            // caution: for some REST Verbs like opetions no parameter might be represented
            if (param != null) {
                // replace whitespaces with plus signs, as these can appear on certain devices
                param = param.replaceAll(Matcher.quoteReplacement(" "), Matcher.quoteReplacement("+"));

                // ensure that params length is a multiple of 4
                while (param.length() % 4 != 0) {
                    param = param + '=';
                }

                try {
                    final String decoded = new String(Base64.getDecoder().decode(param));
                    final int deviceIdLength = decoded.charAt(BASE64_POSITION_DEVICEID_LENGTH);
                    if (decoded.length() >= BASE64_POSITION_DEVICEID + deviceIdLength) {
                        deviceId = decoded.substring(BASE64_POSITION_DEVICEID,
                                BASE64_POSITION_DEVICEID + deviceIdLength);
                    }
                } catch (final Exception t) {
                    this.logger.error("could not get device id from base64 encoded request parameter: '{}' Error: '{}'", param, t.getClass().getSimpleName());
                    this.logger.debug("Stacktrace: ", t);
                }
            }

        }
        return deviceId;
    }

    /**
     * Decode an url encoded form request content into a properties object
     *
     * @param rawContent the url encoded content
     * @return the decoded key value pairs
     */
    protected Properties decodeUrlEncodedFormContent(final String rawContent) {

        if (rawContent == null) {
            return null;
        }

        final Properties props = new Properties();

        final String[] pairs = rawContent.split("\\&");
        for (int i = 0; i < pairs.length; i++) {
            final String[] fields = pairs[i].split("=");
            try {
                if (fields.length == 2) {
                    props.put(URLDecoder.decode(fields[0], StandardCharsets.UTF_8), URLDecoder.decode(fields[1],
                            StandardCharsets.UTF_8));
                }
            } catch (IllegalArgumentException e) {
                this.logger.debug("Failed parsing param, maybe cropped request data", e);
            }
        }

        return props;
    }

    /**
     * verify traffic of device and return traffic permission.
     *
     * @param activeSyncId   active sync id. in most cases this is the device id.
     * @param request        the request
     * @param parameterMap   the parsed request values
     * @return traffic permission
     */
    protected TrafficPermission getTrafficPermission(final String activeSyncId, final FullHttpRequest request, final Map<String, String[]> parameterMap) {
        if ((activeSyncId == null) && this.instance.getConfiguration().isTravelerSupportEnabled()) {
            // check uri resource
            try {
                final URI uri = new URI(request.uri());
                if (!uri.getPath().contains("Microsoft-Server-ActiveSync")) {
                    // no active sync communication: maybe lotus traveler traffic
                    // if there is no active sync or lotus traveler traffic, active sync id will be null
                    this.logger.debug("no deviceId present in non EAS traffic, maybe Lotus Traveler traffic. returning TrafficAllowed");
                    return TrafficPermission.TRAFFIC_ALLOWED;
                }
            } catch (final URISyntaxException e) {
                // parser error - no allowed traffic
                return TrafficPermission.TRAFFIC_DENIED;
            }
        }

        if (ACTIVESYNCID_VALIDATE.equals(activeSyncId)) {
            // special handling for active sync id 'validate'
            if (this.instance.getConfiguration().isActiveSyncIdValidatePassThroughEnabled()) {
                // request is allowed if active sync id validate pass through is enabled
                this.logger.debug("returning traffic allowed for active sync id '{}'", activeSyncId);
                return TrafficPermission.TRAFFIC_ALLOWED;
            }

            this.logger.info("Request for ActiveSync ID '{}' was denied. This special ID is disabled by default but can be enabled via configuration 'activeSyncIdValidatePassThroughEnabled'.", activeSyncId);
            writeAccessLog(activeSyncId, extractUserNameFromRequest(request, parameterMap), TrafficPermission.TRAFFIC_DENIED.name(), "validate active sync id is disabled", null);
            return TrafficPermission.TRAFFIC_DENIED;
        }

        final String username = extractUserNameFromRequest(request, parameterMap);

        final String deviceType = getParameter(REQUEST_PARAMETER_DEVICETYPE, parameterMap);

        final String protoVersion = request.headers().get(REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION);

        final String userAgent = request.headers().get(REQUEST_HEADER_USERAGENT);
        this.logger.debug("verify user '{}' with active sync id '{}', deviceType is '{}', user-agent is '{}', protocol version is '{}', request method is '{}'", username, activeSyncId, deviceType, userAgent, protoVersion, request.method());

        // verify user agent
        boolean userAgentAllowed = true;

        final List<String> userAgentWhitelist = this.instance.getConfiguration().getWhitelistedUserAgents();

        if ((userAgentWhitelist != null) && !userAgentWhitelist.isEmpty() && (userAgent != null)) {
            // if an user agent is sent the user agent has to match the whitelisted user agents
            userAgentAllowed = false;

            for (final String allowed : userAgentWhitelist) {
                if (userAgent.toLowerCase().contains(allowed.toLowerCase())) {
                    // user agent is allowed
                    userAgentAllowed = true;
                    break;
                }
            }
        }

        final TrafficPermission ret;

        if (!userAgentAllowed) {
            ret = TrafficPermission.USER_AGENT_NOT_ALLOWED;
        } else {
            // ask the instance for the traffic permission of this active sync id
            ret = this.instance.getTrafficPermissionForActiveSyncId(activeSyncId, username, deviceType);
        }

        if (ret == null) {
            writeAccessLog(activeSyncId, username, "null", null, "failed to verify active sync id");
        } else if (TrafficPermission.TRAFFIC_ALLOWED.equals(ret)) {
            writeAccessLog(activeSyncId, username, ret.name(), null, null);
        } else if (TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID.equals(ret)) {
            writeAccessLog(activeSyncId, username, ret.name(), "unknown active sync id", null);
        } else if (TrafficPermission.TRAFFIC_DENIED.equals(ret)) {
            writeAccessLog(activeSyncId, username, ret.name(), "eas traffic is forbidden", null);
        } else if (TrafficPermission.USER_AGENT_NOT_ALLOWED.equals(ret)) {
            writeAccessLog(activeSyncId, username, ret.name(), "user agent '" + userAgent + "' not allowed", null);
        } else {
            writeAccessLog(activeSyncId, username, ret.name(), null, "failed to verify active sync id");
        }

        return ret;
    }

    /**
     * extract user name from request parameter or auth header.
     *
     * @param request the request
     * @param parameterMap the parsed request values
     * @return username
     */
    protected String extractUserNameFromRequest(final FullHttpRequest request, final Map<String, String[]> parameterMap) {
        // try to get username from request parameter
        this.logger.debug("try to get username from {} parameter", REQUEST_PARAMETER_USER);
        if (request == null) {
            return null;
        }

        String username = getParameter(REQUEST_PARAMETER_USER, parameterMap);
        if ((username == null) || (username.trim().length() == 0)) {
            // username was not present in request parameter -> extract it from auth header
            this.logger.debug("try to get username from authorization header");
            String encoded = request.headers().get(REQUEST_HEADER_AUTHORIZATION);
            if ((encoded == null) || (!encoded.contains(BASIC_AUTHORIZATION))) {
                // no authorization info in auth header
                this.logger.error("could not retrieve username from authorization header");
            } else {
                // authorization header present
                try {
                    encoded = encoded.replaceFirst(BASIC_AUTHORIZATION, "").trim();
                    final String decoded = new String(Base64.getDecoder().decode(encoded));
                    if (decoded.contains(USERNAME_PASSWORD_SEPARATOR)) { // username and password available
                        final String[] credentials = decoded.split(USERNAME_PASSWORD_SEPARATOR);
                        if (credentials.length >= 1) { // username and password available
                            username = credentials[0];
                        } else { // a problem occurred when separating username and password
                            throw new IllegalArgumentException("failed to separate username and password");
                        }
                    } else { // username and password separator not found
                        throw new IllegalArgumentException("authorization header does not contain username and password separator");
                    }
                } catch (final Exception e) {
                    this.logger.error("failed to extract username from authorization header", e);
                }
            }
        }
        // remove domain from username
        if ((username != null) && (username.contains("\\"))) {
            final String[] userNameTokens = username.split("\\\\");
            if (userNameTokens.length == 2) {
                username = userNameTokens[1];
            } else {
                this.logger.error("failed to remove domain from username");
                username = null;
            }
        } else if ((username != null) && (username.contains("@"))) {
            final String[] userNameTokens = username.split("@");
            if (userNameTokens.length == 2) {
                username = userNameTokens[0];
            } else {
                this.logger.error("failed to remove domain from username");
                username = null;
            }
        }

        return username;
    }


    /**
     * extract parameter from request.
     *
     * @param name the request parameter
     * @param parameterMap  the map filled with parameter
     * @return parameter string if found, else null
     */
    public String getParameter(final String name, final Map<String, String[]> parameterMap) {
        if (parameterMap == null) {
            return null;
        }
        final String[] values = parameterMap.get(name);
        // only the first value is used
        if (values != null) {
            return values[0];
        }
        return null;
    }

    /**
     * writes an entry to the access log.
     *
     * @param deviceId device id (or active sync id)
     * @param username username
     * @param permission traffic permission
     * @param deniedMesssage error message that caused traffic denial
     * @param errorMessage error message that occurred during api request
     *
     */
    private void writeAccessLog(final String deviceId, final String username, final String permission, final String deniedMesssage, final String errorMessage) {
        final AccessNode node = new AccessNode(deviceId, username, new Date().toString(), permission, deniedMesssage, errorMessage);
        final boolean ret = this.instance.getAccessLog().updateNode(node);
        if (!ret) {
            this.logger.warn("could not update access log; node: {}", node);
        }
    }

    @Override
    public void channelRegistered(final ChannelHandlerContext ctx) {
        this.instance.incrementInboundChannelCount();
    }

    @Override
    public void channelUnregistered(final ChannelHandlerContext ctx) {
        this.instance.decrementInboundChannelCount();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) {

        if (this.outboundChannel != null) {
            NettyHandlerUtils.closeOnFlush(this.logger, this.outboundChannel);
        }

        if (this.request != null
                && this.request.refCnt() > 0) {
            this.request.release();
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable e) {
        if (e instanceof TooLongFrameException) {
            this.logger.warn("Request body exceeded configured max-http-body-size on channel {}: {}",
                    NettyHandlerUtils.channelIdentification(ctx.channel()), e.getMessage());
        } else {
            this.logger.error("Exception on channel {}: {}", NettyHandlerUtils.channelIdentification(ctx.channel()), e.getMessage());
        }

        NettyHandlerUtils.closeOnFlush(this.logger, ctx.channel());
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
        if (evt instanceof IdleStateEvent e && e.state() == IdleState.ALL_IDLE) {
            ctx.close();
        }
    }

    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) {
        ctx.read();
    }


}
