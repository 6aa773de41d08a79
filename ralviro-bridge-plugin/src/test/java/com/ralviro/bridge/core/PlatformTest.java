/*
 * Checks how Platform.of maps an operating system name and a processor name to the release file to
 * download and the local file to install it as, and that pairs it does not support give null.
 */
package com.ralviro.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PlatformTest {
    private static String names(String os, String arch) {
        Platform platform = Platform.of(os, arch);
        return platform.releaseFile() + " " + platform.localFile();
    }

    @Test
    void mapsTheSystemsTheReleasesServe() {
        assertEquals("bridge-linux-amd64 bridge", names("Linux", "amd64"));
        // amd64 and x86_64 name the same build.
        assertEquals("bridge-linux-amd64 bridge", names("Linux", "x86_64"));
        assertEquals("bridge-linux-arm64 bridge", names("Linux", "aarch64"));
        // Both Mac OS X and Darwin map to the darwin builds.
        assertEquals("bridge-darwin-arm64 bridge", names("Mac OS X", "aarch64"));
        assertEquals("bridge-darwin-amd64 bridge", names("Darwin", "x86_64"));
        // Windows always takes the amd64 build.
        assertEquals("bridge-windows-amd64.exe bridge.exe", names("Windows 11", "arm64"));
    }

    @Test
    void refusesOtherSystemsAndProcessors() {
        assertNull(Platform.of("FreeBSD", "amd64"));
        // Plain x86 is refused rather than mapped to amd64.
        assertNull(Platform.of("Linux", "x86"));
        // Empty names give null.
        assertNull(Platform.of("", ""));
    }
}
