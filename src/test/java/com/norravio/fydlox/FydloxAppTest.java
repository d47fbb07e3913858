/*
 * Two start-up tests that work on the real user home directory. The first wipes and rebuilds
 * ~/.fydlox and writes the port the app should use. It then starts the app with no mailbox, sees
 * the mailbox list open, hides it, and sends the show-dialog message through a FydloxClient to
 * bring it back. The second writes a configuration that loading rejects, and checks that loading
 * returns empty and that a .bak copy with the same text is left beside it.
 */
package com.norravio.fydlox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.common.configuration.ConfigurationService;
import com.norravio.fydlox.common.services.FydloxClient;
import com.norravio.fydlox.testsupport.Fx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FydloxAppTest {

    @Test
    void firstStartShowsMailboxListAndSecondStartMessageBringsItBack() throws Exception {
        Path fydloxDir = Path.of(System.getProperty("user.home"), ".fydlox");
        // The directory is deleted so that no mailbox configuration from an earlier run stops the
        // list from opening on its own.
        FileUtils.deleteDirectory(fydloxDir.toFile());
        Files.createDirectories(fydloxDir);
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed right away so the
        // app can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The assertion after start-up checks that the app took the port written to this file.
        Files.writeString(fydloxDir.resolve("UsedPort.txt"), String.valueOf(port));

        // A null stage is passed, so start must open its windows without one.
        Fx.run(() -> new FydloxApp().start(null));
        // no mailbox configured: the list opens by itself
        Fx.await("#mailboxList");
        assertEquals(port, FydloxApp.getListeningPort());
        // Hiding the window on the FX thread, followed by waiting up to 10 seconds for the node to
        // leave, ensures that the later await sees a newly shown list.
        Fx.run(() -> Fx.lookup("#mailboxList").orElseThrow().getScene().getWindow().hide());
        Fx.waitUntil(() -> Fx.lookup("#mailboxList").isEmpty(), Duration.ofSeconds(10));

        // what a second start sends to the running one
        FydloxClient client = new FydloxClient();
        // The client connects to the port the running instance reports, which is what a second
        // start would do, and the list must then reappear.
        client.startConnection("localhost", FydloxApp.getListeningPort());
        client.sendMessage(FydloxApp.SHOW_DIALOG_MESSAGE);
        client.stopConnection();
        Fx.await("#mailboxList");
    }

    @Test
    void anUnreadableConfigurationIsKeptAsACopy() throws Exception {
        Path configuration = Path.of(System.getProperty("user.home"), ".fydlox", "fydlox.yaml");
        Files.createDirectories(configuration.getParent());
        // The test expects this top-level list to be treated as unreadable.
        String stored = "- contractId: contract-bea-1\n  mailboxType: BEX\n";
        Files.writeString(configuration, stored);

        // An empty result is what the loader returns for the rejected file.
        assertTrue(new ConfigurationService().loadFydloxConfiguration().isEmpty());
        try (Stream<Path> files = Files.list(configuration.getParent())) {
            // The test passes if any .bak file holds exactly the stored text; readString is
            // wrapped unchecked because the lambda cannot throw IOException.
            assertTrue(files.filter(file -> file.getFileName().toString().endsWith(".bak")).anyMatch(copy -> {
                try {
                    return Files.readString(copy).equals(stored);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }));
        }
    }
}
