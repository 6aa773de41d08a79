/* Stand-in for Forge's FMLServerStoppingEvent: the server is stopping. */
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Extends Event directly; Forge's extends ServerLifecycleEvent.
 */
public class FMLServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public FMLServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
