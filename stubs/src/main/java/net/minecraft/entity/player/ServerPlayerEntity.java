/* Stand-in for Minecraft's server-side player under Forge 1.16's name: its connection. */
package net.minecraft.entity.player;

import net.minecraft.class_3244;
import net.minecraft.class_3324;

public class ServerPlayerEntity {
    public final String name;
    public final class_3244 field_71135_a;

    protected ServerPlayerEntity(class_3324 players, String name) {
        this.name = name;
        this.field_71135_a = new class_3244(players, this);
    }
}
