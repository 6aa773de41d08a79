package com.ralviro.bridge.client.mixin;

import com.ralviro.bridge.client.BridgeLan;

import net.minecraft.class_1132;
import net.minecraft.class_1934;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The single-player LAN-open hook. {@code publishServer} returns whether it actually published,
 * so the agent only starts when the world really opened to LAN.
 */
@Mixin(class_1132.class)
public abstract class IntegratedServerMixin {

    /**
     * RETURN, so the result is known and a failed publish starts nothing. require = 0 keeps a
     * missing target from stopping the game from loading.
     */
    @Inject(at = @At("RETURN"), method = "publishServer(Lnet/minecraft/world/level/GameType;ZI)Z", require = 0)
    private void ralviro$opened(class_1934 gameMode, boolean allowCommands, int port, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue()) {
            BridgeLan.opened(port);
        }
    }

    /**
     * HEAD, so the agent and its chat state are cleared before the world halts.
     */
    @Inject(at = @At("HEAD"), method = "halt", require = 0)
    private void ralviro$halted(boolean waitForServer, CallbackInfo ci) {
        BridgeLan.closed();
    }
}
