package com.norravio.fydlox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norravio.fydlox.common.services.FydloxClient;
import com.norravio.fydlox.testsupport.Fx;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FydloxAppTest {

    @Test
    void firstStartShowsMailboxListAndSecondStartMessageBringsItBack() throws Exception {
        Path fydloxDir = Path.of(System.getProperty("user.home"), ".fydlox");
        FileUtils.deleteDirectory(fydloxDir.toFile());
        Files.createDirectories(fydloxDir);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(fydloxDir.resolve("UsedPort.txt"), String.valueOf(port));

        Fx.run(() -> new FydloxApp().start(null));
        // no mailbox configured: the list opens by itself
        Fx.await("#mailboxList");
        assertEquals(port, FydloxApp.getListeningPort());
        Fx.run(() -> Fx.lookup("#mailboxList").orElseThrow().getScene().getWindow().hide());
        Fx.waitUntil(() -> Fx.lookup("#mailboxList").isEmpty(), Duration.ofSeconds(10));

        // what a second start sends to the running one
        FydloxClient client = new FydloxClient();
        client.startConnection("localhost", FydloxApp.getListeningPort());
        client.sendMessage(FydloxApp.SHOW_DIALOG_MESSAGE);
        client.stopConnection();
        Fx.await("#mailboxList");
    }
}
