/* Stand-in for Minecraft's server world under Fabric's name (class_3218): its no-save flag. */
package net.minecraft;

import net.minecraft.world.server.ServerWorld;

public class class_3218 extends ServerWorld {
    public volatile boolean field_13957;
    private final String name;

    public class_3218(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "world " + name;
    }
}
