/* Stand-in for the beA SDK's DialogFactory: the toolkit's JavaFX dialogs (token selection, alerts). */
package de.governikus.bea.beaToolkit.ui;

import de.governikus.bea.beaToolkit.certificateCache.CalledFromActionEnum;
import de.governikus.bea.beaToolkit.crypto.LocalCryptoInformation;
import de.governikus.bea.beaToolkit.crypto.worker.SoftTokenWorker;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import standin.card.SmartCard;

public final class DialogFactory {

    private static final DialogFactory INSTANCE = new DialogFactory();

    private DialogFactory() {
    }

    public static DialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Lets the user choose the smart card or a software token file and enter its PIN; OK stays
     * refused while the token does not open. On CMD_OK the result is a LocalCryptoInformation.
     * Callable from any thread; the dialog runs on the JavaFX thread.
     */
    public DialogResult showCryptoSelectionDialog(CalledFromActionEnum action, String sessionId, boolean option1,
            boolean option2) {
        return onFxThread(() -> {
            ToggleGroup choice = new ToggleGroup();
            RadioButton card = new RadioButton("Chipkarte im Kartenleser");
            RadioButton file = new RadioButton("Softwaretoken (Datei)");
            card.setId("tokenCard");
            file.setId("tokenFile");
            card.setToggleGroup(choice);
            file.setToggleGroup(choice);
            card.setSelected(true);
            TextField path = new TextField();
            path.setId("tokenPath");
            path.disableProperty().bind(card.selectedProperty());
            Button browse = new Button("Durchsuchen…");
            browse.disableProperty().bind(card.selectedProperty());
            browse.setOnAction(e -> {
                File chosen = new FileChooser().showOpenDialog(browse.getScene().getWindow());
                if (chosen != null) {
                    path.setText(chosen.getPath());
                }
            });
            PasswordField pin = new PasswordField();
            pin.setId("tokenPin");
            Label error = new Label();
            error.setId("tokenError");
            error.setStyle("-fx-text-fill: #c00000;");

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Sicherheitstoken wählen");
            dialog.getDialogPane().setContent(new VBox(8, card, file, new HBox(6, path, browse), new Label("PIN"), pin, error));
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            LocalCryptoInformation[] chosen = new LocalCryptoInformation[1];
            dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
                try {
                    chosen[0] = open(card.isSelected() ? null : new File(path.getText()), pin.getText().toCharArray());
                } catch (Exception ex) {
                    error.setText("Token nicht lesbar oder PIN falsch");
                    e.consume();
                }
            });
            boolean ok = dialog.showAndWait().filter(ButtonType.OK::equals).isPresent();
            return new DialogResult(ok ? DialogResult.Reason.CMD_OK : DialogResult.Reason.CMD_CANCEL, ok ? chosen[0] : null);
        });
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

    /** Opens the card (tokenFile null) or the software token with the PIN; the last key entry is the token's key. */
    private static LocalCryptoInformation open(File tokenFile, char[] pin) throws Exception {
        KeyStore store;
        if (tokenFile == null) {
            store = SmartCard.open(pin);
        } else {
            store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(tokenFile)) {
                store.load(in, pin);
            }
        }
        String alias = null;
        for (String entry : Collections.list(store.aliases())) {
            alias = store.isKeyEntry(entry) ? entry : alias;
        }
        if (alias == null) {
            throw new IllegalStateException("no key on the token");
        }
        // the worker only holds the opened key store, the card's or the file's
        SoftTokenWorker worker = new SoftTokenWorker();
        worker.setKeyStore(store);
        worker.setPassword(pin);
        LocalCryptoInformation information = new LocalCryptoInformation();
        information.setCipherWorker(worker);
        information.setSmartcard(tokenFile == null);
        information.setSignAlias(alias);
        information.setCryptoAlias(alias);
        return information;
    }

    private static <T> T onFxThread(Supplier<T> action) {
        if (Platform.isFxApplicationThread()) {
            return action.get();
        }
        FutureTask<T> task = new FutureTask<>(action::get);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
