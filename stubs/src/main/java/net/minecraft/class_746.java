/* Stand-in for Minecraft's local player, class_746: its id and its chat. */
package net.minecraft;

import java.util.UUID;

public class class_746 {
    private final UUID id;

    public class_746(UUID id) {
        this.id = id;
    }

    public UUID method_5667() {
        return id;
    }

    /** Shows a message in chat, or above the hotbar. */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[chat] " + message);
    }
}
