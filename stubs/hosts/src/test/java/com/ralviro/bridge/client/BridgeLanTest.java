package com.ralviro.bridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralviro.bridge.Console;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BridgeLan as the stand-in client's LAN hooks drive it, with the stand-in feed and bridge program. */
class BridgeLanTest {
    @TempDir
    Path dir;

    private Console client(String folder, String feed) throws Exception {
        return Console.start(Files.createDirectories(dir.resolve(folder)),
                "-Dralviro.bridge.api=" + feed, "hosts.FabricClient");
    }

    /** Opens to LAN and claims with the code chat shows; returns the bridge program's own pages. */
    private static String openAndClaim(Console client, int port) throws Exception {
        client.send("lan " + port);
        client.await("\\[chat\\] \\[Bridge\\] Getting a public address for this world...");
        var claim = client.await("\\[chat\\] \\[Bridge\\] This world has no public address yet. Claim it <opens (\\S+)> with the code (\\w+)");
        assertEquals(200, Console.open(claim.group(1) + "?code=" + claim.group(2) + "&name=lan.example"));
        client.await("\\[chat\\] \\[Bridge\\] Friends join this world at lan.example <copies lan.example> \\(click to copy\\)");
        return claim.group(1).replace("/claim", "");
    }

    @Test
    void openingToLanPostsTheClaimAndTheAddressInChat() throws Exception {
        try (Console client = client("client", Console.feed())) {
            int port = Console.freePort();
            openAndClaim(client, port);
            // The same port keeps the program; another restarts it, and the address is posted again.
            client.send("lan " + port);
            client.send("lan " + Console.freePort());
            client.await("Bridge program stopped with the LAN world");
            client.await("\\[chat\\] \\[Bridge\\] Friends join this world at lan.example");
            assertEquals(2, client.count("Bridge program started for the LAN world"));
        }
    }

    @Test
    void aMoveKicksFriendsButNotTheHost() throws Exception {
        try (Console client = client("client", Console.feed())) {
            int port = Console.freePort();
            String pages = openAndClaim(client, port);
            client.send("join bob");
            Console.open(pages + "/host");
            String move = client.await("\\[chat\\] \\[Bridge\\] Open (\\S+) <opens").group(1);
            Console.open(move);
            // The server's own lines, in order; chat shows each step a moment later on the client thread.
            client.await("bob was kicked: This server is moving to RalviRo. Join lan.example again");
            client.await("Saved the world world");
            client.await("\\[chat\\] \\[Bridge\\] This server moved to RalviRo. Players join at lan.example");
            assertEquals(1, client.count("\\[chat\\] \\[Bridge\\] Your world is moving to RalviRo"));
            assertEquals(1, client.count("\\[chat\\] \\[Bridge\\] This server is moving to RalviRo. Players are turned away"));
            assertEquals(1, client.count("\\[chat\\] \\[Bridge\\] The world is saved and nothing more is written to it."));
            // A friend who gets in is swept out.
            client.send("join carol");
            client.await("carol was kicked: This server moved to RalviRo. Join lan.example.");
            client.send("lan " + port);
            client.send("lan " + Console.freePort());
            Thread.sleep(1000);
            assertEquals(0, client.count("Host was kicked"));
            assertEquals(0, client.count("The bridge program ended"));
            assertEquals(1, client.count("Bridge program started"));
        }
    }

    @Test
    void closingStopsTheProgramAndFailuresAreReportedInChat() throws Exception {
        try (Console client = client("client", Console.feed())) {
            // Closed while the program is still being fetched: it is not started.
            client.send("lan " + Console.freePort());
            client.send("close");
            Thread.sleep(2000);
            assertEquals(0, client.count("Bridge program started"));
            client.send("lan " + Console.freePort());
            client.await("Claim it");
            client.send("close");
            client.await("Bridge program stopped with the LAN world");
            assertEquals(0, Console.bridgePrograms().size());
            client.send("lan " + Console.freePort());
            client.await("Claim it");
            Console.bridgePrograms().forEach(ProcessHandle::destroy);
            client.await("\\[chat\\] \\[Bridge\\] The bridge program ended; the public address is down");
        }
        try (Console client = client("no-feed", "http://127.0.0.1:" + Console.freePort())) {
            client.send("lan " + Console.freePort());
            client.await("\\[chat\\] \\[Bridge\\] Could not get a public address: ");
        }
    }
}
