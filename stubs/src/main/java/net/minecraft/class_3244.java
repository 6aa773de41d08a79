/* Stand-in for Minecraft's player connection (Fabric's class_3244; Forge's ServerPlayNetHandler): disconnecting. */
package net.minecraft;

import net.minecraft.entity.player.ServerPlayerEntity;

public class class_3244 {
    private final class_3324 players;
    private final ServerPlayerEntity player;

    public class_3244(class_3324 players, ServerPlayerEntity player) {
        this.players = players;
        this.player = player;
    }

    /** Disconnects the player with the reason. */
    public void method_52396(class_2561 reason) {
        if (players.method_14571().remove(player)) System.out.println(player.name + " was kicked: " + reason);
    }

    public void func_194028_b(class_2561 reason) {
        method_52396(reason);
    }
}
