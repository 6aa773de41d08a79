/* Stand-in for Minecraft's server-side player under Fabric's name (class_3222): its id and connection. */
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;

public class class_3222 extends ServerPlayerEntity {
    public final class_3244 field_13987 = field_71135_a;

    public class_3222(class_3324 players, String name) {
        super(players, name);
    }

    /** The player's id. */
    public UUID method_5667() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
