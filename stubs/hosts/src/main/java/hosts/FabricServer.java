/*
 * Stand-in for the Minecraft dedicated server under Fabric, started in a folder: FabricServer
 * [port]. It creates the server entrypoint, then does what DedicatedServerMixin does after a
 * successful start. Console lines: join <name>, leave <name>, stop (BridgeServer.stopped, as the
 * mixin does at stopServer, then it exits).
 */
package hosts;

import com.ralviro.bridge.client.MinecraftPause;
import com.ralviro.bridge.server.BridgeServer;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.minecraft.class_3176;

public final class FabricServer extends Host {
    public FabricServer(Path folder, int port) throws Exception {
        super(new class_3176(folder, port));
        ((DedicatedServerModInitializer) entrypoint("server")).onInitializeServer();
        server.listen(port);
        class_3176 dedicated = (class_3176) server;
        BridgeServer.started(dedicated.method_3756(), dedicated.method_3831(), new MinecraftPause(dedicated));
        System.out.println("Done. Console lines: join <name>, leave <name>, stop");
    }

    public static void main(String[] args) throws Exception {
        run(new FabricServer(Paths.get("").toAbsolutePath(), args.length > 0 ? Integer.parseInt(args[0]) : 25565), "stop");
    }

    @Override
    void command(String[] words) throws Exception {
        if (words[0].equals("stop")) {
            BridgeServer.stopped();
            server.halt();
        } else {
            System.out.println("Unknown line: " + String.join(" ", words));
        }
    }
}
