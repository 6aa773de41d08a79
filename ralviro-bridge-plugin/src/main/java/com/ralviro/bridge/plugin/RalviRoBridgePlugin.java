/*
 * Runs the bridge program as a child process of a Bukkit server and acts as its listener, turning
 * what it reports into console lines, operator chat and command replies. onEnable first reads
 * server.properties; if the server is already hosted with a public address it stops there.
 * Otherwise it builds a MovePause wired to a Bukkit-backed server adapter and to the running
 * process, registers its event handlers and launches the program off the main thread. Callbacks
 * from the program fill volatile state (claim link and code, public addresses, local reachability,
 * last error) that the join handler and the command read later. An exit that was not asked for
 * schedules another launch with a growing delay, and both launch and scheduleRestart give up once
 * a move has retired the server.
 */
package com.ralviro.bridge.plugin;

import com.ralviro.bridge.core.AgentInstaller;
import com.ralviro.bridge.core.AgentListener;
import com.ralviro.bridge.core.AgentProcess;
import com.ralviro.bridge.core.MovePause;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit plugin. It starts and stops the bridge program, puts what that
 * program reports into the console and tells operators the public address.
 */
public final class RalviRoBridgePlugin extends JavaPlugin implements AgentListener, Listener {

    private static final String PREFIX = ChatColor.AQUA + "[Bridge] " + ChatColor.RESET;

    /**
     * The current child process, or null before the first successful launch; launch replaces it,
     * and the pause sender and onExit read it without locking.
     */
    private volatile AgentProcess agent;
    private volatile MovePause pause;

    /**
     * Set by onClaim and cleared by onConnected, so a non-null claimUrl means the address is still
     * waiting for approval; the join handler and the command both test it before the join address.
     */
    private volatile String claimUrl;
    private volatile String claimCode;
    /**
     * The Java and Bedrock addresses players use, both written only by onConnected; a null
     * joinAddress means no public address has been reported yet.
     */
    private volatile String joinAddress;
    private volatile String bedrockAddress;
    private volatile String name;
    /**
     * Follows the local reachability reports for the Java endpoint only; the command flags the
     * address in red while it is false.
     */
    private volatile boolean serverAnswers;
    /**
     * The message from the last failed launch or reported error, shown when the command finds no
     * running program.
     */
    private volatile String lastError;

    /** The server already has a public address of its own and needs nothing. */
    private volatile boolean hostedHere;

    /** Who asked for the hosting link, so it can be whispered when it comes. */
    private volatile UUID hostAskedBy;

    /**
     * How many restarts have been scheduled since the last successful connection; onConnected sets
     * it back to zero, so the backoff starts again at 30 seconds.
     */
    private int restarts;

    @Override
    public void onEnable() {
        // The default configuration is written before anything reads getConfig, so api,
        // bedrock-port and tell-operators always resolve to a value.
        saveDefaultConfig();

        // On an already hosted server no pause is built and no events are registered, so retired
        // stays false, the pre-login check never runs and the command only answers with the hosted
        // notice.
        if (hostedOnRalviRo()) {
            hostedHere = true;
            getLogger().info("This server runs on RalviRo and already has a public address; "
                    + "the Bridge plugin has nothing to do here.");
            return;
        }

        // The sender reads agent on each call rather than capturing it, so move messages go to
        // whichever process is running after a restart and are dropped while none is.
        this.pause = new MovePause(new BukkitPause(), new MovePause.Sender() {
            @Override
            public void send(String line) {
                AgentProcess running = agent;
                if (running != null) {
                    running.send(line);
                }
            }
        });

        getServer().getPluginManager().registerEvents(this, this);

        // Launching runs off the main thread.
        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                launch();
            }
        });
    }

    @Override
    public void onDisable() {
        // Stopping the process here marks it as stopping, which onExit checks so that shutting the
        // plugin down does not schedule a restart.
        AgentProcess running = agent;
        if (running != null) {
            running.stop();
        }
    }

    /**
     * Synchronized because the first launch and each delayed restart run as separate asynchronous
     * tasks; without it two of them could each see no running process and start two programs.
     */
    private synchronized void launch() {
        if (retired()) {
            return;
        }
        // A process that is still running is left alone, which makes a late restart task harmless.
        AgentProcess already = agent;
        if (already != null && already.isRunning()) {
            return;
        }
        try {
            Path folder = getDataFolder().toPath();
            // The binary is installed or checked under the plugin's bin folder using the
            // configured API base, and its state lives in a sibling state folder.
            Path binary = AgentInstaller.ensure(folder.resolve("bin"), api());
            AgentProcess process = new AgentProcess(binary, folder.resolve("state"),
                    AgentProcess.PLUGIN, getServer().getPort(), bedrockPort(), this);
            // The field is assigned before start so that the pause sender and onExit already see
            // this process when it begins reporting.
            this.agent = process;
            process.start();
            getLogger().info("Bridge program started for port " + getServer().getPort());
        } catch (IOException error) {
            // Any I/O failure while installing or starting is kept for the command and retried
            // with the same backoff as an unexpected exit.
            lastError = error.getMessage();
            getLogger().log(Level.SEVERE, "Could not start the bridge program: " + error.getMessage());
            scheduleRestart();
        }
    }

    /**
     * Only one trailing slash is removed: a configured base ending in "/" gives the same base
     * without it, while a base ending in "//" keeps one.
     */
    private String api() {
        String api = getConfig().getString("api", "https://services.relay-vendor.example");
        return api.endsWith("/") ? api.substring(0, api.length() - 1) : api;
    }

    /**
     * Where the Bedrock side listens locally: {@code 0} for none, a port for
     * {@code auto}, from Geyser's own configuration when it is installed.
     */
    private int bedrockPort() {
        // The value is read as an object so a YAML number, boolean or string all work: a number 0
        // becomes "0", a boolean false becomes "false", and "OFF" is lowercased to "off".
        String setting = String.valueOf(getConfig().get("bedrock-port", "auto")).trim()
                .toLowerCase(Locale.ROOT);
        if (setting.equals("off") || setting.equals("false") || setting.equals("0")) {
            return 0;
        }
        // A number such as "19133" is returned as is; text that does not parse logs a warning and
        // falls through to the auto case.
        if (!setting.equals("auto")) {
            try {
                return Integer.parseInt(setting);
            } catch (NumberFormatException invalid) {
                getLogger().warning("bedrock-port must be auto, off or a port number; using auto");
            }
        }
        // In auto mode the Bedrock port exists only when the Geyser-Spigot plugin is loaded;
        // without it 0 means no Bedrock endpoint.
        Plugin geyser = getServer().getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser == null) {
            return 0;
        }
        File geyserConfig = new File(geyser.getDataFolder(), "config.yml");
        if (!geyserConfig.isFile()) {
            // When Geyser is present but has no config.yml yet, and when its bedrock.port key is
            // missing, 19132 is used.
            return 19132;
        }
        return YamlConfiguration.loadConfiguration(geyserConfig)
                .getInt("bedrock.port", 19132);
    }

    /** A server on RalviRo carries a laplace-api entry in its server.properties. */
    private boolean hostedOnRalviRo() {
        // The path is relative to the server's working directory, where server.properties normally
        // sits.
        Path properties = Paths.get("server.properties");
        if (!Files.isRegularFile(properties)) {
            return false;
        }
        try (BufferedReader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The key is matched at the start of a line, with or without one space before the
                // equals sign; its value is not read.
                if (line.startsWith("laplace-api=") || line.startsWith("laplace-api =")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
            // Treat an unreadable file as not hosted here.
        }
        return false;
    }

    @Override
    public void onClaim(String url, String code) {
        // The claim link and code stay set until onConnected clears them, so operators who join
        // later are shown them too.
        this.claimUrl = url;
        this.claimCode = code;
        getLogger().info("This server has no public address yet. Claim it: " + url);
        getLogger().info("Enter the code " + code + " on that page; the address is printed here"
                + " once it is approved.");
        tellOperators(PREFIX + "Claim this server's public address: " + ChatColor.YELLOW + url
                + ChatColor.RESET + " (code " + ChatColor.YELLOW + code + ChatColor.RESET + ")");
    }

    @Override
    public void onConnected(String address, List<Endpoint> endpoints) {
        this.claimUrl = null;
        this.claimCode = null;
        this.name = address;
        // A successful connection ends the current run of failures, so the next unexpected exit
        // waits 30 seconds again.
        this.restarts = 0;

        // A non-empty address name wins over the Java endpoint; the first java endpoint is used
        // only when no name was given.
        String javaAddress = address != null && !address.isEmpty() ? address : null;
        String bedrock = null;
        for (Endpoint endpoint : endpoints) {
            if ("java".equals(endpoint.label()) && javaAddress == null) {
                javaAddress = endpoint.publicAddress;
            } else if ("bedrock".equals(endpoint.label())) {
                // With a name, the Bedrock address is the name plus the endpoint's port.
                bedrock = address != null && !address.isEmpty()
                        ? address + endpoint.publicAddress.substring(endpoint.publicAddress.lastIndexOf(':'))
                        : endpoint.publicAddress;
            }
        }

        // The new addresses are stored even when nothing changed, but only a change in either
        // address is announced, so repeated connection reports do not flood the console and chat.
        boolean changed = !Objects.equals(javaAddress, this.joinAddress)
                || !Objects.equals(bedrock, this.bedrockAddress);
        this.joinAddress = javaAddress;
        this.bedrockAddress = bedrock;
        // With no Java address there is nothing players can join, so the Bedrock address alone is
        // stored but not announced.
        if (!changed || javaAddress == null) {
            return;
        }
        getLogger().info("Public address up. Players join at " + javaAddress
                + (bedrock != null ? " (Bedrock: " + bedrock + ")" : ""));
        tellOperators(PREFIX + "Players join this server at " + ChatColor.GREEN + javaAddress
                + ChatColor.RESET + (bedrock != null ? ", Bedrock at " + ChatColor.GREEN + bedrock : ""));
    }

    @Override
    public void onLocal(Endpoint endpoint, boolean listening) {
        if ("java".equals(endpoint.label())) {
            this.serverAnswers = listening;
        }
    }

    @Override
    public void onError(String message) {
        this.lastError = message;
        getLogger().warning("Bridge: " + message);
    }

    @Override
    public void onLog(String line) {
        getLogger().info(line);
    }

    @Override
    public void onExit(int code) {
        AgentProcess exited = agent;
        // A process that was asked to stop, by onDisable or a restart, exits without triggering
        // another launch.
        if (exited != null && exited.stopping()) {
            // The program was asked to stop; that is not a reason to restart.
            return;
        }
        // A disabled plugin or a server retired by a move must not bring the program back.
        if (!isEnabled() || retired()) {
            return;
        }
        getLogger().warning("The bridge program ended (exit " + code + ")");
        scheduleRestart();
    }

    @Override
    public void onMoveProposed(String move, String code, String url) {
        getLogger().info("Open " + url + " to move this server to RalviRo. "
                + "Your address stays the same.");
        // The asker is told on the main thread, and only if still online.
        final UUID asked = hostAskedBy;
        // The asker is cleared before the message is scheduled, so each host request is answered
        // at most once; a console asker is stored as null and only sees the console line.
        this.hostAskedBy = null;
        if (asked == null) {
            return;
        }
        // Player lookup and messaging are moved to the main thread because this callback comes
        // from the program's reporting thread.
        getServer().getScheduler().runTask(this, new Runnable() {
            @Override
            public void run() {
                Player player = getServer().getPlayer(asked);
                if (player != null) {
                    player.sendMessage(PREFIX + "Open " + ChatColor.YELLOW + url
                            + ChatColor.RESET + " to move this server to RalviRo. "
                            + "Your address stays the same.");
                }
            }
        });
    }

    @Override
    public void onMoveStop(String move, String address) {
        // Each move callback is ignored when no pause exists, which is only the case on an already
        // hosted server.
        MovePause paused = pause;
        if (paused != null) {
            paused.stop(move, address);
        }
    }

    @Override
    public void onMoveResume(String move) {
        MovePause paused = pause;
        if (paused != null) {
            paused.resume(move);
        }
    }

    @Override
    public void onRetired(String address, String message) {
        MovePause paused = pause;
        if (paused != null) {
            paused.retired(address, message);
        }
    }

    /**
     * True only after the pause has recorded a retirement; with no pause it is always false.
     */
    private boolean retired() {
        MovePause paused = pause;
        return paused != null && paused.retired();
    }

    /** The Bukkit side of a move: kicking players, saving, switching autosave. */
    private final class BukkitPause implements MovePause.Server {

        @Override
        public void execute(Runnable task) {
            // Work the pause hands over runs as a main-thread task, because kicking, saving and
            // autosave changes touch Bukkit state.
            getServer().getScheduler().runTask(RalviRoBridgePlugin.this, task);
        }

        @Override
        public void kick(String message) {
            // Every online player is kicked with the same message; the pre-login handler then
            // refuses new logins while the pause has a refusal set.
            for (Player player : getServer().getOnlinePlayers()) {
                player.kickPlayer(message);
            }
        }

        @Override
        public void flush() {
            // Through the server's own console; when that fails, players and
            // worlds are saved directly.
            if (!getServer().dispatchCommand(getServer().getConsoleSender(), "save-all flush")) {
                getServer().savePlayers();
                for (World world : getServer().getWorlds()) {
                    world.save();
                }
            }
        }

        @Override
        public void autoSave(boolean on) {
            // Autosave is switched on every loaded world, so saves do not run while the server is
            // paused.
            for (World world : getServer().getWorlds()) {
                world.setAutoSave(on);
            }
        }

        @Override
        public void log(String message) {
            getLogger().info(message);
        }

        /**
         * Host messages have no target in the plugin, so they are dropped.
         */
        @Override
        public void tellHost(String message) {}

        @Override
        public boolean turnsJoinsAway() {
            // The plugin always reports that it turns joins away, which the pre-login handler does
            // through the pause's refusal.
            return true;
        }
    }

    /**
     * The same checks as onExit are repeated here because launch failures reach this method
     * directly.
     */
    private void scheduleRestart() {
        if (!isEnabled() || retired()) {
            return;
        }
        restarts++;
        // The delay doubles from 30 seconds: restarts 1 to 4 give 30, 60, 120 and 240, and from
        // the fifth on the shift stays at 4, giving 480 seconds.
        long delay = Math.min(600, 30L << Math.min(restarts - 1, 4));
        getLogger().info("Trying again in " + delay + " seconds");
        getServer().getScheduler().runTaskLaterAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                // The task is dropped if the plugin was disabled while it waited; the delay is
                // converted to ticks at 20 per second.
                if (isEnabled()) {
                    launch();
                }
            }
        }, delay * 20L);
    }

    private void tellOperators(final String message) {
        // Setting tell-operators to false silences chat notices; console lines are still written
        // by the callers.
        if (!getConfig().getBoolean("tell-operators", true)) {
            return;
        }
        // Players are not touched from the connecting thread.
        getServer().getScheduler().runTask(this, new Runnable() {
            @Override
            public void run() {
                for (Player player : getServer().getOnlinePlayers()) {
                    // Only players with the admin permission are told, because the messages carry
                    // the claim code and addresses.
                    if (player.hasPermission("fadehostbridge.admin")) {
                        player.sendMessage(message);
                    }
                }
            }
        });
    }

    /** Refuses logins while a move has paused the server. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        MovePause paused = pause;
        // A pause returns a refusal message only while a move holds the server; at the highest
        // priority the refusal overrides lower-priority handlers.
        String refusal = paused == null ? null : paused.refusal();
        if (refusal != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, refusal);
        }
    }

    /** Operators who join later are told the address too. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!getConfig().getBoolean("tell-operators", true)
                || !event.getPlayer().hasPermission("fadehostbridge.admin")) {
            return;
        }
        // The message waits 40 ticks so it arrives after the join messages, and the player is
        // checked again because they may have left in that time.
        getServer().getScheduler().runTaskLater(this, new Runnable() {
            @Override
            public void run() {
                Player player = event.getPlayer();
                if (!player.isOnline()) {
                    return;
                }
                // A pending claim is shown instead of the address, matching the order the command
                // uses.
                if (claimUrl != null) {
                    player.sendMessage(PREFIX + "This server has no public address yet. Claim it: "
                            + ChatColor.YELLOW + claimUrl + ChatColor.RESET + " (code "
                            + ChatColor.YELLOW + claimCode + ChatColor.RESET + ")");
                } else if (joinAddress != null) {
                    player.sendMessage(PREFIX + "Players join this server at " + ChatColor.GREEN + joinAddress);
                }
            }
        }, 40L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // On an already hosted server every subcommand, host included, gets the same notice.
        if (hostedHere) {
            sender.sendMessage(PREFIX + "This server runs on RalviRo and already has a public address.");
            return true;
        }
        // Any first argument other than host is ignored and falls through to the status reply.
        if (args.length > 0 && args[0].equalsIgnoreCase("host")) {
            return host(sender);
        }
        // The status reply takes the first matching state: pending claim, known address, then
        // whether the program runs at all.
        if (claimUrl != null) {
            sender.sendMessage(PREFIX + "Not claimed yet. Open " + ChatColor.YELLOW + claimUrl
                    + ChatColor.RESET + " and enter the code " + ChatColor.YELLOW + claimCode);
            return true;
        }
        if (joinAddress != null) {
            sender.sendMessage(PREFIX + "Players join at " + ChatColor.GREEN + joinAddress);
            if (bedrockAddress != null) {
                sender.sendMessage(PREFIX + "Bedrock players join at " + ChatColor.GREEN + bedrockAddress);
            }
            sender.sendMessage(PREFIX + "Address name: " + ChatColor.GRAY + name + ChatColor.RESET
                    + (serverAnswers ? "" : ChatColor.RED + "  (the server is not answering on its local port)"));
            return true;
        }
        // With no claim and no address yet, a running program means it is still connecting, and a
        // stopped one shows the last error if any.
        AgentProcess running = agent;
        if (running == null || !running.isRunning()) {
            sender.sendMessage(PREFIX + ChatColor.RED + "The bridge program is not running"
                    + (lastError != null ? ": " + lastError : "."));
        } else {
            sender.sendMessage(PREFIX + "Connecting to the relay...");
        }
        return true;
    }

    /**
     * The {@code host} subcommand asks the bridge program about hosting the
     * server on RalviRo; the link arrives later through onMoveProposed.
     */
    private boolean host(CommandSender sender) {
        // After a retirement the server has moved, so no new host request is sent.
        if (retired()) {
            sender.sendMessage(PREFIX + "This server already moved to RalviRo. Players join at "
                    + ChatColor.GREEN + joinAddress + ChatColor.RESET + ".");
            return true;
        }
        AgentProcess running = agent;
        if (running == null || !running.isRunning()) {
            sender.sendMessage(PREFIX + ChatColor.RED + "The bridge program is not running"
                    + (lastError != null ? ": " + lastError : "."));
            return true;
        }
        // Hosting is only offered once the address has been claimed, so the claim link is repeated
        // instead.
        if (claimUrl != null) {
            sender.sendMessage(PREFIX + "Claim this server's address first: " + ChatColor.YELLOW
                    + claimUrl + ChatColor.RESET + " (code " + ChatColor.YELLOW + claimCode + ChatColor.RESET + ")");
            return true;
        }
        // Only a player's id is kept, so the later reply is whispered to that player if online; a
        // later host request replaces an earlier asker.
        hostAskedBy = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        running.send("host");
        sender.sendMessage(PREFIX + "Asking RalviRo about hosting this server. The link follows in a moment.");
        return true;
    }
}
