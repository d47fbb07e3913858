/*
 * RSA-decrypts data with a private key held on a card-backed keystore and retries when a PIN
 * problem occurs. decrypt loops through the same steps on each attempt: it looks up the key under
 * the crypto alias and turns off the keyboard on the card service. It then initialises the cipher
 * built once by getDecryptCipher and decrypts. PIN exceptions are either rethrown or shown in an
 * OK/Cancel dialog, depending on useLocalErrorDialogs. OK starts another attempt, and Cancel ends
 * the loop with a null result.
 */
package com.norravio.fydlox.bea.authentication;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.UsageRelated;
import de.bos_bremen.gov2.jca_provider.CipherPINInputCancelledException;
import de.bos_bremen.gov2.jca_provider.CipherRetryCounterExpiredException;
import de.bos_bremen.gov2.jca_provider.CipherWrongPINException;
import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;
import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.handler.RSAHandler;
import de.governikus.bea.beaToolkit.crypto.worker.CipherWorker;
import de.governikus.bea.beaToolkit.ui.ConfirmKey;
import de.governikus.bea.beaToolkit.ui.DialogFactory;
import de.governikus.bea.beaToolkit.ui.DialogResult;
import de.governikus.bea.beaToolkit.util.McardErrorCodeUtil;

import java.awt.Toolkit;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;

import javafx.scene.control.Alert;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomRSAHandlerSmartcard extends RSAHandler {

    private static final Logger LOG = LogManager.getLogger(CustomRSAHandlerSmartcard.class);
    /**
     * Created on the first getDecryptCipher call and reused afterwards; if creation failed it
     * stays null and the next call tries again.
     */
    private Cipher decryptCipher;
    /**
     * True unless the two-argument constructor turns it off. When false, PIN errors are thrown to
     * the caller instead of being shown in dialogs.
     */
    private boolean useLocalErrorDialogs = true;

    /**
     * Konstruktor; Objekt unter Berücksichtigung der Toolkit-Fehlerdialoge anlegen.
     *
     * @param cryptoInformation Menge von kryptographischen Infos, welche für die Entschlüsselung eines
     *        (R)SA-Schlüssels genutzt wird.
     */
    public CustomRSAHandlerSmartcard(final LocalCryptoInformation cryptoInformation) {
        super(cryptoInformation);
    }

    /**
     * Konstruktor; Objekt unter steuerbarer Berücksichtigung der Toolkit-Fehlerdialoge anlegen.
     *
     * @param cryptoInformation Menge von kryptographischen Infos, welche für die Entschlüsselung eines
     *        (R)SA-Schlüssels genutzt wird.
     * @param useLocalErrorDialogs Fehlerdialoge aktivieren
     */
    public CustomRSAHandlerSmartcard(final LocalCryptoInformation cryptoInformation,
                                     final boolean useLocalErrorDialogs) {
        this(cryptoInformation);

        this.useLocalErrorDialogs = useLocalErrorDialogs;
    }

    @Override
    public byte[] decrypt(final byte[] encoded) throws GeneralSecurityException {
        byte[] decryptedBytes = null;

        // Each pass repeats the whole sequence, key lookup included, so a retry after a dialog
        // asks the card again. The loop ends only on success, on Cancel or when an exception
        // leaves the method.
        for (boolean retry = true; retry;) {
            try {
                final CipherWorker cipherWorker = cryptoInformation.getCipherWorker();
                final KeyStore keyStore = cipherWorker.getKeyStore();
                // The key must be a card key, because it is cast to OCFPrivateKey right below to
                // reach its card service.
                final PrivateKey key = (PrivateKey) keyStore.getKey(
                        cryptoInformation.getCryptoAlias(), cipherWorker.getPassword());

                /* Tastatur für die nachfolgenden Karten-Aufforderungen unterdrücken */
                OCFPrivateKey ocfKey = (OCFPrivateKey) key;
                GovCS cardService = ocfKey.getCardService();
                cardService.setKeyboardAllowed(false);

                LOG.info("CardTerminalName: "+cardService.getCardTerminal().getName());

                final Cipher decryptCipher = getDecryptCipher();
                // The cipher is re-initialised with the freshly fetched key on every attempt,
                // because the cipher object itself is shared across calls.
                decryptCipher.init(Cipher.DECRYPT_MODE, key);

                decryptedBytes = decryptCipher.doFinal(encoded);
                // Ending the loop here is the only exit that returns decrypted bytes.
                retry = false;
            }
            catch (final CipherPINInputCancelledException ex) {
                // Only error code 0x6700 is treated like a wrong PIN; any other code counts as a
                // real cancellation and is rethrown unchanged.
                if (ex.getErrorCode() == 0x6700) {
                    if (!useLocalErrorDialogs) {
                        LOG.warn("wrong pin entered");
                        // Without dialogs, the cancellation is rethrown as a wrong-PIN exception
                        // that keeps the password name, error code, message and cause.
                        throw new CipherWrongPINException(ex.getPasswordName(),
                                ex.getErrorCode(), ex.getMessage(), ex);
                    }
                    else {
                        // Title and message come from the warning key that McardErrorCodeUtil maps
                        // from the error code.
                        final DialogResult dlgResult = DialogFactory.getInstance()
                                .popConfirmationAlertOkCancel(McardErrorCodeUtil.getWarningKey(ex.getErrorCode()).getTitle(),
                                        McardErrorCodeUtil.getWarningKey(ex.getErrorCode()).getMessage(),
                                        Alert.AlertType.ERROR);

                        // Cancel ends the loop with null; any other answer leaves retry true, so
                        // the card is asked again.
                        if (dlgResult.getReason() == DialogResult.Reason.CMD_CANCEL) {
                            retry = false;
                            decryptedBytes = null;
                        }
                    }
                }
                else {
                    LOG.warn("pin input cancelled");
                    throw ex;
                }
            }
            catch (final CipherWrongPINException ex) {
                final DialogResult dlgResult;

                LOG.error("wrong pin");

                if (!useLocalErrorDialogs) {
                    LOG.warn("wrong pin entered");
                    throw ex;
                }
                else {
                    // The beep comes before the wrong-PIN dialog, which asks whether to try again.
                    Toolkit.getDefaultToolkit().beep();
                    dlgResult = DialogFactory.getInstance().popConfirmationAlertOkCancel(
                            ConfirmKey.RSAHANDLER_ALERT_WRONG_PING_MSG, Alert.AlertType.ERROR);

                    if (dlgResult.getReason() == DialogResult.Reason.CMD_CANCEL) {
                        retry = false;
                        decryptedBytes = null;
                    }
                }
            }
            catch (final CipherRetryCounterExpiredException ex) {
                // An expired retry counter is always rethrown, with or without dialogs, because
                // retrying cannot succeed.
                LOG.error("pin expired");
                throw ex;
            }
            catch (final GeneralSecurityException ex) {
                // Every other security error ends the loop immediately and reaches the caller
                // unchanged.
                throw ex;
            }
        }

        // Null here means the user cancelled a PIN dialog.
        return decryptedBytes;
    }

    /**
     * Ermitteln des {@link Cipher}-Objektes, welches für die Entschlüsselung genutzt wird.
     * <p>
     * Ist als asymmetrischer Session-Key-Algorithmus "RSA/ECB/OAEPPadding" konfiguriert,
     * wird, sofern vorhanden, ein OAEP-Algorithmus des Schlüssels verwendet.
     *
     * @return Cipher-Objekt, welches Daten entschlüsseln kann
     */
    protected Cipher getDecryptCipher() {

        if (decryptCipher == null) {
            try {
                // The key is read with a null password, so this works only with a keystore that
                // hands out the card key without one.
                final PrivateKey key = (PrivateKey) cryptoInformation.getCipherWorker().getKeyStore()
                        .getKey(cryptoInformation.getCryptoAlias(), null);

                // By default the key's own algorithm name is used. It is replaced only if an OAEP
                // variant is found below.
                String cipherAlgorithm = key.getAlgorithm();

                String sessionKeyAlgorithm = BeaToolkitContext.getInstance().getAsymmetricSessionKeyAlgorithmJCEJCA();

                // Exact string comparison: only this configured value triggers the search. With
                // any other value, the key's own algorithm is kept.
                if(sessionKeyAlgorithm.equals("RSA/ECB/OAEPPadding")) {
                    //get all available cipher algorithms of the key
                    Iterator<Algorithm<OCFPrivateKey, ?>> it = ((OCFPrivateKey) key).getAlgorithms(UsageRelated.Usage.CIPHER).iterator();
                    while (it.hasNext()) {
                        Algorithm<OCFPrivateKey, ?> algorithm = it.next();
                        //try to find OAEP algorithm
                        if (algorithm.getAlgorithmName().contains("OAEP")) {
                            cipherAlgorithm = algorithm.getAlgorithmName();
                            // The first algorithm whose name contains OAEP wins, so the order of
                            // the key's algorithm list decides among several matches.
                            break;
                        }
                    }
                }

                LOG.info("algo: " + cipherAlgorithm);
                // The cipher is requested from the OCF provider, so that provider must be
                // registered when this runs.
                decryptCipher = Cipher.getInstance(cipherAlgorithm, "OCF");

            } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableKeyException | KeyStoreException | NoSuchProviderException e) {
                // Failures are only logged. The field stays null and this method returns null.
                LOG.error("", e);
            }
        }

        return decryptCipher;
    }
}
