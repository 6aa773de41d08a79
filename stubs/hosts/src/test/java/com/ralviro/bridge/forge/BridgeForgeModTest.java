package com.ralviro.bridge.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralviro.bridge.Console;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BridgeForgeMod and ForgePause as the stand-in Forge server creates and drives them. */
class BridgeForgeModTest {
    @TempDir
    Path dir;

    private Console forge(String folder, String... args) throws Exception {
        String[] java = new String[args.length + 3];
        java[0] = "-Dralviro.bridge.api=" + Console.feed();
        java[1] = "hosts.ForgeServer";
        java[2] = Integer.toString(Console.freePort());
        System.arraycopy(args, 0, java, 3, args.length);
        return Console.start(Files.createDirectories(dir.resolve(folder)), java);
    }

    /** Claims with the code the server logged; returns the bridge program's own pages. */
    private static String claim(Console forge) throws Exception {
        var claim = forge.await("Open (\\S+) and enter the code (\\w+) to claim one");
        assertEquals(200, Console.open(claim.group(1) + "?code=" + claim.group(2) + "&name=forge.example"));
        forge.await("Public address up. Players join at forge.example");
        return claim.group(1).replace("/claim", "");
    }

    @Test
    void aDedicatedServerIsBridgedFromStartToStop() throws Exception {
        try (Console forge = forge("started")) {
            forge.await("RalviRo Bridge ready: this server gets a public address once it is up");
            forge.await("Getting a public address for this server...");
            claim(forge);
            forge.send("stop");
            forge.await("Bridge program stopped with the server");
        }
    }

    @Test
    void aMoveKicksEveryone() throws Exception {
        try (Console forge = forge("dedicated")) {
            String pages = claim(forge);
            forge.send("join alice");
            forge.send("join bob");
            Console.open(pages + "/host");
            Console.open(forge.await("Open (\\S+) to move this server to RalviRo").group(1));
            forge.await("alice was kicked: This server is moving to RalviRo. Join forge.example again");
            forge.await("bob was kicked: This server is moving to RalviRo");
            forge.await("Saved 0 players");
            forge.await("Saved the world world");
            forge.await("The world is saved and nothing more is written to it.");
            forge.await("This server moved to RalviRo. Players join at forge.example");
        }
    }

    @Test
    void onAClientTheModOnlySaysSo() throws Exception {
        try (Console forge = forge("client", "--client")) {
            forge.await("on this version the mod serves a server");
            // A bridged server says so before the host is done starting.
            forge.await("Done");
            assertEquals(0, forge.count("Getting a public address"));
            assertFalse(Files.exists(dir.resolve("client/ralviro-bridge")));
        }
    }
}
