/*
 * Stand-in for a Bukkit server, run as a console program in a server folder. It loads the plugin
 * that plugin.yml on its classpath names, listens on its port, and reads console lines:
 * a command of the plugin, "join <name> [op]", "leave <name>", "as <name> <command...>",
 * "save-all flush" and "stop". What players are sent, kicks and saves are printed.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class with its own main method and console loop, where Bukkit's Server is an
 * interface that the server software implements.
 */
public final class Server {
    private final int port;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = List.of(new World(this, "world"));
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final CommandSender console = message -> print(message);
    private JavaPlugin plugin;
    private Map<String, Object> commands = Map.of();

    public Server(File folder) throws IOException {
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                properties.load(reader);
            }
        }
        this.port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        this.pluginManager = new PluginManager(new File(folder, "plugins"));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.listen();
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.console(line.trim());
        }
        server.print("Stopping the server");
        server.scheduler.runAndWait(() -> server.plugin.setEnabled(false));
        server.scheduler.shutdown();
        System.exit(0);
    }

    /** Accepts and closes connections on the server port, as the Minecraft server under Bukkit does. */
    private void listen() throws IOException {
        MinecraftServer.answer(new ServerSocket(port));
        print("Listening on port " + port);
    }

    /** Creates the main class that plugin.yml names, with the data folder plugins/NAME, and enables it. */
    @SuppressWarnings("unchecked")
    private void load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml on the classpath");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Object named = description.get("commands");
        if (named instanceof Map) commands = (Map<String, Object>) named;
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File("plugins", name), name);
        print("Enabling " + name);
        scheduler.runAndWait(() -> plugin.setEnabled(true));
        print("Done. Console lines: join <name> [op], leave <name>, as <name> <command>, "
                + String.join(", ", commands.keySet()) + ", save-all flush, stop");
    }

    private void console(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 && words[2].equals("op"));
        } else if (words[0].equals("leave") && words.length > 1) {
            scheduler.runAndWait(() -> {
                Player player = find(words[1]);
                if (player != null && remove(player)) print(player.getName() + " left the game");
            });
        } else if (words[0].equals("as") && words.length > 2) {
            scheduler.runAndWait(() -> {
                Player player = find(words[1]);
                if (player == null) print(words[1] + " is not online");
                else dispatchCommand(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            });
        } else {
            scheduler.runAndWait(() -> dispatchCommand(console, line));
        }
    }

    /** The pre-login event runs off the main thread as Bukkit runs it; a refused player stays out. */
    private void join(String name, boolean op) throws Exception {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent();
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + login.getKickMessage());
            return;
        }
        scheduler.runAndWait(() -> {
            Player player = new Player(this, name, op);
            players.add(player);
            print(name + " joined the game" + (op ? " (operator)" : ""));
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
    }

    private Player find(String name) {
        for (Player player : players) {
            if (player.getName().equals(name)) return player;
        }
        return null;
    }

    /** Prints a console line with its colour codes removed. */
    public void print(String line) {
        System.out.println(line.replaceAll("\u00a7.", ""));
    }

    /** Takes a player off the server; false when the player was not online. */
    public boolean remove(Player player) {
        return players.remove(player);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int getPort() {
        return port;
    }

    public Player getPlayer(UUID id) {
        for (Player player : players) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    /**
     * Each call returns a new copy, so players who join or leave afterwards do not show in it,
     * whereas Bukkit returns a view of the online players.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs "save-all" itself and the plugin's commands; anything else is unknown. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // Only save-all and the commands listed in plugin.yml are known here, so any other
        // built-in command, such as list, gets "Unknown command". Words after save-all, such as
        // flush, are ignored.
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        if (label.equals("save-all")) {
            savePlayers();
            for (World world : worlds) world.save();
            return true;
        }
        if (!commands.containsKey(label)) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
            Object usage = commands.get(label) instanceof Map ? ((Map<?, ?>) commands.get(label)).get("usage") : null;
            sender.sendMessage(usage != null ? usage.toString().replace("<command>", label) : "/" + label);
        }
        return true;
    }

    public void savePlayers() {
        // Only prints a count, whereas Bukkit's savePlayers writes the loaded players' data to
        // disk.
        print("Saved " + players.size() + " players");
    }

    public List<World> getWorlds() {
        return worlds;
    }
}
