package com.norravio.fydlox.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.utilities.TimeHelpers;

import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One configured mailbox. The list of all mailboxes is stored as YAML in ~/.fydlox/fydlox.yaml by
 * {@link ConfigurationService}; session data (login, tokens, password, PIN) and the JavaFX state
 * are not written to it. The PIN and the beN password are kept by the SecureStorageService.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(toBuilder = true)
public class MailboxConfiguration {

    /**
     * Stable id of this mailbox, sent to the contract server as user id.
     */
    @Builder.Default
    private String id = UUID.randomUUID().toString();
    /**
     * Package-private, yet the class-level Lombok annotations still generate public accessors, so
     * YAML stores these like the other fields.
     */
    String licenseCode;
    String contractId;
    private MailboxType mailboxType;
    private String safeId;
    /**
     * Lombok drops the "is" prefix for boolean fields: the accessors are isSafeIdValid() and
     * setSafeIdValid(), so Jackson uses the key "safeIdValid".
     */
    private boolean isSafeIdValid;
    private boolean isSafeIdSaved;
    private String title;
    private String firstName;
    private String surname;
    private String displayName;
    /**
     * beN login name.
     */
    private String username;
    /**
     * beA: the .p12 file; beN: the folder holding ben/osciCertificates/certificates.yml.
     */
    private String certificateFilepath;
    /**
     * Base folder of the unpacked archive; null when no unpacked archive is wanted.
     */
    private String saveFilePath;
    /**
     * Base folder of the zip archive; null when no zip archive is wanted.
     */
    private String saveZipFilePath;
    /**
     * Boolean rather than boolean, so a choice not yet made stays null instead of false.
     */
    private Boolean saveUnzipped;
    private Boolean saveZipped;
    /**
     * MessageFolderName constant names in folder-name order; null until chosen.
     */
    private List<String> messageFolderNames;
    private boolean configurationConfirmed;
    private boolean oldMessageArchivalDesired;
    /**
     * Volatile because background retrieval threads write it while the JavaFX thread reads it for
     * the display text.
     */
    private volatile LocalDateTime latestRetrievalTime;
    /**
     * Null while the user has not decided.
     */
    private ConfidentialMessageArchivingOption confidentialMessageArchivingOption;
    /**
     * Extra values such as the beN "userUUID" and "groupId". Mutable; toBuilder copies share it.
     */
    @Builder.Default
    private Map<String, String> additionalProperties = new HashMap<>();

    @JsonIgnore
    private String password;
    @JsonIgnore
    private String certificatePin;
    @JsonIgnore
    private Login login;
    @JsonIgnore
    private AESHandler aesHandler;
    @JsonIgnore
    private byte[] benToken;
    /**
     * Base64 of benToken.
     */
    @JsonIgnore
    private String benTokenString;

    /**
     * True while messages of this mailbox are being archived; bound to the loading icon.
     */
    @JsonIgnore
    @Builder.Default
    private BooleanProperty currentlyRetrievingMessage = new SimpleBooleanProperty(false);

    /**
     * The latest retrieval time as display text ({@link TimeHelpers#formatDateTimeForDisplay}).
     */
    @JsonIgnore
    @Setter(AccessLevel.NONE)
    private final StringBinding dateTimeBinding = new StringBinding() {
        // Recomputed only after invalidate(), which setLatestRetrievalTime calls; writing the
        // field any other way leaves the text stale.
        @Override
        protected String computeValue() {
            return TimeHelpers.formatDateTimeForDisplay(latestRetrievalTime);
        }
    };

    /**
     * Background threads call this too; the property is then updated on the JavaFX thread.
     */
    public void setCurrentlyRetrievingMessage(boolean retrieving) {
        // No property exists yet, so nothing is bound to it; creating it with the value needs no
        // switch to the JavaFX thread.
        if (currentlyRetrievingMessage == null) {
            currentlyRetrievingMessage = new SimpleBooleanProperty(retrieving);
            return;
        }
        // Captures the current property, so the queued update reaches it even if the field is
        // replaced before the update runs.
        BooleanProperty property = currentlyRetrievingMessage;
        runOnFxThread(() -> property.set(retrieving));
    }

    public void setLatestRetrievalTime(LocalDateTime latestRetrievalTime) {
        this.latestRetrievalTime = latestRetrievalTime;
        // Bound labels must be updated on the JavaFX thread, so the invalidation goes there.
        runOnFxThread(dateTimeBinding::invalidate);
    }

    /**
     * Runs the action at once on the JavaFX thread or when JavaFX is not running (no UI to update).
     */
    private static void runOnFxThread(Runnable action) {
        // Runs directly on the JavaFX thread, so the change is visible before this method returns.
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        try {
            Platform.runLater(action);
        } catch (IllegalStateException toolkitNotRunning) {
            // runLater throws IllegalStateException when the toolkit is not initialised; the
            // action then runs on the calling thread.
            action.run();
        }
    }
}
