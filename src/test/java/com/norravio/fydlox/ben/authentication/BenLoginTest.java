/*
 * Checks the beN login against a local REST test server on the port StandIns derives from the
 * ben.um.url setting. The right username and password must yield a token whose parsed user, group
 * and notary flag match notary.json, and the SAFE-ID match and lookup must agree with it. A wrong
 * password must be refused and leave no token. The server and the notary data are shared by the
 * class: they are set up once before all tests from a copy of stubs/data/ben in a JUnit temporary
 * folder and closed after all.
 */
package com.norravio.fydlox.ben.authentication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norravio.fydlox.ben.BenMailbox;
import com.norravio.fydlox.ben.authentication.dto.TokenParsingResult;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.dto.SafeLookupDto;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;
import standin.ben.BenRestServer;

/** The three-step beN login and the SAFE-ID lookup and match of the setup, against the UM/IdP/VAS stand-in. */
class BenLoginTest {

    /**
     * A SAFE-ID the tests treat as foreign: matching must fail for it and the lookup must return
     * null.
     */
    private static final String OTHER_SAFE_ID = "DE.BEN_PROD.00000000-0000-4000-8000-000000000000.ffff";

    @TempDir
    static Path data;
    private static BenRestServer server;
    private static JSONObject notary;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The server reads from this folder, so the copy has to finish before it starts.
        FileUtils.copyDirectory(new File("stubs/data/ben"), data.resolve("ben").toFile());
        // The expected values of every assertion come from this file, so the tests follow whatever
        // the data holds.
        notary = new JSONObject(Files.readString(data.resolve("ben/notary.json")));
        Properties settings = StandIns.settings();
        server = BenRestServer.start(data, StandIns.port(settings, "ben.um.url"), settings);
    }

    @AfterAll
    static void stopStandIn() {
        server.close();
    }

    @Test
    void rightPasswordGivesTheNotarysTokenWhichMatchesTheirSafeId() {
        MailboxConfiguration configuration = new MailboxConfiguration();
        // The fresh configuration receives the token string as a side effect of the login, and it
        // is read back below as tokenString.
        byte[] token = new BenMailbox(configuration).loginWithUsernameAndPassword(notary.getString("username"), notary.getString("password"));

        TokenParsingResult parsed = TokenParser.parseBenToken(token);
        assertEquals(notary.getString("userUuid"), parsed.getUserUUID());
        assertArrayEquals(new String[] {notary.getString("groupId")}, parsed.getGroupIds());
        assertTrue(parsed.isNotary());

        String tokenString = configuration.getBenTokenString();
        // The match is checked with the same credentials plus the raw token and its string form,
        // and the organisation id must equal the notary's group id.
        var match = UserLookup.validateCurrentUserMatchesSafeId(notary.getString("safeId"),
                notary.getString("username"), notary.getString("password"), token, tokenString);
        assertTrue(match.isSafeIdMatch());
        assertEquals(notary.getString("groupId"), match.getOrganizationId());
        assertFalse(UserLookup.validateCurrentUserMatchesSafeId(OTHER_SAFE_ID,
                notary.getString("username"), notary.getString("password"), token, tokenString).isSafeIdMatch());

        SafeLookupDto entry = UserLookup.lookupUser(notary.getString("safeId"), tokenString);
        // The directory entry is compared as one joined string, so a failure shows all three
        // fields together.
        assertEquals(notary.getString("givenName") + " " + notary.getString("surname") + ", " + notary.getString("city"),
                entry.getGivenName() + " " + entry.getSurname() + ", " + entry.getCity());
        assertNull(UserLookup.lookupUser(OTHER_SAFE_ID, tokenString));
    }

    @Test
    void wrongPasswordIsRefused() {
        MailboxConfiguration configuration = new MailboxConfiguration();
        // Only the exception type and its message are checked here.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> new BenMailbox(configuration).loginWithUsernameAndPassword(notary.getString("username"), "falsch"));
        // the login dialog shows its "login failed" text for this message
        assertTrue(refused.getMessage().contains("status 401"), refused.getMessage());
        // A refused login must leave the token unset, so no later step can pick up a stale one.
        assertNull(configuration.getBenToken());
    }
}
