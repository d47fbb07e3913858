/*
 * Runs one archive pass for a beN mailbox configuration. It sets the beN SSL context and checks
 * that the configuration is confirmed and its certificate directory is readable. It then obtains a
 * token from the configured or saved password, validates the login and lets a dialog repair a
 * failed login once. Finally it makes sure a certificate PIN is present and checked, retrieves
 * messages through BenMailbox and saves the new retrieval time. The MailboxConfiguration is the
 * shared state: helpers write password, token, token string and PIN into it, and later steps read
 * them back. Saved passwords or PINs that turn out blank, unreadable or rejected are deleted from
 * secure storage, so the next run asks again.
 */
package com.norravio.fydlox.ben.services;

import com.norravio.fydlox.ben.BenMailbox;
import com.norravio.fydlox.ben.authentication.TokenFetcher;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.LoginError;
import com.norravio.fydlox.common.decryption.configuration.CertificateConfigurationService;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.exceptions.LoginFailedException;
import com.norravio.fydlox.common.services.DialogHelper;
import com.norravio.fydlox.common.services.SSLContextService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.ui.AppConfig;
import com.norravio.fydlox.ui.controllers.setup.BenCertificateDirectoryService;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BenRunOrchestrator {

    private static final Logger LOGGER = LogManager.getLogger(BenRunOrchestrator.class);

    private final DialogHelper dialogHelper = new DialogHelper();
    private final CertificateConfigurationService certificateConfigurationService = new CertificateConfigurationService();

    /**
     * Returns the mailbox result, or null when the configuration is unconfirmed, the certificate
     * directory is unreadable, the login stays invalid, or LoginFailedException is thrown. Other
     * exceptions, such as IllegalArgumentException from fetchAndSetToken, leave this method, but
     * the finally block still clears the retrieving flag.
     */
    public MailboxResult run(final MailboxConfiguration mailboxConfiguration) {
        try {
            // The SSL context is set first, ahead of the token fetch and the message retrieval.
            new SSLContextService().setBeNSSLContext();

            if (!mailboxConfiguration.isConfigurationConfirmed()) {
                LOGGER.warn("Cannot archive unconfirmed beN configuration");
                return null;
            }

            // The permission check uses the same certificate path that ensureCertificatePin later
            // extends to locate certificates.yml.
            if (!BenCertificateDirectoryService.confirmReadPermissions(new File(mailboxConfiguration.getCertificateFilepath()))) {
                dialogHelper.showErrorDialog(new CountDownLatch(1), "permission.error.title", "ben.certificate.read.disallowed", true);
                return null;
            }

            // After this call the token may be null, for example when no password is available or
            // the fetch failed, and validation then decides what happens.
            fetchAndSetToken(mailboxConfiguration);
            byte[] benToken = mailboxConfiguration.getBenToken();
            final var validationResult = FydloxUtility.validateLoggedInBenUser(benToken, mailboxConfiguration);
            if (!validationResult.isValid()) {
                // The dialogs may replace the credentials and token on the configuration, so the
                // login is validated exactly once more; a second failure ends the run.
                if (!handleInvalidLogin(validationResult.getLoginError(), mailboxConfiguration)) {
                    return null;
                }
                // The token is read again because a login dialog may have stored a new one on the
                // configuration.
                benToken = mailboxConfiguration.getBenToken();
                final var repeatedValidationResult = FydloxUtility.validateLoggedInBenUser(benToken, mailboxConfiguration);
                if (!repeatedValidationResult.isValid()) {
                    LOGGER.error("User Login is still not valid. Cannot archive messages: " + repeatedValidationResult.getLoginError());
                    return null;
                }
            }

            // The PIN is only ensured once the login is valid, so a user who cannot log in is
            // never asked for a PIN.
            ensureCertificatePin(mailboxConfiguration);

            // The flag is set just before retrieval, and the finally block resets it on every
            // exit, including early returns where it was never set.
            mailboxConfiguration.setCurrentlyRetrievingMessage(true);
            final BenMailbox benMailbox = new BenMailbox(mailboxConfiguration);
            final MailboxResult result = benMailbox.retrieveMessages();
            updateConfigurationFromResult(mailboxConfiguration, result);
            return result;
        } catch (LoginFailedException e) {
            LOGGER.error("Error while archiving beN messages.", e);
            return null;
        } finally {
            mailboxConfiguration.setCurrentlyRetrievingMessage(false);
        }
    }

    /**
     * Resolves a password, either from the configuration or from secure storage by contract id,
     * and fetches a Base64 token with it. Token and token string are always overwritten at the
     * end, so a skipped or failed fetch leaves both null rather than keeping an older token.
     */
    private void fetchAndSetToken(MailboxConfiguration mailboxConfiguration) {
        final var umUrl = AppConfig.getInstance().getUmUrl();
        final var idpUrl = AppConfig.getInstance().getIdpUrl();
        final var username = mailboxConfiguration.getUsername();
        String password = mailboxConfiguration.getPassword();
        boolean passwordLoadedFromSecureStorage = false;

        // Missing URLs throw instead of returning, and run does not catch
        // IllegalArgumentException.
        if (idpUrl == null) {
            LOGGER.error("Missing idp.url in config additional properties: Required to fetch ben token.");
            throw new IllegalArgumentException("idpUrl can not be null");
        }

        if (umUrl == null) {
            LOGGER.error("Missing um.url in config additional properties: Required to confirm ben token.");
            throw new IllegalArgumentException("umUrl can not be null");
        }

        // Secure storage is consulted only when no password is configured and a contract id
        // exists.
        if (StringUtils.isBlank(password) && StringUtils.isNotBlank(mailboxConfiguration.getContractId())) {
            String contractId = mailboxConfiguration.getContractId();
            try {
                Optional<String> savedPassword = SecureStorageService.create()
                    .retrieveBenPassword(contractId);
                password = savedPassword.orElse(null);
                if (StringUtils.isNotBlank(password)) {
                    mailboxConfiguration.setPassword(password);
                    passwordLoadedFromSecureStorage = true;
                } else if (savedPassword.isPresent()) {
                    deleteStoredBenPassword(contractId);
                    password = null;
                }
            } catch (Exception e) {
                LOGGER.warn("Could not load password from secure storage for contract {}", contractId, e);
                deleteStoredBenPassword(contractId);
                mailboxConfiguration.setPassword(null);
            }
        }

        String benTokenString = null;
        byte[] benToken = null;
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            try {
                benTokenString = TokenFetcher.getTokenWithUsernameAndPassword(umUrl, idpUrl, username, password);
                // A blank token string gives a null token; otherwise it is Base64-decoded, e.g.
                // "AQID" becomes the bytes 1, 2, 3. A decoding error is caught below like a fetch
                // error.
                benToken = StringUtils.isBlank(benTokenString) ? null : Base64.getDecoder().decode(benTokenString);
            } catch (Exception e) {
                LOGGER.warn("Failed to fetch beN token for user '{}', possibly wrong credentials: {}", username, e.getMessage());
                // Only a password that came from storage is deleted, but the configured password
                // is cleared either way, so the login dialog must supply a new one.
                if (passwordLoadedFromSecureStorage) {
                    deleteStoredBenPassword(mailboxConfiguration.getContractId());
                }
                mailboxConfiguration.setPassword(null);
            }
        }

        mailboxConfiguration.setBenTokenString(benTokenString);
        mailboxConfiguration.setBenToken(benToken);
    }

    /**
     * Does nothing for a blank contract id; a deletion failure is only logged, so callers
     * continue.
     */
    private void deleteStoredBenPassword(String contractId) {
        if (StringUtils.isBlank(contractId)) {
            return;
        }
        try {
            SecureStorageService.create().deleteBenPassword(contractId);
            LOGGER.info("Deleted invalid saved password for contract {}", contractId);
        } catch (Exception e) {
            LOGGER.warn("Could not delete invalid saved password for contract {}", contractId, e);
        }
    }

    /**
     * Returns true when a dialog was shown that may have fixed the login, meaning run should
     * validate again. It returns false, ending the run, for an expired subscription, an unknown
     * error or any other value.
     */
    private boolean handleInvalidLogin(final LoginError loginError, final MailboxConfiguration mailboxConfiguration) {
        switch (loginError) {
            case NOT_LOGGED_IN -> 
                dialogHelper.showLoginDialog(mailboxConfiguration, new CountDownLatch(1));
            case SAFE_ID_MISMATCH -> {
                dialogHelper.showErrorDialog(new CountDownLatch(1), "ben.safe.id.mismatch.title", "ben.safe.id.mismatch.message", true);
                // Token, token string and password are cleared before the login dialog, so the
                // mismatched account's credentials are not reused.
                mailboxConfiguration.setBenToken(null);
                mailboxConfiguration.setBenTokenString(null);
                mailboxConfiguration.setPassword(null);
                dialogHelper.showLoginDialog(mailboxConfiguration, new CountDownLatch(1));
            }
            case SUBSCRIPTION_EXPIRED -> {
                dialogHelper.showErrorDialog(new CountDownLatch(1), "subscription.expired.title", "subscription.expired.message", true);
                return false;
            }
            // After the update dialog, run validates again with the same token.
            case UPDATE_REQUIRED -> 
                dialogHelper.showUpdateDialog(new CountDownLatch(1));
            case UNKNOWN_ERROR -> {
                LOGGER.error("User could not be verified");
                dialogHelper.showErrorDialog(new CountDownLatch(1), "verification.error.title", "verification.error", true);
                return false;
            }
            default -> {
                LOGGER.error("Unhandled login error: " + loginError);
                return false;
            }
        }
        return true;
    }

    /**
     * Follows the same pattern as the password: it uses the configured PIN, else a saved one, else
     * asks through a dialog. It then checks the PIN against certificates.yml and, on failure,
     * discards a PIN loaded from storage and asks once more. The PIN from that second dialog is
     * not checked again here.
     */
    private void ensureCertificatePin(MailboxConfiguration mailboxConfiguration) {
        boolean pinLoadedFromSecureStorage = false;
        String contractId = mailboxConfiguration.getContractId();
        if (StringUtils.isBlank(mailboxConfiguration.getCertificatePin()) && StringUtils.isNotBlank(contractId)) {
            try {
                Optional<String> savedPin = SecureStorageService.create().retrievePin(contractId);
                if (savedPin.isPresent() && StringUtils.isNotBlank(savedPin.get())) {
                    mailboxConfiguration.setCertificatePin(savedPin.get());
                    pinLoadedFromSecureStorage = true;
                } else if (savedPin.isPresent()) {
                    deleteStoredPin(contractId);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not load PIN from secure storage for contract {}", contractId, e);
                deleteStoredPin(contractId);
                mailboxConfiguration.setCertificatePin(null);
            }
        }

        if (StringUtils.isBlank(mailboxConfiguration.getCertificatePin())) {
            dialogHelper.showBenCertPinDialog(mailboxConfiguration, new CountDownLatch(1));
        }

        // For a certificate path "/data/certs" on a Unix system this gives
        // "/data/certs/ben/osciCertificates/certificates.yml".
        String certificateYamlFilepath = String.join(File.separator, mailboxConfiguration.getCertificateFilepath(),
                "ben", "osciCertificates", "certificates.yml");
        if (!certificateConfigurationService.isPinValid(mailboxConfiguration.getCertificatePin(), certificateYamlFilepath)) {
            // Only a PIN that came from storage is deleted and cleared; the dialog then asks the
            // user for a new one.
            if (pinLoadedFromSecureStorage) {
                deleteStoredPin(contractId);
                mailboxConfiguration.setCertificatePin(null);
            }
            dialogHelper.showBenCertPinDialog(mailboxConfiguration, new CountDownLatch(1));
        }
    }

    /**
     * Does nothing for a blank contract id; a deletion failure is only logged, so the PIN flow
     * continues.
     */
    private void deleteStoredPin(String contractId) {
        if (StringUtils.isBlank(contractId)) {
            return;
        }
        try {
            SecureStorageService.create().deleteStoredPIN(contractId);
            LOGGER.info("Deleted invalid saved PIN for contract {}", contractId);
        } catch (Exception e) {
            LOGGER.warn("Could not delete invalid saved PIN for contract {}", contractId, e);
        }
    }

    /**
     * Leaves the configuration untouched when the result or its retrieval time is null. A save
     * failure is only logged, so run still returns the result.
     */
    private void updateConfigurationFromResult(final MailboxConfiguration config, final MailboxResult result) {
        if (result == null) {
            return;
        }
        final LocalDateTime updatedTime = result.getRetrievalTime();
        if (updatedTime != null) {
            config.setLatestRetrievalTime(updatedTime);
            LOGGER.info("Finished archiving beN messages - updating configuration");
            try {
                ConfigurationData.saveCurrentConfiguration(config);
            } catch (IOException e) {
                LOGGER.error("Failed to save configuration after archiving", e);
            }
        }
    }
}
