/* Stand-in for Minecraft's chat text, class_2561: a console shows its words and each link's target. */
package net.minecraft;

public interface class_2561 {
    /** Plain text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
