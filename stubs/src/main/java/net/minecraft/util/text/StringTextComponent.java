/* Stand-in for Minecraft's plain text under Forge 1.16's name. */
package net.minecraft.util.text;

import net.minecraft.class_5250;

public class StringTextComponent extends class_5250 {
    public StringTextComponent(String text) {
        super(text);
    }
}
