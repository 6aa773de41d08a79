package com.ralviro.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralviro.bridge.Console;

import hosts.FabricServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A move of a dedicated server, with the host in this JVM, so that the server can start again. */
class BridgeServerMoveTest {
    @TempDir
    Path dir;

    @Test
    void aMoveGoesThroughMinecraftPauseAndARestartAfterItStartsNothing() throws Exception {
        System.setProperty("ralviro.bridge.api", Console.feed());
        Console console = Console.capture();
        FabricServer server = new FabricServer(dir, Console.freePort());
        var claim = console.await("Open (\\S+) and enter the code (\\w+) to claim one");
        Console.open(claim.group(1) + "?code=" + claim.group(2) + "&name=mc.example");
        console.await("Public address up. Players join at mc.example");
        server.line("join alice");
        server.line("join bob");
        Console.open(claim.group(1).replace("/claim", "/host"));
        String move = console.await("Open (\\S+) to move this server to RalviRo").group(1);
        Console.open(move);
        console.await("alice was kicked: This server is moving to RalviRo. Join mc.example again");
        console.await("bob was kicked: This server is moving to RalviRo");
        console.await("Saved 0 players");
        console.await("Saved the world world");
        console.await("The world is saved and nothing more is written to it.");
        console.await("This server moved to RalviRo. Players join at mc.example");
        server.line("stop");

        new FabricServer(dir, Console.freePort());
        console.await("Done");
        assertEquals(1, console.count("Getting a public address"));
        assertEquals(0, Console.bridgePrograms().size());
    }
}
