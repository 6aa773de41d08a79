/* Stand-in for Minecraft's mutable chat text, class_5250: text, a style and appended parts. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    protected class_5250(String text) {
        this.text = text;
    }

    /** Colours the text; a console shows no colour. */
    public class_5250 method_27692(class_124 color) {
        return this;
    }

    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }

    /** Appends a part. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder shown = new StringBuilder(text);
        if (style.click != null) shown.append(" <").append(style.click).append(">");
        for (class_2561 sibling : siblings) shown.append(sibling);
        return shown.toString();
    }
}
