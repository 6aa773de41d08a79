/*
 * Wires the mod into the server lifecycle: the constructor subscribes two handlers to the Forge
 * event bus and logs according to the distribution it loaded in. When a server has started, and
 * its func_71262_S check holds, the agent is launched through BridgeServer; the stop event passes
 * through the same check before the agent is torn down.
 */
package com.ralviro.bridge.forge;

import com.ralviro.bridge.server.BridgeServer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Forge entry point. Forwards the dedicated server's start and stop to {@link BridgeServer}. */
@Mod("ralviro_bridge")
public final class BridgeForgeMod {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");

    public BridgeForgeMod() {
        // Registration happens on every distribution, so the func_71262_S checks below are what
        // keep these handlers from acting elsewhere.
        MinecraftForge.EVENT_BUS.addListener(this::started);
        MinecraftForge.EVENT_BUS.addListener(this::stopping);
        // Only a dedicated server is bridged by the mod; the client just says so.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            LOGGER.info("RalviRo Bridge ready: this server gets a public address once it is up");
        } else {
            LOGGER.info("RalviRo Bridge: on this version the mod serves a server; a world opened to LAN uses the bridge program");
        }
    }

    private void started(FMLServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        if (server.func_71262_S()) {
            // The func_71215_F value fills BridgeServer's port parameter, and ForgePause gives
            // MovePause its kick, flush and auto-save hooks for this server.
            BridgeServer.started(server.func_71215_F(), FMLPaths.GAMEDIR.get(), new ForgePause(server));
        }
    }

    private void stopping(FMLServerStoppingEvent event) {
        if (event.getServer().func_71262_S()) {
            BridgeServer.stopped();
        }
    }
}
