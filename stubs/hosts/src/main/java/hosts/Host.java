/*
 * What the stand-in hosts share: console lines, friends joining and leaving the host's stand-in
 * Minecraft server, and the entrypoint that the mod's fabric.mod.json names.
 */
package hosts;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;

public abstract class Host {
    static {
        // The mod logs through SLF4J; the console shows it beside everything else.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Forge's event bus logs through Log4j, which a server brings; here its simple logger does.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    protected final MinecraftServer server;

    Host(MinecraftServer server) {
        this.server = server;
    }

    /** Handles console lines until the last one, then exits. */
    static void run(Host host, String last) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.line(line);
            if (line.trim().equals(last)) break;
        }
        System.exit(0);
    }

    /** Handles one console line. */
    public void line(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length > 1) server.join(words[1]);
        else if (words[0].equals("leave") && words.length > 1) server.leave(words[1]);
        else if (!words[0].isEmpty()) command(words);
    }

    /** A console line other than join and leave. */
    abstract void command(String[] words) throws Exception;

    /** Creates the class that fabric.mod.json names for the entrypoint, as Fabric Loader does. */
    static Object entrypoint(String kind) throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            String name = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray(kind).get(0).getAsString();
            return Class.forName(name).getDeclaredConstructor().newInstance();
        }
    }
}
