/*
 * Records a mailbox's confidential-message option on the server through BillWerkApis and keeps the
 * matching password in SecureStorageService. Each write method sends its option first and throws
 * if the server does not confirm it. Only after that does it store or delete the local password,
 * so local storage changes only after the server has accepted the option. Retrieval fetches the
 * user data, reads this mailbox's option from its JSON and refuses unless it is ARCHIVE_ENCRYPTED.
 * Each call takes a fresh BillWerkApis from the supplier and closes it; null arguments throw
 * NullPointerException, and other failures inside a call come back as SecureStorageException with
 * the cause chained.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.dto.UserDto;
import com.norravio.fydlox.common.exceptions.SecureStorageException;

import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONObject;

public class ConfidentialPasswordService {

    private final SecureStorageService secureStorageService;
    /**
     * A supplier rather than one instance, so each call opens and closes its own BillWerkApis in
     * try-with-resources.
     */
    private final Supplier<BillWerkApis> billWerkApisSupplier;

    public ConfidentialPasswordService(SecureStorageService secureStorageService) {
        // The public constructor uses the no-argument BillWerkApis constructor; the
        // package-private one accepts any supplier.
        this(secureStorageService, BillWerkApis::new);
    }

    ConfidentialPasswordService(SecureStorageService secureStorageService, Supplier<BillWerkApis> billWerkApisSupplier) {
        this.secureStorageService = Objects.requireNonNull(secureStorageService, "secureStorageService must not be null");
        this.billWerkApisSupplier = Objects.requireNonNull(billWerkApisSupplier, "billWerkApisSupplier must not be null");
    }

    /**
     * Parses the raw {@code confidentialMessageJson} string, a JSON object mapping mailbox ids to
     * option names, and returns the {@link ConfidentialMessageArchivingOption} for the given
     * {@code mailboxId}, or {@code null} if absent.
     */
    public static ConfidentialMessageArchivingOption getConfiguredArchivingOption(String confidentialMessageJson, String mailboxId) {
        Objects.requireNonNull(confidentialMessageJson, "confidentialMessageJson must not be null");
        Objects.requireNonNull(mailboxId, "mailboxId must not be null");

        // Malformed JSON makes the org.json constructor throw JSONException.
        JSONObject confidentialMessage = new JSONObject(confidentialMessageJson);
        // A missing key yields null here, and so a null result. An option name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        String optionName = confidentialMessage.optString(mailboxId, null);
        return (optionName == null) ? null : ConfidentialMessageArchivingOption.valueOf(optionName);
    }

    public void saveConfidentialPassword(MailboxConfiguration mailboxConfiguration, String password, String benUserToken) {
        Objects.requireNonNull(mailboxConfiguration, "mailboxConfiguration must not be null");
        Objects.requireNonNull(password, "password must not be null");
        Objects.requireNonNull(benUserToken, "benUserToken must not be null");

        try (BillWerkApis billWerkApis = this.billWerkApisSupplier.get()) {
            // The configuration id, as a string, is the key under which the option is stored;
            // retrieveConfidentialPassword reads it back with the same key.
            String userId = String.valueOf(mailboxConfiguration.getId());

            boolean persisted = billWerkApis.setConfidentialDecision(
                    mailboxConfiguration.getContractId(),
                    benUserToken,
                    userId,
                    ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED);

            // Checked before storage is touched, so the password is saved only once the server has
            // accepted ARCHIVE_ENCRYPTED. The exception thrown here is caught below and wrapped
            // again.
            if (!persisted) {
                throw new SecureStorageException("Failed to persist ConfidentialMessageArchivingOption on server");
            }

            // Stored under the contract id, which is also the key that
            // retrieveConfidentialPassword and the delete calls use.
            this.secureStorageService.saveConfidentialPassword(mailboxConfiguration.getContractId(), password);

        } catch (Exception e) {
            // Every failure in the block, including a server refusal or a storage error, reaches
            // the caller as one SecureStorageException with the cause attached.
            throw new SecureStorageException("Failed to save confidential password", e);
        }
    }

    public void setUnencryptedConfidentialArchiving(MailboxConfiguration mailboxConfiguration, String benUserToken) {
        Objects.requireNonNull(mailboxConfiguration, "mailboxConfiguration must not be null");
        Objects.requireNonNull(benUserToken, "benUserToken must not be null");

        try(BillWerkApis billWerkApis = this.billWerkApisSupplier.get()) {
            String userId = String.valueOf(mailboxConfiguration.getId());

            boolean persisted = billWerkApis.setConfidentialDecision(
                    mailboxConfiguration.getContractId(),
                    benUserToken,
                    userId,
                    ConfidentialMessageArchivingOption.ARCHIVE_UNENCRYPTED);

            if (!persisted) {
                throw new SecureStorageException("Failed to persist ConfidentialMessageArchivingOption on server");
            }

            // The password is deleted because the unencrypted option does not use it; this happens
            // only after the server has confirmed the option.
            this.secureStorageService.deleteConfidentialPassword(mailboxConfiguration.getContractId());
        } catch (Exception e) {
            throw new SecureStorageException("Failed to save confidential password", e);
        }
    }

    public void setDoNotArchiveConfidentialMessages(MailboxConfiguration mailboxConfiguration, String benUserToken) {
        Objects.requireNonNull(mailboxConfiguration, "mailboxConfiguration must not be null");
        Objects.requireNonNull(benUserToken, "benUserToken must not be null");

        try (BillWerkApis billWerkApis = this.billWerkApisSupplier.get()) {
            String userId = String.valueOf(mailboxConfiguration.getId());

            boolean persisted = billWerkApis.setConfidentialDecision(
                    mailboxConfiguration.getContractId(),
                    benUserToken,
                    userId,
                    ConfidentialMessageArchivingOption.DO_NOT_ARCHIVE);

            if (!persisted) {
                throw new SecureStorageException("Failed to persist ConfidentialMessageArchivingOption on server");
            }

            // As with the unencrypted option, the stored password is removed only after the server
            // confirms DO_NOT_ARCHIVE.
            this.secureStorageService.deleteConfidentialPassword(mailboxConfiguration.getContractId());
        } catch (Exception e) {
            throw new SecureStorageException("Failed to remove confidential password", e);
        }
    }

    public String retrieveConfidentialPassword(MailboxConfiguration mailboxConfiguration) {
        Objects.requireNonNull(mailboxConfiguration, "mailboxConfiguration must not be null");

        try (BillWerkApis billWerkApis = this.billWerkApisSupplier.get()) {
            // The option is read from the user data just fetched, not from the local
            // configuration, so retrieval follows the decision the server holds.
            UserDto userDto = billWerkApis.checkContractValidityAndSafeId(mailboxConfiguration.getContractId());
            ConfidentialMessageArchivingOption archivingOption = getConfiguredArchivingOption(userDto.getConfidentialMessageJson(), String.valueOf(mailboxConfiguration.getId()));

            // A missing entry (null), ARCHIVE_UNENCRYPTED and DO_NOT_ARCHIVE all end here; the
            // message includes the value found.
            if (archivingOption != ConfidentialMessageArchivingOption.ARCHIVE_ENCRYPTED) {
                throw new SecureStorageException("Confidential password archiving is not enabled for this contract. Value is " + archivingOption);
            }

            return this.secureStorageService.retrieveConfidentialPassword(mailboxConfiguration.getContractId());

        } catch (Exception e) {
            // The refusal above is wrapped as well, so callers always see this outer message with
            // the real reason as its cause.
            throw new SecureStorageException("Failed to retrieve password", e);
        }
    }

}
