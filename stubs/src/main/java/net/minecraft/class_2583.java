/* Stand-in for Minecraft's text style, class_2583; a console keeps only what a click does. */
package net.minecraft;

public final class class_2583 {
    /** The empty style. */
    public static final class_2583 field_24360 = new class_2583(null);

    final class_2558 click;

    private class_2583(class_2558 click) {
        this.click = click;
    }

    /** With a colour, which a console does not show. */
    public class_2583 method_10977(class_124 color) {
        return this;
    }

    /** Underlined, which a console does not show. */
    public class_2583 method_30938(boolean underlined) {
        return this;
    }

    public class_2583 method_10958(class_2558 click) {
        return new class_2583(click);
    }
}
