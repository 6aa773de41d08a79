/*
 * Starts a server program from the test classpath in a folder of its own, with a server.properties
 * on a free port and, if given, the plugin's config.yml, and follows its console through Console
 * to check what the plugin logs, tells players and does with the bridge program. Console lines
 * such as join, as and bridge act as players and commands, while Console.open() plays the browser
 * on the claim, move and cancel pages that the shared feed serves. Every test closes its console,
 * which ends the server and the programs under it.
 */
package com.ralviro.bridge.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralviro.bridge.Console;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in Bukkit server loads it, with the stand-in feed and bridge program. */
class RalviRoBridgePluginTest {
    @TempDir
    Path dir;

    /** A server folder on a free port; config holds the plugin's settings, null for none. */
    private Console server(String folder, String config, String properties) throws IOException {
        Path root = Files.createDirectories(dir.resolve(folder));
        // Each server gets a fresh free port; extra properties follow the port line.
        Files.writeString(root.resolve("server.properties"), "server-port=" + Console.freePort() + "\n" + properties);
        // With a null config the plugin writes its own defaults, which a later test reads back.
        if (config != null) {
            Path plugin = Files.createDirectories(root.resolve("plugins/RalviRoBridge"));
            Files.writeString(plugin.resolve("config.yml"), config);
        }
        // The main class is org.bukkit.Server from the test classpath, run with the folder as
        // working directory.
        return Console.start(root, "org.bukkit.Server");
    }

    private Console server(String config) throws IOException {
        // The api setting points at the shared feed with a trailing slash; bedrock() passes it
        // without one, so both forms are exercised.
        return server("server", "api: " + Console.feed() + "/\n" + config, "");
    }

    /** Opens the claim page with the code the server logged; the address then comes up. */
    private static void claim(Console console, String name) throws Exception {
        // await moves the cursor past the claim line, so the code must be printed after the link.
        Matcher claim = console.await("Claim it: (\\S+)");
        String url = claim.group(1);
        String code = console.await("Enter the code (\\S+)").group(1);
        // A wrong code must get 403 and a logged warning before the right code, with the name,
        // gets 200.
        assertEquals(403, Console.open(url + "?code=WRONG"));
        console.await("WARNING.*Bridge: a claim with a wrong or missing code was refused");
        // The name picks the public address; an empty name leaves it to the feed, and that test
        // reads the address from the log.
        assertEquals(200, Console.open(url + "?code=" + code + "&name=" + name));
    }

    @Test
    void enableInstallsAndStartsTheProgramForTheServerPort() throws Exception {
        try (Console console = server("")) {
            // The port is read from the log because server() chooses it.
            String port = console.await("Listening on port (\\d+)").group(1);
            console.await("Bridge program started for port " + port);
            // The program echoes what it bridges; with no Bedrock part the Java port is followed
            // directly by for plugin.
            console.await("bridging 127.0.0.1:" + port + " for plugin");
            // The binary is installed under the plugin folder's bin.
            assertTrue(Files.isExecutable(dir.resolve("server/plugins/RalviRoBridge/bin/bridge")));
        }
    }

    @Test
    void aFeedThatIsDownIsLoggedAndRetried() throws Exception {
        // The api points at a free port with nothing listening, so the install fails.
        try (Console console = server("server", "api: http://127.0.0.1:" + Console.freePort() + "\n", "")) {
            console.await("SEVERE.*Could not start the bridge program: (.+)");
            console.await("Trying again in 30 seconds");
            console.send("bridge host");
            // A command during the wait reports that the program is not running.
            console.await("The bridge program is not running: ");
            // The second wait is 60 seconds; the 40-second timeout covers the first 30-second wait
            // before it.
            console.await("Trying again in 60 seconds", 40);
        }
    }

    @Test
    void claimIsLoggedToldToOperatorsAndRepeated() throws Exception {
        try (Console console = server("")) {
            // Only the first player joins as operator; the count below checks that the other
            // player got no bridge message.
            console.send("join alice op");
            console.send("join bob");
            String url = console.await("Claim it: (\\S+)").group(1);
            console.await("\\[to alice\\] \\[Bridge\\] Claim this server's public address: " + url + " \\(code \\w+\\)");
            console.send("bridge");
            // The caret anchors the reply to the start of the line, so whispered copies of it do
            // not match.
            console.await("^\\[Bridge\\] Not claimed yet. Open " + url + " and enter the code \\w+");
            console.send("as alice bridge host");
            // The host command is refused until the address is claimed.
            console.await("\\[to alice\\] \\[Bridge\\] Claim this server's address first");
            assertEquals(0, console.count("\\[to bob\\]"));
            // An operator who joins later is told about two seconds after joining.
            console.send("join carol op");
            // An operator who joins later is sent the claim link too.
            console.await("\\[to carol\\] \\[Bridge\\] This server has no public address yet. Claim it: " + url);
        }
    }

    @Test
    void connectedAddressesAreLoggedToldAndShown() throws Exception {
        // A fixed Bedrock port of 19150 appears as mc.example:19150 after the Java address.
        try (Console console = server("bedrock-port: 19150\n")) {
            console.send("join alice op");
            claim(console, "mc.example");
            console.await("Public address up. Players join at mc.example \\(Bedrock: mc.example:19150\\)");
            console.await("\\[to alice\\] \\[Bridge\\] Players join this server at mc.example, Bedrock at mc.example:19150");
            console.send("bridge");
            // The $ keeps this from matching the Bedrock line.
            console.await("^\\[Bridge\\] Players join at mc.example$");
            console.await("^\\[Bridge\\] Bedrock players join at mc.example:19150$");
            console.await("^\\[Bridge\\] Address name: mc.example");
            console.send("join bob op");
            // An operator joining after the address is up is told it.
            console.await("\\[to bob\\] \\[Bridge\\] Players join this server at mc.example");
        }
    }

    @Test
    void hostWhispersTheLinkAndAMoveRetiresTheServer() throws Exception {
        try (Console console = server("")) {
            console.send("join alice op");
            claim(console, "");
            String address = console.await("Public address up. Players join at (\\S+)").group(1);
            console.send("as alice bridge host");
            console.await("\\[to alice\\] \\[Bridge\\] Asking RalviRo about hosting this server");
            // The move link is logged at INFO and whispered to the asking operator; the ? is
            // escaped so the link can be used inside a regex.
            String link = console.await("\\[INFO\\].* Open (\\S+) to move this server to RalviRo").group(1);
            console.await("\\[to alice\\] \\[Bridge\\] Open " + link.replace("?", "\\?") + " to move");

            // Called off before it starts: the server stays open.
            Console.open(link.replace("/move?", "/cancel?"));
            console.await("The move to RalviRo was called off. The server is open again.");

            console.send("join bob");
            // Opening the link starts the move: both players are kicked, the world is saved and
            // its autosave turned off.
            Console.open(link);
            console.await("alice was kicked: This server is moving to RalviRo. Join " + address + " again");
            console.await("bob was kicked: This server is moving to RalviRo");
            console.await("Saved the world world");
            console.await("Autosave of the world world turned off");
            console.await("This server moved to RalviRo. Players join at " + address);
            console.send("join carol");
            // Joins after the move are refused with the moved text.
            console.await("carol could not join: This server moved to RalviRo. Join " + address);
            console.send("bridge host");
            console.await("^\\[Bridge\\] This server already moved to RalviRo. Players join at " + address);
            // The program ending after the move must not be reported as a failure.
            assertEquals(0, console.count("The bridge program ended"));
        }
    }

    @Test
    void aProgramThatEndsIsRestartedWithGrowingBackoffThatAConnectionResets() throws Exception {
        try (Console console = server("")) {
            claim(console, "mc.example");
            console.await("Public address up. Players join at mc.example");
            // Ending the program from outside makes the plugin see an unexpected exit.
            Console.bridgePrograms().forEach(ProcessHandle::destroy);
            console.await("WARNING.*The bridge program ended \\(exit");
            console.await("Trying again in 30 seconds");
            // Back after 30 seconds, the program connects at once: the same address is not announced
            // again, and the backoff starts over.
            console.await("Bridge program started", 40);
            console.await("bridging 127.0.0.1");
            // The pause lets the connected event be handled before the program is ended again.
            Thread.sleep(1000); // the connected event follows that line
            Console.bridgePrograms().forEach(ProcessHandle::destroy);
            console.await("The bridge program ended \\(exit");
            console.await("Trying again in 30 seconds");
            // A single announcement shows the reconnect with the same address stayed quiet, and
            // the second 30-second wait shows the backoff started over.
            assertEquals(1, console.count("Public address up"));
        }
    }

    @Test
    void aServerOnRalviRoStartsNothing() throws Exception {
        // A laplace-api line in server.properties marks the server as hosted, so nothing is
        // installed or started.
        try (Console console = server("hosted", null, "laplace-api=https://api.example\n")) {
            console.await("This server runs on RalviRo and already has a public address");
            console.send("bridge");
            console.await("^\\[Bridge\\] This server runs on RalviRo and already has a public address.");
            // No bin folder means nothing was installed.
            assertFalse(Files.exists(dir.resolve("hosted/plugins/RalviRoBridge/bin")));
            // The default config is written all the same.
            assertTrue(Files.readString(dir.resolve("hosted/plugins/RalviRoBridge/config.yml")).contains("bedrock-port: auto"));
        }
        // Only a line that starts with the key counts.
        try (Console console = server("commented", "api: http://127.0.0.1:" + Console.freePort() + "\n",
                "#laplace-api=x\n  laplace-api=x\n")) {
            // Commented or indented keys do not count, so the plugin tries to start and fails on
            // the dead feed.
            console.await("Could not start the bridge program");
        }
    }

    @Test
    void bedrockPortSettings() throws Exception {
        // off turns Bedrock off even with a Bedrock config, a number overrides the config, auto
        // takes the config port or 19132 without a config, and auto with no Bedrock folder bridges
        // nothing.
        assertEquals("", bedrock("off", true, "bedrock:\n  port: 19160\n"));
        assertEquals(" and Bedrock 127.0.0.1:19155", bedrock("19155", true, "bedrock:\n  port: 19160\n"));
        assertEquals(" and Bedrock 127.0.0.1:19160", bedrock("auto", true, "bedrock:\n  port: 19160\n"));
        assertEquals(" and Bedrock 127.0.0.1:19132", bedrock("auto", true, null));
        assertEquals("", bedrock("auto", false, null));
    }

    @Test
    void anInvalidBedrockPortWarnsAndUsesAuto() throws Exception {
        // An unreadable value warns and falls back to auto, which gives 19132 here.
        assertEquals(" and Bedrock 127.0.0.1:19132", bedrock("nineteen", true, null));
    }

    /** What the program is started to bridge beside the Java port, for a setting and a Geyser folder. */
    private String bedrock(String setting, boolean geyser, String geyserConfig) throws Exception {
        // The folder name holds all three arguments, so each case gets a server folder of its own.
        String folder = "bedrock-" + setting + "-" + geyser + "-" + (geyserConfig != null);
        Path root = Files.createDirectories(dir.resolve(folder));
        if (geyser) Files.createDirectories(root.resolve("plugins/Geyser-Spigot"));
        if (geyserConfig != null) Files.writeString(root.resolve("plugins/Geyser-Spigot/config.yml"), geyserConfig);
        try (Console console = server(folder, "api: " + Console.feed() + "\nbedrock-port: " + setting + "\n", "")) {
            if (setting.equals("nineteen")) console.await("WARNING.*bedrock-port must be auto, off or a port number; using auto");
            // Returns the text between the Java address and for plugin, which is empty when no
            // Bedrock port is bridged.
            return console.await("bridging 127.0.0.1:\\d+(.*) for plugin").group(1);
        }
    }

    @Test
    void disableStopsTheProgram() throws Exception {
        // Not in try-with-resources, since closing the console is the step under test.
        Console console = server("");
        console.await("Claim it: ");
        // bridgePrograms() finds programs under this JVM whose command line has a bin/bridge path.
        assertEquals(1, Console.bridgePrograms().size());
        console.close();
        // After close no bridge program is left running under this JVM.
        assertEquals(0, Console.bridgePrograms().size());
    }
}
