/* Stand-in for the beA SDK's DialogFactory: the toolkit's JavaFX dialogs (token selection, alerts). */
package de.governikus.bea.beaToolkit.ui;

import de.governikus.bea.beaToolkit.certificateCache.CalledFromActionEnum;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public final class DialogFactory {

    private static final DialogFactory INSTANCE = new DialogFactory();

    private DialogFactory() {
    }

    public static DialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Lets the user choose a smart card or software token; on CMD_OK the result is a
     * LocalCryptoInformation. The callers pass (LOGIN_USER, a session id or key text, true, false).
     */
    public DialogResult showCryptoSelectionDialog(CalledFromActionEnum action, String sessionId, boolean option1,
            boolean option2) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Shows an alert on the JavaFX thread without waiting for it. */
    public void popAlert(String title, String message, Alert.AlertType type) {
        Platform.runLater(() -> {
            Alert alert = new Alert(type, message);
            alert.setTitle(title);
            alert.show();
        });
    }

    public DialogResult popConfirmationAlertOkCancel(String title, String message, Alert.AlertType type) {
        throw new UnsupportedOperationException("not yet");
    }

    public DialogResult popConfirmationAlertOkCancel(ConfirmKey key, Alert.AlertType type) {
        throw new UnsupportedOperationException("not yet");
    }
}
