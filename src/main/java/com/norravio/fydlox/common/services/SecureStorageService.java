package com.norravio.fydlox.common.services;

import com.norravio.fydlox.common.exceptions.SecureStorageException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the secrets of a mailbox (certificate PIN, beN password, password of encrypted
 * confidential archives) in the OS credential store, keyed by contract id. Backend failures are
 * thrown as the unchecked {@link SecureStorageException}.
 */
public class SecureStorageService {

    private static final Logger LOGGER = LogManager.getLogger(SecureStorageService.class);

    /**
     * The prefixes keep the three secret kinds of one contract apart in the same backend, e.g.
     * "pin.42" and "ben.password.42" for contract 42.
     */
    private static final String PIN_PREFIX = "pin.";
    private static final String BEN_PASSWORD_PREFIX = "ben.password.";
    private static final String CONFIDENTIAL_PASSWORD_PREFIX = "confidential.password.";

    /**
     * Store of the operating system; one entry per key.
     */
    interface OsBackend {
        void store(String key, String value);

        Optional<String> retrieve(String key);

        void delete(String key);
    }

    /**
     * Created once and shared by every instance from create(), so a secret stored through one
     * instance is readable through another in the same process until it exits.
     */
    private static OsBackend fallbackBackend;

    private final OsBackend backend;

    /**
     * Package-private; the public way in is create().
     */
    SecureStorageService(OsBackend backend) {
        this.backend = backend;
    }

    /**
     * macOS uses the keychain; other systems use one in-memory store shared by all instances of
     * this process.
     */
    public static SecureStorageService create() {
        // The "" default makes a missing os.name select the in-memory store instead of throwing.
        // Lowercasing lets "Mac OS X" match.
        if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
            return new SecureStorageService(new MacOsKeychainBackend());
        }
        return new SecureStorageService(fallbackBackend());
    }

    /**
     * Synchronized so that concurrent first calls create only one store and log the warning once.
     */
    private static synchronized OsBackend fallbackBackend() {
        if (fallbackBackend == null) {
            LOGGER.warn("No OS credential store available; secrets are kept in memory for this session only");
            fallbackBackend = new InMemoryOsBackend();
        }
        return fallbackBackend;
    }

    /**
     * Returns an empty Optional when nothing is stored; unlike retrieveConfidentialPassword, this
     * does not throw.
     */
    public Optional<String> retrievePin(String contractId) {
        return backend.retrieve(PIN_PREFIX + contractId);
    }

    public void storePin(String contractId, String pin) {
        backend.store(PIN_PREFIX + contractId, pin);
    }

    public void deleteStoredPIN(String contractId) {
        backend.delete(PIN_PREFIX + contractId);
    }

    public Optional<String> retrieveBenPassword(String contractId) {
        return backend.retrieve(BEN_PASSWORD_PREFIX + contractId);
    }

    public void storeBenPassword(String contractId, String password) {
        backend.store(BEN_PASSWORD_PREFIX + contractId, password);
    }

    public void deleteBenPassword(String contractId) {
        backend.delete(BEN_PASSWORD_PREFIX + contractId);
    }

    /**
     * "Forget login": removes both the PIN and the beN password.
     */
    public void deleteStoredCredentials(String contractId) {
        // The PIN is deleted first; if that delete throws, the beN password is left in place.
        deleteStoredPIN(contractId);
        deleteBenPassword(contractId);
    }

    public void saveConfidentialPassword(String contractId, String password) {
        backend.store(CONFIDENTIAL_PASSWORD_PREFIX + contractId, password);
    }

    public void deleteConfidentialPassword(String contractId) {
        backend.delete(CONFIDENTIAL_PASSWORD_PREFIX + contractId);
    }

    /**
     * Throws SecureStorageException when no password is stored for the contract.
     */
    public String retrieveConfidentialPassword(String contractId) {
        // The message names only the contract id, never a secret.
        return backend.retrieve(CONFIDENTIAL_PASSWORD_PREFIX + contractId)
                .orElseThrow(() -> new SecureStorageException("No confidential password stored for contract " + contractId));
    }
}
