/*
 * Runs the plugin end to end through TestServer. Each test starts a server on a fresh temporary
 * folder, sometimes seeding data files such as blacklist.json or an edited config.yml first. It
 * then sends console lines and checks the text printed and the JSON files the plugin writes. run
 * returns only what was printed during its own lines, while waitFor polls all output for up to 30
 * seconds for work done on other threads. Most tests close the server through try-with-resources,
 * but two close it themselves and then read files written on shutdown.
 */
package org.velrevel.iPDynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the plugin in the stand-in server, as stubs/start does, on a fresh folder. */
class MainTest {
    /**
     * JUnit sets a new temporary directory here for every test, and TestServer keeps the plugin's
     * data under plugins/IPDynamic inside it, so no test sees another's files.
     */
    @TempDir
    Path folder;

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // occurrences: "aXbX" split on "X" gives ["a", "b", ""], and 3 - 1 = 2. Pattern.quote
        // makes regex characters in part match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The shipped config.yml with one text replaced, to be written before the plugin loads. */
    private static String config(String text, String replacement) throws Exception {
        // The path is relative to the working directory, so tests must run from the project root;
        // replace changes every occurrence, and text that is absent leaves the config unchanged.
        return Files.readString(Path.of("src/main/resources/config.yml")).replace(text, replacement);
    }

    @Test
    void enableWritesTheDataFilesAndRegistersTheCommand() throws Exception {
        // Constructing the server already loads and enables the plugin, so the data files are
        // checked straight after enabling.
        try (TestServer server = new TestServer(folder)) {
            for (String name : new String[] {"config.yml", "messages/Message-EN.yml", "player-register.json", "player-disconnect.json", "playerConnections.json"}) {
                assertTrue(Files.exists(server.file(name)), name);
            }
            // A fresh folder has no whitelist, so this reply shows both that the command was
            // registered and that it runs.
            assertTrue(server.run("ipdynamic list").contains("✬ IPDynamic The white list is empty."));
        }
    }

    @Test
    void helpListsTheCommandsWithOrWithoutTheWord() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // A bare command and one with a slash and the word help must each print the whole
            // help, so every checked line is counted twice.
            String help = server.run("ipdynamic", "/ipdynamic help");
            assertEquals(2, count(help, "IPDynamic Commands"));
            assertEquals(2, count(help, "/IPDynamic op2 <ip> <reason> ➜ Apply dynamic ban to the last two digits of an IP."));
        }
    }

    @Test
    void onlyOperatorsRunTheCommandAndHearTheCat() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("login Bob 192.0.2.1");
            // Lines prefixed with "[to Bob]" were sent to that player; a non-operator gets the
            // refusal but no sound.
            String refused = server.run("as Bob ipdynamic list");
            assertTrue(refused.contains("[to Bob] ✬ IPDynamic Only administrators can execute this command"));
            assertFalse(refused.contains("sound"));
            server.run("op Bob");
            String allowed = server.run("as Bob ipdynamic list");
            assertTrue(allowed.contains("[to Bob] sound ENTITY_CAT_AMBIENT"));
            assertTrue(allowed.contains("[to Bob] ✬ IPDynamic The white list is empty."));
        }
    }

    @Test
    void whitelistAddListDelFollowTheFile() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.run("ipdynamic add Alex").contains("Username added to whitelist: Alex"));
            // add writes the name to whitelist.json straight away, as a JSON array.
            assertEquals("[\"Alex\"]", Files.readString(server.file("whitelist.json")));
            // The Discord notice's thread logs its error before the list is read across lines.
            server.waitFor("Discord API ERROR");
            assertTrue(server.run("ipdynamic list").contains("Whitelist:\n- Alex"));
            assertTrue(server.run("ipdynamic del Alex").contains("IP removed from whitelist: Alex"));
            // Removing the last name leaves an empty array rather than deleting the file.
            assertEquals("[]", Files.readString(server.file("whitelist.json")));
        }
    }

    @Test
    void blacklistedAddressIsRefusedAndRecordedButAWhitelistedNameGetsIn() throws Exception {
        // The seeded blacklist maps an address to the reason shown in the refusal.
        try (TestServer server = new TestServer(folder, "blacklist.json", "{\"198.51.100.9\":\"griefing\"}")) {
            String refused = server.run("login Steve 198.51.100.9");
            assertTrue(refused.contains("Steve was refused: ✬ IPDynamic You are banned from this server. Reason: griefing\nYour IP is blacklisted"));
            // A refused login is still recorded: the address is listed under the name in
            // admin-login.json and counted once in playerConnections.json.
            assertEquals("[\"198.51.100.9\"]", server.json("admin-login.json").getAsJsonObject().get("Steve").toString());
            assertEquals(1, server.json("playerConnections.json").getAsJsonObject().getAsJsonObject("Steve").get("198.51.100.9").getAsInt());
            server.run("ipdynamic add Alex");
            // The whitelist holds names, so Alex gets in from the very address that refused Steve.
            assertTrue(server.run("login Alex 198.51.100.9").contains("Alex joined the game"));
        }
    }

    @Test
    void joinRegistersThePlayerAndQuitRecordsTheDisconnect() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("login Steve 192.0.2.7");
            JsonObject steve = server.json("player-register.json").getAsJsonObject().getAsJsonObject("Steve");
            assertEquals("192.0.2.7", steve.get("registeredIP").getAsString());
            assertTrue(steve.has("firstSessionDate") && steve.has("lastLogin"));
            // The disconnect record appears only after quit, not on join.
            assertFalse(server.json("player-disconnect.json").getAsJsonObject().has("Steve"));
            server.run("quit Steve");
            assertEquals("192.0.2.7", server.json("player-disconnect.json").getAsJsonObject().getAsJsonObject("Steve").get("ip").getAsString());
        }
    }

    @Test
    void op1BansTheWholeLastOctetAndKicksAnOnlinePlayer() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("login Steve 192.0.2.5");
            // The ban runs as a task on the main thread and queues the kicks as further tasks; the
            // two empty lines that follow wait for them.
            String kicked = server.run("ipdynamic op1 192.0.2.77 cheating", "", "");
            assertTrue(kicked.contains("Steve was kicked: ✬ IPDynamic You are banned from this server. Reason: cheating"));
            JsonObject blacklist = server.json("blacklist.json").getAsJsonObject();
            assertEquals(IntStream.range(0, 256).mapToObj(i -> "192.0.2." + i).collect(Collectors.toSet()), blacklist.keySet());
            assertEquals("cheating", blacklist.get("192.0.2.255").getAsString());
        }
    }

    @Test
    void op2FirstChunkBansFromTheRangeStartWithoutGaps() throws Exception {
        // Not in try-with-resources because blacklist.json is read after close.
        TestServer server = new TestServer(folder);
        server.run("ipdynamic op2 10.20.0.0 flood");
        server.waitFor("Processing an amount of: 4370 IPs");
        // The chunk saves blacklist.json after that line; closing lets the chunk's task end.
        server.close();
        Set<String> banned = server.json("blacklist.json").getAsJsonObject().keySet();
        assertTrue(banned.contains("10.20.0.255"));
        assertEquals(4370, banned.size());
        assertTrue(banned.containsAll(IntStream.range(0, 4370).mapToObj(i -> "10.20." + i / 256 + "." + i % 256).collect(Collectors.toSet())));
    }

    @Test
    void op2KeepsItsChunksAndKicksWhileAnOp1BanRuns() throws Exception {
        // ban-op2-minutes drops from 5 to 0, and the test expects the second chunk within
        // waitFor's 30-second limit.
        try (TestServer server = new TestServer(folder, "config.yml", config("ban-op2-minutes: 5", "ban-op2-minutes: 0"))) {
            server.run("login Steve 10.20.3.4", "ipdynamic op2 10.20.0.0 flood", "ipdynamic op1 192.0.2.1 cheat");
            server.waitFor("Steve was kicked");
            server.waitFor("IP Banned: 192.0.2.255 - Reason: cheat");
            // 10.20.17.18 is index 4370, where the second chunk starts.
            server.waitFor("IP Banned: 10.20.17.18 - Reason: flood");
        }
    }

    @Test
    void theTimeZoneDatesTheRegisterAndAltsButNotTheJvm() throws Exception {
        String jvmZone = TimeZone.getDefault().getID();
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        try (TestServer server = new TestServer(folder, "config.yml", config("America/Los_Angeles", "Asia/Tokyo"))) {
            // The written date keeps only whole seconds, so the lower bound is cut to a second:
            // 1234567 ms becomes 1234000.
            long before = System.currentTimeMillis() / 1000 * 1000;
            server.run("login Steve 192.0.2.7");
            long after = System.currentTimeMillis();
            // The configured zone must not leak into the JVM default.
            assertEquals(jvmZone, TimeZone.getDefault().getID());
            // Parsing in Tokyo time gives an instant between before and after only if the plugin
            // wrote lastLogin in Tokyo time.
            DateFormat written = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
            written.setTimeZone(tokyo);
            Date login = written.parse(server.json("player-register.json").getAsJsonObject().getAsJsonObject("Steve").get("lastLogin").getAsString());
            assertTrue(login.getTime() >= before && login.getTime() <= after);
            SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            shown.setTimeZone(tokyo);
            // alts shows the same instant in yyyy-MM-dd HH:mm:ss, also in Tokyo time.
            assertTrue(server.run("ipdynamic alts Steve").contains("Last connection date: " + shown.format(login)));
        }
    }

    @Test
    void resetRemovesOnlyItsRange() throws Exception {
        try (TestServer server = new TestServer(folder, "blacklist.json", "{\"10.1.2.3\":\"a\",\"10.1.9.9\":\"b\",\"10.2.0.1\":\"c\"}")) {
            assertTrue(server.run("ipdynamic reset op1 10.1.2.0").contains("The dynamic ban on the range has been removed 10.1.2.*"));
            assertEquals(Set.of("10.1.9.9", "10.2.0.1"), server.json("blacklist.json").getAsJsonObject().keySet());
            assertTrue(server.run("ipdynamic reset op2 10.1.0.0").contains("The dynamic ban on the range has been removed 10.1.*"));
            assertEquals(Set.of("10.2.0.1"), server.json("blacklist.json").getAsJsonObject().keySet());
        }
    }

    @Test
    void altsReportsCountsSharedNamesBlacklistAndCountry() throws Exception {
        try (TestServer server = new TestServer(folder, "blacklist.json", "{\"203.0.113.7\":\"spam\"}")) {
            // The address is blacklisted, so these logins are refused but still recorded: Steve
            // twice and Alex once.
            server.run("login Steve 203.0.113.7", "login Steve 203.0.113.7", "login Alex 203.0.113.7");
            server.waitFor("Discord API ERROR");
            String report = server.run("ipdynamic alts Steve");
            assertTrue(report.contains("Data was found in the account of Steve:"));
            // The connection count is Steve's two logins from the address, and Alex is listed
            // because he shares it.
            assertTrue(report.contains(" • Connections (2) 203.0.113.7\n • Alts: Alex\n • IP on the blacklist: ✔\n • Country: Japan"));
        }
    }

    @Test
    void reloadSwitchesTheMessageLanguage() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // The reload reply is already in Spanish, so the messages are reloaded before it is
            // sent.
            assertTrue(server.configure("lang: en", "lang: es").contains("Configuración recargada."));
            assertTrue(server.run("ipdynamic list").contains("La lista blanca está vacía."));
        }
    }

    @Test
    void tabCompletesSubcommandsWhitelistNamesAndResetOptions() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.run("tab ipdynamic ").contains("Completions: list, add, del, reload, help, reset, op1, op2, alts"));
            server.run("ipdynamic add Alex");
            server.waitFor("Discord API ERROR");
            // Both del and add offer whitelisted names; each run line prints its own Completions
            // line.
            assertTrue(server.run("tab ipdynamic del ", "tab ipdynamic add ").contains("Completions: Alex\nCompletions: Alex"));
            assertTrue(server.run("tab ipdynamic reset ").contains("Completions: op1, op2"));
        }
    }

    @Test
    void disableSavesTheAddressesAndConnections() throws Exception {
        TestServer server = new TestServer(folder);
        server.run("login Steve 192.0.2.7");
        // The files are deleted after login, so their content after close shows what disabling
        // writes from memory.
        Files.delete(server.file("admin-login.json"));
        Files.delete(server.file("playerConnections.json"));
        server.close();
        assertEquals("{\"Steve\":[\"192.0.2.7\"]}", Files.readString(server.file("admin-login.json")));
        assertEquals("{\"Steve\":{\"192.0.2.7\":1}}", Files.readString(server.file("playerConnections.json")));
    }

    @Test
    void whitelistAddIsPostedToTheDiscordWebhook() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // The default config has an empty WebhookURL, and it is pointed here at the web
            // server's port before reloading.
            server.configure("WebhookURL: ''", "WebhookURL: 'http://127.0.0.1:" + server.webPort + "/webhook'");
            server.run("ipdynamic add Alex");
            server.waitFor("[Discord] - ᴛʜᴇ ғᴏʟʟᴏᴡɪɴɢ ᴀᴄᴄᴏᴜɴᴛ ʜᴀs ʙᴇᴇɴ ᴀᴅᴅᴇᴅ ᴛᴏ ᴛʜᴇ ᴡʜɪᴛᴇʟɪsᴛ: `Alex`");
        }
    }

    @Test
    void missingArgumentsGetTheirUsage() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // Each incomplete command gets its own usage line; op1 with an address but no reason
            // counts as incomplete.
            String usages = server.run("ipdynamic add", "ipdynamic del", "ipdynamic reset op1", "ipdynamic alts", "ipdynamic op1 192.0.2.1");
            for (String usage : new String[] {"/IPDynamic add <player>", "/IPDynamic del <player>", "/IPDynamic reset <op1/op2> <IP>", "/IPDynamic alts <player>", "/IPDynamic <op1/op2> <ip> <reason>"}) {
                assertTrue(usages.contains(usage), usage);
            }
        }
    }

    @Test
    void bansAndResetsRejectUnknownOptionsAndMalformedAddresses() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            String answers = server.run("ipdynamic op3 192.0.2.1 x", "ipdynamic reset op3 192.0.2.1");
            assertEquals(2, count(answers, "You have selected an invalid option use op1 or op2."));
            // Three octets are rejected for op1 and for resets, while op2 with two octets gets a
            // different message.
            answers = server.run("ipdynamic op1 192.0.2 x", "ipdynamic reset op1 192.0.2", "ipdynamic reset op2 192.0");
            assertEquals(3, count(answers, "You have provided an invalid IP"));
            assertTrue(server.run("ipdynamic op2 192.0 x").contains("Invalid IP address."));
            // None of the rejected commands creates blacklist.json.
            assertFalse(Files.exists(server.file("blacklist.json")));
        }
    }

    @Test
    void duplicateAndUnknownNamesAreRejected() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.run("ipdynamic add Alex");
            assertTrue(server.run("ipdynamic add Alex").contains("The Username is already whitelisted."));
            assertTrue(server.run("ipdynamic del Nobody").contains("The IP does not exist in our data."));
            // The duplicate add left the file unchanged.
            assertEquals("[\"Alex\"]", Files.readString(server.file("whitelist.json")));
            assertTrue(server.run("ipdynamic alts Nobody").contains("No data found for user Nobody"));
        }
    }

    @Test
    void refusedLoginsAlertOperatorsOnceIn10SecondsPerAddress() throws Exception {
        try (TestServer server = new TestServer(folder, "blacklist.json", "{\"198.51.100.9\":\"griefing\",\"198.51.100.10\":\"griefing\"}")) {
            server.run("op Admin", "login Admin 192.0.2.1");
            String out = server.run("login Steve 198.51.100.9", "login Steve 198.51.100.9", "login Alex 198.51.100.10");
            assertEquals(2, count(out, "Steve was refused"));
            // Steve's second refusal within 10 seconds from the same address sends Admin no second
            // alert; his text appears twice in total, one of those to Admin.
            assertEquals(1, count(out, "[to Admin] ✘ The Player (Steve) tried to log in with the IP 198.51.100.9 Blacklist for: griefing"));
            assertEquals(2, count(out, "The Player (Steve) tried to log in"));
            // Alex's different address is alerted independently, again twice in total.
            assertEquals(2, count(out, "The Player (Alex) tried to log in with the IP 198.51.100.10"));
        }
    }
}
