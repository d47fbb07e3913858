/*
 * Runs a three-step login over one HTTP client using the default SSL context. First a GET to the
 * um login URL asks for a PAOS body. That body is then posted to the IdP with Basic credentials,
 * and the IdP's answer is posted back to the um login URL. The body of that last response is
 * returned unchanged as the token string. Each failure, including an IdP reply reporting
 * AuthnFailed, reaches the caller as a RuntimeException.
 */
package com.norravio.fydlox.ben.authentication;

import com.norravio.fydlox.common.callables.ExecuteHttpRequest;
import com.norravio.fydlox.common.utilities.Retryer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TokenFetcher {
	
	private TokenFetcher( ) {
	
	}
	
	private static final Logger LOGGER = LogManager.getLogger(TokenFetcher.class);
	
	public static String getTokenWithUsernameAndPassword(String umUrl, String idpUrl, String username, String password) {
		LOGGER.info("Fetching beN token");
		// Try-with-resources closes the client after the token is returned or on any exception;
		// SSLContext.getDefault may throw NoSuchAlgorithmException, which is caught at the end.
		try (CloseableHttpClient httpClient = HttpClients.custom()
				.setSSLContext(SSLContext.getDefault())
				.build()) {
			
			/* ------ Step 1: Initiate login without authentication */
			HttpGet benLoginRequest = new HttpGet(umUrl + "/login");
			benLoginRequest.addHeader("Accept", "application/vnd.paos+xml");
			ExecuteHttpRequest executeBenLoginRequest = new ExecuteHttpRequest(httpClient, benLoginRequest);
			String benLoginResponse;
			try {
				benLoginResponse = Retryer.retry(executeBenLoginRequest, 0);
			} catch (Exception ex) {
				LOGGER.info("beN login Step 1 failed: " + ex.getMessage());
				throw new RuntimeException(ex);
			}
			LOGGER.info("beN login Step 1 complete");
			
			/* ------ Step 2: Transmit username and password to the Idp */
			HttpPost idpRequest = new HttpPost(idpUrl);
			UsernamePasswordCredentials basicAuthCredentials =
				new UsernamePasswordCredentials(username, password);
			// The PAOS body from step 1 is forwarded unchanged to the IdP, which ties the IdP's
			// answer to that login request.
			idpRequest.setEntity(new StringEntity(benLoginResponse));
			// BasicScheme builds the Authorization header directly from the credentials, without
			// waiting for an authentication challenge from the server.
			idpRequest.addHeader((new BasicScheme()).authenticate(basicAuthCredentials, idpRequest, null));
			ExecuteHttpRequest executeIdpRequest = new ExecuteHttpRequest(httpClient, idpRequest);
			String idpResponse;
			try {
				idpResponse = Retryer.retry(executeIdpRequest, 0);
			} catch (Exception ex) {
				LOGGER.info("Test Step 2 failed: ", ex);
				throw new RuntimeException(ex);
			}
			// The IdP reports bad credentials inside its response body, so this substring check
			// turns that into an AuthenticationException, which the outer catch wraps.
			if (idpResponse.contains("AuthnFailed")) {
				LOGGER.info("Step 2 Authentication failed.");
				throw new AuthenticationException("Login Failed");
			}
			LOGGER.info("Login Step 2 complete");
			
			/* ------ Step 3: Get the user token */
			HttpPost benTokenRequest = new HttpPost(umUrl + "/login");
			benTokenRequest.addHeader("Content-Type", "application/vnd.paos+xml");
			benTokenRequest.setEntity(new StringEntity(idpResponse));
			// The 5000 ms limit applies only to getting a connection from the client's pool for
			// step 3; it does not limit the connect or read time.
			RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(5000)
				.build();
			benTokenRequest.setConfig(requestConfig);
			ExecuteHttpRequest executeBenTokenRequest = new ExecuteHttpRequest(httpClient, benTokenRequest);
			String benTokenResponse;
			try {
				benTokenResponse = Retryer.retry(executeBenTokenRequest, 0);
			} catch (Exception ex) {
				LOGGER.info("Test Step 3 failed: " + ex.getMessage());
				throw new RuntimeException(ex);
			}
			System.out.println("Login Step 3 complete.");
			return benTokenResponse;
		} catch (IOException | NoSuchAlgorithmException | AuthenticationException ex) {
			LOGGER.error("Exception while fetching beN token", ex);
			throw new RuntimeException(ex);
		}
	}
}
