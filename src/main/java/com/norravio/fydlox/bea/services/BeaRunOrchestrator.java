/*
 * Runs one archiving pass for a mailbox configuration. It installs the SSL context, refuses
 * unconfirmed configurations, and tries to get a valid login in escalating steps before retrieving
 * messages through BeaMailbox and saving the new retrieval time. Login is tried first as already
 * held, then with the configured certificate file and PIN, then with a PIN kept in secure storage
 * under the contract ID, and finally through a dialog. The configuration's retrieving flag is set
 * true just before retrieval and cleared on every exit.
 */
package com.norravio.fydlox.bea.services;

import com.norravio.fydlox.bea.BeaMailbox;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.LoginError;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.dto.UserValidationResult;
import com.norravio.fydlox.common.services.DialogHelper;
import com.norravio.fydlox.common.services.SSLContextService;
import com.norravio.fydlox.common.services.SecureStorageService;
import com.norravio.fydlox.common.utilities.FydloxUtility;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaRunOrchestrator {
    private static final Logger LOGGER = LogManager.getLogger(BeaRunOrchestrator.class);
    /**
     * One helper per orchestrator, used for both the update dialog and the login dialog.
     */
    private final DialogHelper dialogHelper = new DialogHelper();

    /**
     * Returns null for an unconfirmed configuration, for a login that stays invalid after the
     * dialog, or for any exception, so callers must treat null as no result.
     */
    public MailboxResult run(MailboxConfiguration mailboxConfiguration) {
        try {
            // Runs before any check, so the SSL context is installed even when the configuration
            // is then rejected.
            new SSLContextService().setBeaSSLContext();

            if (!mailboxConfiguration.isConfigurationConfirmed()) {
                LOGGER.warn("Cannot archive unconfirmed beA configuration");
                return null;
            }

            Login login = mailboxConfiguration.getLogin();
            // Single-count latch handed to whichever dialog is shown.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            BeaMailbox mailbox = new BeaMailbox(mailboxConfiguration);
            // Step one validates the login already stored in the configuration against the IDs
            // from mailbox.getUserPostboxSafeIds().
            UserValidationResult userValidationResult = FydloxUtility.validateLoggedInBeaUser(login, mailboxConfiguration, mailbox.getUserPostboxSafeIds());

            // Step two runs only when both a certificate file path and a PIN are set; a value that
            // is null, empty or only whitespace counts as missing.
            if (!userValidationResult.isValid() && !StringUtils.isBlank(mailboxConfiguration.getCertificateFilepath())
                    && !StringUtils.isBlank(mailboxConfiguration.getCertificatePin())) {
                login = mailbox.loginWithSoftwareTokenAndPin(mailboxConfiguration.getCertificateFilepath(),
                        mailboxConfiguration.getCertificatePin());
                userValidationResult = FydloxUtility.validateLoggedInBeaUser(login, mailboxConfiguration, mailbox.getUserPostboxSafeIds());
            }

            // Step three needs only the certificate path, because the PIN comes from secure
            // storage under the contract ID.
            if (!userValidationResult.isValid() && !StringUtils.isBlank(mailboxConfiguration.getCertificateFilepath())) {
                String contractId = mailboxConfiguration.getContractId();
                if (StringUtils.isNotBlank(contractId)) {
                    try {
                        Optional<String> savedPin = SecureStorageService.create().retrievePin(contractId);
                        if (savedPin.isPresent()) {
                            login = mailbox.loginWithSoftwareTokenAndPin(mailboxConfiguration.getCertificateFilepath(),
                                    savedPin.get());
                            userValidationResult = FydloxUtility.validateLoggedInBeaUser(login, mailboxConfiguration,
                                    mailbox.getUserPostboxSafeIds());
                        }
                    } catch (Exception e) {
                        // Storage or login failures here are logged and swallowed, so the dialog
                        // step still gets its chance.
                        LOGGER.warn("Could not check stored PIN for contract {}", contractId, e);
                    }
                }
            }

            if (!userValidationResult.isValid()) {
                // An update-required error shows the update dialog instead of the login dialog.
                if (userValidationResult.getLoginError() == LoginError.UPDATE_REQUIRED) {
                    dialogHelper.showUpdateDialog(countDownLatch);
                } else {
                    LOGGER.info("Showing login dialog.");
                    dialogHelper.showLoginDialog(mailboxConfiguration, countDownLatch);
                    // This checks the login held by the configuration, not the local variable, so
                    // the result depends on what the dialog stored there.
                    if (!FydloxUtility.validateLoggedInBeaUser(mailboxConfiguration.getLogin(), mailboxConfiguration, mailbox.getUserPostboxSafeIds()).isValid()) {
                        LOGGER.warn("User Login is not valid. Cannot archive messages.");
                        return null;
                    }
                }
            }

            // Set only after a login has been accepted; the finally block resets it.
            mailboxConfiguration.setCurrentlyRetrievingMessage(true);

            MailboxResult result = mailbox.retrieveMessages();

            // The retrieval time and the saved configuration change only when retrieval returns
            // without throwing.
            updateConfigurationFromResult(mailboxConfiguration, result);
            return result;
        } catch (Exception e) {
            LOGGER.error("An error occurred while archiving beA messages.", e);
            return null;
        } finally {
            // Runs on every exit, including the early returns above.
            mailboxConfiguration.setCurrentlyRetrievingMessage(false);
        }
    }

    private void updateConfigurationFromResult(MailboxConfiguration config, MailboxResult result) {
        // A null result or a missing retrieval time leaves the configuration untouched.
        if (result == null) return;
        LocalDateTime updatedTime = result.getRetrievalTime();

        if (updatedTime != null) {
            config.setLatestRetrievalTime(updatedTime);
            LOGGER.info("Finished archiving beA messages - updating configuration");
            try {
                // The time in memory is already set, and a failed save is only logged, so the
                // stored configuration can lag behind it.
                ConfigurationData.saveCurrentConfiguration(config);
            } catch (IOException e) {
                LOGGER.error("Failed to save configuration after archiving", e);
            }
        }
    }
}
