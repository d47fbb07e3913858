/*
 * Resolves a safe id against two HTTP services: lookupUser fetches one record from the configured
 * VAS endpoint with a bearer token and maps it to a SafeLookupDto, while
 * validateCurrentUserMatchesSafeId reads a user UUID from the raw token and asks the user manager
 * which groups that user belongs to. Both methods build a fresh client with the default SSL
 * context on each call, run their requests through ExecuteHttpRequest and Retryer, and close the
 * client when they return. Exceptions do not escape either method; they are logged and turned into
 * null or a non-matching result. The class keeps no state beyond its logger and is used only
 * through its static methods.
 */
package com.norravio.fydlox.ben.authentication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norravio.fydlox.ben.authentication.dto.TokenParsingResult;
import com.norravio.fydlox.ben.authentication.dto.UserManagerLookupResult;
import com.norravio.fydlox.ben.authentication.dto.VasUserLookupResponse;
import com.norravio.fydlox.common.callables.ExecuteHttpRequest;
import com.norravio.fydlox.common.dto.SafeLookupDto;
import com.norravio.fydlox.common.utilities.Retryer;
import com.norravio.fydlox.ui.AppConfig;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserLookup {

    private UserLookup() {

    }

    private static final Logger LOGGER = LogManager.getLogger(UserLookup.class);

    /**
     * Returns null when client setup, the request or parsing fails. The safe id is appended as the
     * last path segment without encoding, so a base URL B and id S1 give B/S1.
     */
    public static SafeLookupDto lookupUser(String safeId, String benToken) {

        try {
            // try-with-resources closes the client on every exit, including the early returns
            // below. SSLContext.getDefault can throw, and the outer catch turns that into null.
            try (CloseableHttpClient httpClient = HttpClients.custom()
                            .setSSLContext(SSLContext.getDefault())
                            .build()) {

                HttpGet lookupRequest = new HttpGet(AppConfig.getInstance().getBenVasUrl() + "/" + safeId);

                lookupRequest.addHeader("Accept", "application/json");
                lookupRequest.addHeader("Authorization", "Bearer " + benToken);

                ExecuteHttpRequest executeLookupRequest = new ExecuteHttpRequest(httpClient, lookupRequest);

                VasUserLookupResponse lookupResponse;
                try {
                    // Up to 6 attempts via Retryer before the exception reaches the handler below.
                    String result = Retryer.retry(executeLookupRequest, 5);
                    ObjectMapper mapper = new ObjectMapper();
                    lookupResponse = mapper.readValue(result, VasUserLookupResponse.class);
                } catch (Exception ex) {
                    LOGGER.error("User lookup failed", ex);
                    throw new RuntimeException(ex);
                }

                // Jackson returns null when the body is the JSON literal null, which is the case
                // this check handles.
                if (lookupResponse == null) {
                    LOGGER.error("Failed to parse user lookup response.");
                    return null;
                }

                return SafeLookupDto.fromSafeEntity(lookupResponse.getSafeEntity());

            }
        } catch (Exception ex) {
            LOGGER.error("Failed to look up user via rest endpoint.", ex);
            return null;
        }
    }

    /**
     * Checks whether the user named by the token belongs to a user-manager group whose
     * customAttributes.govelloID equals safeId. On a match it returns the user UUID and that
     * group's id; otherwise it returns a non-matching result. It tries two kinds of authentication
     * against the same group-associations URL, first basic auth with username and password and
     * then the bearer token string, and stops at the first match. Both credentials are required
     * even though only the first attempt uses them.
     */
    public static UserManagerLookupResult validateCurrentUserMatchesSafeId(
                    String safeId,
                    String username,
                    String password,
                    byte[] benToken,
                    String benTokenString) {

        // isBlank treats null, empty and whitespace-only strings as blank, so a safe id of spaces
        // is rejected here before any network call.
        if (StringUtils.isBlank(safeId)) {
            LOGGER.error("Cannot validate non-existent safe id");
            return new UserManagerLookupResult(false);
        }

        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            LOGGER.error("Cannot validate user without login information");
            return new UserManagerLookupResult(false);
        }

        try {
            try (CloseableHttpClient httpClient = HttpClients.custom()
                            .setSSLContext(SSLContext.getDefault())
                            .build()) {

                final String umUrl = AppConfig.getInstance().getUmUrl();

                String umGroupAssociationsUrl;

                UsernamePasswordCredentials basicAuthCredentials = new UsernamePasswordCredentials(username, password);

                TokenParsingResult tokenParsingResult = null;
                List<String> extractedUuids = new ArrayList<>();

                try {
                    LOGGER.info("Parsing ben token method 1.");
                    // If the parser returns null, the log line below throws and the catch swallows
                    // it. tokenParsingResult then stays null, which sends control to the else
                    // branch.
                    tokenParsingResult = TokenParser.parseBenToken(benToken);

                    LOGGER.info("Found userId: " + tokenParsingResult.getUserUUID());
                    // A null groupIds makes String.join throw after tokenParsingResult is already
                    // set. The catch logs a warning, but the UUID branch below still runs.
                    LOGGER.info("Found possible group ids: " + String.join(",", tokenParsingResult.getGroupIds()));
                    LOGGER.info("Is user a Notary?: " + tokenParsingResult.isNotary());

                } catch (Exception ex) {
                    LOGGER.warn("Parsing ben token method 1 failed.", ex);
                }

                // Only the user UUID from the token drives the lookup; the group ids and notary
                // flag are used only in the log lines above.
                if (tokenParsingResult != null && !StringUtils.isBlank(tokenParsingResult.getUserUUID())) {

                    String userUuid = tokenParsingResult.getUserUUID();

                    //if there's a user id and we can find his groups, see if they match
                    try {
                        LOGGER.info("Fetching group associations with basic auth and tokenParsingResult.");
                        umGroupAssociationsUrl = umUrl + "/users/" + userUuid + "/group-associations";

                        HttpGet umGroupAssociationsRequest = new HttpGet(umGroupAssociationsUrl);
                        umGroupAssociationsRequest.addHeader("Accept", "*/*");

                        // BasicScheme.authenticate builds the Basic Authorization header directly,
                        // so the credentials go with the first request instead of waiting for a
                        // challenge.
                        umGroupAssociationsRequest.addHeader(new BasicScheme().authenticate(basicAuthCredentials, umGroupAssociationsRequest, null));

                        ExecuteHttpRequest executeUmGroupAssociationsRequest = new ExecuteHttpRequest(httpClient, umGroupAssociationsRequest);

                        String groupAssociationsResponse = Retryer.retry(executeUmGroupAssociationsRequest, 5);

                        // The body must be a JSON array. An object or other text makes this
                        // constructor throw, and the catch below then moves on to the bearer
                        // attempt.
                        JSONArray jsonArray = new JSONArray(groupAssociationsResponse);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // The opt calls with empty-object defaults let entries without group
                            // or customAttributes fall through. optString then yields an empty
                            // string, which never equals the non-blank safeId. Example: with
                            // safeId S1, an entry whose group has id g7 and
                            // customAttributes.govelloID S1 returns (true, uuid, g7).
                            if (safeId.equals(jsonObject.optJSONObject("group", new JSONObject())
                                            .optJSONObject("customAttributes", new JSONObject())
                                            .optString("govelloID"))) {

                                String organizationId = jsonObject.optJSONObject("group", new JSONObject()).optString("id");

                                // A matching entry with a blank group id is skipped and the loop
                                // keeps looking, so a later entry with the same govelloID can
                                // still match.
                                if (!StringUtils.isBlank(organizationId)) {
                                    LOGGER.info("Found org Id " + organizationId + " matching configured safe id.");
                                    return new UserManagerLookupResult(true, userUuid, organizationId);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.warn("Basic auth group associations failed.", ex);
                    }

                    // Runs whenever the basic-auth attempt did not return, whether it failed or
                    // found no match. It repeats the same URL and matching with a bearer header
                    // instead.
                    try {
                        LOGGER.info("Fetching group associations with bearer auth and tokenParsingResult.");

                        umGroupAssociationsUrl = umUrl + "/users/" + userUuid + "/group-associations";

                        HttpGet umGroupAssociationsRequest = new HttpGet(umGroupAssociationsUrl);
                        umGroupAssociationsRequest.addHeader("Accept", "*/*");
                        umGroupAssociationsRequest.addHeader("Authorization", "Bearer " + benTokenString);

                        ExecuteHttpRequest executeUmGroupAssociationsRequest = new ExecuteHttpRequest(httpClient, umGroupAssociationsRequest);

                        String groupAssociationsResponse = Retryer.retry(executeUmGroupAssociationsRequest, 5);
                        JSONArray jsonArray = new JSONArray(groupAssociationsResponse);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (safeId.equals(jsonObject.optJSONObject("group", new JSONObject())
                                            .optJSONObject("customAttributes", new JSONObject())
                                            .optString("govelloID"))) {

                                String organizationId = jsonObject.optJSONObject("group", new JSONObject()).optString("id");

                                if (!StringUtils.isBlank(organizationId)) {
                                    LOGGER.info("Found org Id " + organizationId + " matching configured safe id.");
                                    return new UserManagerLookupResult(true, userUuid, organizationId);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.warn("Bearer auth group associations failed.", ex);
                    }
                } else {

                    try {
                        LOGGER.info("Parsing ben token method 2.");
                        TokenParser.parseBenTokenExperimental(benToken, extractedUuids);
                        LOGGER.info("Found uuids: " + String.join(",", extractedUuids));
                    } catch (Exception ex) {
                        LOGGER.warn("Parsing ben token method 2 failed.", ex);
                    }
                }

                // Reached when neither attempt found a matching group with a non-blank id.
                return new UserManagerLookupResult(false);

            }
        } catch (Exception ex) {
            LOGGER.error("Failed to validate user's safe id in the UserManager", ex);
            return new UserManagerLookupResult(false);
        }
    }
}
