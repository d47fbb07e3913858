/*
 * Calls a remote contract service over HTTP and turns its JSON replies into UserDto values or
 * success flags. Each call reads its URL from AppConfig and sends a header whose name is the app
 * key and whose value is the api key. It then wraps the request in ExecuteHttpRequest and runs it
 * through Retryer with a fixed count. Empty required arguments fail before any request is sent.
 * Errors after the request is built are logged and returned as null or false. The one HttpClient
 * is shared by all calls and is closed by close().
 */
package com.norravio.fydlox.common;

import com.sun.istack.NotNull;
import com.norravio.fydlox.common.callables.ExecuteHttpRequest;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.constants.UserConstants;
import com.norravio.fydlox.common.dto.UserDto;
import com.norravio.fydlox.common.exceptions.GatewayException;
import com.norravio.fydlox.common.utilities.Retryer;
import com.norravio.fydlox.ui.AppConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class BillWerkApis implements AutoCloseable {

    /**
     * 30000 ms (30 s) is used for the connect, connection-request and socket timeouts, only on the
     * set-confidential request.
     */
    private static final int CONFIDENTIAL_REQUEST_TIMEOUT_MILLIS = 30000;
    private final CloseableHttpClient httpClient;
    private static final Logger LOGGER = LogManager.getLogger(BillWerkApis.class);
    private final String appKey;
    private final String apiKey;

	/**
	 * Creates its own default client. Both constructors read the key pair from AppConfig once, so
	 * later changes there do not reach this instance.
	 */
	public BillWerkApis() {
        this.httpClient = HttpClients.createDefault();
        this.appKey = AppConfig.getInstance().getAppKey();
        this.apiKey = AppConfig.getInstance().getApiKey();
    }

    /**
     * A client passed in here is still closed by close().
     */
    public BillWerkApis(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
        this.appKey = AppConfig.getInstance().getAppKey();
        this.apiKey = AppConfig.getInstance().getApiKey();
    }

    /**
     * An empty contractId throws before the try, so it reaches the caller. Any later failure
     * returns null, including a missing Status, InactiveSince or minVersion key, because getString
     * then throws.
     */
    public UserDto checkContractValidityAndSafeId(String contractId) {
        if(StringUtils.isEmpty(contractId)) {
            throw new IllegalArgumentException("The contractId must not be empty");
        }
        try {
            // The id is URL-encoded, so "a b" is sent as "a+b".
            String baseUrl = AppConfig.getInstance().getContractValidityCheckerUrl() + "?contractId=";
            HttpGet request = new HttpGet(
                    URI.create(baseUrl + URLEncoder.encode(contractId, StandardCharsets.UTF_8)));
            request.addHeader(appKey, apiKey);
            ExecuteHttpRequest contractValidityRequest = new ExecuteHttpRequest(httpClient, request);
            String response = Retryer.retry(contractValidityRequest, 5);
            JSONObject responseBody = new JSONObject(response);
            // The decryption key is stored in AppConfig before the DTO is built. It stays set even
            // if a later key lookup fails and the method returns null.
            if (responseBody.has("DecryptionKey")) {
                LOGGER.debug("Setting decryption key");
                AppConfig.getInstance().setDecryptionKey(responseBody.getString("DecryptionKey"));
            }
            // SafeId and FullName default to null and Confidential defaults to "{}" when absent.
            // Status maps through getStatusFromString, and an unparseable InactiveSince yields
            // null, not an error.
            return UserDto.builder()
                    .safeId(responseBody.has("SafeId") ? responseBody.getString("SafeId") : null)
                    .fullName(responseBody.has("FullName") ? responseBody.getString("FullName") : null)
                    .status(getStatusFromString(responseBody.getString("Status")))
                    .validTill(getDateFromString(responseBody.getString("InactiveSince")))
                    .minVersion(responseBody.getString("minVersion"))
                    .confidentialMessageJson(responseBody.has("Confidential") ? responseBody.getString("Confidential") : "{}")
                    .build();
        } catch (Exception e) {
            LOGGER.error("An unexpected error occurred in checkContractValidityAndSafeId ", e);
            return null;
        }
    }

    /**
     * The reason is checked first, so a null reason throws NullPointerException even when
     * contractId is also empty. True only means Retryer returned without throwing; the response
     * body is ignored.
     */
    public boolean requestEmail(@NotNull String contractId, @NotNull UserConstants.EmailReason emailReason) {
        Objects.requireNonNull(emailReason, "The reason can not be null");
        if(StringUtils.isEmpty(contractId)) {
            throw new IllegalArgumentException("The contractId must not be empty");
        }
        JSONObject requestBody = new JSONObject();
        requestBody.put("contract_id", contractId);
        // The reason is sent as its toString() text.
        requestBody.put("reason", emailReason.toString());

        HttpPut request = new HttpPut(AppConfig.getInstance().getRequestEmailUrl());
        request.addHeader(appKey, apiKey);
        request.addHeader("Content-Type", "application/json");
        try {
            StringEntity body = new StringEntity(requestBody.toString(), StandardCharsets.UTF_8);
            request.setEntity(body);

            ExecuteHttpRequest emailRequest = new ExecuteHttpRequest(httpClient, request);
            Retryer.retry(emailRequest, 2);
            return true;

        }catch (Exception e) {
            LOGGER.error("An error occurred while requesting the email: ", e);
            return false;
        }
    }

    /**
     * Unlike the other calls, an empty reference code returns null with a warning instead of
     * throwing. This reply uses lower-camel keys (safeId, mailboxType, contractId, status), unlike
     * the capitalized keys read by checkContractValidityAndSafeId.
     */
    public UserDto getContractIdFromLicenseCode(String referenceCode) {
        if(StringUtils.isEmpty(referenceCode)) {
            LOGGER.warn("The referenceCode must not be null");
            return null;
        }
        String baseUrl = AppConfig.getInstance().getContractFromReferenceUrl() + "?referenceCode=";
        try {
            HttpGet request = new HttpGet(
                    URI.create(baseUrl + URLEncoder.encode(referenceCode, StandardCharsets.UTF_8)));
            request.addHeader(appKey, apiKey);
            ExecuteHttpRequest licenseCodeLookupRequest = new ExecuteHttpRequest(httpClient, request);
            String response = Retryer.retry(licenseCodeLookupRequest, 2);
            JSONObject responseBody = new JSONObject(response);
            return UserDto.builder()
                    .safeId(getSafeIdFromResponse(responseBody))
                    .mailboxType(getMailboxTypeFromString(responseBody.getString("mailboxType")))
                    .contractId(responseBody.getString("contractId"))
                    .status(UserConstants.statusFromString(responseBody.getString("status")))
                    .build();
        } catch (GatewayException g) {
            LOGGER.error("Caught Gateway exception in 'getContractIdFromLicenseCode'", g);
            return null;
        } catch (Exception e) {
            LOGGER.error("un expected error occurred in 'getContractIdFromLicenseCode'",e);
            return null;
        }
    }

    /**
     * Builds a fixed BEA user from the arguments without any network call.
     */
    UserDto getUserForTest(String safeId, String contractId) {
        return UserDto.builder().safeId(safeId).contractId(contractId).mailboxType(MailboxType.BEA).build();
    }

    public boolean setSafeId(String contractId, String safeId, String surName, String fullName) {
        // Each empty field is logged on its own before the single exception, so the log shows
        // which ones were missing.
        if(StringUtils.isEmpty(contractId) || StringUtils.isEmpty(safeId) || StringUtils.isEmpty(surName) || StringUtils.isEmpty(fullName)) {
            if(StringUtils.isEmpty(contractId)) {
                LOGGER.error("Contract Id is empty");
            }
            if(StringUtils.isEmpty(safeId)) {
                LOGGER.error("Safe Id is empty");
            }
            if(StringUtils.isEmpty(surName)) {
                LOGGER.error("Surname is empty");
            }
            if (StringUtils.isEmpty(fullName)) {
                LOGGER.error("Full name is empty");
            }
            throw new IllegalArgumentException("The contractId, SafeId and surname and fullName must not be empty");
        }
        JSONObject requestBody = new JSONObject();
        requestBody.put("contract_id", contractId);
        requestBody.put("safe_id", safeId);
        requestBody.put("last_name", surName);
        requestBody.put("full_name", fullName);

        HttpPost request = new HttpPost(AppConfig.getInstance().getSafeIdSetterUrl());
        request.addHeader(appKey, apiKey);
        request.addHeader("Content-Type", "application/json");
        try {
            StringEntity body = new StringEntity(requestBody.toString(), StandardCharsets.UTF_8);
            request.setEntity(body);

            ExecuteHttpRequest setSafeIdRequest = new ExecuteHttpRequest(httpClient, request);
            Retryer.retry(setSafeIdRequest, 5);
            return true;

        }catch (Exception e) {
            LOGGER.error("An error occurred while setting safe id: ", e);
            return false;
        }
    }

    /**
     * A null confidentialDecision throws NullPointerException from name() during validation,
     * before any request is built.
     */
    public boolean setConfidentialDecision(String contractId, String benToken, String userId, ConfidentialMessageArchivingOption confidentialDecision) {
        if (StringUtils.isEmpty(contractId)
                || StringUtils.isEmpty(benToken)
                || StringUtils.isEmpty(userId)
                || StringUtils.isEmpty(confidentialDecision.name())) {
            if (StringUtils.isEmpty(contractId)) {
                LOGGER.error("Contract Id is empty in setConfidentialDecision");
            }
            if (StringUtils.isEmpty(benToken)) {
                LOGGER.error("benToken is empty");
            }
            if (StringUtils.isEmpty(userId)) {
                LOGGER.error("userId is empty");
            }
            if (StringUtils.isEmpty(confidentialDecision.name())) {
                LOGGER.error("confidentialDecision is empty");
            }
            throw new IllegalArgumentException("The contractId, benToken, userId, and confidentialDecision must not be empty");
        }
        JSONObject requestBody = new JSONObject();
        requestBody.put("contract_id", contractId);
        requestBody.put("ben_token", benToken);
        requestBody.put("user_id", userId);
        // The enum constant's name() is sent, not its toString().
        requestBody.put("confidential_message", confidentialDecision.name());

        // Uses the safe-id setter URL with "/set-confidential" appended, and overrides the
        // client's default timeouts for this one request.
        HttpPost request = new HttpPost(AppConfig.getInstance().getSafeIdSetterUrl() + "/set-confidential");
        request.setConfig(RequestConfig.custom().setConnectTimeout(CONFIDENTIAL_REQUEST_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(CONFIDENTIAL_REQUEST_TIMEOUT_MILLIS)
                .setSocketTimeout(CONFIDENTIAL_REQUEST_TIMEOUT_MILLIS).build());
        request.addHeader(appKey, apiKey);
        request.addHeader("Content-Type", "application/json");
        try {
            StringEntity body = new StringEntity(requestBody.toString(), StandardCharsets.UTF_8);
            request.setEntity(body);

            ExecuteHttpRequest setConfidentialRequest = new ExecuteHttpRequest(httpClient, request);
            Retryer.retry(setConfidentialRequest, 5);
            return true;

        }catch (Exception e) {
            LOGGER.error("An error occurred while setting safe id: ", e);
            return false;
        }
    }

    /**
     * Matching ignores case, so "ACTIVE" gives Active. Any other text, including null, gives null,
     * because equalsIgnoreCase(null) is false.
     */
    private UserConstants.Status getStatusFromString(String status) {
        if ("Active".equalsIgnoreCase(status)) {
           return UserConstants.Status.Active;
        } else if ("Inactive".equalsIgnoreCase(status)) {
            return UserConstants.Status.Inactive;
        }else
            return null;
    }

    /**
     * The pattern needs exactly seven fractional-second digits and a literal Z. A value with six
     * digits fails to parse and returns null. The Z is matched as text, so no offset conversion
     * happens.
     */
    public LocalDateTime getDateFromString(String date) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
        try {
            return LocalDateTime.parse(date, formatter);
        } catch (Exception e) {
            LOGGER.error("The given string '" + date
                    + "' does not match the format \"yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'\"");
            return null;
        }
    }

    private MailboxType getMailboxTypeFromString(String mailboxTypeString) {
        MailboxType type;
        // Lower-casing makes "BEN" and "ben" equal. A null string throws NullPointerException
        // here, and the calling method's catch turns it into null.
        switch (mailboxTypeString.toLowerCase()) {
            case "bea":
            case "unknown":
                type = MailboxType.BEA;
                break;
            case "ben":
                type = MailboxType.BEN;
                break;
            default:
                type = null;
        }
        return type;
    }

    /**
     * Reads the lower-camel "safeId" key and returns null when it is absent.
     */
    private String getSafeIdFromResponse(JSONObject response) {
        if (response.has("safeId")) {
            return response.getString("safeId");
        } else {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }
}
