package com.ralviro.bridge.fabric;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loaded only on dedicated servers. It registers nothing, so all bridge behavior comes from the
 * mixin.
 */
public final class BridgeServerMod implements DedicatedServerModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");

    @Override
    public void onInitializeServer() {
        // BridgeServer is driven by the dedicated server mixin, so init only announces readiness.
        LOGGER.info("RalviRo Bridge ready: this server gets a public address once it is up");
    }
}
