/* Stand-in for Fabric Loader's dedicated server entrypoint. */
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
