/*
 * Fetches a SCEP challenge from a CA web page configured per customer and extracts it by pattern.
 * retrieveCaChallenge reads the customer's scep.* properties and decrypts the password with the
 * customer-specific key. It then builds an HTTPS client with the core key and trust stores, an
 * optional proxy and NT credentials, and issues a GET. parseChallengeFromContent scans the
 * response body for exactly one sequence of the configured length and character class.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.jboss.logging.Logger;

@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class ScepCaChallengeTools implements Serializable {

	private static final long serialVersionUID = -5704169016757771202L;

	private static final Logger logger = Logger.getLogger(ScepCaChallengeTools.class);

	/**
	 * Regex character classes for scep.challengeCharacters. The parser appends a {length}
	 * quantifier, so CHARACTERS_HEX_UPPER_CASE with length 8 becomes [0-9A-F]{8}.
	 */
	public static final String CHARACTERS_ALL = "[0-9A-Za-z]";
	public static final String CHARACTERS_ALL_UPPER_CASE = "[0-9A-Z]";
	public static final String CHARACTERS_HEX = "[0-9A-Fa-f]";
	public static final String CHARACTERS_HEX_UPPER_CASE = "[0-9A-F]";

	@Inject
	private MdmSystemConfiguration config;


	/**
	 * Needs scep.serverChallengeURL, a numeric scep.challengeLength, scep.challengeUsr and an
	 * encrypted scep.challengePwd. scep.challengeCharacters falls back to upper-case hex. Every
	 * failure handled here is reported as ScepChallengeNotFoundException.
	 */
	public String retrieveCaChallenge(Customer customer) throws ScepChallengeNotFoundException {
		String challengeUrl = customer.getPropertyValue("scep.serverChallengeURL");
		if (challengeUrl == null || challengeUrl.isEmpty()) {
			throw new ScepChallengeNotFoundException("could not find CA challenge URL for customer \""+customer+"\"");
		}

		int challengeLength = 0;
		try {
			// parseInt fails on a missing or non-numeric value; that error is rethrown with the
			// raw value in the message.
			challengeLength = Integer.parseInt(customer.getPropertyValue("scep.challengeLength"));
		}
		catch( Exception e ) {
			throw new ScepChallengeNotFoundException("could not parse scep.challengeLength to int, value is \""+customer.getPropertyValue("scep.challengeLength")+"\"");
		}

		String challengeCharacters = CustomerUtils.getPropertyValueOrDefault(customer, "scep.challengeCharacters", ScepCaChallengeTools.CHARACTERS_HEX_UPPER_CASE);



		// authorization
		String authUser = customer.getPropertyValue("scep.challengeUsr");
		String authPwd = null;

		{
			// The block scope limits the key's lifetime: it is zeroed in finally whether or not
			// decryption succeeds.
			byte[] decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
			try {
				byte[] tmpContent = AES.decodeAndDecrypt(customer.getPropertyValue("scep.challengePwd"), decryptionKey, config.getAesInitVector());
				authPwd = new String(tmpContent, "UTF-8");
			}
			catch( Exception e ) {
				throw new ScepChallengeNotFoundException("could not decrypt scep.challengePwd", e);
			}
			finally {
				if (decryptionKey != null) {
					Arrays.fill(decryptionKey, (byte)0);
				}
			}
		}

        String authDomain = null;
        if (authUser.contains("\\")) {
            authDomain = authUser.split("\\\\")[0];
            authUser = authUser.split("\\\\")[1];
        }

        String authWorkstation = null;
        try {
            // The local host name is sent as the NT workstation; if it cannot be resolved, null is
            // passed instead.
            authWorkstation = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("could not resolve host name", e);
        }

		// init SSl client and configure connection manager
		SSLConnectionSocketFactory sslsf = null;
		try {
			// The client presents the core key store as its client certificate and trusts only
			// what the core trust store holds.
			SSLContext sslContext = SSLContexts
					.custom()
					.useTLS()
					.loadTrustMaterial(config.getCoreSSLTrustStoreKeyStore())
					.loadKeyMaterial(config.getCoreSSLKeyStoreKeyStore(), config.getCoreSSLKeyStorePassword().toCharArray())
					.build();

			sslsf = new SSLConnectionSocketFactory(sslContext);
		}
		catch(Exception e) {
			throw new ScepChallengeNotFoundException("could not initialize http client with key and trust stores", e);
		}

		// create client and configure its connection manager to use http proxy
		CloseableHttpClient httpclient = null;

		// The proxy is used only when the customer flag (parsed with default true), the
		// system-wide proxy switch and a non-empty proxy host all allow it.
		if (BooleanParser.isValueTrueOrDefault(customer.getPropertyValue("scep.useHttpProxy"), true)
				&& config.getCoreHttpProxyActive()
				&& config.getCoreHttpProxyHost() != null
				&& !config.getCoreHttpProxyHost().isEmpty()) {

			HttpHost proxy = new HttpHost(config.getCoreHttpProxyHost(), config.getCoreHttpProxyPort());
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			httpclient = HttpClients.custom().setRoutePlanner(routePlanner).setSSLSocketFactory(sslsf).build();
		}
		else {
			httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
		}

		// AuthScope.ANY offers these credentials to any host and realm that asks for
		// authentication during the request.
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				AuthScope.ANY,
				new NTCredentials(authUser, authPwd, authWorkstation, authDomain)
		);

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);

		HttpGet httpget = new HttpGet(challengeUrl);
		CloseableHttpResponse response = null;
		try {
            // The outer catch wraps every exception, including the status and parse exceptions
            // thrown in this block, so callers get "could not query" with the specific reason as
            // cause.
            response = httpclient.execute(httpget, context);

            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
            	throw new ScepChallengeNotFoundException("could not query SCEP CA challenge, received HTTP status \""+status+"\", message is \""+response.getStatusLine().getReasonPhrase()+"\"");
            }

            InputStream in = response.getEntity().getContent();

            return parseChallengeFromContent(in, challengeLength, challengeCharacters);
		}
		catch(Exception e) {
			throw new ScepChallengeNotFoundException("could not query SCEP CA challenge", e);
		}
		finally {
			// Response and client are closed in finally on every path; closeQuietly ignores nulls
			// and close errors.
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpclient);
		}
	}

	/**
	 * Buffers the whole body first so that the same bytes can be decoded once per encoding.
	 * UTF-16LE is tried before UTF-8. Exactly one match returns at once; several matches fail at
	 * once; none moves on to the next encoding. Example: UTF-8 text "Challenge: 1A2B3C4D" with
	 * length 8 matches nothing as UTF-16LE, because each pair of ASCII bytes forms a character at
	 * or above U+2000, and yields "1A2B3C4D" as UTF-8.
	 */
	private String parseChallengeFromContent(InputStream in, int challengeLength, String challengeCharacters) throws ScepChallengeNotFoundException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int read = 0;
		while( (read = in.read(buf)) != -1 ) {
			baos.write(buf, 0, read);
		}
		byte[] content = baos.toByteArray();


		String encodings[] = new String[] { "UTF-16LE", "UTF-8" };
		for( String encoding : encodings ) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), encoding));
			// challengeCharacters is inserted into the regex unescaped, and the pattern has no
			// boundaries. A 10-character run therefore yields its first 8 characters, and a
			// 16-character run yields two matches and an error.
			Pattern pattern = Pattern.compile( challengeCharacters  + "{"+challengeLength+"}" );
            String line = null;

            List<String> matchingSequences = new ArrayList<>();

            while( (line = reader.readLine()) != null ) {
				Matcher matcher = pattern.matcher(line);
				while(matcher.find()) {
					matchingSequences.add(matcher.group());
				}
            }
            if( matchingSequences.size() == 1 ) {
            	return matchingSequences.get(0);
            }
            else if ( matchingSequences.size() > 1 ) {
            	throw new ScepChallengeNotFoundException("found \""+matchingSequences.size()+"\" sequences matching the CA challenge pattern: \""+matchingSequences+"\" using encoding "+encoding);
            }
		}

		throw new ScepChallengeNotFoundException("could not find any sequences matching the CA challenge pattern");
	}
}
