/* Stand-in for Minecraft's player list (Fabric's class_3324; Forge's PlayerList with its SRG names). */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    /** Saves every player's data. */
    public void method_14617() {
        System.out.println("Saved " + players.size() + " players");
    }

    public List<class_3222> func_181057_v() {
        return players;
    }

    public void func_72389_g() {
        method_14617();
    }
}
