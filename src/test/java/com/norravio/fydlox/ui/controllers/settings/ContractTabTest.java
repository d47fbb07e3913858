/*
 * Opens the settings of a beA mailbox against a local contract server and fires, in turn, the
 * first three contract-tab hyperlinks that have an action. Each link must add exactly one e-mail
 * request on the server and show the success text. The requests must arrive with the reasons EDIT,
 * VIEW and TERMINATE, all for contract-bea-1.
 */
package com.norravio.fydlox.ui.controllers.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.testsupport.Fx;
import com.norravio.fydlox.ui.dialogs.BaseDialog;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.contract.ContractServer;

/** The settings' contract tab sends its three e-mail requests to the contract server. */
class ContractTabTest {

    @Test
    void emailRequestsReachTheContractServerAndShowTheirOutcome() throws Exception {
        var settings = StandIns.settings();
        // try-with-resources closes the server even when an assertion fails.
        try (ContractServer server = ContractServer.start(Path.of("stubs/data"), StandIns.port(settings, "check.contract.validity.url"), settings)) {
            // The contract_id that is checked on every request comes from contractId here.
            MailboxConfiguration mailbox = MailboxConfiguration.builder().mailboxType(MailboxType.BEA)
                    .contractId("contract-bea-1").licenseCode("BEA01-AB12C").firstName("Anna").surname("Meier")
                    .saveFilePath("archive").saveZipFilePath("zip").saveUnzipped(true).saveZipped(true).build();
            Fx.run(() -> {
                Stage stage = BaseDialog.createUndecoratedStage();
                stage.setScene(new Scene(new Pane()));
                new SettingsDialogs().navigateToSettings(stage, mailbox);
                stage.show();
            });
            TabPane tabs = Fx.await("#tabPane");
            // Index 1 selects the second tab, which holds the contract links.
            Fx.run(() -> tabs.getSelectionModel().select(1));
            // Only links with an action count, and their order in the scene graph gives the order
            // of the reasons checked below.
            List<Hyperlink> links = Fx.call(() -> Fx.stages().stream()
                    .flatMap(stage -> stage.getScene().getRoot().lookupAll(".hyperlink").stream())
                    .map(Hyperlink.class::cast).filter(link -> link.getOnAction() != null).toList());

            for (int i = 0; i < 3; i++) {
                Hyperlink link = links.get(i);
                // After link i the server must hold i + 1 requests, so after the third link it
                // holds 3.
                int sent = i + 1;
                // the "sending e-mail" dialog waits in showAndWait, so the link is fired without waiting
                Platform.runLater(link::fire);
                // Both the server count and the visible success text must hold in the same check.
                Fx.waitUntil(() -> server.emailRequests().size() == sent
                        && Fx.<Text>lookup("#sentSuccess").map(Text::isVisible).orElse(false), Duration.ofSeconds(20));
                // OK closes the notice so that the next link's dialog is the one the lookups find.
                Fx.run(() -> Fx.<Button>lookup("#okButton").orElseThrow().fire());
            }
            assertEquals(List.of("EDIT", "VIEW", "TERMINATE"),
                    server.emailRequests().stream().map(request -> request.getString("reason")).toList());
            for (JSONObject request : server.emailRequests()) {
                assertEquals("contract-bea-1", request.getString("contract_id"));
            }
        }
    }
}
