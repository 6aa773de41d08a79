package com.ralviro.bridge.fabric;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nothing is registered here. The integrated server mixin drives BridgeLan, so init only logs.
 */
public final class BridgeClientMod implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");

    @Override
    public void onInitializeClient() {
        // Single-player is hooked directly: BridgeLan opens when a world is published to LAN and
        // closes when the world is halted.
        LOGGER.info("RalviRo Bridge ready: open a world to LAN and it gets a public address");
    }
}
