package com.norravio.fydlox.bea;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.ConfidentialMessageArchivingOption;
import com.norravio.fydlox.common.constants.MailboxType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import standin.StandIns;
import standin.bea.BeaServer;
import standin.contract.ContractServer;

/**
 * The contract stand-in (contract-bea-1 marked paid in-process) and the beA stand-in on the test
 * ports, the latter serving a copy of stubs/data/bea in a temporary folder, which also holds the
 * archive folders.
 */
final class BeaStandIns implements AutoCloseable {

    /**
     * The SAFE-ID of the single user. It is also the name of the user's folder under bea, which
     * holds token.p12.
     */
    static final String USER = "DE.BRAK.7f3c2a10-4b5e-4c1d-9a2b-0c1d2e3f4a01.a001";

    final Path dir;
    final Path bea;
    private final ContractServer contract;
    private final BeaServer server;

    private BeaStandIns(Path dir) throws Exception {
        this.dir = dir;
        this.bea = dir.resolve("data/bea");
        // .p12 files and exports.log are left out, so each instance starts without any copied from
        // the source data.
        FileUtils.copyDirectory(Path.of("stubs/data/bea").toFile(), bea.toFile(),
                file -> !file.getName().endsWith(".p12") && !file.getName().equals("exports.log"));
        // A JVM-wide property, set before the servers start. The last instance started wins.
        System.setProperty("standin.card", bea.resolve("card.p12").toString());
        Properties settings = StandIns.settings();
        // The contract server reads stubs/data directly, while the beA server serves the temporary
        // copy under dir/data.
        contract = ContractServer.start(Path.of("stubs/data"), StandIns.port(settings, "check.contract.validity.url"), settings);
        contract.markActive("contract-bea-1");
        server = BeaServer.start(dir.resolve("data"), StandIns.port(settings, "bea.server.url"));
    }

    static BeaStandIns start() throws Exception {
        // Clears the user's ~/.fydlox before every instance, so no stored state from an earlier
        // run carries over.
        FileUtils.deleteDirectory(Path.of(System.getProperty("user.home"), ".fydlox").toFile());
        return new BeaStandIns(Files.createTempDirectory("bea-stand-ins"));
    }

    /** A confirmed beA mailbox of the user with its software token and PIN, archiving into dir/archive and dir/zip. */
    MailboxConfiguration mailbox(ConfidentialMessageArchivingOption option) {
        // contractId must match the contract marked active in the constructor.
        return MailboxConfiguration.builder().mailboxType(MailboxType.BEA).contractId("contract-bea-1").licenseCode("BEA01-AB12C")
                .safeId(USER).firstName("Anna").surname("Meier").displayName("Anna Meier")
                .certificateFilepath(bea.resolve(USER + "/token.p12").toString()).certificatePin("123456")
                .saveFilePath(dir.resolve("archive").toString()).saveZipFilePath(dir.resolve("zip").toString())
                .saveUnzipped(true).saveZipped(true).configurationConfirmed(true).oldMessageArchivalDesired(true)
                .confidentialMessageArchivingOption(option).build();
    }

    /** The folder of the user's message in the data folder. */
    Path message(long id) throws IOException {
        try (Stream<Path> dirs = Files.walk(bea.resolve(USER))) {
            // Walks the user's whole tree and takes the first entry named after the id. Throws if
            // there is none.
            return dirs.filter(d -> d.getFileName().toString().equals(String.valueOf(id))).findFirst().orElseThrow();
        }
    }

    /** Adds a copy of message 1003 as a new message, sent now (after any earlier run). */
    void addMessage(long id, String subject) throws IOException {
        // The copy is a sibling of 1003, so it sits in the same folder as that message.
        Path copy = message(1003).resolveSibling(String.valueOf(id));
        FileUtils.copyDirectory(message(1003).toFile(), copy.toFile());
        // The copy starts without 1003's exports.log.
        Files.deleteIfExists(copy.resolve("exports.log"));
        // (?m) anchors ^ and $ per line. The subject goes into a replacement string, so it must
        // not contain $ or \.
        Files.writeString(copy.resolve("message.properties"), Files.readString(copy.resolve("message.properties"))
                .replaceAll("(?m)^subject=.*$", "subject=" + subject)
                .replaceAll("(?m)^sent=.*$", "sent=" + java.time.OffsetDateTime.now()));
    }

    @Override
    public void close() {
        server.close();
        contract.close();
    }
}
