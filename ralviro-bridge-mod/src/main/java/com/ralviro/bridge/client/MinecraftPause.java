package com.ralviro.bridge.client;

import com.ralviro.bridge.core.MovePause;

import java.util.ArrayList;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Pauses a Minecraft server for a move through the server's own methods. */
public class MinecraftPause implements MovePause.Server {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");

    private final MinecraftServer server;

    public MinecraftPause(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void execute(Runnable task) {
        // Tasks are handed to the server's own execute rather than run directly here.
        server.execute(task);
    }

    @Override
    public void kick(String message) {
        // Iterate over a copy, since disconnecting players changes the list.
        class_2561 line = class_2561.method_43470(message);
        // Players for which stays() is true keep their connection. Subclasses choose them.
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            if (!stays(player)) player.field_13987.method_52396(line);
        }
    }

    /** Whether this player is kept rather than disconnected. By default everyone is disconnected ({@code false}). */
    protected boolean stays(class_3222 player) {
        return false;
    }

    @Override
    public void flush() {
        server.method_3760().method_14617();
        server.method_3723(true, true, true);
    }

    @Override
    public void autoSave(boolean on) {
        // The flag is stored inverted: autoSave(true) writes false to each level's field_13957,
        // and autoSave(false) writes true.
        for (class_3218 level : server.method_3738()) level.field_13957 = !on;
    }

    @Override
    public void log(String message) {
        LOGGER.info(message);
    }

    @Override
    public void tellHost(String message) {
        // No extra channel by default.
    }

    @Override
    public boolean turnsJoinsAway() {
        // This pause never reports that it turns joins away.
        return false;
    }
}
