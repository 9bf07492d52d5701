/*
 * Wraps the Microsoft Graph REST API for app protection policies, mobile apps, groups and users,
 * turning each public call into an HTTP request (a chain of paged requests for getGroups) and
 * parsing the JSON reply into entity objects. Most requests are built by the create*Request
 * helpers, which prefix the configured Graph base URL and add bearer and JSON accept headers
 * through prepareHeaders. Each request is then sent through requestWithPossibleJsonResponse, which
 * checks throttling first and other failure statuses second, turning them into exceptions, and
 * returns the parsed body or null. No per-call state is kept in fields; the caller passes the
 * access token into every method.
 */
package com.dalvavio.mobilecontrol.server.commons.azure;

import com.dalvavio.mobilecontrol.server.commons.azure.entities.AndroidManagedAppProtection;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.AzureUser;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.Group;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.GroupAssignment;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.IosManagedAppProtection;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.ManagedAppPolicy;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.MobileApp;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.MobileAppAssignment;
import com.dalvavio.mobilecontrol.server.commons.exception.MicrosoftGraphApiException;
import com.dalvavio.mobilecontrol.server.commons.exception.MicrosoftGraphApiThrottlingException;
import com.dalvavio.mobilecontrol.server.commons.http.NextGenHttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpMessage;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.logging.Logger;

/**
 * Stateless bean whose calls run with no container transaction (NOT_SUPPORTED suspends any caller
 * transaction), so remote Graph calls never join a database transaction.
 */
@Stateless
@Interceptors( DebugMethodCallInterceptor.class )
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
public class MicrosoftGraphAPI {
    /**
     * Graph collection replies carry their items in the "value" array; every list method reads
     * only that member.
     */
    private static final String JSON_VALUE = "value";
    /**
     * Present only when more results exist; holds an absolute URL for the following page, read by
     * getGroups.
     */
    private static final String JSON_NEXT_LINK = "@odata.nextLink";
    private static final Logger LOGGER = Logger.getLogger( MicrosoftGraphAPI.class );
    public static final String API_VERSION_01 = "v1.0";
    public static final String API_VERSION_BETA = "beta";

    /**
     * Status for throttling; handled by handleRetryAfterHeader before any other status check.
     */
    public static final int HTTP_TOO_MANY_REQUEST = 429;
    private static final String RETRY_AFTER_HEADER_FIELD = "Retry-After";

    public static final String BEARER = "Bearer ";
    private static final String APPLICATION_JSON = "application/json";
    private static final String RESOURCE_APPS = "/apps";
    private static final String RESOURCE_GROUP_ASSIGNMENTS = "/assignments";
    private static final String RESOURCE_TARGETED_APPS_ASSIGNMENT = "/targetApps";
    private static final String RESOURCE_ACTION_GROUP_ASSIGN = "/assign";

    /**
     * The protection paths end with "/" so that appending a policy id yields ".../{id}", and
     * appending a suffix after that yields ".../{id}/assignments" and similar.
     */
    private static final String RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS = API_VERSION_BETA + "/deviceAppManagement/androidManagedAppProtections/";
    private static final String RESOURCE_IOS_MANAGED_APP_PROTECTIONS = API_VERSION_BETA + "/deviceAppManagement/iosManagedAppProtections/";
    private static final String RESOURCE_LIST_MANAGED_APP_POLICIES = API_VERSION_BETA + "/deviceAppManagement/managedAppPolicies/";
    /**
     * Already URL-encoded (%20 for spaces), so it is appended to the base URL as is; it keeps only
     * iOS and Android protection policies, sorted by display name.
     */
    private static final String RESOURCE_LIST_MANAGED_APP_POLICIES_QUERY = RESOURCE_LIST_MANAGED_APP_POLICIES + "?$filter=isof('microsoft.graph.iosManagedAppProtection')%20or%20isof('microsoft.graph.androidManagedAppProtection')&$orderby=displayName%20asc";

    private static final String RESOURCE_LIST_GROUPS = API_VERSION_01 + "/groups?$select=id,description,displayName&$orderby=displayName%20asc";

    private static final String RESOURCE_LIST_IOS_APPS = API_VERSION_BETA + "/deviceAppManagement/mobileApps?$filter=isof('microsoft.graph.managedIOSStoreApp')%20or%20isof('microsoft.graph.iosStoreApp')&$orderby=displayName%20asc";
    private static final String RESOURCE_LIST_ANDROID_APPS = API_VERSION_BETA + "/deviceAppManagement/mobileApps?$filter=isof('microsoft.graph.managedAndroidStoreApp')%20or%20isof('microsoft.graph.androidStoreApp')&$orderby=displayName%20asc";
    /**
     * Ends with "$filter=" so listUser can append its search clauses directly.
     */
    private static final String RESOURCE_LIST_USERS = API_VERSION_01 + "/users?$select=id,displayName,mail,givenName,surname,userPrincipalName&$filter=";
    /**
     * The %s is filled with the user id verbatim, without URL encoding.
     */
    private static final String RESOURCE_GET_USER_BY_ID = API_VERSION_01 + "/users/%s?$select=id,displayName,mail,givenName,surname,userPrincipalName";
    private static final String RESOURCE_GET_USER_BY_EMAIL = API_VERSION_01 + "/users/%s";
    /**
     * The %s sits inside an OData string literal, so callers must pass a value already escaped
     * with escapeODataLiteral and URL-encoded.
     */
    private static final String RESOURCE_LIST_GROUP = API_VERSION_01 + "/groups?$select=displayName,id&$filter=startswith(displayName,'%s')";
    private static final String RESOURCE_LIST_GROUP_FOR_USER = API_VERSION_01 + "/users/%s/memberOf?$select=displayName,id";
    /**
     * First %s is the Graph property name, second is the escaped and encoded search value.
     */
    private static final String RESOURCE_LIST_FIELD_SEARCH = "startswith(%s,'%s')";

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private NextGenHttpConnectionFactory ngConnectionFactory;


    /**
     * Parses only the "value" array of the single response returned for the filtered query.
     */
    public List<ManagedAppPolicy> listManagedAppPolicies( String accessToken) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return ManagedAppPolicy.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( RESOURCE_LIST_MANAGED_APP_POLICIES_QUERY, accessToken  ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * Delete AppProtectionPolicy
     * @param accessToken
     * @param id unique policy id
     * @throws IOException
     * @throws MicrosoftGraphApiThrottlingException
     * @throws MicrosoftGraphApiException
     */
    public void deleteManagedAppPolicy( String accessToken, String id) throws IOException, MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException {
        // The reply body, if any, is discarded; success means the status was 200, 201 or 204,
        // otherwise an exception is thrown.
        requestWithPossibleJsonResponse(  createDeleteRequest( RESOURCE_LIST_MANAGED_APP_POLICIES + id, accessToken ) );
    }

    public List<MobileAppAssignment> getAndroidManagedAppProtectionPolicyApps( String accessToken, String id ) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return getManagedAppProtectionPolicyApps( accessToken, RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS, id );
    }

    public AndroidManagedAppProtection getAndroidManagedAppProtection( String accessToken, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return AndroidManagedAppProtection.fromJsonObject( requestWithPossibleJsonResponse( createGetRequest(  RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS + id, accessToken ) ) );
    }

    public void createAndroidManagedAppProtection( String accessToken, final AndroidManagedAppProtection policy) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        requestWithPossibleJsonResponse(  createPostRequest( RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS, accessToken, policy.toJsonObject() ) );
    }

    public void patchAndroidManagedAppProtection( String accessToken, final AndroidManagedAppProtection policy) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        // The target URL comes from policy.getId(), while the body is the whole serialized policy.
        requestWithPossibleJsonResponse(  createPatchRequest( RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS + policy.getId(), accessToken, policy.toJsonObject() ) );
    }

    public void androidAppProtectionAppAssignment( String accessToken, String id, List<MobileAppAssignment> apps ) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        policyAppAssignment( accessToken, id, RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS, apps );
    }

    public void androidAppProtectionGroupAssignment( String accessToken, String id, List<GroupAssignment> groups) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        policyGroupAssignment( accessToken, id, RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS, groups );
    }

    public List<GroupAssignment> getAndroidAppProtectionGroupAssignments( String accessToken, final String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return getAppProtectionGroupAssignments( accessToken, RESOURCE_ANDROID_MANAGED_APP_PROTECTIONS, id );
    }

    public List<MobileAppAssignment> getIosManagedAppProtectionPolicyApps( String accessToken, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return getManagedAppProtectionPolicyApps( accessToken, RESOURCE_IOS_MANAGED_APP_PROTECTIONS, id );
    }

    public IosManagedAppProtection getIosManagedAppProtection( String accessToken, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return IosManagedAppProtection.fromJsonObject( requestWithPossibleJsonResponse( createGetRequest( RESOURCE_IOS_MANAGED_APP_PROTECTIONS + id, accessToken ) ) );
    }

    public void createIosManagedAppProtection( String accessToken, final IosManagedAppProtection policy) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        requestWithPossibleJsonResponse(  createPostRequest( RESOURCE_IOS_MANAGED_APP_PROTECTIONS, accessToken, policy.toJsonObject() ) );
    }

    public void patchIosManagedAppProtection( String accessToken, final IosManagedAppProtection policy) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        requestWithPossibleJsonResponse(  createPatchRequest( RESOURCE_IOS_MANAGED_APP_PROTECTIONS + policy.getId(), accessToken, policy.toJsonObject() ) );
    }

    public void iosAppProtectionAppAssignment(String accessToken, String id, List<MobileAppAssignment> apps ) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        policyAppAssignment( accessToken, id, RESOURCE_IOS_MANAGED_APP_PROTECTIONS, apps );
    }

    public void iosAppProtectionGroupAssignment( String accessToken, String id, List<GroupAssignment> groups) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        policyGroupAssignment(  accessToken, id, RESOURCE_IOS_MANAGED_APP_PROTECTIONS, groups );
    }
    
    public List<GroupAssignment> getIosAppProtectionGroupAssignments( String accessToken, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return getAppProtectionGroupAssignments( accessToken, RESOURCE_IOS_MANAGED_APP_PROTECTIONS, id );
    }

    public List<Group> getGroups( String accessToken ) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        JsonObject page = requestWithPossibleJsonResponse( createGetRequest( RESOURCE_LIST_GROUPS, accessToken ) );
        // Copied into a new ArrayList so later pages can be appended with addAll.
        final List<Group> groups = new ArrayList<>( Group.fromJsonArray( page.getJsonArray( JSON_VALUE ) ) );
        // getString with a default returns null when the reply has no next link, which ends the
        // loop at once for single-page results.
        String nextLink = page.getString( JSON_NEXT_LINK, null );
        while( StringUtils.isNotEmpty( nextLink ) ){
            // The next-page link is an absolute URL, so it is used as is.
            final HttpGet nextRequest = new HttpGet( nextLink );
            // Headers must be added by hand here because the request is not built through
            // createGetRequest, which would also prefix the base URL onto the absolute link.
            prepareHeaders( nextRequest, accessToken );
            page = requestWithPossibleJsonResponse( nextRequest );
            groups.addAll( Group.fromJsonArray( page.getJsonArray( JSON_VALUE ) ) );
            nextLink = page.getString( JSON_NEXT_LINK, null );
        }
        return groups;
    }

    public List<MobileApp> getAndroidMobileApps(String accessToken) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return requestMobileApps( accessToken, RESOURCE_LIST_ANDROID_APPS );
    }
    public List<MobileApp> getIosMobileApps(String accessToken) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return requestMobileApps( accessToken, RESOURCE_LIST_IOS_APPS );
    }

    /**
     * Each non-empty argument adds a startswith clause joined by "or"; for displayName "O'Neil"
     * and email "a@b" the filter becomes
     * "startswith(displayName,'O%27%27Neil')%20or%20startswith(mail,'a%40b')". If all four are
     * empty, the query ends with an empty "$filter=".
     */
    public List<AzureUser> listUser(String accessToken, String displayName, String email, String firstname, String lastname) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append( RESOURCE_LIST_USERS );
        // Combine the given search fields with "or"
        boolean set = false;
        if( StringUtils.isNotEmpty( displayName )){
            // The value is escaped before URL encoding so that the doubled quotes are encoded too;
            // URLEncoder with "UTF-8" can throw UnsupportedEncodingException, an IOException
            // covered by the throws clause.
            sb.append( String.format( RESOURCE_LIST_FIELD_SEARCH, "displayName", URLEncoder.encode( escapeODataLiteral( displayName ),"UTF-8")));
            set = true;
        }
        if( StringUtils.isNotEmpty( email )){
            if( set ){
                sb.append( "%20or%20" );
            };
            sb.append( String.format( RESOURCE_LIST_FIELD_SEARCH, "mail", URLEncoder.encode( escapeODataLiteral( email ),"UTF-8")));
            set = true;
        }
        if( StringUtils.isNotEmpty( firstname )){
            if( set ){
                sb.append( "%20or%20" );
            };
            sb.append( String.format( RESOURCE_LIST_FIELD_SEARCH, "givenName", URLEncoder.encode( escapeODataLiteral( firstname ),"UTF-8")));
            set = true;
        }
        if( StringUtils.isNotEmpty( lastname )){
            if( set ){
                sb.append( "%20or%20" );
            }
            sb.append( String.format( RESOURCE_LIST_FIELD_SEARCH, "surname", URLEncoder.encode( escapeODataLiteral( lastname ),"UTF-8")));
        }
        // Only the first page of matching users is parsed; the reply's next link is not followed.
        return AzureUser.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( sb.toString(), accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * The id is placed into the path without encoding, so it must already be URL-safe.
     */
    public AzureUser getUserById(String accessToken, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append( String.format( RESOURCE_GET_USER_BY_ID, id ));
        return AzureUser.fromJsonObj( requestWithPossibleJsonResponse( createGetRequest( sb.toString(), accessToken ) ) );
    }

    /**
     * The email is placed into the path as is, addressing the user by that value instead of by id.
     */
    public AzureUser getUserByEmail(String accessToken, String email) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append( String.format( RESOURCE_GET_USER_BY_EMAIL, email ));
        return AzureUser.fromJsonObj( requestWithPossibleJsonResponse( createGetRequest( sb.toString(), accessToken ) ) );
    }

    /**
     * groupName must not be null: escapeODataLiteral passes null through and URLEncoder.encode
     * then throws NullPointerException.
     */
    public List<Group> getGroupByName(String accessToken, String groupName) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append( String.format( RESOURCE_LIST_GROUP, URLEncoder.encode( escapeODataLiteral( groupName ),"UTF-8")));
        return Group.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( sb.toString(), accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    public List<Group> getGroupsOfUser(String accessToken, String userId) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        StringBuilder sb = new StringBuilder();
        // The id is URL-encoded because it forms a path segment; memberOf returns the directory
        // objects the user belongs to, parsed as groups.
        sb.append( String.format( RESOURCE_LIST_GROUP_FOR_USER, URLEncoder.encode( userId,"UTF-8")));
        return Group.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( sb.toString(), accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * Shared by the iOS and Android app lists; the resource already carries its type filter and
     * sort order.
     */
    List<MobileApp> requestMobileApps( String accessToken, String resource) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return MobileApp.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( resource, accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * Builds path + id + "/assignments", e.g. ".../androidManagedAppProtections/abc/assignments"
     * for id "abc".
     */
    List<GroupAssignment> getAppProtectionGroupAssignments(String accessToken, String path, final String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return GroupAssignment.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( path + id + RESOURCE_GROUP_ASSIGNMENTS, accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * Assign {@link List} of {@link GroupAssignment} to the App Protection policy
     *
     * @param accessToken {@link String} accessToken
     * @param policyId {@link String} id of the policy
     * @param path App Protection path
     * @param groups {@link List} of {@link GroupAssignment} to set
     */
    void policyGroupAssignment( String accessToken, final String policyId, final String path, final List<GroupAssignment> groups) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        // The null check and policy id check both run before any request is built, so invalid
        // input never reaches Graph; an empty list is allowed and is sent as given.
        if( groups == null){
            throw new IllegalArgumentException( "Groups must not be null");
        }
        validatePolicyId( policyId );
        // POSTs to ".../{policyId}/assign"; the body is built by GroupAssignment from the whole
        // list.
        requestWithPossibleJsonResponse(  createPostRequest( path + policyId + RESOURCE_ACTION_GROUP_ASSIGN, accessToken,
                GroupAssignment.toAssignActionJsonObject( groups ) ) );
    }

    /**
     * Same flow as policyGroupAssignment, but POSTs the app list to ".../{policyId}/targetApps".
     */
    void policyAppAssignment(String accessToken, final String policyId, final String path, final List<MobileAppAssignment> apps) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        if( apps == null){
            throw new IllegalArgumentException( "Apps must not be null");
        }
        validatePolicyId( policyId );
        requestWithPossibleJsonResponse(  createPostRequest( path + policyId + RESOURCE_TARGETED_APPS_ASSIGNMENT, accessToken,
                                                            MobileAppAssignment.toAssignActionJsonObject( apps ) ) );
    }

    /**
     * Reads the apps targeted by a policy from ".../{id}/apps" and parses its "value" array.
     */
    List<MobileAppAssignment> getManagedAppProtectionPolicyApps(String accessToken, String  path, String id) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        return MobileAppAssignment.fromJsonArray( requestWithPossibleJsonResponse( createGetRequest( path + id + RESOURCE_APPS, accessToken ) ).getJsonArray( JSON_VALUE ) );
    }

    /**
     * Only 200, 201 and 204 count as success; any other status throws MicrosoftGraphApiException
     * carrying the code.
     */
    void handleNotOk(final int statusCode, final HttpEntity entity) throws MicrosoftGraphApiException, IOException {
        if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT && statusCode != HttpStatus.SC_CREATED){
            // A 403 gets an extra warning because it usually points to missing permissions rather
            // than a bad request; the exception is still thrown below.
            if(statusCode == HttpStatus.SC_FORBIDDEN){
                LOGGER.warn( "Received \"403 Forbidden\" from Graph, please check permissions of the Azure app registration" );
            }
            // The error body is read only when debug logging is on, since reading consumes the
            // entity stream.
            if(entity != null && LOGGER.isDebugEnabled()){
                LOGGER.debug( IOUtils.toString( entity.getContent(), StandardCharsets.UTF_8 ) );
            }
            throw new MicrosoftGraphApiException( statusCode );
        }
    }

    /**
     * Does nothing unless the status is 429; for 429 it always throws, so the caller never reaches
     * the generic status handling for throttling.
     */
    void handleRetryAfterHeader(final int statusCode, final Header header) throws MicrosoftGraphApiThrottlingException {
        if(statusCode == HTTP_TOO_MANY_REQUEST) {
            // A missing header, or a value that is not numeric (such as the HTTP-date form of
            // Retry-After), falls back to a retry delay of 0.
            if (header == null || !NumberUtils.isCreatable(header.getValue())) {
                LOGGER.warn( "Graph API throttling but we can't parse the \"" + header + "\"" );
                // no valid header, fallback to 0
                throw new MicrosoftGraphApiThrottlingException(0);
            }

            // E.g. "Retry-After: 30" yields an exception carrying 30 seconds.
            final int deltaSeconds = Integer.parseInt( header.getValue() );
            LOGGER.warn( "Graph API throttling. Retry in " + deltaSeconds + " seconds" );
            throw new MicrosoftGraphApiThrottlingException(deltaSeconds);
        }
    }

    JsonObject requestWithPossibleJsonResponse(final HttpUriRequest request) throws MicrosoftGraphApiThrottlingException, MicrosoftGraphApiException, IOException {
        // A new client is created per call and closed by try-with-resources when the method
        // returns or throws.
        try (final CloseableHttpClient httpClient = ngConnectionFactory.createHttpClient( true )) {
            try(final CloseableHttpResponse response = httpClient.execute( request )){
                final StatusLine statusLine = response.getStatusLine();
                LOGGER.debug( request.getRequestLine() );
                LOGGER.debug( statusLine );
                final HttpEntity entity = response.getEntity();
                // Throttling is checked before the generic status check so that a 429 surfaces as
                // MicrosoftGraphApiThrottlingException rather than MicrosoftGraphApiException.
                handleRetryAfterHeader( statusLine.getStatusCode(), response.getFirstHeader( RETRY_AFTER_HEADER_FIELD ));
                handleNotOk( statusLine.getStatusCode(), entity );
                // The body is parsed as a single JSON object; a body that is not an object makes
                // readObject throw a JSON parsing exception.
                if(entity != null){
                    try( final JsonReader reader = Json.createReader( entity.getContent() )){
                        return reader.readObject();
                    }
                }
                // Reached when the response carries no entity, so callers that read fields from
                // the result must expect null.
                return null;
            }
        }
    }

    /**
     * Rejects null, empty or whitespace-only tokens before any request is sent.
     */
    void prepareHeaders(final HttpMessage message, final String accessToken){
        if(StringUtils.isBlank( accessToken )){
            throw new IllegalArgumentException( "token must not be null" );
        }
        message.addHeader( HttpHeaders.AUTHORIZATION, BEARER + accessToken );
        message.addHeader( HttpHeaders.ACCEPT, APPLICATION_JSON );
    }

    HttpGet createGetRequest(String path, String accessToken ){
        // The path is simply appended to the configured Graph base URL, so each path constant
        // starts with its API version segment.
        final HttpGet httpGet = new HttpGet( config.getCoreMsAzureUrlGraph() + path );
        prepareHeaders( httpGet, accessToken );
        return httpGet;
    }

    HttpDelete createDeleteRequest(String path, String accessToken ) {
        final HttpDelete httpDelete = new HttpDelete( config.getCoreMsAzureUrlGraph() + path );
        prepareHeaders( httpDelete, accessToken );
        return httpDelete;
    }

    /**
     * Unlike GET and DELETE, POST and PATCH also need a JSON body; a null body is rejected by
     * jsonObjectToHttpEntity.
     */
    HttpPost createPostRequest( final String path, final String accessToken, final JsonObject data ){
        final HttpPost httpPost = new HttpPost( config.getCoreMsAzureUrlGraph() + path );
        prepareHeaders( httpPost, accessToken );
        httpPost.setEntity( jsonObjectToHttpEntity( data ) );
        return httpPost;
    }

    HttpPatch createPatchRequest( final String path, final String accessToken, final JsonObject data ) {
        final HttpPatch httpPatch = new HttpPatch( config.getCoreMsAzureUrlGraph() + path );
        prepareHeaders( httpPatch, accessToken );
        httpPatch.setEntity( jsonObjectToHttpEntity( data ) );
        return httpPatch;
    }

    ByteArrayEntity jsonObjectToHttpEntity(final JsonObject jsonObject){
        if(jsonObject == null){
            throw new IllegalArgumentException( "JsonObject must not be null" );
        }
        // Serializes the JSON as UTF-8 bytes and labels the entity as application/json so Graph
        // parses it as JSON.
        final ByteArrayEntity byteArrayEntity = new ByteArrayEntity( jsonObject.toString().getBytes( StandardCharsets.UTF_8 ));
        byteArrayEntity.setContentType( APPLICATION_JSON );
        return byteArrayEntity;
    }

    /**
     * Validate if id is valid
     * @param policyId
     */
    void validatePolicyId(final String policyId) {
        // Blank ids are rejected because appending one would address the collection path instead
        // of a single policy.
        if(StringUtils.isBlank( policyId )){
            throw new IllegalArgumentException( "PolicyId must not be empty" );
        }
    }

    // Single quotes inside an OData string literal are escaped by doubling them
    private static String escapeODataLiteral(final String value) {
        // E.g. "O'Neil" becomes "O''Neil"; null is returned unchanged.
        return value == null ? null : value.replace( "'", "''" );
    }

}
