/* Stand-in for Minecraft's client message handler, class_7594: game messages shown without a player. */
package net.minecraft;

public class class_7594 {
    public void method_44736(class_2561 message, boolean overlay) {
        System.out.println("[game] " + message);
    }
}
