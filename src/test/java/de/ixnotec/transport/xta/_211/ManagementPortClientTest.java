package de.ixnotec.transport.xta._211;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;
import standin.ben.XtaServer;

/** The command-line client of the plain management port, run as its own program against the in-process XTA stand-in. */
class ManagementPortClientTest {

    @TempDir
    Path data;

    @Test
    void printsTheResultOrDeclaredFaultOfEveryOperationAndEndsNormally() throws Exception {
        FileUtils.copyDirectory(new File("stubs/data/ben"), data.resolve("ben").toFile());
        int port = StandIns.port(StandIns.settings(), "ben.server.url");
        try (XtaServer server = XtaServer.start(data, port)) {
            // The client runs on the test JVM's own java binary and classpath, with stderr merged
            // so that one stream holds all output.
            Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), ManagementPortType_ManagementPort_Client.class.getName(),
                    "http://127.0.0.1:" + port + "/xta/ManagementPort?wsdl").redirectErrorStream(true).start();
            // Reading to the end blocks until the client closes its output, before the 60-second
            // waitFor below.
            String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue(), output);
            List<String> lines = output.lines()
                    .filter(line -> line.startsWith("Invoking") || line.startsWith("Expected exception") || line.contains(".result="))
                    .map(line -> line.replaceFirst("@\\p{XDigit}+$", "@")).toList();
            // checkAccountActive produces no result line here, so the lookupService invocation
            // follows it directly.
            assertEquals(List.of("Invoking createMessageId...", "createMessageId.result=org.apache.cxf.ws.addressing.AttributedURIType@",
                    "Invoking checkAccountActive...",
                    "Invoking lookupService...", "Expected exception: ParameterIsNotValidException has occurred.",
                    "Invoking cancelMessage...", "Expected exception: ParameterIsNotValidException has occurred.",
                    "Invoking getTransportReport...", "Expected exception: InvalidMessageIDException has occurred."), lines, output);
        }
    }
}
