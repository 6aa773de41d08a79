/* Stand-in for Minecraft's dedicated server, class_3176: its port and run folder. */
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class class_3176 extends MinecraftServer {
    private final Path runFolder;
    private final int port;

    public class_3176(Path runFolder, int port) {
        super(true);
        this.runFolder = runFolder;
        this.port = port;
    }

    public int method_3756() {
        return port;
    }

    public Path method_3831() {
        return runFolder;
    }
}
