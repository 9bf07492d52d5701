/*
 * Wraps a remote license service for app and user management behind blocking Java calls. The
 * constructor first fetches a service configuration from a given URL, and every later operation
 * reads its endpoint URL from that stored configuration. Each operation opens a fresh connection
 * from the injected factory, writes a JSON request built from the caller's s-token and arguments,
 * checks the HTTP code, and parses the JSON reply with Jackson. A non-zero status in the reply is
 * turned into a typed exception picked by error number. The two list operations page through
 * results with a batch token until the server stops returning one.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.GetLicensesResult;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.GetUsersResult;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicense;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUserWithLicenses;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPGeneralException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotAssignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotFoundException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotUnassignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLoginRequiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPTokenInvalidException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserAlreadyRetiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserNotFoundException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.AssociateLicenseRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.DisassociateLicenseRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.GetLicensesRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.GetUserRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.GetUsersRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.RegisterUserRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.request.RetireUserRequest;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPAssociateLicenseResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPDisassociateLicenseResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPGetLicensesResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPGetUserResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPGetUsersResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPRegisterUserResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPRetireUserResponse;
import com.dalvavio.mobilecontrol.server.tools.applevpp.response.VPPServiceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Holds no per-call state, so its operations share only the service configuration and the
 * connection factory fixed at construction.
 */
public class AppleVPPInterface implements Serializable {
	
	private static final long serialVersionUID = -8660402097001681271L;
	/**
	 * Static, so it is not part of the serialized state and is shared by all instances.
	 */
	private static Logger logger = Logger.getLogger(AppleVPPInterface.class);
	/**
	 * Filled once by the constructor and read by every public operation to find its endpoint. It
	 * is never reassigned, so a changed endpoint list needs a new instance.
	 */
	private VPPServiceConfig serviceConfig = null;
	/**
	 * Not transient, so it is written out with this object when the object is serialized. It is
	 * the only source of connections, and each request asks it for a new one.
	 */
	private HttpConnectionFactory httpConnectionFactory;
	
	/**
	 * Package-private, so instances come from code in this package. Construction makes a network
	 * call, and if the configuration cannot be fetched or parsed the constructor throws, so no
	 * instance ever exists without service URLs.
	 */
	AppleVPPInterface(HttpConnectionFactory httpConnectionFactory, String serviceConfigUrl) throws AppleVPPGeneralException {
		this.httpConnectionFactory = httpConnectionFactory;
		
		// query service urls
		this.serviceConfig = queryServiceUrls(serviceConfigUrl);
		// Relies on the configuration's toString for the logged text.
		logger.debug("using service urls \"" + serviceConfig + "\"");
	}
	
	
	/**
	 * Fetches the configuration document with a GET and maps its JSON body onto VPPServiceConfig.
	 * IO and connection failures are wrapped in AppleVPPGeneralException, so callers only have to
	 * handle that one type.
	 */
	private VPPServiceConfig queryServiceUrls(String serviceConfigUrl) throws AppleVPPGeneralException {
		HttpURLConnection conn;
		InputStream in = null;

		try {
			// The factory may itself fail with HttpConnectionException, which the catch below
			// wraps like an IOException.
			conn = httpConnectionFactory.openHttpConnection(serviceConfigUrl);
			
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			
			// getResponseCode sends the request and reads the status line. All later checks depend
			// on this value.
			int responseCode = conn.getResponseCode();
			// On a 302 the body is only read and logged. There is no throw on this path, so
			// control goes on to fetch the input stream again and parse it as the configuration.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				// The body is copied in 1024-byte chunks into a string only so it can be logged at
				// debug level.
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				// Any code other than 200 or 302 stops here. For example, a 404 produces "could
				// not query service urls, response code is 404".
				throw new AppleVPPGeneralException("could not query service urls, response code is " + conn.getResponseCode());
			}
			
			in = conn.getInputStream();
			
			ObjectMapper mapper = new ObjectMapper();
			// Jackson's parse errors are IOException subtypes, so a malformed body also ends up in
			// the wrapping catch below.
			VPPServiceConfig config = mapper.readValue(in, VPPServiceConfig.class);
			// Reached only after a successful parse. The exception paths leave the connection to
			// the stream close in the finally block.
			conn.disconnect();
			
			return config;
			
		} catch (AppleVPPGeneralException e) {
			// Passes the response-code exception out unchanged and ahead of the wrapping catch, so
			// its message is kept.
			throw e;
		} catch (IOException | HttpConnectionException e) {
			// The original exception is kept as the cause, so the log shows the underlying network
			// or parse error.
			throw new AppleVPPGeneralException("could not query service urls", e);
		} finally {
			// Runs on both success and failure, and only when a stream was actually opened. A
			// failed close is logged but not thrown, so it never hides the result or the first
			// exception.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}
	}
	
	
	/**
	 * Queries the VPP for licenses.
	 * @param sinceModifiedToken a token which marks the date after/from which we want the results.
	 * @param adamId identifier for the app
	 * @throws AppleVPPGeneralException in case of an processing error
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 */
	public GetLicensesResult getLicenses(String sToken, String sinceModifiedToken, String adamId) throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPTokenInvalidException {
		// Each page uses its own connection. The variable is reassigned on every pass of the loop.
		HttpURLConnection conn;
		// Collects licenses across all pages. If any page fails, the exception leaves the method
		// and the licenses gathered so far are dropped.
		List<VPPLicenseWithUser> licenses = new ArrayList<VPPLicenseWithUser>();
		
		// One mapper serves both writing requests and reading replies for every page of this call.
		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;
		// Starts as null so the first request asks for the first page. After that it holds the
		// token the server returned for the next page.
		String batchToken = null;
		// Overwritten on each page, so the value returned is the one from the last page received.
		String nextSinceModifiedToken = null;
		
		// A do-while, so at least one request is always sent, even when the server has nothing to
		// report.
		do {
			try {
				// Every page goes to the same licenses endpoint taken from the stored
				// configuration.
				conn = httpConnectionFactory.openHttpConnection(serviceConfig.getGetLicensesSrvUrl());
			
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				// Output must be enabled before getOutputStream can be used to write the JSON
				// request body.
				conn.setDoOutput(true);
				
				// The caller's sinceModifiedToken is sent unchanged on every page. Only batchToken
				// moves the request forward.
				GetLicensesRequest req = new GetLicensesRequest(sToken, adamId, sinceModifiedToken, batchToken);
				// Jackson's default closes the target stream after writing, so the body is
				// complete before the response code is requested.
				mapper.writeValue(conn.getOutputStream(), req);
				
				int responseCode = conn.getResponseCode();
				// A 302 body is logged for diagnosis, and then the check below rejects it because
				// it is not 200.
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					// redirect ...
					logger.warn("received response code is " + responseCode);
					in = conn.getInputStream();
					byte[] buf = new byte[1024];
					StringBuilder sb = new StringBuilder();
					int read = 0;
					while ( (read=in.read(buf)) != -1) {
						sb.append(new String(buf,0,read));
					}
					logger.debug("received data is: " + sb.toString());
				}
				// Unlike queryServiceUrls, this check is not an else branch, so 302 also ends in
				// an exception here.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new AppleVPPGeneralException("could not get licenses, response code is " + conn.getResponseCode());
				}
				
				in = conn.getInputStream();
				// The reply is parsed into a typed object whose status, error number, message,
				// licenses and tokens are read below.
				VPPGetLicensesResponse licenseList = mapper.readValue(in, VPPGetLicensesResponse.class);
				conn.disconnect();
				
				// At debug level the whole page is logged, and each license is logged again in the
				// loop below.
				logger.debug("received license list \"" + licenseList + "\"");
				
				// A status of 0 means success. Any other status is mapped to an exception by error
				// number, checked in the order written.
				if (licenseList.getStatus() != 0) {
					// Error number 9601 maps to AppleVPPLoginRequiredException.
					if (licenseList.getErrorNumber() == 9601) {
						throw new AppleVPPLoginRequiredException("could not get licenses, status=" + licenseList.getStatus() 
								+ ", errorNumber=" + licenseList.getErrorNumber() + ", errorMessage=\"" + licenseList.getErrorMessage() + "\"");
					}
					else if (licenseList.getErrorNumber() == 9621 || licenseList.getErrorNumber() == 9625) {
						throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + licenseList.getStatus() 
								+ ", errorNumber=" + licenseList.getErrorNumber() + ", errorMessage=\"" + licenseList.getErrorMessage() + "\"");			
					}
					// Any other error number with a non-zero status falls through to the general
					// exception, which carries the status, number and message.
					throw new AppleVPPGeneralException("could not get licenses, status=" + licenseList.getStatus() 
							+ ", errorNumber=" + licenseList.getErrorNumber() + ", errorMessage=\"" + licenseList.getErrorMessage() + "\"");
				}

				// A page without a license array adds nothing but still passes on its tokens.
				if (licenseList.getLicenses() != null) {
					for (VPPLicenseWithUser license : licenseList.getLicenses()) {
						licenses.add(license);
						logger.debug("received license \"" + license + "\"");
					}
				}
				
				// get batchToken
				nextSinceModifiedToken = licenseList.getSinceModifiedToken();
				// The server's batch token decides whether to loop. For example, if page one
				// returns batchToken "b1" and page two returns null, two requests are sent, both
				// pages' licenses are joined in order, and page two's sinceModifiedToken is
				// returned.
				batchToken = licenseList.getBatchToken();
				
			} catch (IOException | HttpConnectionException e) {
				// Status exceptions are not IOExceptions, so they leave the loop directly. Only
				// network, parse and connection failures are wrapped here.
				throw new AppleVPPGeneralException("could not get licenses", e);
			} finally {
				// Because in is not reset between passes, a stream from an earlier page may be
				// closed again here. Closing an already closed stream has no effect for the stream
				// types in use.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					logger.warn("could not close input stream", e);
				}
			}
		} while (batchToken != null);
		
		// The returned sinceModifiedToken can be passed to a later call to ask only for changes
		// since this result. It is null if the last page carried none.
		return new GetLicensesResult(licenses, nextSinceModifiedToken);
	}
	
	
	/**
	 * Queries the VPP for regsitered users.
	 * @throws AppleVPPGeneralException in case of an processing error
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 */
	public GetUsersResult getUsers(String sToken, String sinceModifiedToken, boolean includeRetired) throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPTokenInvalidException {
		HttpURLConnection conn;
		// Gathers users from every page in the order they arrive.
		List<VPPUser> users = new ArrayList<VPPUser>();
		
		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;
		// Null on the first request. The paging works the same way as in getLicenses.
		String batchToken = null;
		String nextSinceModifiedToken = null;
		
		// Sends at least one request, and keeps looping while the server hands back a batch token.
		do {
			try {
				conn = httpConnectionFactory.openHttpConnection(serviceConfig.getGetUsersSrvUrl());
			
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				// includeRetired and sinceModifiedToken are resent unchanged on every page, with
				// only batchToken advancing.
				GetUsersRequest req = new GetUsersRequest(sToken, includeRetired, sinceModifiedToken, batchToken);
				mapper.writeValue(conn.getOutputStream(), req);

				int responseCode = conn.getResponseCode();
				// The 302 body is logged only, and the non-200 check below then throws.
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					// redirect ...
					logger.warn("received response code is " + responseCode);
					in = conn.getInputStream();
					byte[] buf = new byte[1024];
					StringBuilder sb = new StringBuilder();
					int read = 0;
					while ( (read=in.read(buf)) != -1) {
						sb.append(new String(buf,0,read));
					}
					logger.debug("received data is: " + sb.toString());
				}
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new AppleVPPGeneralException("could not get users, response code is " + conn.getResponseCode());
				}
				
				in = conn.getInputStream();
				// A parse failure throws an IOException subtype and is wrapped as a general
				// exception below.
				VPPGetUsersResponse userList = mapper.readValue(in, VPPGetUsersResponse.class);
				conn.disconnect();
				
				logger.debug("received user list \"" + userList + "\"");
				
				// Uses the same error mapping as getLicenses: 9601 means login required, 9621 or
				// 9625 means an invalid token, and anything else is general.
				if (userList.getStatus() != 0) {
					if (userList.getErrorNumber() == 9601) {
						throw new AppleVPPLoginRequiredException("could not get users, status=" + userList.getStatus() 
								+ ", errorNumber=" + userList.getErrorNumber() + ", errorMessage=\"" + userList.getErrorMessage() + "\"");
					}
					else if (userList.getErrorNumber() == 9621 || userList.getErrorNumber() == 9625) {
						throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + userList.getStatus() 
								+ ", errorNumber=" + userList.getErrorNumber() + ", errorMessage=\"" + userList.getErrorMessage() + "\"");			
					}
					throw new AppleVPPGeneralException("could not get users, status=" + userList.getStatus() 
							+ ", errorNumber=" + userList.getErrorNumber() + ", errorMessage=\"" + userList.getErrorMessage() + "\"");
				}
				
				// A page with no user array is allowed and simply adds nothing.
				if (userList.getUsers() != null) {
					for (VPPUser user : userList.getUsers()) {
						users.add(user);
					}
				}

				// get batchToken
				nextSinceModifiedToken = userList.getSinceModifiedToken();
				// A null batch token ends the loop after this page.
				batchToken = userList.getBatchToken();
						
			} catch (IOException | HttpConnectionException e) {
				// Any failure discards the users gathered from earlier pages.
				throw new AppleVPPGeneralException("could not get users", e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					logger.warn("could not close input stream", e);
				}
			}
		} while (batchToken != null);
				
		// Returns every page's users together with the last sinceModifiedToken seen.
		return new GetUsersResult(users, nextSinceModifiedToken);
	}

	
	/**
	 * Gets the registered user that matches the clientUserIdStr.
	 * @throws AppleVPPGeneralException in case of a processing error or if the parameter clientUserIdStr is empty or null
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPUserNotFoundException in case the specified user could not be found
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 */
	public VPPUserWithLicenses getUser(String sToken, String clientUserIdStr) 
			throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPUserNotFoundException, AppleVPPTokenInvalidException {
		// One request and one reply, with no paging.
		HttpURLConnection conn;
		
		// Checked before any connection is opened, so a null or empty id costs no network call.
		if (clientUserIdStr == null || clientUserIdStr.isEmpty()) { throw new AppleVPPGeneralException("parameter \"clientUserIdStr\" is required"); }
		
		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;
		
		try {
			conn = httpConnectionFactory.openHttpConnection(serviceConfig.getGetUserSrvUrl());
		
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Looks the user up only by the caller-supplied client id string.
			GetUserRequest req = new GetUserRequest(sToken, clientUserIdStr);
			mapper.writeValue(conn.getOutputStream(), req);
			
			int responseCode = conn.getResponseCode();
			// The 302 body is logged for diagnosis, and then the non-200 check throws.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new AppleVPPGeneralException("could not get user, response code is " + conn.getResponseCode());
			}
			
			in = conn.getInputStream();
			// The reply carries the user together with its licenses, typed as VPPUserWithLicenses.
			VPPGetUserResponse userResponse = mapper.readValue(in, VPPGetUserResponse.class);
			conn.disconnect();
			
			logger.debug("received user \"" + userResponse + "\"");
			
			// Adds a user-not-found branch to the shared login and token mapping.
			if (userResponse.getStatus() != 0) {
				if (userResponse.getErrorNumber() == 9601) {
					throw new AppleVPPLoginRequiredException("could not get user, status=" + userResponse.getStatus() 
							+ ", errorNumber=" + userResponse.getErrorNumber() + ", errorMessage=\"" + userResponse.getErrorMessage() + "\"");
				}
				else if (userResponse.getErrorNumber() == 9621 || userResponse.getErrorNumber() == 9625) {
					throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + userResponse.getStatus() 
							+ ", errorNumber=" + userResponse.getErrorNumber() + ", errorMessage=\"" + userResponse.getErrorMessage() + "\"");			
				}
				else if (userResponse.getErrorNumber() == 9604 || userResponse.getErrorNumber() == 9609 || userResponse.getErrorNumber() == 9611) {
					throw new AppleVPPUserNotFoundException("could not find user, status=" + userResponse.getStatus() 
							+ ", errorNumber=" + userResponse.getErrorNumber() + ", errorMessage=\"" + userResponse.getErrorMessage() + "\"");						
				}
				throw new AppleVPPGeneralException("could not get user, status=" + userResponse.getStatus() 
						+ ", errorNumber=" + userResponse.getErrorNumber() + ", errorMessage=\"" + userResponse.getErrorMessage() + "\"");						
			}
			
			// On status 0 the method returns whatever user object the reply held.
			return userResponse.getUser();
			
		} catch (IOException | HttpConnectionException e) {
			// The declared status exceptions are thrown from inside the try and pass through this
			// catch untouched.
			throw new AppleVPPGeneralException("could not get user", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}
	}

	
	/**
	 * Registers a new user for the specified clientUserIdStr.
	 * @throws AppleVPPGeneralException in case of a processing error or if the parameter clientUserIdStr is empty or null
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 */
	public VPPUser registerUser(String sToken, String clientUserIdStr, String email) 
			throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPTokenInvalidException {
		// Registers one user per call, with no paging.
		HttpURLConnection conn;
	
		// Only the client id is required. A null or empty email is passed on as given.
		if (clientUserIdStr == null || clientUserIdStr.isEmpty()) { throw new AppleVPPGeneralException("parameter \"clientUserIdStr\" is required"); }

		// Logged at info level, so the client id and the email both appear in normal logs.
		logger.info("registering user with clientUserIdStr \"" + clientUserIdStr + "\" and email \"" + email + "\"");

		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;

		try {
			conn = httpConnectionFactory.openHttpConnection(serviceConfig.getRegisterUserSrvUrl());

			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The request carries the caller's id and email, and the server decides the rest of
			// the user record.
			RegisterUserRequest req = new RegisterUserRequest(sToken, clientUserIdStr, email);
			mapper.writeValue(conn.getOutputStream(), req);

			int responseCode = conn.getResponseCode();
			// Same 302 handling as elsewhere: the body is logged, and then the non-200 check
			// throws.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new AppleVPPGeneralException("could not register user, response code is " + conn.getResponseCode());
			}

			in = conn.getInputStream();
			// The reply is parsed as a register response holding the new user.
			VPPRegisterUserResponse registerResponse = mapper.readValue(in, VPPRegisterUserResponse.class);
			conn.disconnect();

			logger.debug("received register response \"" + registerResponse + "\"");

			// There is no user-not-found branch here, so any error number other than 9601, 9621 or
			// 9625 becomes a general exception.
			if (registerResponse.getStatus() != 0) {
				if (registerResponse.getErrorNumber() == 9601) {
					throw new AppleVPPLoginRequiredException("could not register user, status=" + registerResponse.getStatus() 
							+ ", errorNumber=" + registerResponse.getErrorNumber() + ", errorMessage=\"" + registerResponse.getErrorMessage() + "\"");
				}
				else if (registerResponse.getErrorNumber() == 9621 || registerResponse.getErrorNumber() == 9625) {
					throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + registerResponse.getStatus() 
							+ ", errorNumber=" + registerResponse.getErrorNumber() + ", errorMessage=\"" + registerResponse.getErrorMessage() + "\"");			
				}
				throw new AppleVPPGeneralException("could not register user, status=" + registerResponse.getStatus() 
						+ ", errorNumber=" + registerResponse.getErrorNumber() + ", errorMessage=\"" + registerResponse.getErrorMessage() + "\"");						
			}

			// Returns the user as the server recorded it, which may carry fields the request did
			// not set.
			return registerResponse.getUser();

		} catch (IOException | HttpConnectionException e) {
			throw new AppleVPPGeneralException("could not register user", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}
	}
	
	
	/**
	 * Retires the user that matches the specified clientUserIdStr.
	 * @throws AppleVPPGeneralException in case of a processing error or if the parameter clientUserIdStr is empty or null
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPUserNotFoundException  in case the specified user could not be found
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 * @throws AppleVPPUserAlreadyRetiredException if the user have already been retired
	 */
	public void retireUser(String sToken, String clientUserIdStr) 
			throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPUserNotFoundException, AppleVPPTokenInvalidException, AppleVPPUserAlreadyRetiredException {
		// Returns nothing on success. Every failure is reported by an exception.
		HttpURLConnection conn;
	
		// Rejects a null or empty id before any request is made.
		if (clientUserIdStr == null || clientUserIdStr.isEmpty()) { throw new AppleVPPGeneralException("parameter \"clientUserIdStr\" is required"); }

		logger.info("retiring user with clientUserIdStr \"" + clientUserIdStr + "\"");

		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;

		try {
			conn = httpConnectionFactory.openHttpConnection(serviceConfig.getRetireUserSrvUrl());

			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Identifies the user only by the client id string.
			RetireUserRequest req = new RetireUserRequest(sToken, clientUserIdStr);
			mapper.writeValue(conn.getOutputStream(), req);

			int responseCode = conn.getResponseCode();
			// A 302 is logged, and then the non-200 check below rejects it.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new AppleVPPGeneralException("could not retire user, response code is " + conn.getResponseCode());
			}

			in = conn.getInputStream();
			// Only the status fields of this reply are used.
			VPPRetireUserResponse status = mapper.readValue(in, VPPRetireUserResponse.class);
			conn.disconnect();

			logger.debug("received status \"" + status + "\"");

			// The error mapping here is the widest among the user calls, checked in order: login,
			// token, user not found, already retired, then general.
			if (status.getStatus() != 0) {
				if (status.getErrorNumber() == 9601) {
					throw new AppleVPPLoginRequiredException("could not retire user, status=" + status.getStatus() 
							+ ", errorNumber=" + status.getErrorNumber() + ", errorMessage=\"" + status.getErrorMessage() + "\"");
				}
				else if (status.getErrorNumber() == 9621 || status.getErrorNumber() == 9625) {
					throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + status.getStatus() 
							+ ", errorNumber=" + status.getErrorNumber() + ", errorMessage=\"" + status.getErrorMessage() + "\"");			
				}
				else if (status.getErrorNumber() == 9604 || status.getErrorNumber() == 9609 || status.getErrorNumber() == 9611) {
					throw new AppleVPPUserNotFoundException("could not find user, status=" + status.getStatus() 
							+ ", errorNumber=" + status.getErrorNumber() + ", errorMessage=\"" + status.getErrorMessage() + "\"");						
				}
				else if (status.getErrorNumber() == 9620 || status.getErrorNumber() == 9618) {
					throw new AppleVPPUserAlreadyRetiredException("user already retired, status=" + status.getStatus() 
							+ ", errorNumber=" + status.getErrorNumber() + ", errorMessage=\"" + status.getErrorMessage() + "\"");						
				}
				throw new AppleVPPGeneralException("could not retire user, status=" + status.getStatus() 
						+ ", errorNumber=" + status.getErrorNumber() + ", errorMessage=\"" + status.getErrorMessage() + "\"");						
			}

		} catch (IOException | HttpConnectionException e) {
			// Only IO and connection failures are wrapped. The typed status exceptions above reach
			// the caller unchanged.
			throw new AppleVPPGeneralException("could not retire user", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}
	}


	/**
	 * Associates the specified license to the specified user.
	 * @throws AppleVPPGeneralException in case of an processing error or if parameter user or adamId are empty/null
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPUserNotFoundException in case the specified user could not be found
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 * @throws AppleVPPLicenseNotAssignableException in case the license is not assignable
	 * @throws AppleVPPLicenseNotFoundException in case no license for the given adamid was found
	 */
	public VPPLicenseWithUser associateLicense(String sToken, VPPUser user, String adamId) 
			throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPTokenInvalidException, AppleVPPUserNotFoundException, AppleVPPLicenseNotAssignableException, AppleVPPLicenseNotFoundException {
		// Links one license for an app to one user and returns the license with that user.
		HttpURLConnection conn;
	
		// The user object and adamId are checked, but the user's client id inside the object is
		// not checked here.
		if (user == null || adamId == null || adamId.isEmpty()) { throw new AppleVPPGeneralException("parameters \"user\" and \"adamId\" are required"); }

		// Logs the user through its toString along with the app identifier.
		logger.info("associating user \"" + user + "\" with license for adamId \"" + adamId + "\"");

		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;

		try {
			conn = httpConnectionFactory.openHttpConnection(serviceConfig.getAssociateLicenseSrvUrl());

			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Only the user's client id string goes into the request. Other fields of the VPPUser
			// are not sent.
			AssociateLicenseRequest req = new AssociateLicenseRequest(sToken, user.getClientUserIdStr(), adamId);
			mapper.writeValue(conn.getOutputStream(), req);
			
			int responseCode = conn.getResponseCode();
			// The 302 body is logged, and then the check below throws because the code is not 200.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new AppleVPPGeneralException("could not associate license, response code is " + conn.getResponseCode());
			}

			in = conn.getInputStream();
			// On success the reply includes the license now bound to the user.
			VPPAssociateLicenseResponse associateResponse = mapper.readValue(in, VPPAssociateLicenseResponse.class);
			conn.disconnect();

			logger.debug("received license \"" + associateResponse + "\"");

			// Dispatch order: login (9601), token (9621 or 9625), user not found, license not
			// found, not assignable, then general.
			if (associateResponse.getStatus() != 0) {
				if (associateResponse.getErrorNumber() == 9601) {
					throw new AppleVPPLoginRequiredException("could not associate license, status=" + associateResponse.getStatus() 
							+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");
				}
				else if (associateResponse.getErrorNumber() == 9621 || associateResponse.getErrorNumber() == 9625) {
					throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + associateResponse.getStatus() 
							+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");			
				}
				else if (associateResponse.getErrorNumber() == 9609 || associateResponse.getErrorNumber() == 9611) {
					throw new AppleVPPUserNotFoundException("could not find user, status=" + associateResponse.getStatus() 
							+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");						
				}
				else if (associateResponse.getErrorNumber() == 9610 || associateResponse.getErrorNumber() == 9615 || associateResponse.getErrorNumber() == 9604) {
					throw new AppleVPPLicenseNotFoundException("could not find license, status=" + associateResponse.getStatus() 
							+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");						
				}
				else if (associateResponse.getErrorNumber() == 9616 || associateResponse.getErrorNumber() == 9624 || associateResponse.getErrorNumber() == 9626) {
					throw new AppleVPPLicenseNotAssignableException("could not associate license, status=" + associateResponse.getStatus() 
							+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");						
				}
				throw new AppleVPPGeneralException("could not associate license, status=" + associateResponse.getStatus() 
						+ ", errorNumber=" + associateResponse.getErrorNumber() + ", errorMessage=\"" + associateResponse.getErrorMessage() + "\"");						
			}

			// Returns the license object from the reply, with its user.
			return associateResponse.getLicense();

		} catch (IOException | HttpConnectionException e) {
			// Network, parse and connection failures all become a general exception, with the
			// cause kept.
			throw new AppleVPPGeneralException("could not associate license", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}
	}

	
	/**
	 * Disassociates the user from the license that matches the given licenseId.
	 * @throws AppleVPPGeneralException in case of an processing error or if parameter licenseId is empty/null
	 * @throws AppleVPPLoginRequiredException in case a login is required
	 * @throws AppleVPPTokenInvalidException in case the s-token is no longer valid
	 * @throws AppleVPPLicenseNotFoundException in case a license for the licenseId was not found
	 * @throws AppleVPPLicenseNotUnassignableException in case the license cannot be unassigned
	 */
	public VPPLicense disassociateLicense(String sToken, String licenseId) 
			throws AppleVPPGeneralException, AppleVPPLoginRequiredException, AppleVPPTokenInvalidException, AppleVPPLicenseNotFoundException, AppleVPPLicenseNotUnassignableException {
		// Frees one license by its id, whichever user holds it.
		HttpURLConnection conn;
	
		// Only the license id is needed. It is checked for null or empty before any network call.
		if (licenseId == null || licenseId.isEmpty()) { throw new AppleVPPGeneralException("parameter \"licenseId\" is required"); }

		logger.info("disassociating user from licenseId \"" + licenseId + "\"");

		ObjectMapper mapper = new ObjectMapper();
		InputStream in = null;

		try {
			conn = httpConnectionFactory.openHttpConnection(serviceConfig.getDisassociateLicenseSrvUrl());

			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// No user is sent, so the server finds the current holder from the license id alone.
			DisassociateLicenseRequest req = new DisassociateLicenseRequest(sToken, licenseId);
			mapper.writeValue(conn.getOutputStream(), req);
			
			int responseCode = conn.getResponseCode();
			// The 302 body is logged, and then the non-200 check throws.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect ...
				logger.warn("received response code is " + responseCode);
				in = conn.getInputStream();
				byte[] buf = new byte[1024];
				StringBuilder sb = new StringBuilder();
				int read = 0;
				while ( (read=in.read(buf)) != -1) {
					sb.append(new String(buf,0,read));
				}
				logger.debug("received data is: " + sb.toString());
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new AppleVPPGeneralException("could not disassociate license, response code is " + conn.getResponseCode());
			}

			in = conn.getInputStream();
			// On success the reply carries the license as it stands after being released.
			VPPDisassociateLicenseResponse disassociateResponse = mapper.readValue(in, VPPDisassociateLicenseResponse.class);
			conn.disconnect();

			logger.debug("received license \"" + disassociateResponse + "\"");

			// Dispatch order: login, token, license not found, not unassignable, then general.
			if (disassociateResponse.getStatus() != 0) {
				if (disassociateResponse.getErrorNumber() == 9601) {
					throw new AppleVPPLoginRequiredException("could not disassociate license, status=" + disassociateResponse.getStatus() 
							+ ", errorNumber=" + disassociateResponse.getErrorNumber() + ", errorMessage=\"" + disassociateResponse.getErrorMessage() + "\"");
				}
				else if (disassociateResponse.getErrorNumber() == 9621 || disassociateResponse.getErrorNumber() == 9625) {
					throw new AppleVPPTokenInvalidException("the s-token seems to be not valid any longer, status=" + disassociateResponse.getStatus() 
							+ ", errorNumber=" + disassociateResponse.getErrorNumber() + ", errorMessage=\"" + disassociateResponse.getErrorMessage() + "\"");			
				}
				else if (disassociateResponse.getErrorNumber() == 9610 || disassociateResponse.getErrorNumber() == 9615 || disassociateResponse.getErrorNumber() == 9604) {
					throw new AppleVPPLicenseNotFoundException("could not find license, status=" + disassociateResponse.getStatus() 
							+ ", errorNumber=" + disassociateResponse.getErrorNumber() + ", errorMessage=\"" + disassociateResponse.getErrorMessage() + "\"");						
				}
				else if (disassociateResponse.getErrorNumber() == 9607 || disassociateResponse.getErrorNumber() == 9619) {
					throw new AppleVPPLicenseNotUnassignableException("could not disassociate license, status=" + disassociateResponse.getStatus() 
							+ ", errorNumber=" + disassociateResponse.getErrorNumber() + ", errorMessage=\"" + disassociateResponse.getErrorMessage() + "\"");						
				}
				throw new AppleVPPGeneralException("could not disassociate license, status=" + disassociateResponse.getStatus() 
						+ ", errorNumber=" + disassociateResponse.getErrorNumber() + ", errorMessage=\"" + disassociateResponse.getErrorMessage() + "\"");						
			}

			// Returned as a plain VPPLicense, whereas associateLicense returns the license with
			// its user.
			return disassociateResponse.getLicense();

		} catch (IOException | HttpConnectionException e) {
			// Only network, parse and connection failures are wrapped. The typed status exceptions
			// are thrown to the caller directly.
			throw new AppleVPPGeneralException("could not disassociate license", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.warn("could not close input stream", e);
			}
		}

	}
	
}
