/*
 * Stand-in for a Forge server, started in a folder: ForgeServer [port] [--client]. It sets the
 * side and the game folder, creates the mod's @Mod class as Forge does, and posts
 * FMLServerStartedEvent for a dedicated server (an integrated one with --client). Console lines:
 * join <name>, leave <name>, stop (posts FMLServerStoppingEvent, then it exits).
 */
package hosts;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_1132;
import net.minecraft.class_3176;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ForgeServer extends Host {
    ForgeServer(Path folder, int port, boolean client) throws Exception {
        super(client ? new class_1132() : new class_3176(folder, port));
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(folder);
        createMod();
        server.listen(port);
        // Only the started event is posted at start, and stop posts only the stopping event; real
        // Forge also posts the setup events, the about-to-start and starting events, and the
        // stopped event, which the mod never gets here.
        MinecraftForge.EVENT_BUS.post(new FMLServerStartedEvent(server));
        System.out.println("Done. Console lines: join <name>, leave <name>, stop");
    }

    public static void main(String[] args) throws Exception {
        List<String> words = List.of(args);
        int port = !words.isEmpty() && !words.get(0).startsWith("--") ? Integer.parseInt(words.get(0)) : 25565;
        run(new ForgeServer(Paths.get("").toAbsolutePath(), port, words.contains("--client")), "stop");
    }

    @Override
    void command(String[] words) throws Exception {
        if (words[0].equals("stop")) {
            MinecraftForge.EVENT_BUS.post(new FMLServerStoppingEvent(server));
            server.halt();
        } else {
            System.out.println("Unknown line: " + String.join(" ", words));
        }
    }

    /** Finds the class marked @Mod with the modId of the mod's META-INF/mods.toml, and creates it. */
    private static void createMod() throws Exception {
        ClassLoader loader = ForgeServer.class.getClassLoader();
        String modId;
        try (InputStream in = loader.getResourceAsStream("META-INF/mods.toml")) {
            // Only the first modId in mods.toml is read, and only that one @Mod class is created,
            // while Forge loads every mod the file lists.
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!id.find()) throw new IllegalStateException("mods.toml names no modId");
            modId = id.group(1);
        }
        URI toml = loader.getResource("META-INF/mods.toml").toURI();
        Path root = toml.getScheme().equals("jar")
                ? FileSystems.newFileSystem(toml, Map.of()).getPath("/")
                : Paths.get(toml).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (!name.endsWith(".class")) continue;
                Class<?> type = Class.forName(name.replace('/', '.').substring(0, name.length() - 6), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    type.getDeclaredConstructor().newInstance();
                    return;
                }
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
    }
}
