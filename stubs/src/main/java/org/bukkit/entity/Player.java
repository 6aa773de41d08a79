/* Stand-in for the Bukkit API's Player: an online player of the stand-in server; operators hold every permission. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        // The operator flag alone decides every permission. Bukkit also weighs permission defaults
        // and the permissions granted to the player.
        return op;
    }

    public void kickPlayer(String message) {
        if (server.remove(this)) server.print(name + " was kicked: " + message);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }
}
