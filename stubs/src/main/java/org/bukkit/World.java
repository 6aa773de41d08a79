/* Stand-in for the Bukkit API's World: saving and the autosave switch, printed on the server console. */
package org.bukkit;

public final class World {
    private final Server server;
    private final String name;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void save() {
        server.print("Saved the world " + name);
    }

    public void setAutoSave(boolean value) {
        server.print("Autosave of the world " + name + " turned " + (value ? "on" : "off"));
    }
}
