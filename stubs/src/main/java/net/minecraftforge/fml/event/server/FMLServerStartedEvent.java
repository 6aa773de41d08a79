/* Stand-in for Forge's FMLServerStartedEvent: the server has started. */
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Extends Event directly; Forge's extends ServerLifecycleEvent.
 */
public class FMLServerStartedEvent extends Event {
    private final MinecraftServer server;

    public FMLServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
