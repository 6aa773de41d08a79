/* Stand-in for the Bukkit API's ChatColor: the colours the plugin uses, written as Minecraft's '§' codes. */
package org.bukkit;

public enum ChatColor {
    AQUA('b'), RESET('r'), YELLOW('e'), GREEN('a'), GRAY('7'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
