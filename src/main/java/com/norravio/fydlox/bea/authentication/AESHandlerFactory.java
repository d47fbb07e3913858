/*
 * Turns the encrypted session key from a login response into an AESHandler by first getting RSA
 * key material and then RSA-decrypting the key bytes. Each constructor calls one of the two
 * getAesHandlerFromSessionKey overloads. Each overload packs the session key, a keystore file and
 * a password into a DecryptSessionPayload and passes it to decryptSessionKey. That method takes
 * key material in a fixed order: crypto information reused from earlier card details, then a
 * PKCS12 file that exists on disk, then a crypto selection dialog. Constructor failures are
 * caught, shown as an error alert and counted in errorCount, so callers check getAESHandler for
 * null or read getErrorCount afterwards.
 */
package com.norravio.fydlox.bea.authentication;

import de.brak.bea.application.dto.soap.dto.SessionKeySoapDTO;
import de.brak.bea.application.dto.soap.types.LoginUserResponse;
import de.governikus.bea.beaToolkit.certificateCache.CalledFromActionEnum;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;
import de.governikus.bea.beaToolkit.crypto.handler.RSAHandler;
import de.governikus.bea.beaToolkit.crypto.handler.smartcard.RSAHandlerSmartcard;
import de.governikus.bea.beaToolkit.crypto.handler.softkey.RSAHandlerP12;
import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;
import de.governikus.bea.beaToolkit.crypto.worker.SoftTokenWorker;
import de.governikus.bea.beaToolkit.ui.DialogFactory;
import de.governikus.bea.beaToolkit.ui.DialogResult;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitErrorCode;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.payload.DecryptSessionPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AESHandlerFactory {
    private static final Logger LOG = LogManager.getLogger(AESHandlerFactory.class);
    /**
     * Stays null when construction fails, and also when the payload carries no session key.
     */
    private AESHandler aesHandler = null;
    /**
     * Set only by the Login constructor. The card-details overload of getAesHandlerFromSessionKey
     * reads the certificate and password from it, so that overload needs an instance built from a
     * Login.
     */
    private Login login;
    /**
     * Counted per instance: it starts at 0, is reset to 0 on success and goes up by one for each
     * failed decryption in a constructor.
     */
    private int errorCount = 0;

    public AESHandlerFactory(Login login){
        try {
            this.login = login;
            // Card details from an earlier login take priority in decryptSessionKey, so their
            // crypto information is used before any keystore file or dialog.
            CardDetailsDto cardDetailsToReuse = login.getCardDetailsToReuse();
            aesHandler = getAesHandlerFromSessionKey(login.getLoginUserResponse().getSessionKey(), cardDetailsToReuse);
            errorCount = 0;
        } catch (GeneralSecurityException | IllegalStateException | KSWToolkitException ex) {
            DialogFactory.getInstance().popAlert("Fehler", "Falscher Schl\u00fcssel ausgew\u00e4hlt", Alert.AlertType.ERROR);
            ++errorCount;
        }
        // A second alert is shown only when more than two failures have been counted on this
        // instance.
        if(errorCount > 2){
            DialogFactory.getInstance().popAlert("Fehler", "Zu viele Fehlversuche", Alert.AlertType.ERROR);
        }
    }

    /**
     * Builds the handler from an explicit keystore file and password; login stays null on this
     * path.
     */
    public AESHandlerFactory(LoginUserResponse loginUserResponse, File certificate, char[] password){
        try {
            aesHandler = getAesHandlerFromSessionKey(loginUserResponse.getSessionKey(), certificate, password);
            errorCount = 0;
        } catch (GeneralSecurityException | IllegalStateException | KSWToolkitException ex) {
            DialogFactory.getInstance().popAlert("Fehler", "Falscher Schl\u00fcssel ausgew\u00e4hlt", Alert.AlertType.ERROR);
            ++errorCount;
        }
        if(errorCount > 2){
            DialogFactory.getInstance().popAlert("Fehler", "Zu viele Fehlversuche", Alert.AlertType.ERROR);
        }
    }

    public AESHandler getAESHandler(){
        return aesHandler;
    }

    /**
     * Entschlüsselt die Session-Keys mittels des übergebenen Zertifikats und Passworts.
     *
     * @param encryptedSessionKey verschlüsselter Session Key
     * @return AESHandler als Krypto-Handler zur Verschlüsselung / Entschlüsselung von
     * Binärdaten mithilfe des Session-Keys
     */
    public AESHandler getAesHandlerFromSessionKey(SessionKeySoapDTO encryptedSessionKey, File certificate, char[] password)
            throws GeneralSecurityException, KSWToolkitException {
        DecryptSessionPayload payload = new DecryptSessionPayload();
        payload.setSessionKey(encryptedSessionKey);
        payload.setKeyStoreFile(certificate);
        payload.setPasswd(password);
        // With null card details, decryptSessionKey uses the file if it exists and falls back to
        // the selection dialog otherwise.
        return decryptSessionKey(payload, null);
    }

    /**
     * Entschlüsselt die Session-Keys mittels der im Login gespeicherten kryptographischen Zertifikate.
     *
     * @param encryptedSessionKey verschlüsselter Session Key
     * @return AESHandler als Krypto-Handler zur Verschlüsselung / Entschlüsselung von
     * Binärdaten mithilfe des Session-Keys
     */
    public AESHandler getAesHandlerFromSessionKey(SessionKeySoapDTO encryptedSessionKey, CardDetailsDto cardDetailsToReuse)
            throws GeneralSecurityException, KSWToolkitException {
        DecryptSessionPayload payload = new DecryptSessionPayload();
        payload.setSessionKey(encryptedSessionKey);
        // Certificate and password come from the stored login, while the reused card details, if
        // present, override both in decryptSessionKey.
        payload.setKeyStoreFile(login.getCertificate());
        payload.setPasswd(login.getPassword());
        return decryptSessionKey(payload, cardDetailsToReuse);
    }

    /**
     * Entschlüsselt die Session-Keys mittels der im {@link DecryptSessionPayload} gespeicherten kryptographischen Zertifikate.
     *
     * @param payload Nutzdaten mit Session-Keys und Zertifikatsinformationen
     * @return AESHandler als Krypto-Handler zur Verschlüsselung / Entschlüsselung von
     *         Binärdaten mithilfe des Session-Keys
     */
    private AESHandler decryptSessionKey(DecryptSessionPayload payload, CardDetailsDto cardDetailsToReuse)
            throws KSWToolkitException {
        // Stays null if the dialog result holds no crypto information, which leads to the
        // DECRYPTION_EXCEPTION at the end.
        LocalCryptoInformation cryptoInformation = null;

        // Reuse needs both the details object and its crypto information to be non-null; otherwise
        // the keystore file is tried next.
        if (cardDetailsToReuse != null && cardDetailsToReuse.getCryptoInformation() != null) {
            cryptoInformation = cardDetailsToReuse.getCryptoInformation();
        }
        else if (payload.getKeyStoreFile() != null && payload.getKeyStoreFile().exists()) {
            try {
                cryptoInformation = new LocalCryptoInformation();

                final CipherWorker worker = new SoftTokenWorker();

                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream inputStream = new FileInputStream(payload.getKeyStoreFile())) {
                    // KeyStore.load throws IOException when the password is wrong, so a bad
                    // password surfaces as IO_EXCEPTION from the catch below.
                    keyStore.load(inputStream, payload.getPasswd());
                }

                worker.setKeyStore(keyStore);
                worker.setPassword(payload.getPasswd());

                String alias = null;

                // Keeps the last key entry the enumeration returns. For example, with aliases a
                // (certificate only), b (key) and c (key), the alias becomes c.
                for (Enumeration<String> aliases = keyStore.aliases();
                     aliases.hasMoreElements();) {

                    final String entryAlias = aliases.nextElement();

                    if (keyStore.isKeyEntry(entryAlias)) {
                        alias = entryAlias;
                    }
                }

                LOG.info("alias: "+alias);

                // A keystore with only certificate entries has no usable private key, so it is
                // rejected as an invalid token keystore.
                if (alias == null) {
                    throw new KSWToolkitException(KSWToolkitErrorCode.USER_TOKEN_INVALID_KEYSTORE);
                }

                cryptoInformation.setCipherWorker(worker);
                // Marking it as not a smartcard makes the code below choose RSAHandlerP12; the
                // same alias serves for decryption and signing.
                cryptoInformation.setSmartcard(false);
                cryptoInformation.setCryptoAlias(alias);
                cryptoInformation.setSignAlias(alias);
            }
            catch (final NoSuchAlgorithmException | CertificateException
                    | IOException | KeyStoreException e) {
                LOG.error(KSWToolkitErrorCode.IO_EXCEPTION.getErrorMessage(), e);
                throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
            }
        }
        else {
            try {
                // A missing session key gives an empty byte array, so the dialog receives an empty
                // string instead of failing.
                final byte[] bytes = (payload.getSessionKey() != null) ? payload.getSessionKey().getSessionKey()
                        : new byte[0];

                final DialogResult result = DialogFactory.getInstance().showCryptoSelectionDialog(
                        CalledFromActionEnum.LOGIN_USER,
                        new String(bytes, StandardCharsets.UTF_8),
                        true,
                        false);

                // Any reason other than OK aborts: cancel becomes CANCELLED_BY_USER, and every
                // other reason becomes IO_EXCEPTION.
                if (result.getReason() != DialogResult.Reason.CMD_OK) {
                    if (result.getReason() == DialogResult.Reason.CMD_CANCEL) {
                        LOG.error(KSWToolkitErrorCode.CANCELLED_BY_USER.getErrorMessage());
                        throw new KSWToolkitException(KSWToolkitErrorCode.CANCELLED_BY_USER);
                    } else {
                        LOG.error(KSWToolkitErrorCode.IO_EXCEPTION.getErrorMessage());
                        throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
                    }
                }
                // The dialog result object is cast to crypto information, so the dialog must
                // return a LocalCryptoInformation on OK.
                cryptoInformation = (LocalCryptoInformation) result.getResult();
            } catch (final SecurityException e) {
                LOG.error(KSWToolkitErrorCode.IO_EXCEPTION.getErrorMessage(), e);
                throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
            }
        }

        if (cryptoInformation != null) {
            RSAHandler rsaHandler;

            // The smartcard flag alone decides between the card handler and the PKCS12 handler.
            if (cryptoInformation.isSmartcard()) {
                rsaHandler = new RSAHandlerSmartcard(cryptoInformation);
            }
            else {
                rsaHandler = new RSAHandlerP12(cryptoInformation);
            }

            try {
                // A payload without a session key yields a null handler without any exception, so
                // the constructor leaves errorCount at 0 and aesHandler null.
                return (payload.getSessionKey() != null) ? new AESHandler(
                        rsaHandler.decrypt(payload.getSessionKey().getSessionKey())) : null;
            } catch (final GeneralSecurityException e) {
                LOG.error(KSWToolkitErrorCode.DECRYPTION_EXCEPTION.getErrorMessage(), e);
                throw new KSWToolkitException(KSWToolkitErrorCode.DECRYPTION_EXCEPTION);
            }
        }

        // Reached only when no crypto information was obtained from any of the three sources.
        LOG.error(KSWToolkitErrorCode.DECRYPTION_EXCEPTION.getErrorMessage());
        throw new KSWToolkitException(KSWToolkitErrorCode.DECRYPTION_EXCEPTION);
    }

    public int getErrorCount(){
        return errorCount;
    }
}
