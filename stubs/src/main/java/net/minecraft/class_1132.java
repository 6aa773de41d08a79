/* Stand-in for Minecraft's integrated (single-player) server, class_1132. */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132() {
        super(false);
    }
}
