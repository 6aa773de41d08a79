/* Stand-in for Minecraft's click event, class_2558: opening a URL or copying text. */
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Opens a URL. */
    record class_10608(URI uri) implements class_2558 {
        @Override
        public String toString() {
            return "opens " + uri;
        }
    }

    /** Copies text to the clipboard. */
    record class_10606(String value) implements class_2558 {
        @Override
        public String toString() {
            return "copies " + value;
        }
    }
}
