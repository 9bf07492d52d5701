/*
 * Wraps the VPP web service's JSON endpoints. Each public call builds a request object and passes
 * it to requestAndMapResponse, which writes it as JSON to a connection from httpConnectionFactory,
 * checks the HTTP code and maps the body into a typed response. Endpoint URLs, batch limits and
 * the error code table come from a ServiceConfig fetched once into a static field shared by all
 * instances. List calls follow batchToken pages and concatenate them. getLicenses and getVppUsers
 * also keep a since-modified token in per-instance holders, so later calls can ask only for
 * changes.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp;

import com.google.common.collect.Lists;
import com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ErrorCode;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ServiceConfig;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.AssetsRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.LicensesRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.ManageLicensesRequest;
import com.dalvavio.mobilecontrol.server.commons.applevpp.json.request.RegisterVppUserRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.Request;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.VppUserRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.AssetsResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.LicensesResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.ManageLicensesResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.Response;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.VppUserResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.VppUsersResponse;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.util.DateUtil;

/**
 * responsible for communication with Apple's VPP Webservice
 */
public class AppleVppWebserviceInterface implements Serializable {
    private static final long serialVersionUID = -8660402097001681271L;

    /**
     * Shared by every instance; used for the Retry-After diagnostics, the 302 body dump and the
     * debug trace of every mapped response.
     */
    private static final Logger LOGGER = Logger.getLogger(AppleVppWebserviceInterface.class);

    /**
     * Read by handleRetryAfterHeader on 503 and 3xx responses; the header may carry either a delay
     * in seconds or an HTTP date.
     */
    private static final String RETRY_AFTER_HEADER_FIELD = "Retry-After";

    /**
     * Static, so the first constructor that sees null loads it and every later instance reuses
     * that config whatever URL it was given; volatile makes the assigned reference visible to
     * other threads.
     */
    static volatile ServiceConfig serviceConfig = null;

    /**
     * Supplies every connection opened here, both for the service config feed and for each
     * webservice request.
     */
    private HttpConnectionFactory httpConnectionFactory;

    // tokens which can be reused for repeated calls and only get newer changes
    private SinceModifiedTokenForRequest mTokenForLicenses;
    private SinceModifiedTokenForRequest mTokenForUsers;

    /**
     * Sets neither the connection factory nor serviceConfig, so requests made through this
     * instance depend on state that this class alone never fills in.
     */
    public AppleVppWebserviceInterface() {
    }

    public AppleVppWebserviceInterface(final HttpConnectionFactory httpConnectionFactory, final String serviceConfigUrl)
            throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
        // Assigned before the config query below, because queryServiceUrls opens its connection
        // through this factory.
        this.httpConnectionFactory = httpConnectionFactory;

        if (serviceConfig == null) {
            serviceConfig = queryServiceUrls(serviceConfigUrl);
        }
        // Logs the shared config even when it was loaded by an earlier instance rather than from
        // this serviceConfigUrl.
        LOGGER.debug("using service urls \"" + serviceConfig + "\"");
    }

    /**
     * queries the serviceConfig URLs from the feed at the Apple VPP Webservice
     */
    private ServiceConfig queryServiceUrls(final String serviceConfigUrl)
            throws AppleVPPWebserviceInterfaceException, AppleVPPHeavyLoadException {
        InputStream in = null;
        try {
            // The config feed is a plain GET without a request body, unlike the webservice calls,
            // which go through openBidirectionalJsonHttpGetConnection.
            final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(serviceConfigUrl, false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "application/json");
            conn.setUseCaches(false);

            final int responseCode = conn.getResponseCode();
            // Order matters: a 503 or a 3xx with Retry-After throws AppleVPPHeavyLoadException
            // first, a 302 is then only logged, and any code other than 200 still ends in the
            // exception below.
            handleRetryAfterHeader(responseCode, conn);
            handleHttpMovedTemp(responseCode, conn);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new AppleVPPWebserviceInterfaceException(
                        "could not query service urls, response code is " + conn.getResponseCode());
            }

            in = conn.getInputStream();
            // Jackson's mapping failures are IOExceptions, so a malformed feed ends up as
            // AppleVPPWebserviceInterfaceException through the catch below.
            final ServiceConfig config = JSONTools.OBJECT_MAPPER.readValue(in, ServiceConfig.class);
            conn.disconnect();

            return config;
        } catch (IOException | HttpConnectionException e) {
            throw new AppleVPPWebserviceInterfaceException("could not query service urls", e);
        } finally {
            // Runs on success and failure alike; closeQuietly tolerates the null left when the
            // failure came before the stream was opened.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * retrieves list of licenses (apps) from the Apple VPP Webservice
     *
     * @param sToken
     *            the apple vpp subscription payed with
     * @param adamId
     *            filter results only for this adamId
     * @param assignedOnly
     *            request only assigned licenses
     * @return list of licenses
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException
     */
    public List<LicenseJson> getLicenses(final String sToken, final String adamId, final boolean assignedOnly)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {

        // Collects the licenses of every batch in arrival order.
        final List<LicenseJson> licenses = new ArrayList<>();

        String batchToken = null;
        // Set once any batch holds inconsistent data and never cleared, so one bad record in any
        // batch keeps the stored token from advancing for the whole call.
        boolean resetTokenIfInconsistent = false;

        String sinceModifiedToken = null;
        // Without a token holder the first request carries no since-modified token, so the service
        // returns the full list, and nothing is stored afterwards.
        if (mTokenForLicenses != null) {
            sinceModifiedToken = mTokenForLicenses.getSinceModifiedToken();
        }

        // several licenses may be within different batches,
        // so block is repeated as long license response contains a token for next batch
        do {
            // Every batch request sends the latest since-modified token seen so far, which after
            // the first page may be the one the previous response returned.
            final LicensesRequest req = new LicensesRequest(sToken, adamId, batchToken, sinceModifiedToken, assignedOnly);
            final LicensesResponse licenseList = requestAndMapResponse(req, serviceConfig.getGetLicensesSrvUrl(),
                    "request licenses", LicensesResponse.class);

            // append actual licenses
            if (licenseList.getLicenses() != null) {
                licenses.addAll(licenseList.getLicenses());

                // detect associated licenses without user and serial number
                for (final LicenseJson json : licenseList.getLicenses()) {
                    // A license reported as Associated but with neither a user id nor a serial
                    // number counts as inconsistent; keeping the old token makes the next call
                    // fetch these changes again.
                    if ("Associated".equalsIgnoreCase(json.getStatus()) && StringUtils.isBlank(json.getClientUserIdStr())
                            && StringUtils.isBlank(json.getSerialNumber())) {
                        // skip token update if inconsistent data detected
                        resetTokenIfInconsistent = true;
                    }
                }
            }

            // A null batch token means the last page was reached and ends the loop.
            batchToken = licenseList.getBatchToken();

            // remember sinceModifiedToken of current request if repeated
            if (licenseList.getSinceModifiedToken() != null && !licenses.isEmpty()) {
                sinceModifiedToken = licenseList.getSinceModifiedToken();
            }
        } while (batchToken != null);

        // update sinceModifiedToken unless inconsistent data was detected
        if (!resetTokenIfInconsistent && mTokenForLicenses != null) {
            // Example: the stored token is A, page one returns token B with consistent licenses,
            // page two returns no further batch token; the holder now holds B. Had any license
            // been inconsistent, it would stay A.
            mTokenForLicenses.setSinceModifiedToken(sinceModifiedToken);
        }

        return licenses;
    }

    public List<VppUserJson> getVppUsers(final String sToken)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        // Reads the token from mTokenForUsers directly, so this overload needs that holder set
        // beforehand.
        return getVppUsers(sToken, mTokenForUsers.getSinceModifiedToken());
    }

    public List<VppUserJson> getVppUsers(final String sToken, final String sinceModifiedToken)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {

        final List<VppUserJson> users = new ArrayList<>();

        String batchToken = null;
        String receivedSinceModifiedToken = null;
        // Unlike getLicenses, every page request here repeats the caller's original since-modified
        // token; only the token from the responses is remembered.
        do {
            // The empty braces create an anonymous subclass of Request carrying just the
            // subscription, batch and since-modified tokens.
            final Request req = new Request(sToken, batchToken, sinceModifiedToken) { };
            final VppUsersResponse userList = requestAndMapResponse(req, serviceConfig.getGetUsersSrvUrl(),
                    "request vpp users", VppUsersResponse.class);

            // append actual users
            if (userList.getUsers() != null) {
                users.addAll(userList.getUsers());
            }

            batchToken = userList.getBatchToken();

            // remember sinceModifiedToken of current request if repeated
            if (userList.getSinceModifiedToken() != null && mTokenForUsers != null && !users.isEmpty()) {
                receivedSinceModifiedToken = userList.getSinceModifiedToken();
            }
        } while (batchToken != null);

        // Stores the last token remembered across all pages; if none was, the holder keeps its
        // previous value.
        if (receivedSinceModifiedToken != null) {
            mTokenForUsers.setSinceModifiedToken(receivedSinceModifiedToken);
        }

        return users;
    }

    public List<AssetJson> getAssets(final String sToken, final boolean includeLicenseCounts)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        final List<AssetJson> assets = new ArrayList<>();

        String batchToken = null;
        // Assets have no since-modified token, so every call pages through the complete list until
        // the batch token is null.
        do {
            final AssetsRequest req = new AssetsRequest(sToken, includeLicenseCounts, batchToken);
            final AssetsResponse assetsList = requestAndMapResponse(req, serviceConfig.getGetVPPAssetsSrvUrl(),
                    "request assets", AssetsResponse.class);

            // append actual assets
            if (assetsList.getAssets() != null) {
                assets.addAll(assetsList.getAssets());
            }

            batchToken = assetsList.getBatchToken();
        } while (batchToken != null);

        return assets;
    }

    /**
     * retrieves detail information of a specific user by clientUserIdStr
     *
     * @param sToken
     *            the apple vpp subscription payed with
     * @param clientUserIdStr
     *            the clientUserIdStr to search within all vpps users
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException
     */
    public VppUserJson getVppUser(final String sToken, final String clientUserIdStr)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        final VppUserRequest req = new VppUserRequest(sToken, clientUserIdStr);
        // Single request without batching; the user object is returned as mapped, and any status
        // error has already been raised as AppleVPPException inside requestAndMapResponse.
        final VppUserResponse vppUserResponse = requestAndMapResponse(req, serviceConfig.getGetUserSrvUrl(), "request vpp user",
                VppUserResponse.class);
        return vppUserResponse.getUser();
    }

    /**
     * sends the register service request for one specific user
     *
     * @param sToken
     *            the apple vpp subscription payed with
     * @param clientUserIdStr
     *            the clientUserIdStr to be registered
     * @param email
     *            the user's email
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException
     *             will be thrown in case of HTTP response differs from HTTP 200
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPException
     *             will be thrown in case that errorNumber != 0 is found within JSON response
     */
    public VppUserJson registerVppUser(final String sToken, final String clientUserIdStr, final String email) 
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        final RegisterVppUserRequest req = new RegisterVppUserRequest(sToken, clientUserIdStr, email);
        // Same endpoint pattern as getVppUser, but sends the email with the id and posts to the
        // register URL from the shared config.
        return requestAndMapResponse(req, serviceConfig.getRegisterUserSrvUrl(),
                "register vpp user", VppUserResponse.class).getUser();
    }

    /**
     * sends the retire user service request for force retire a managed user
     *
     * @param clientUserIdStr
     *            the clientUserIdStr to retire
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException
     *             will be thrown in case of HTTP response differs from HTTP 200
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPException
     *             will be thrown in case that errorNumber != 0 is found within JSON response
     */
    public VppUserJson retireVppUser(final String sToken, final String clientUserIdStr)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        final VppUserRequest req = new VppUserRequest(sToken, clientUserIdStr);
        // Shares the request type of getVppUser and differs only in the target URL taken from
        // serviceConfig.
        return requestAndMapResponse(req, serviceConfig.getRetireUserSrvUrl(), "retire vpp user",
                VppUserResponse.class).getUser();
    }

    /**
     * associate or disassociate VPP licenses to app store clientUserIdStrs
     *
     * @param sToken
     *            the apple vpp subscription payed with
     * @param associateList
     *            list of all clientUserIdStr which should be associated
     * @param disassociateList
     *            list of all clientUserIdStr which should be disassociated
     * @throws AppleVPPWebserviceInterfaceException
     */
    public List<ManageLicenseResult> manageLicenses(final String sToken, final String adamId, final String pricingParam,
            final AssociationType associationType, final DisassociationType disassociationType,
            List<String> associateList, List<String> disassociateList)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {

        final List<ManageLicenseResult> results = new ArrayList<>();

        // Stay empty when the matching list is null, so a null list behaves like an empty one
        // below.
        List<List<String>> associateBatches = new ArrayList<>();
        List<List<String>> disassociateBatches = new ArrayList<>();

        if (associateList != null) {
            // A side whose type is NONE must not carry ids; passing a non-empty list with NONE
            // fails before anything is sent.
            if (AssociationType.NONE == associationType && !associateList.isEmpty()) {
                throw new IllegalArgumentException("AssociationType is NONE and association list is not empty");
            } else {
                // split lists if in case there are more than allowed elements within one request
                if (associateList.isEmpty()) {
                    associateBatches = Collections.emptyList();
                } else {
                    // Guava's partition cuts the list into consecutive views of at most the
                    // configured size, which has to be positive. Example: 25 ids with a maximum of
                    // 10 give batches of 10, 10 and 5.
                    associateBatches = Lists.partition(associateList, serviceConfig.getMaxBatchAssociateLicenseCount());
                }
            }
        }

        if (disassociateList != null) {
            if (DisassociationType.NONE == disassociationType && !disassociateList.isEmpty()) {
                throw new IllegalArgumentException("DisassociationType is NONE and disassociation list is not empty");
            } else {
                if (disassociateList.isEmpty()) {
                    disassociateBatches = Collections.emptyList();
                } else {
                    disassociateBatches = Lists.partition(disassociateList,
                            serviceConfig.getMaxBatchDisassociateLicenseCount());
                }
            }
        }

        // iterate
        final Iterator<List<String>> associateIt = associateBatches.iterator();
        final Iterator<List<String>> disassociateIt = disassociateBatches.iterator();
        // Pairs the nth associate batch with the nth disassociate batch in one request. Example: 3
        // associate batches and 1 disassociate batch give three requests, (10, 4), (10, none) and
        // (5, none).
        do {
            List<String> associateSubList = new ArrayList<>();
            List<String> disassociateSubList = new ArrayList<>();

            // if associate / disassociate request -> we need a list here
            if (!associationType.equals(AssociationType.NONE)) {
                associateSubList = getNextBatch(associateIt);
            }
            if (!disassociationType.equals(DisassociationType.NONE)) {
                disassociateSubList = getNextBatch(disassociateIt);
            }

            // The do-while body always runs once, so with nothing to change on either side this
            // guard keeps an empty request from being sent.
            if (!associateSubList.isEmpty() || !disassociateSubList.isEmpty()) {
                final ManageLicensesRequest request = new ManageLicensesRequest(sToken, adamId, pricingParam, associationType,
                        disassociationType, associateSubList, disassociateSubList);
                final ManageLicensesResponse response = requestAndMapResponse(request,
                        serviceConfig.getManageVPPLicensesByAdamIdSrvUrl(), "manage app licenses",
                        ManageLicensesResponse.class);

                // Results pile up request by request, each request adding its associations before
                // its disassociations.
                handleStatusLicensesNotChangedAsRequested(response, results);
            }
        } while (associateIt.hasNext() || disassociateIt.hasNext());

        return results;
    }

    /**
     * An exhausted iterator yields a fresh empty list, so the shorter side simply contributes
     * nothing to later paired requests.
     */
    private List<String> getNextBatch(final Iterator<List<String>> it) {
        if (it.hasNext()) {
            return it.next();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * handle success states ("licenses not changed as requested" class)
     */
    private void handleStatusLicensesNotChangedAsRequested(final ManageLicensesResponse response,
            final List<ManageLicenseResult> results) {
        // collect association and disassociation results
        if (response.getAssociations() != null) {
            // The response items do not say which side they belong to, so the flag is set here
            // before they are merged into one list.
            for (final ManageLicenseResult mlr : response.getAssociations()) {
                mlr.setAssociate(true);
                results.add(mlr);
            }
        }
        if (response.getDisassociations() != null) {
            for (final ManageLicenseResult mlr : response.getDisassociations()) {
                mlr.setAssociate(false);
                results.add(mlr);
            }
        }
    }

    /**
     * open HTTP connection GET with input+output + json header(accept)
     */
    private HttpURLConnection openBidirectionalJsonHttpGetConnection(final String serviceUrl)
            throws ProtocolException, HttpConnectionException {

        // Configured the same way as the config query connection, but also opened for output so
        // the request object can be written as the body.
        final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(serviceUrl, false);

        conn.setRequestMethod("GET");
        conn.setRequestProperty("accept", "application/json");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Needed for requestAndMapResponse to get the output stream it writes the serialized
        // request into.
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * status is -1 and an errorNumber is set
     */
    private void handleStatusError(final int status, final int errorNumber) throws AppleVPPException {
        // Status -1 with error number 0 is not treated as an error and the response is returned as
        // is; the message comes from the config's error code table, not from the response.
        if (status == -1 && errorNumber != 0) {
            final ErrorCode ec = serviceConfig.getErrorCodeByNumber(errorNumber);
            throw new AppleVPPException(ec);
        }
    }

    /**
     * http response code 302
     */
    private void handleHttpMovedTemp(final int responseCode, final HttpURLConnection conn) 
            throws IOException {
        // Only 302 is handled here; other 3xx codes pass through, and callers then fail on the
        // code check because the response is not 200.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            final InputStream in = conn.getInputStream();

            // Reads the whole redirect body in 1 KB chunks purely to log it; nothing is parsed
            // from it.
            final byte[] buf = new byte[1024];
            final StringBuilder sb = new StringBuilder();
            int read = 0;
            while ((read = in.read(buf)) != -1) {
                sb.append(new String(buf, 0, read, StandardCharsets.UTF_8));
            }
            LOGGER.warn("Apple VPP Webservice responded with MOVED_TEMP (302) : " + sb.toString());
            // The connection is dropped after logging, and the caller's code check then throws
            // because 302 is not 200.
            conn.disconnect();
        }
    }

    /**
     * http response code 503 or 3xx - get retry-after header
     */
    private void handleRetryAfterHeader(int responseCode, final HttpURLConnection conn) 
            throws AppleVPPHeavyLoadException {
        // Checked before the 302 handling in both callers, so a 302 with a Retry-After header
        // throws heavy load and is never logged as a redirect.
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || 
                (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < 400)) {
            final String headerValue = conn.getHeaderField(RETRY_AFTER_HEADER_FIELD);

            try {
                // A digits-only value is a delay in seconds. Example: "120" gives now plus 120000
                // ms. A digit string too long for a long makes parseLong throw, which lands in the
                // one-minute fallback.
                if (headerValue != null && headerValue.matches("\\d+")) {
                    long deltaSeconds = Long.parseLong(headerValue);
                    long retryAfterMillis = System.currentTimeMillis() + deltaSeconds * 1000L;
                    throw new AppleVPPHeavyLoadException(retryAfterMillis);
                } else if (headerValue != null) {
                    // Without a Retry-After header nothing is thrown, and the caller goes on to
                    // its own response code handling.
                    throw new AppleVPPHeavyLoadException(DateUtil.parseDate(headerValue).getTime());
                }
            } catch (NumberFormatException | DateUtil.DateParseException e) {
                LOGGER.error("Failed parsing retry-header value, was: " + headerValue);
                LOGGER.info("Rejecting further request for 1 minute");
                // An unreadable header still rejects the call, with a retry time one minute from
                // now.
                throw new AppleVPPHeavyLoadException(System.currentTimeMillis() + 60000L);
            }
        }
    }

    /**
     * simple GET request to Apple VPP Webservice via send a requestObject + parsing response to Responseobject
     *
     * @throws com.dalvavio.mobilecontrol.server.commons.applevpp.exception.AppleVPPWebserviceInterfaceException,
     *             AppleVPPException, AppleVPPHeavyLoadException
     */
    <T extends Response> T requestAndMapResponse(final Request request, final String serviceUrl, final String nameForLog,
            final Class<T> returnType)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // inputstream and outputstream both are necessary
            conn = this.openBidirectionalJsonHttpGetConnection(serviceUrl);

            // write request object as POST content
            JSONTools.OBJECT_MAPPER.writeValue(conn.getOutputStream(), request);

            // Requesting the code sends the request written above and reads the response status.
            final int responseCode = conn.getResponseCode();
            handleRetryAfterHeader(responseCode, conn);
            handleHttpMovedTemp(responseCode, conn);

            // Both handlers above can return normally, so every non-200 code, 302 included, ends
            // here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new AppleVPPWebserviceInterfaceException(
                        "could not " + nameForLog + ", response code is " + conn.getResponseCode());
            }

            in = conn.getInputStream();
            // The typed response is mapped first and only afterwards checked for a status error,
            // so error payloads must still be valid JSON of the expected type.
            final T response = JSONTools.OBJECT_MAPPER.readValue(in, returnType);
            conn.disconnect();

            LOGGER.debug("received " + nameForLog + " \"" + response + "\"");

            // status errors if errorNumber set ( != 0 )
            handleStatusError(response.getStatus(), response.getErrorNumber());
            return response;
        } catch (IOException | HttpConnectionException e) {
            throw new AppleVPPWebserviceInterfaceException("could not " + nameForLog, e);
        } finally {
            // The input stream is closed and the connection disconnected on every path. The output
            // stream is the one handed to the mapper.
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /* Getters and Setters */

    public SinceModifiedTokenForRequest getmTokenForLicenses() {
        // Holder the since-modified token is read from and stored into by getLicenses; when it is
        // null the licenses are always fetched in full.
        return mTokenForLicenses;
    }

    public void setmTokenForLicenses(final SinceModifiedTokenForRequest mTokenForLicenses) {
        this.mTokenForLicenses = mTokenForLicenses;
    }

    public SinceModifiedTokenForRequest getmTokenForUsers() {
        // Holder used by both getVppUsers overloads; the one-argument overload reads it without a
        // null check.
        return mTokenForUsers;
    }

    public void setmTokenForUsers(final SinceModifiedTokenForRequest mTokenForUsers) {
        this.mTokenForUsers = mTokenForUsers;
    }

}
