/*
 * Reads the certificate YAML file through a Jackson YAML mapper into a CertificateConfiguration
 * and hands out its private keys, ordering the entry whose serial equals currentCertificateSerial
 * ahead of the rest. One method returns raw key strings, one returns just the current key string,
 * and one unlocks each key into a PrivateKey via KeyParser with a PIN; isPinValid tests a PIN
 * against the current key string. No call depends on another's state, since each reads the file
 * anew. Read and parse failures are logged and end in null or an empty list.
 */
package com.norravio.fydlox.common.decryption.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.norravio.fydlox.common.decryption.KeyParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateConfigurationService {

    protected static final Logger LOGGER = LogManager.getLogger(CertificateConfigurationService.class);

    /**
     * Example: current serial B over entries A, B, C gives the key strings of B, A, C. A null
     * path, a read or parse failure, or a configuration lacking list or serial gives an empty
     * list, and an entry without a key adds null.
     */
    public static List<String> loadPrivateKeysFromCertificatesYml(String certificateYamlFilepath) {
        if (certificateYamlFilepath == null) {
            LOGGER.error("No configured certificate filepath. Cannot proceed without certificate.");
            return List.of();
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.findAndRegisterModules();
        try {
            // Jackson fails by default on YAML keys that match no property; that error is an
            // IOException and lands in the catch below.
            CertificateConfiguration configuration = mapper.readValue(new File(certificateYamlFilepath), CertificateConfiguration.class);
            if (configuration == null || configuration.getCertificates() == null || configuration.getCurrentCertificateSerial() == null) {
                LOGGER.error("Invalid certificate configuration file. Cannot proceed without certificate.");
                return List.of();
            }

            List<String> privateKeys = new ArrayList<>();

            // current certificate first
            Optional<SingleCertificate> currentCertificate = configuration.certificates.stream().filter(c -> configuration.getCurrentCertificateSerial().equals(c.serial)).findAny();
            // findAny takes one entry with the current serial, and the fallback filter then drops
            // every entry with that serial, so duplicates of it vanish. Entries with a null serial
            // join the fallbacks, because equals on the non-null current serial returns false for
            // null.
            currentCertificate.ifPresent(singleCertificate -> privateKeys.add(singleCertificate.getPrivateKey()));

            // fallback certificates later
            configuration.certificates.stream().filter(c -> !configuration.getCurrentCertificateSerial().equals(c.serial)).forEach(singleCertificate -> privateKeys.add(singleCertificate.getPrivateKey()));
            return privateKeys;

        } catch (IOException e) {
            LOGGER.error("Error while reading certificate configuration file", e);
            return List.of();
        }
    }

    /**
     * Returns true without any PIN check when no file exists at the path, and Path.of throws on a
     * null path. Otherwise any exception from KeyParser, whatever its cause, gives false with a
     * warning that holds only the message.
     */
    public boolean isPinValid(String certificatePin, String certificateYamlFilepath) {
        if (!Files.exists(Path.of(certificateYamlFilepath))) {
            return true;
        }

        final String currentPrivateKey = loadCurrentPrivateKeyFromCertificatesYml(certificateYamlFilepath);
        try {
            KeyParser.getPrivateKey(currentPrivateKey, certificatePin);
            return true;
        } catch (Exception ex) {
            LOGGER.warn("PIN does not match private key: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the key string of one entry with the current serial, or null when the path is null,
     * reading fails, the configuration is incomplete or nothing matches.
     */
    public String loadCurrentPrivateKeyFromCertificatesYml(String certificateYamlFilepath) {
        if (certificateYamlFilepath == null) {
            LOGGER.error("No configured certificate filepath. Cannot proceed without certificate.");
            return null;
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        mapper.findAndRegisterModules();
        try {
            CertificateConfiguration configuration = mapper.readValue(new File(certificateYamlFilepath), CertificateConfiguration.class);
            if (configuration == null || configuration.getCertificates() == null || configuration.getCurrentCertificateSerial() == null) {
                LOGGER.error("Invalid certificate configuration file. Cannot proceed without certificate.");
                return null;
            }

            // only the current certificate's private key
            Optional<SingleCertificate> currentCertificate = configuration.certificates.stream().filter(c -> configuration.getCurrentCertificateSerial().equals(c.serial)).findAny();
            return currentCertificate.map(SingleCertificate::getPrivateKey).orElse(null);

        } catch (IOException e) {
            LOGGER.error("Error while reading certificate configuration file", e);
            return null;
        }
    }

    /**
     * Appends ben, osciCertificates and certificates.yml with the platform separator, so /data
     * gives /data/ben/osciCertificates/certificates.yml on Unix. Returns null if the file yields
     * no entries, but a possibly empty list if entries exist and none unlock; unlocked keys keep
     * orderCertificates order.
     */
    public static List<PrivateKey> loadUnlockedPrivateKeysFromCertificatesYml(String certificateFilepath, String certificatePin) {
        List<PrivateKey> privateKeys = new ArrayList<>();
        final String certificateYamlFilepath = String.join(File.separator, certificateFilepath, "ben", "osciCertificates", "certificates.yml");
        CertificateConfiguration configuration = loadCertificateConfiguration(certificateYamlFilepath);
        if (configuration == null || configuration.getCertificates() == null || configuration.getCertificates().isEmpty()) {
            LOGGER.error("Cannot proceed without private key. Certificate file: {}", certificateYamlFilepath);
            return null;
        }

        List<SingleCertificate> certificates = orderCertificates(configuration);
        int unlockedCount = 0;
        int failedCount = 0;
        // Each entry is skipped, unlocked or counted as failed, and a failure does not stop the
        // loop; logs show 1-based positions such as 2/3.
        for (int index = 0; index < certificates.size(); index++) {
            SingleCertificate certificate = certificates.get(index);
            String privateKeyBase64 = certificate.getPrivateKey();
            String serial = certificate.getSerial();
            if (privateKeyBase64 == null || privateKeyBase64.isBlank()) {
                LOGGER.warn("Certificate entry {}/{} (serial={}) has no private key. Certificate file: {}",
                        index + 1,
                        certificates.size(),
                        serial,
                        certificateYamlFilepath);
                continue;
            }

            try {
                PrivateKey privateKey = KeyParser.getPrivateKey(privateKeyBase64, certificatePin);
                privateKeys.add(privateKey);
                unlockedCount++;
            } catch (Exception ex) {
                // Seven placeholders get eight arguments, so Log4j treats the trailing exception
                // as the throwable and logs its stack trace.
                LOGGER.warn("Failed to unlock certificate entry {}/{} (serial={}, current={}, encodedKeyLength={}) from {}. "
                        + "Likely causes: incorrect certificate PIN, or encrypted private-key data is corrupt/truncated or was created with an incompatible format. Cause: {}",
                        index + 1,
                        certificates.size(),
                        serial,
                        configuration.getCurrentCertificateSerial() != null && configuration.getCurrentCertificateSerial().equals(serial),
                        privateKeyBase64.length(),
                        certificateYamlFilepath,
                        describeUnlockFailure(ex),
                        ex);
                failedCount++;
            }
        }

        LOGGER.info("Unlocked {}/{} private keys from certificate file: {}", unlockedCount, certificates.size(), certificateYamlFilepath);
        if (failedCount > 0) {
            LOGGER.warn("Could not unlock {}/{} certificate entries from {}. "
                    + "A failure for the current certificate means the configured PIN is likely wrong; "
                    + "failures only for older certificates usually indicate stale or incompatible historical key data.",
                    failedCount,
                    certificates.size(),
                    certificateYamlFilepath);
        }
        return privateKeys;
    }

    /**
     * Same validation as the public loaders, but it logs the file path and returns the whole
     * configuration, or null.
     */
    private static CertificateConfiguration loadCertificateConfiguration(String certificateYamlFilepath) {
        if (certificateYamlFilepath == null) {
            LOGGER.error("No configured certificate filepath. Cannot proceed without certificate.");
            return null;
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.findAndRegisterModules();
        try {
            CertificateConfiguration configuration = mapper.readValue(new File(certificateYamlFilepath), CertificateConfiguration.class);
            if (configuration == null || configuration.getCertificates() == null || configuration.getCurrentCertificateSerial() == null) {
                LOGGER.error("Invalid certificate configuration file: {}", certificateYamlFilepath);
                return null;
            }
            return configuration;
        } catch (IOException ex) {
            LOGGER.error("Error while reading certificate configuration file: {}", certificateYamlFilepath, ex);
            return null;
        }
    }

    /**
     * Puts the first entry matching the current serial in front, then all others in file order;
     * later duplicates of the current serial are dropped. Example: current B over A, B, C, B
     * yields B, A, C.
     */
    private static List<SingleCertificate> orderCertificates(CertificateConfiguration configuration) {
        List<SingleCertificate> certificates = new ArrayList<>();
        Optional<SingleCertificate> currentCertificate = configuration.getCertificates().stream()
                .filter(certificate -> configuration.getCurrentCertificateSerial().equals(certificate.getSerial()))
                .findFirst();
        currentCertificate.ifPresent(certificates::add);
        if (currentCertificate.isEmpty()) {
            LOGGER.warn("Current certificate serial {} was not found in the certificate configuration.", configuration.getCurrentCertificateSerial());
        }
        configuration.getCertificates().stream()
                .filter(certificate -> !configuration.getCurrentCertificateSerial().equals(certificate.getSerial()))
                .forEach(certificates::add);
        return certificates;
    }

    /**
     * Searches the whole cause chain for a BadPaddingException; otherwise it describes only the
     * outer exception, e.g. an IllegalArgumentException with message bad gives
     * IllegalArgumentException: bad, and one without a message gives just the class name.
     */
    private static String describeUnlockFailure(Exception exception) {
        Throwable cause = exception;
        while (cause != null) {
            if (cause instanceof BadPaddingException) {
                return "cipher padding is invalid (usually a wrong PIN or corrupted encrypted data)";
            }
            cause = cause.getCause();
        }
        return exception.getClass().getSimpleName() + (exception.getMessage() == null ? "" : ": " + exception.getMessage());
    }
}
