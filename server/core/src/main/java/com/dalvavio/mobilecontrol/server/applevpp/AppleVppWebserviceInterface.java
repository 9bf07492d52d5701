/*
 * Wraps the Apple VPP JSON web service behind typed Java calls for licenses, users, assets and
 * license management. Construction first fetches a ServiceConfig, whose endpoint URLs, batch
 * limits and error-code table every later call reads. Each call sends its request through
 * requestAndMapResponse. That method writes the request as a JSON body, maps heavy-load and
 * redirect responses to exceptions, deserializes the reply and turns an error status into an
 * AppleVPPException. List calls repeat requests while the service returns a batch token. The
 * license and user calls also read and advance since-modified tokens that are injected through
 * setters before use.
 */
package com.dalvavio.mobilecontrol.server.applevpp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequest;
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
import com.dalvavio.mobilecontrol.server.applevpp.json.request.RegisterVppUserRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.Request;
import com.dalvavio.mobilecontrol.server.applevpp.json.request.VppUserRequest;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.AssetsResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.LicensesResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.ManageLicensesResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.Response;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.VppUserResponse;
import com.dalvavio.mobilecontrol.server.applevpp.json.response.VppUsersResponse;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.util.DateUtil;

public class AppleVppWebserviceInterface implements Serializable {

    private static final long serialVersionUID = -8660402097001681271L;

    /**
     * Read only when handleRetryAfterHeader sees a 503 or 3xx status; its value is either delta
     * seconds or an HTTP date.
     */
    private static final String RETRY_AFTER_HEADER_FIELD = "Retry-After";

    private static Logger logger = Logger
            .getLogger(AppleVppWebserviceInterface.class);
    /**
     * Assigned once in the constructor and never replaced, so every request uses the URLs, batch
     * limits and error codes fetched at construction.
     */
    private ServiceConfig serviceConfig = null;
    private HttpConnectionFactory httpConnectionFactory;
    /**
     * Must be set through setmTokenForLicenses before getLicenses runs, because getLicenses reads
     * it without a null check when building each request.
     */
    private SinceModifiedTokenForRequest mTokenForLicenses;
    /**
     * Must be set before the single-argument getVppUsers runs, which reads it without a null
     * check; the two-argument overload updates it only when it is non-null.
     */
    private SinceModifiedTokenForRequest mTokenForUsers;

    /**
     * Construction performs a network call, so it can fail with AppleVPPHeavyLoadException when
     * the service is overloaded or with AppleVPPWebserviceInterfaceException for any other
     * failure.
     */
    public AppleVppWebserviceInterface(
            HttpConnectionFactory httpConnectionFactory, String serviceConfigUrl)
            throws AppleVPPWebserviceInterfaceException,
            AppleVPPHeavyLoadException {

        this.httpConnectionFactory = httpConnectionFactory;

        // initialize with service urls
        this.serviceConfig = queryServiceUrls(serviceConfigUrl);
        logger.debug("using service urls \"" + this.serviceConfig + "\"");
    }

    /**
     * Fetches the service configuration with a plain GET and no request body. It shares the status
     * handling of requestAndMapResponse, but it does not check for status errors, because there is
     * no ServiceConfig yet to resolve error numbers.
     */
    private ServiceConfig queryServiceUrls(String serviceConfigUrl)
            throws AppleVPPWebserviceInterfaceException,
            AppleVPPHeavyLoadException {
        InputStream in = null;
        try {
            HttpURLConnection conn = this.httpConnectionFactory
                    .openHttpConnection(serviceConfigUrl, false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "application/json");
            conn.setUseCaches(false);
            int responseCode = conn.getResponseCode();

            // The heavy-load check runs first, so a 3xx that carries a Retry-After header becomes
            // AppleVPPHeavyLoadException before the redirect is logged. A 3xx without that header
            // falls through to the else branch and throws.
            handleRetryAfterHeader(responseCode, conn);

            handleHttpMovedTemp(responseCode, conn);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                ServiceConfig config = mapper.readValue(in, ServiceConfig.class);
                conn.disconnect();
                return config;
            } else {
                throw new AppleVPPWebserviceInterfaceException(
                        "could not query service urls, response code is "
                                + conn.getResponseCode());
            }
        } catch (IOException | HttpConnectionException e) {
            // Catches I/O, JSON mapping and connection-factory failures alike, so callers only
            // have to handle the two declared exception types.
            throw new AppleVPPWebserviceInterfaceException(
                    "could not query service urls", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Collects every license across all batches into one list. The stored since-modified token
     * limits results to changes since the last sync, and assignedOnly is passed through to the
     * request.
     */
    public List<LicenseJson> getLicenses(String sToken, String adamId,
                                         boolean assignedOnly) throws AppleVPPWebserviceInterfaceException,
            AppleVPPException, AppleVPPHeavyLoadException {
        List<LicenseJson> licenses = new ArrayList<LicenseJson>();

        String batchToken = null;

        // The loop runs at least once, with a null batch token. It ends when a response carries no
        // batch token, so a service that keeps returning a token keeps the loop going.
        do {
            LicensesRequest req = new LicensesRequest(sToken,
                    adamId,
                    batchToken,
                    mTokenForLicenses.getSinceModifiedToken(),
                    assignedOnly);


            LicensesResponse licenseList = requestAndMapResponse(req,
                    this.serviceConfig.getGetLicensesSrvUrl(),
                    "request licenses", LicensesResponse.class);

            if (licenseList.getLicenses() != null) {
                licenses.addAll(licenseList.getLicenses());
            }
            batchToken = licenseList.getBatchToken();

            // The token is stored right after each batch, not once at the end. The next batch's
            // request therefore reads the token that the previous batch stored. No token is stored
            // while no licenses have been received yet, so an empty result leaves the previous
            // token in place.
            if (licenseList.getSinceModifiedToken() != null && mTokenForLicenses != null && !licenses.isEmpty()) {
                mTokenForLicenses.setSinceModifiedToken(licenseList.getSinceModifiedToken());
            }

        } while (batchToken != null);


        return licenses;
    }

    public List<VppUserJson> getVppUsers(String sToken)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {

        // Delegates with the stored token, which the two-argument overload then advances.
        return getVppUsers(sToken, mTokenForUsers.getSinceModifiedToken());
    }

    public List<VppUserJson> getVppUsers(String sToken, String sinceModifiedToken)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {

        List<VppUserJson> users = new ArrayList<VppUserJson>();

        String batchToken = null;
        // Holds the latest non-null token from any batch, and only once at least one user has been
        // collected. Deferring the write means that a failure partway through leaves
        // mTokenForUsers unchanged.
        String receivedSinceModifiedToken = null;

        do {
            // The passed since-modified token is sent unchanged for every batch. Only the stored
            // mTokenForUsers is advanced, once all batches are received.
            Request req = new Request(sToken, batchToken, sinceModifiedToken);
            VppUsersResponse userList = requestAndMapResponse(req,
                    this.serviceConfig.getGetUsersSrvUrl(),
                    "request vpp users", VppUsersResponse.class);

            if (userList.getUsers() != null) {
                users.addAll(userList.getUsers());
            }
            batchToken = userList.getBatchToken();

            if (userList.getSinceModifiedToken() != null && mTokenForUsers != null && !users.isEmpty()) {
                receivedSinceModifiedToken = userList.getSinceModifiedToken();
            }
        } while (batchToken != null);

        // Stays null when every batch came back empty or mTokenForUsers is null. In that case the
        // stored token is not touched.
        if (receivedSinceModifiedToken != null) {
            mTokenForUsers.setSinceModifiedToken(receivedSinceModifiedToken);
        }

        return users;
    }

    /**
     * Pages through assets the same way as licenses but without any since-modified token, so every
     * call returns the full set.
     */
    public List<AssetJson> getAssets(String sToken, boolean includeLicenseCounts)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {

        List<AssetJson> assets = new ArrayList<AssetJson>();

        String batchToken = null;

        do {
            AssetsRequest req = new AssetsRequest(sToken, includeLicenseCounts, batchToken);
            AssetsResponse assetsList = requestAndMapResponse(req,
                    this.serviceConfig.getGetVPPAssetsSrvUrl(), "request assets",
                    AssetsResponse.class);

            if (assetsList.getAssets() != null) {
                assets.addAll(assetsList.getAssets());
            }
            batchToken = assetsList.getBatchToken();

        } while (batchToken != null);

        return assets;
    }

    /**
     * Single request with no paging. It returns whatever user object the response maps, which may
     * be null if the reply has no user.
     */
    public VppUserJson getVppUser(String sToken, String clientUserIdStr)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {

        VppUserRequest req = new VppUserRequest(sToken, clientUserIdStr);
        VppUserResponse vppUserResponse = requestAndMapResponse(req,
                this.serviceConfig.getGetUserSrvUrl(), "request vpp user",
                VppUserResponse.class);
        return vppUserResponse.getUser();
    }

    /**
     * Sends the client user id and email to the register endpoint and returns the user object from
     * the reply.
     */
    @SuppressWarnings("SonarLint")
    public VppUserJson registerVppUser(String sToken, String clientUserIdStr,
                                       String email) throws AppleVPPWebserviceInterfaceException,
            AppleVPPException, AppleVPPHeavyLoadException {

        RegisterVppUserRequest req = new RegisterVppUserRequest(sToken,
                clientUserIdStr, email);
        return requestAndMapResponse(req,
                this.serviceConfig.getRegisterUserSrvUrl(), "register vpp user",
                VppUserResponse.class).getUser();
    }

    /**
     * Builds the same request type as getVppUser but posts it to the retire endpoint.
     */
    public VppUserJson retireVppUser(String sToken, String clientUserIdStr)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {

        VppUserRequest req = new VppUserRequest(sToken, clientUserIdStr);
        return requestAndMapResponse(req,
                this.serviceConfig.getRetireUserSrvUrl(), "retire vpp user",
                VppUserResponse.class).getUser();
    }

    /**
     * Splits the associate and disassociate lists into chunks no larger than the configured
     * per-request limits. It sends one request per chunk pair and merges the results from all
     * responses, with each result flagged by direction.
     */
    public List<ManageLicenseResult> manageLicenses(String sToken, String adamId, String pricingParam, AssociationType associationType, DisassociationType disassociationType, List<String> associateList, List<String> disassociateList) throws AppleVPPWebserviceInterfaceException, AppleVPPException, AppleVPPHeavyLoadException {
        int i = 0;
        List<ManageLicenseResult> results = new ArrayList<>();

        int numbersOfRequestsForAssociate = 0;
        int numbersOfRequestsForDisassociate = 0;

        // Example: 25 ids with a limit of 10 give ceil(2.5) = 3 requests. A null list leaves the
        // count at 0, and the sublist creator then yields empty lists.
        if (associateList != null)
            numbersOfRequestsForAssociate = (int) Math.ceil((double) associateList.size() / serviceConfig.getMaxBatchAssociateLicenseCount());

        if (disassociateList != null)
            numbersOfRequestsForDisassociate = (int) Math.ceil((double) disassociateList.size() / serviceConfig.getMaxBatchDisassociateLicenseCount());

        // A do-while, so at least one request is sent even when both lists are null or empty.
        // Example: 25 associate ids and 5 disassociate ids, each with a limit of 10. At i=0 it
        // sends associate [0,10) and disassociate [0,5), at i=1 associate [10,20) and an empty
        // disassociate list, and at i=2 associate [20,25). Then ++i reaches 3 and the loop stops.
        do {

            List<String> associateSubList = new ArrayList<>();
            List<String> disassociateSubList = new ArrayList<>();

            // With a NONE type the sublist stays empty whatever the list holds, so ids are sent
            // only for directions that are actually requested.
            if (!associationType.equals(AssociationType.NONE))
                associateSubList = manageLicenseSubListCreator(i, numbersOfRequestsForAssociate, serviceConfig.getMaxBatchAssociateLicenseCount(), associateList);

            if (!disassociationType.equals(DisassociationType.NONE))
                disassociateSubList = manageLicenseSubListCreator(i, numbersOfRequestsForDisassociate, serviceConfig.getMaxBatchDisassociateLicenseCount(), disassociateList);

            ManageLicensesRequest request = new ManageLicensesRequest(sToken, adamId, pricingParam, associationType,
                    disassociationType, associateSubList, disassociateSubList);

            ManageLicensesResponse response = requestAndMapResponse(request, this.serviceConfig.getManageVPPLicensesByAdamIdSrvUrl(), "manage app licenses",
                    ManageLicensesResponse.class);

            // Results accumulate across iterations in request order. Because the status is checked
            // inside requestAndMapResponse, an error on a later chunk throws, and the results
            // already collected are lost to the caller.
            handleStatusLicensesNotChangedAsRequested(response, results);

        } while (++i < numbersOfRequestsForAssociate || i < numbersOfRequestsForDisassociate);

        return results;
    }

    /**
     * Tags each result with the direction it came from, since both arrays hold the same result
     * type. Null arrays are skipped, so a response carrying only one direction still works.
     */
    private void handleStatusLicensesNotChangedAsRequested(ManageLicensesResponse response, List<ManageLicenseResult> results) {
        if (response.getAssociations() != null) {
            for (ManageLicenseResult mlr : response.getAssociations()) {
                mlr.setAssociate(true);
                results.add(mlr);
            }
        }
        if (response.getDisassociations() != null) {
            for (ManageLicenseResult mlr : response.getDisassociations()) {
                mlr.setAssociate(false);
                results.add(mlr);
            }
        }
    }

    /**
     * Returns chunk number request of list, or an empty list once request reaches maxRequest.
     * Example: request 2, limit 10, size 25 gives startIndex 20 and endIndex min(30,25) = 25.
     */
    private List<String> manageLicenseSubListCreator(int request, int maxRequest, int maxBatchCount, List<String> list) {
        if (request < maxRequest) {
            int startIndex = request * maxBatchCount;
            int endIndex = Math.min(startIndex + maxBatchCount, list.size());
            if (startIndex <= endIndex) {
                // subList returns a view backed by the caller's list, so that list must not be
                // structurally modified while the request is being built.
                return list.subList(startIndex, endIndex);
            }
        }

        return new ArrayList<>();
    }

    /**
     * This method is used for request that need to read an send objects.
     */
    private HttpURLConnection openBidirectionalJsonHttpGetConnection(
            String serviceUrl) throws ProtocolException, HttpConnectionException {

        HttpURLConnection conn = this.httpConnectionFactory.openHttpConnection(
                serviceUrl, false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("accept", "application/json");
        conn.setUseCaches(false);
        // Output must be enabled so that requestAndMapResponse can write the JSON request body on
        // this GET connection.
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Status -1 with a non-zero error number is treated as a service-level failure even though
     * HTTP returned 200. The number is resolved through the error-code table in serviceConfig.
     */
    private void handleStatusError(int status, int errorNumber)
            throws AppleVPPException {
        if (status == -1 && errorNumber != 0) {
            // fetch error code
            ErrorCode ec = this.serviceConfig.getErrorCodeByNumber(errorNumber);
            throw new AppleVPPException(ec);
        }
    }

    /**
     * Only logs the body of a 302. It does not follow the redirect and does not throw, so the
     * caller's non-200 branch raises the exception afterwards.
     */
    private void handleHttpMovedTemp(int responseCode, HttpURLConnection conn)
            throws IOException {
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // dump message
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int read = 0;
            while ((read = in.read(buf)) != -1) {
                sb.append(new String(buf, 0, read));
            }
            logger.warn("Apple VPP Webservice responded with MOVED_TEMP (302) : "
                    + sb.toString());
            conn.disconnect();
        }
    }

    /**
     * Throws AppleVPPHeavyLoadException with an absolute epoch-millisecond time after which the
     * caller may retry. When the Retry-After header is missing, it returns without throwing.
     */
    private void handleRetryAfterHeader(int responseCode, HttpURLConnection conn)
            throws AppleVPPHeavyLoadException {
        // VPP returns 503 for heavy load, we interpret 3xx as heavy load
        // as well
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
                || (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST)) {
            String headerValue = conn.getHeaderField(RETRY_AFTER_HEADER_FIELD);

            try {
                // Example: a header of "120" gives now + 120000 ms. Any non-numeric value is
                // parsed as an HTTP date, and that date's epoch millis are used directly.
                if (headerValue != null && headerValue.matches("\\d+")) {
                    long deltaSeconds = Long.parseLong(headerValue);
                    long retryAfterMillis = System.currentTimeMillis()
                            + deltaSeconds * 1000L;
                    throw new AppleVPPHeavyLoadException(retryAfterMillis);
                } else if (headerValue != null) {
                    throw new AppleVPPHeavyLoadException(
                            DateUtil.parseDate(headerValue).getTime());
                }
            } catch (NumberFormatException | DateUtil.DateParseException e) {
                // An unparsable header still signals heavy load, falling back to a retry time one
                // minute from now.
                logger.error("Failed parsing retry-header value, was: "
                        + headerValue);
                logger.info("Rejecting further request for 1 minute");
                // default to 1 minute
                throw new AppleVPPHeavyLoadException(System.currentTimeMillis()
                        + 1000 * 60);
            }
        }
    }

    /**
     * Shared round trip for every service call: open the connection, write the request JSON, check
     * the status code, map the body to returnType and check the service status. Failures surface
     * as the three declared exceptions.
     */
    private <T extends Response> T requestAndMapResponse(Request request,
                                                         String serviceUrl, String nameForLog, Class<T> returnType)
            throws AppleVPPWebserviceInterfaceException, AppleVPPException,
            AppleVPPHeavyLoadException {
        ObjectMapper mapper = new ObjectMapper();
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            conn = openBidirectionalJsonHttpGetConnection(serviceUrl);
            // The body must be written before getResponseCode, which is what sends the request.
            mapper.writeValue(conn.getOutputStream(), request);

            int responseCode = conn.getResponseCode();
            // The order matters: heavy load is checked first, then a redirect is logged, and only
            // a 200 is deserialized.
            handleRetryAfterHeader(responseCode, conn);

            handleHttpMovedTemp(responseCode, conn);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                T response = mapper.readValue(in, returnType);
                conn.disconnect();
                logger.debug("received " + nameForLog + " \"" + response + "\"");
                // Runs after mapping, so a service error raises AppleVPPException and the mapped
                // response is not returned.
                handleStatusError(response.getStatus(),
                        response.getErrorNumber());
                return response;
            } else {
                throw new AppleVPPWebserviceInterfaceException("could not "
                        + nameForLog + ", response code is "
                        + conn.getResponseCode());
            }
        } catch (IOException | HttpConnectionException e) {
            throw new AppleVPPWebserviceInterfaceException("could not "
                    + nameForLog, e);
        } finally {
            // Closes the input stream and disconnects on every path.
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public SinceModifiedTokenForRequest getmTokenForLicenses() {
        return mTokenForLicenses;
    }

    /**
     * Injects the token holder that getLicenses reads and advances, so it has to be called before
     * the first license query.
     */
    public void setmTokenForLicenses(SinceModifiedTokenForRequest mTokenForLicenses) {
        this.mTokenForLicenses = mTokenForLicenses;
    }

    public SinceModifiedTokenForRequest getmTokenForUsers() {
        return mTokenForUsers;
    }

    /**
     * Injects the token holder for user queries. Without it, the single-argument getVppUsers fails
     * and the two-argument one never stores a token.
     */
    public void setmTokenForUsers(SinceModifiedTokenForRequest mTokenForUsers) {
        this.mTokenForUsers = mTokenForUsers;
    }
}
