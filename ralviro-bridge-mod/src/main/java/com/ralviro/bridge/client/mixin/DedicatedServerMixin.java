/*
 * Reports a dedicated server's lifecycle to BridgeServer: a successful initServer passes it two
 * server values and a MinecraftPause, and stopServer tells it the server is going away.
 */
package com.ralviro.bridge.client.mixin;

import com.ralviro.bridge.client.MinecraftPause;
import com.ralviro.bridge.server.BridgeServer;

import net.minecraft.class_3176;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells the bridge when a dedicated server has started and when it stops. */
@Mixin(class_3176.class)
public abstract class DedicatedServerMixin {

    @Inject(method = "initServer", at = @At("RETURN"), require = 0)
    private void ralviro$started(CallbackInfoReturnable<Boolean> returnInfo) {
        // initServer returns true when the server started successfully.
        if (returnInfo.getReturnValue()) {
            // The cast goes through Object because the mixin class is not a class_3176 subtype
            // when compiled; at runtime this is the server itself.
            class_3176 server = (class_3176) (Object) this;
            BridgeServer.started(server.method_3756(), server.method_3831(), new MinecraftPause(server));
        }
    }

    /**
     * Injecting at HEAD tells the bridge before the server's own shutdown steps run; require = 0
     * skips the hook if no such method is found.
     */
    @Inject(method = "stopServer", at = @At("HEAD"), require = 0)
    private void ralviro$stopped(CallbackInfo info) {
        BridgeServer.stopped();
    }
}
