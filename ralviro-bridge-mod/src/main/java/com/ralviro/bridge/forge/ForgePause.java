package com.ralviro.bridge.forge;

import com.ralviro.bridge.core.MovePause;

import java.util.ArrayList;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Forge server hooks a {@link MovePause} drives: kicking players, flushing saves and
 *  switching auto-save. */
public final class ForgePause implements MovePause.Server {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");
    private final MinecraftServer server;

    public ForgePause(MinecraftServer server) {
        this.server = server;
    }

    /** Runs the task on the server thread. */
    @Override
    public void execute(Runnable task) {
        this.server.execute(task);
    }

    @Override
    public void kick(String message) {
        // One text component is built and shared by every disconnect.
        StringTextComponent text = new StringTextComponent(message);
        // Disconnect one at a time; the copy is because disconnecting mutates the list being read.
        for (ServerPlayerEntity player : new ArrayList<>(this.server.func_184103_al().func_181057_v())) {
            player.field_71135_a.func_194028_b(text);
        }
    }

    /** Saves the player data, then every world. */
    @Override
    public void flush() {
        this.server.func_184103_al().func_72389_g();
        this.server.func_213211_a(true, true, true);
    }

    /** Sets each world's save-disabled flag to the opposite of {@code on}. */
    @Override
    public void autoSave(boolean on) {
        for (ServerWorld world : this.server.func_212370_w()) {
            world.field_73058_d = !on;
        }
    }

    @Override
    public void log(String message) {
        // Move messages go to the same logger name as BridgeServer, so they share its log.
        LOGGER.info(message);
    }

    @Override
    public void tellHost(String message) {
        // Nothing is sent to the host on Forge.
    }

    @Override
    public boolean turnsJoinsAway() {
        // False: this class never turns joins away itself, and the pause is told so.
        return false;
    }
}
