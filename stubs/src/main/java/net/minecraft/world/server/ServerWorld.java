/* Stand-in for Minecraft's server world under Forge 1.16's name: its save-disabled flag. */
package net.minecraft.world.server;

public class ServerWorld {
    public volatile boolean field_73058_d;
}
