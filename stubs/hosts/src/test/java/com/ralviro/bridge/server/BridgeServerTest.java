package com.ralviro.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralviro.bridge.Console;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BridgeServer as the stand-in dedicated server's start and stop hooks drive it. */
class BridgeServerTest {
    @TempDir
    Path dir;

    private Console server(String folder, String properties) throws Exception {
        Path root = Files.createDirectories(dir.resolve(folder));
        Files.writeString(root.resolve("server.properties"), properties);
        return Console.start(root, "-Dralviro.bridge.api=" + Console.feed(), "hosts.FabricServer",
                Integer.toString(Console.freePort()));
    }

    @Test
    void aStartedServerLogsTheClaimAndTheAddress() throws Exception {
        try (Console server = server("server", "")) {
            server.await("Getting a public address for this server...");
            var claim = server.await("WARN .*Open (\\S+) and enter the code (\\w+) to claim one");
            Console.open(claim.group(1) + "?code=" + claim.group(2) + "&name=mc.example");
            server.await("Public address up. Players join at mc.example");
        }
    }

    @Test
    void onlyAServerWhoseLineStartsWithLaplaceApiIsHostedOnRalviRo() throws Exception {
        try (Console server = server("hosted", "motd=x\nlaplace-api = https://api.example\n")) {
            server.await("This server runs on RalviRo and already has a public address");
            server.await("Done");
            assertEquals(0, server.count("Getting a public address"));
        }
        try (Console server = server("commented", "#laplace-api=x\n laplace-api=x\n")) {
            server.await("Getting a public address for this server...");
        }
    }

    @Test
    void stoppingStopsTheProgramAndAnUnexpectedEndIsLogged() throws Exception {
        try (Console server = server("server", "")) {
            server.await("to claim one");
            Console.bridgePrograms().forEach(ProcessHandle::destroy);
            server.await("WARN .*The bridge program ended; the public address is down until the server restarts.");
        }
        Console server = server("again", "");
        server.await("to claim one");
        server.send("stop");
        server.await("Bridge program stopped with the server");
        server.close();
        assertEquals(0, Console.bridgePrograms().size());
    }
}
