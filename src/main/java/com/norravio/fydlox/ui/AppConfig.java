/*
 * Loads application.properties from the classpath once and keeps its values in fields that callers
 * read through getters, shared by every caller via one lazily created instance, alongside a
 * resource bundle for the default locale. The static encrypt and decrypt helpers both go through
 * handleAes, which derives an AES-256 key from the given secret with PBKDF2 on every call and
 * returns a CBC cipher ready for the requested mode. They convert between UTF-8 text and Base64
 * ciphertext, and return null on any failure.
 */
package com.norravio.fydlox.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application configuration utility.
 * Centralizes configuration loading from properties file with built-in defaults.
 */
public class AppConfig {

    private static final Logger LOGGER = LogManager.getLogger(AppConfig.class);

    /**
     * Resolved once for the locale that is default at construction, so a later change of default
     * locale does not affect this bundle.
     */
    private final ResourceBundle bundle;
    private final String beaServerUrl;
    /**
     * These three key fields are neither private nor final, so code in the same package can read
     * or replace them directly.
     */
    String appKey;
    String beaKey;
    String apiKey;
    private final int intervalMinutes;
    private final boolean defaultStartTimeToday;
    private final String idpUrl;
    private final String umUrl;
    private final String benServerUrl;
    private final String benVasUrl;
    private final String contractFromReferenceUrl;
    private final String requestEmailUrl;
    private final String safeIdSetterUrl;
    private final String contractValidityCheckerUrl;
    private final String projectVersion;
    private final String beaEncryptedKey;
    private final String benEncryptedKey;
    /**
     * Not read from properties; it stays null until setDecryptionKey is called.
     */
    private String decryptionKey;
    private String messageFormat;
    private final String sendLogFileUrl;
    private final String newBenExportCheckUrl;
    private final String confidentialKeyStoreUrl;
    /**
     * Salt for the PBKDF2 derivation in handleAes; changing it changes every derived key, so text
     * encrypted before the change no longer decrypts.
     */
    private final static String SALT = "SALT_PLACEHOLDER";

    /**
     * Built on the first getInstance call and reused after that.
     */
    private static AppConfig instance;

    private AppConfig() {
        String bundleName = "i18n.FydloxResourceBundle";
        // ResourceBundle.getBundle throws MissingResourceException if no bundle of this name
        // exists, which aborts construction.
        this.bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        // The properties must be loaded before any field below is assigned, since every assignment
        // reads from them.
        Properties properties = loadProperties();

        // Keys read without a default come back null when absent from the file.
        this.beaServerUrl = properties.getProperty("bea.server.url");
        this.appKey = properties.getProperty("api.key.name");
        this.beaKey = properties.getProperty("bea.key.name");
        this.apiKey = properties.getProperty("api.key");
        // A missing key gives 150, but a present non-numeric value throws NumberFormatException
        // out of the constructor.
        this.intervalMinutes = Integer.parseInt(properties.getProperty("interval.minutes", "150"));
        // A missing key gives true; any present value other than "true", in any letter case, gives
        // false.
        this.defaultStartTimeToday = Boolean.parseBoolean(properties.getProperty("default.start.time.today", "true"));
        this.contractFromReferenceUrl = properties.getProperty("contract.from.reference.url");
        this.requestEmailUrl = properties.getProperty("request.email.url");
        this.safeIdSetterUrl = properties.getProperty("set.safe.id.url");
        this.contractValidityCheckerUrl = properties.getProperty("check.contract.validity.url");
        this.benServerUrl = properties.getProperty("ben.server.url");
        this.benVasUrl = properties.getProperty("ben.vas.url");
        this.umUrl = properties.getProperty("ben.um.url");
        this.idpUrl = properties.getProperty("ben.idp.url");
        this.projectVersion = properties.getProperty("project.version");
        this.beaEncryptedKey = properties.getProperty("enc.bea.key");
        this.benEncryptedKey = properties.getProperty("enc.ben.key");
        this.messageFormat = properties.getProperty("message.folder.format");
        this.sendLogFileUrl = properties.getProperty("send.log.file");
        this.newBenExportCheckUrl = properties.getProperty("new.ben.export.check");
        this.confidentialKeyStoreUrl = properties.getProperty("confidential.key.store.url");
    }

    /**
     * The first call runs the constructor, which loads the file; later calls return the cached
     * object without reloading.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }


    /**
     * Load properties from application.properties file.
     * Throws a RuntimeException if the file cannot be read.
     *
     * @return Loaded properties
     */
    private Properties loadProperties() {
        Properties properties = new Properties();
        // A missing resource gives a null stream, which Properties.load rejects with
        // NullPointerException, so that case does not reach this catch.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("application.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            LOGGER.error("error occurred while reading properties file. ", e);
            // Wrapped as unchecked so the failure propagates out of the constructor and
            // getInstance.
            throw new RuntimeException(e);
        }
        return properties;
    }

    /**
     * Encrypt string to base64 string.
     *
     * @param strToEncrypt The string to encrypt
     * @return The encrypted string
     */
    public static String encrypt(String strToEncrypt, String secretKey) {
        try {
            Cipher cipher = handleAes(Cipher.ENCRYPT_MODE, secretKey);
            // Example: "hello" is 5 UTF-8 bytes, padded to one 16-byte block, and 16 bytes encode
            // to 24 Base64 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, such as a null input or secret, makes the method return null, so
            // callers must check for null.
            System.out.println("Error while encrypting: " + e.toString());
        }
        return null;
    }

    /**
     * Decrypt base64 string.
     *
     * @param strToDecrypt The encrypted string to decrypt
     * @return The decrypted string
     */
    public static String decrypt(String strToDecrypt, String secretKey) {
        try {
            Cipher cipher = handleAes(Cipher.DECRYPT_MODE, secretKey);
            // Malformed Base64 throws IllegalArgumentException, and a wrong secret usually fails
            // the padding check; both are caught and give null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("Error while decrypting: " + e.toString());
        }
        return null;
    }

    /**
     * The key is derived again on every call with 65536 PBKDF2 iterations, so each encrypt or
     * decrypt pays that cost.
     */
    private static javax.crypto.Cipher handleAes(int encryptMode, String secretKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Both modes use this same 16-byte IV, which is what lets decrypt reverse the output of
        // encrypt.
        byte[] iv = {0x59, 0x3C, 0x19, 0x63, 0x70, 0x2E, 0x01, 0x2C, 0x31, 0x74, 0x7A, 0x28, 0x05, 0x5F, 0x22, 0x30};
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // A 256-bit derived key gives 32 bytes, so SecretKeySpec yields an AES-256 key; a null
        // secret throws here, which the callers catch.
        KeySpec spec = new javax.crypto.spec.PBEKeySpec(secretKey.toCharArray(), SALT.getBytes(StandardCharsets.UTF_8), 65536, 256);
        SecretKey tmp = factory.generateSecret(spec);
        SecretKeySpec secretKeySpec = new SecretKeySpec(tmp.getEncoded(), "AES");

        // PKCS5 padding always adds 1 to 16 bytes, so a 16-byte input encrypts to 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(encryptMode, secretKeySpec, ivspec);
        return cipher;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getBeaServerUrl() {
        return beaServerUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBeaKey() {
        return beaKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public boolean isDefaultStartTimeToday() {
        return defaultStartTimeToday;
    }

    public String getIdpUrl() {
        return idpUrl;
    }

    public String getUmUrl() {
        return umUrl;
    }

    public String getBenServerUrl() {
        return benServerUrl;
    }

    public String getBenVasUrl() {
        return benVasUrl;
    }


    public String getContractFromReferenceUrl() {
        return contractFromReferenceUrl;
    }


    public String getRequestEmailUrl() {
        return requestEmailUrl;
    }

    public String getSafeIdSetterUrl() {
        return safeIdSetterUrl;
    }

    public String getContractValidityCheckerUrl() {
        return contractValidityCheckerUrl;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getBeaEncryptedKey() {
        return beaEncryptedKey;
    }

    public String getBenEncryptedKey() {
        return benEncryptedKey;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }

    /**
     * Changes the shared instance, so every holder of getInstance sees the new key.
     */
    public void setDecryptionKey(String decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    /**
     * Replaces the value loaded from message.folder.format for all users of the shared instance.
     */
    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public String getSendLogFileUrl() {
        return sendLogFileUrl;
    }

    public String getNewBenExportCheckUrl() {
        return newBenExportCheckUrl;
    }

    public String getConfidentialKeyStoreUrl() {
        return confidentialKeyStoreUrl;
    }
}
