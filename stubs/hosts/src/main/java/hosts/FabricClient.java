/*
 * Stand-in for the Minecraft client under Fabric, started in a folder: the client entrypoint,
 * then a single-player world with the local player "Host". Console lines: lan <port> (opens the
 * world to LAN, calling BridgeLan.opened as IntegratedServerMixin does when publishServer
 * succeeds), join <name>, leave <name>, close (BridgeLan.closed, as the mixin does at halt), quit.
 */
package hosts;

import com.ralviro.bridge.client.BridgeLan;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class FabricClient extends Host {
    FabricClient(Path folder) throws Exception {
        super(new class_1132());
        ((ClientModInitializer) entrypoint("client")).onInitializeClient();
        class_746 player = new class_746(server.join("Host").method_5667());
        new class_310(folder.toFile(), (class_1132) server, player);
        System.out.println("Single-player world open. Console lines: lan <port>, join <name>, leave <name>, close, quit");
    }

    public static void main(String[] args) throws Exception {
        run(new FabricClient(Paths.get("").toAbsolutePath()), "quit");
    }

    @Override
    void command(String[] words) throws Exception {
        if (words[0].equals("lan") && words.length > 1) {
            server.listen(Integer.parseInt(words[1]));
            System.out.println("Local game hosted on port " + words[1]);
            BridgeLan.opened(Integer.parseInt(words[1]));
        } else if (words[0].equals("close") || words[0].equals("quit")) {
            BridgeLan.closed();
            server.halt();
        } else {
            System.out.println("Unknown line: " + String.join(" ", words));
        }
    }
}
