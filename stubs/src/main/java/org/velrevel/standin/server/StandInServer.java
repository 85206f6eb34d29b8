/*
 * Stand-in for a Bukkit server: not a Minecraft server, it only does the host's part for one
 * plugin. It reads plugin.yml from the plugin's jar (or classes folder), creates the main class,
 * enables it, and then takes console lines that stand for the console and for players:
 *
 *   ipdynamic ARGS (or /ipdynamic ARGS)  the console runs the command
 *   login NAME IP                        a player connects from IP
 *   quit NAME                            an online player leaves
 *   op NAME                              NAME gets operator status
 *   as NAME ARGS                         the online player NAME types the command ARGS
 *   tab ARGS                             the completions that the command's TabCompleter gives
 *   stop                                 disables the plugin and exits
 *
 * Each line runs on the main thread of the scheduler. What a player is sent is printed after
 * "[to NAME]"; colour codes are left out of what it prints.
 */
package org.velrevel.standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.velrevel.standin.web.WebStandIn;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> onlinePlayers = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private JavaPlugin plugin;

    /** The server folder is created if missing; a plugin's data folder is plugins/NAME inside it. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the jar or classes folder, creates the main class and enables it. */
    public void load(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        Object declared = description.get("commands");
        if (declared instanceof Map) {
            for (Object command : ((Map<?, ?>) declared).keySet()) {
                commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
            }
        }
        plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger(name), commands);
        print("Enabling " + name + " v" + description.get("version"));
        scheduler.callSync(() -> {
            plugin.onEnable();
            return null;
        });
    }

    /** Runs one console line on the main thread and waits for it; stop is the caller's. */
    public void dispatch(String line) throws InterruptedException {
        try {
            scheduler.callSync(() -> {
                runLine(line);
                return null;
            });
        } catch (ExecutionException e) {
            print("Error in \"" + line + "\": " + e.getCause());
            e.getCause().printStackTrace();
        }
    }

    /** Disables the plugin, then drops the tasks that are still scheduled. */
    public void stop() throws Exception {
        print("Disabling the plugin");
        scheduler.callSync(() -> {
            plugin.onDisable();
            return null;
        });
        scheduler.shutdown();
    }

    private void runLine(String line) throws Exception {
        String text = line.stripLeading();
        int space = text.indexOf(' ');
        String verb = (space < 0 ? text : text.substring(0, space)).toLowerCase();
        String rest = space < 0 ? "" : text.substring(space + 1);
        String name = rest.strip();
        String[] words = name.split("\\s+", 2);
        switch (verb) {
            case "":
                break;
            case "login":
                if (words.length < 2) {
                    print("Use: login NAME IP");
                } else {
                    login(words[0], words[1]);
                }
                break;
            case "quit":
                quit(name);
                break;
            case "op":
                operators.add(name);
                print("Made " + name + " a server operator");
                break;
            case "as":
                StandInPlayer player = onlinePlayers.get(words[0]);
                if (words.length < 2) {
                    print("Use: as NAME ARGS");
                } else if (player == null) {
                    print(words[0] + " is not online");
                } else {
                    runCommand(player, words[1]);
                }
                break;
            case "tab":
                tab(rest);
                break;
            default:
                runCommand(console, text);
                break;
        }
    }

    private void runCommand(CommandSender sender, String text) {
        String[] words = text.strip().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A line that ends in a space asks about the next, empty, argument, as a client's Tab key does. */
    private void tab(String text) {
        String[] words = text.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            print("No completions for: " + words[0]);
            return;
        }
        List<String> completions = command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("Completions: " + String.join(", ", completions));
    }

    private void login(String name, String ip) throws Exception {
        StandInPlayer player = new StandInPlayer(name, new InetSocketAddress(InetAddress.getByName(ip), 0));
        PlayerLoginEvent event = new PlayerLoginEvent(player, player.getAddress().getAddress());
        pluginManager.callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + event.getKickMessage());
            return;
        }
        onlinePlayers.put(name, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StandInPlayer player = onlinePlayers.remove(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        print(name + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    private void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getBukkitVersion() {
        return "stand-in";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /** A connected player; what it is sent is printed with its name in front. */
    private class StandInPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;

        StandInPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOp() {
            return operators.contains(name);
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public void kickPlayer(String message) {
            // As on a server, a player is kicked on the main thread only.
            if (!scheduler.isPrimaryThread()) {
                throw new IllegalStateException("A player can only be kicked on the main thread");
            }
            print(name + " was kicked: " + message);
            quit(name);
        }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print("[to " + name + "] sound " + sound);
        }

        @Override
        public Location getLocation() {
            return new Location();
        }
    }

    /**
     * stubs/start runs this: DIR, the plugin jar and, optionally, the port of the web stand-in
     * for Discord and ip-api.com. Console lines come from standard input until stop or its end.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 2) {
            WebStandIn.start(Integer.parseInt(args[2]), System.out);
        }
        StandInServer server = new StandInServer(new File(args[0]), System.out);
        server.load(new File(args[1]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.strip().equalsIgnoreCase("stop")) {
            server.dispatch(line);
        }
        server.stop();
        System.exit(0);
    }
}
