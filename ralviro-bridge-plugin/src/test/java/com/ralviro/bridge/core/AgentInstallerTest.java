/*
 * Checks that AgentInstaller.ensure downloads the build listed for this machine from a local HTTP
 * feed, verifies its sha256 and marks it executable. It also checks that an existing binary is
 * kept when the feed cannot be reached, and that nothing is installed when the checksum does not
 * match. Each test builds its own feed through feed(), which keeps the server in a field so
 * stopFeed() can shut it after every test, including one that fails midway. The feed answers on
 * two paths: the latest listing, and the file that listing points to.
 */
package com.ralviro.bridge.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentInstallerTest {
    /**
     * The bytes the feed serves; tests compare the installed file against them and hash them for
     * the listing, so both sides always agree.
     */
    private static final byte[] PROGRAM = "#!/bin/sh\necho bridge\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;
    /**
     * Null until feed() runs, and set back to null by a test that stops the feed itself, so
     * stopFeed() only stops a running one.
     */
    private HttpServer feed;

    /** A feed on 127.0.0.1 that lists this machine's build with the given sha256 and serves PROGRAM. */
    private String feed(String sha256) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress() to build
        // the base URL.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + feed.getAddress().getPort();
        // The first entry names a different build, so a pass shows the installer picks the entry
        // by Platform.current().releaseFile() and not by position.
        String latest = "{\"files\":[{\"name\":\"bridge-other\",\"url\":\"x\",\"sha256\":\"x\"},{\"name\":\""
                + Platform.current().releaseFile() + "\",\"url\":\"" + base + "/file\",\"sha256\":\"" + sha256 + "\"}]}";
        // Each context answers any request with status 200 and a fixed body; the download url in
        // the listing is absolute, built from base.
        feed.createContext("/api/bridge/agent/latest", exchange -> answer(exchange, latest.getBytes(StandardCharsets.UTF_8)));
        feed.createContext("/file", exchange -> answer(exchange, PROGRAM));
        feed.start();
        return base;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        // The length is announced before the body is written, and close() ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterEach
    void stopFeed() {
        if (feed != null) feed.stop(0);
    }

    /** In capitals, which the feed may use. */
    private static String sha256OfProgram() throws Exception {
        // Upper-case hex checks that the installer accepts the feed's checksum regardless of
        // letter case.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(PROGRAM));
    }

    @Test
    void installsTheVerifiedBuildAndMakesItExecutable() throws Exception {
        // Only the base URL is passed, so the pass relies on the installer requesting the latest
        // listing below it.
        Path binary = AgentInstaller.ensure(dir.resolve("bin"), feed(sha256OfProgram()));
        // The installed name is the local file name, not the release name from the listing.
        assertEquals(dir.resolve("bin").resolve(Platform.current().localFile()), binary);
        assertArrayEquals(PROGRAM, Files.readAllBytes(binary));
        assertTrue(Files.isExecutable(binary));
    }

    @Test
    void keepsTheInstalledBinaryWhenTheFeedCannotBeRead() throws IOException {
        // Files.write uses default permissions, so the executable check below shows the kept
        // binary is made executable as well.
        Path binary = Files.write(Files.createDirectories(dir.resolve("bin")).resolve(Platform.current().localFile()),
                "old".getBytes(StandardCharsets.UTF_8));
        // The feed is started only to learn a free port and then stopped, leaving a URL with
        // nothing listening.
        feed("x");
        String gone = "http://127.0.0.1:" + feed.getAddress().getPort();
        feed.stop(0);
        feed = null;
        // The unreachable feed makes ensure return the existing binary unchanged instead of
        // failing.
        assertEquals(binary, AgentInstaller.ensure(dir.resolve("bin"), gone));
        assertEquals("old", Files.readString(binary));
        assertTrue(Files.isExecutable(binary));
        // Without a binary, the failure is reported.
        assertThrows(IOException.class, () -> AgentInstaller.ensure(dir.resolve("empty"), gone));
    }

    @Test
    void installsNothingWhenTheSha256DoesNotMatch() throws Exception {
        // Replacing the first two hex digits with 00 changes the listed checksum for the same
        // program bytes.
        String base = feed("00" + sha256OfProgram().substring(2));
        IOException failure = assertThrows(IOException.class, () -> AgentInstaller.ensure(dir.resolve("bin"), base));
        assertTrue(failure.getMessage().contains("sha256"));
        // The bin folder must exist but hold no file, not even a partial download.
        try (var files = Files.list(dir.resolve("bin"))) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
