/*
 * Runs as a Bukkit server plugin that bans whole IPv4 ranges, keeps a username whitelist that
 * skips login checks, and tracks which usernames log in from which addresses. It also reports
 * these events to operators, the console and a Discord webhook. onEnable loads the JSON data files
 * and the message file. The /ipdynamic command then dispatches to list, add, del, reload, reset,
 * alts or the op1/op2 range bans. Range bans write each address into the blacklist map, which
 * onPlayerLogin checks by exact address text to refuse entry. Large bans are spread over scheduled
 * chunks, each run counting its own takes, and every map is kept between restarts as a JSON file
 * in the plugin data folder.
 */
package org.velrevel.iPDynamic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One object serves as the plugin, the command executor, the tab completer and a login listener;
 * onEnable registers it in all of these roles, so every handler shares the fields below.
 */
public class Main extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    private static final int IPS_PER_TAKES = 256;
    /**
     * Minutes between op2 chunks and between pauses in banIPs, read from the config key
     * ban-op2-minutes with a default of 5. It is converted at 20 ticks per second, so 5 becomes
     * 5*60*20 = 6000 ticks.
     */
    private int intervalMinutes;
    private YamlConfiguration messagesES;
    private YamlConfiguration messagesEN;
    private YamlConfiguration currentMessages;
    private FileConfiguration config;
    private YamlConfiguration messagesConfig;
    private String serverVersion;
    /**
     * Holds the names that onPlayerLogin compares with the joining player's username; a match
     * skips all tracking and the blacklist check. The set is written to whitelist.json after every
     * change.
     */
    private Set<String> whitelist;
    /**
     * Maps an address string to its ban reason. Lookups are exact string matches, so an entry only
     * blocks logins whose host address renders as exactly that text.
     */
    private Map<String, String> blacklist;
    /**
     * Maps a username to the addresses seen at login. onPlayerLogin adds an address only when it
     * is new, and alt detection scans this map for other names sharing an address; it is stored in
     * admin-login.json.
     */
    private Map<String, List<String>> playerIpMap;
    private final String playerConnectionsFile = "playerConnections.json";
    /**
     * Maps a username to per-address login counts. registerPlayerConnection increments it and
     * rewrites playerConnections.json on every counted login.
     */
    private Map<String, Map<String, Integer>> playerConnectionsMap;
    private Map<String, Map<String, Integer>> playerJoinCountMap = new HashMap<>();
    private final String playerIpFile = "admin-login.json";
    private final String whitelistFile = "whitelist.json";
    private final String blacklistFile = "blacklist.json";
    private final String messagesFolder = "messages";
    private static final int TOTAL_IPS = 65536;
    private static final int NUMBER_OF_TAKES = 15;
    /**
     * Chunk size for range bans: 15 chunks of 4370 reach index 65549, and op2 clamps the last
     * chunk at TOTAL_IPS, so together they cover indices 0 to 65535 once each.
     */
    private static final int IPS_PER_TAKE = 4370;
    /**
     * Set in onEnable so that getInstance can hand the plugin to scheduler calls; it stays null
     * until the plugin is enabled.
     */
    private static Main instance;
    private static final int BATCH_SIZE = 20;
    private static final long TASK_INTERVAL_TICKS = 2L;
    private PlayerDataHandler playerDataHandler;

    /**
     * Colored label that both getMessage overloads put in front of every configured message; the &
     * codes in it are translated once, when the class loads.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&e✬ §x§F§4§C§4§F§3§lI§x§F§5§B§8§F§4§lP§x§F§6§A§D§F§5§lD§x§F§7§A§1§F§6§ly§x§F§8§9§6§F§7§ln§x§F§9§8§A§F§7§la§x§F§A§7§E§F§8§lm§x§F§B§7§3§F§9§li§x§F§C§6§7§F§A§lc §f");


    /**
     * Maps an address to the time in milliseconds of its last blacklist alert;
     * notifyOperatorsAndConsole reads it to throttle repeated alerts.
     */
    private Map<String, Long> lastNotificationTime = new HashMap<>();
    /**
     * Minimum gap of 10000 ms, that is 10 seconds, between two alerts for the same address.
     */
    private static final long NOTIFICATION_INTERVAL = 10000;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists yet, so the getInt
        // below reads either the administrator's file or the bundled defaults.
        saveDefaultConfig();
        intervalMinutes = getConfig().getInt("ban-op2-minutes", 5);

        // Assigned before anything else uses getInstance, because the ban scheduling code passes
        // that value to the scheduler.
        instance = this;
        super.onEnable();
        // The handler receives this plugin and listens to its own events; showAlts later reads its
        // per-player records, such as first session and last login.
        playerDataHandler = new PlayerDataHandler(this);
        getServer().getPluginManager().registerEvents(playerDataHandler, this);
        // Crear la carpeta del plugin si no existe
        getDataFolder().mkdirs();
        // The address and connection maps are loaded before any event can fire. Both loaders fall
        // back to empty maps, and loadPlayerConnections also creates its file when it is missing.
        loadPlayerIpMap();
        loadPlayerConnections();
        config = getConfig();

        // The CraftBukkit server class lives in a versioned package, so its fourth dot-separated
        // segment is used as the version tag that isLegacyVersion reads.
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        String[] parts = packageName.split("\\.");

        if (parts.length > 3) {
            serverVersion = parts[3]; // Ejemplo: org.bukkit.craftbukkit.v1_12_R1 => v1_12_R1
        } else {
            getLogger().warning("Server version could not be determined.");
            serverVersion = "Unknown"; // Valor predeterminado en caso de error
        }

        // The logged text comes from Bukkit.getBukkitVersion, while the field keeps the package
        // segment set above.
        getLogger().info("Server version: " + getServerVersion());

            // Messages must load before any command can run, because every getMessage call reads
            // currentMessages. The lists load before listener registration because onPlayerLogin
            // reads both whitelist and blacklist.
            loadMessagesConfig();
            loadWhitelist();
            loadBlacklist();
            getServer().getPluginManager().registerEvents(this, this);

        // Register command executor and tab completer for the appropriate command
        PluginCommand command = getCommand("ipdynamic");

        // Verifica si el comando no es null antes de registrar el ejecutor y el completador
        if (command != null) {
            // getCommand returns null when the command is not declared in plugin.yml; in that case
            // the plugin still enables, but no executor or completer is attached.
            getLogger().info("Command 'ipdynamic' found. Registering.");
            command.setExecutor(this);
            command.setTabCompleter(this);
        } else {
            getLogger().warning("Error 303 'ipdynamic'.");
        }

        String asciiArt = "\u026a\u1d18\u1d05\u028f\u0274\u1d00\u1d0d\u026a\u1d04 \u1d04\u0280\u1d07\u1d00\u1d1b\u1d07\u1d05 \u0299\u028f \u1d07x\u1d00\u1d0d\u1d18\u029f\u1d07\u1d05\u1d07\u1d20\n" +
                "\u2800\u2800\u2800\u2800\u2802\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2880\u2854\u28d6\u2876\u2800\u2800\u2846\u2874\u2812\u2812\u28a6\u28c4\u2800\u2832\u28c4\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2800\u2854\u2882\u2844\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28b0\u288d\u28b8\u28dc\u2800\u2800\u28b8\u2880\u2803\u2800\u2800\u2800\u2819\u28a6\u28c0\u28f9\u2846\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2800\u2808\u2829\u280a\u2801\u2800\u2800\u2800\u2800\u2800\u2800\u28fc\u280e\u2846\u28ff\u2800\u2800\u28b8\u28b8\u2800\u2800\u2800\u2800\u2800\u2808\u2889\u287f\u280b\u2809\u28a2\u2840\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2800\u2874\u28ab\u280b\u2846\u2800\u2800\u2800\u2800\u2800\u2800\u2847\u2800\u2887\u28ab\u2860\u2824\u2812\u281b\u2809\u2819\u28a6\u2800\u2880\u2860\u280e\u28ff\u2800\u2800\u2800\u28f1\u2844\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u28b0\u2845\u28b8\u2870\u2847\u2800\u2800\u2800\u2800\u2800\u2800\u28fe\u2874\u280b\u2801\u2800\u2800\u2800\u2800\u2800\u2800\u2860\u2815\u28ad\u2800\u2800\u28b3\u28cb\u2856\u2809\u2833\u28d7\u2844\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u284c\u2847\u28b8\u2881\u2847\u2800\u2800\u2800\u2800\u2800\u28b8\u28d9\u2847\u2800\u2800\u2800\u2800\u2880\u28f4\u28ff\u28ff\u28e6\u2800\u2818\u28c6\u28c0\u28fc\u28b3\u2840\u2800\u2800\u28f8\u2877\u287b\u28df\u28d2\u28e2\u28c4\u28c0\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2847\u2847\u28b8\u28fc\u2847\u2800\u2800\u2800\u2800\u2800\u2838\u28fc\u28f1\u28f6\u28f6\u28e6\u2854\u281a\u28bf\u28f7\u282f\u281e\u28e0\u2897\u28ff\u28ff\u284f\u28f8\u28ff\u28f7\u28f6\u28ff\u2874\u283f\u289f\u28c9\u289d\u28d2\u28ed\u28f7\u2864\u2836\u2816\u2836\u2876\u28a4\u28e4\u28c0\u2840\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u28b0\u2807\u2877\u285f\u2839\u2847\u2800\u2800\u2800\u2800\u2800\u2800\u28b1\u28b7\u283b\u283f\u281f\u285f\u28e6\u28c0\u2830\u2840\u28b8\u285f\u281b\u28ff\u28ff\u28a1\u28ff\u28ff\u28ff\u28ff\u28ff\u28fe\u28fe\u28ff\u28f7\u28c4\u2800\u2800\u2840\u2808\u2809\u2812\u2824\u282c\u28c0\u28c0\u2888\u28ff\u28f7\u28c4\u2840\u2800\u2800\u2800\n" +
                "\u2800\u2800\u28b8\u28b1\u28ff\u2847\u2801\u2847\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2819\u2813\u282e\u28e6\u287b\u281a\u280b\u2800\u2821\u28e8\u2847\u2880\u28ff\u284f\u28fe\u28ff\u28ff\u281f\u28fb\u28ff\u28ff\u28ff\u28ff\u28bf\u28ff\u28f7\u28f6\u28fe\u28ff\u28f7\u28e6\u28e4\u28f6\u2836\u280b\u2809\u2889\u28f2\u286d\u282d\u28b7\u28e6\u2840     \u1d05\u026as\u1d04\u1d0f\u0280\u1d05 \u1d21\u1d07\u0299\u029c\u1d0f\u1d0f\u1d0b - \u1d0f\u0274\n" +
                "\u2800\u2800\u28b8\u28fe\u28f9\u28f7\u2812\u2847\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2819\u28ff\u28e4\u28e4\u28f4\u28fe\u281f\u28e1\u28fe\u28ff\u28fd\u287f\u280b\u2801\u2880\u28f5\u28ff\u28ff\u287f\u280b\u2808\u2843\u28e8\u28ff\u28ff\u28ff\u28df\u28ef\u28ff\u28ff\u28e6\u28c0\u28fc\u287f\u2801\u2810\u2822\u2844\u2800\u2802      \u1d00\u1d05\u1d0d\u026a\u0274 \u029f\u1d0f\u0262 - \u1d0f\u0274\n" +
                "\u2800\u2800\u28b8\u28cf\u28df\u28ff\u28f4\u2847\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28e0\u28ff\u28f7\u28ec\u28ed\u28f4\u28fe\u28ff\u28ff\u281f\u2809\u2800\u2800\u28e0\u28fe\u28ff\u287f\u280b\u2800\u28e0\u281e\u28aa\u28fe\u28ff\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u285f\u2800\u2800\u2800\u2800\u2838\u2840\u2800       \u026a\u1d18\u1d05\u028f\u0274\u1d00\u1d0d\u026a\u1d04 \u1d04\u1d0f\u1d0d\u1d0d\u1d00\u0274\u1d05s - \u1d0f\u0274\n" +
                "\u2800\u2800\u28fe\u287c\u28eb\u287e\u28bf\u28ef\u28ff\u287f\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28fc\u28ff\u28f7\u28ff\u28ff\u28fb\u28ff\u28ff\u28ff\u280b\u2880\u28e0\u28b4\u28ef\u28fe\u28ff\u287f\u2803\u2880\u281c\u2801\u28e0\u28fe\u287f\u2801\u2800\u28ff\u28ef\u28df\u28bf\u28ff\u28ff\u287f\u2800\u2800\u2800\u2800\u2800\u2800\u2838\u2800       \u0262\u029c\u1d0fs\u1d1b s\u028fs\u1d1b\u1d07\u1d0d - \u1d0f\u0274\n" +
                "\u2800\u28b8\u282f\u28fd\u2889\u28fe\u285f\u2809\u28bb\u284f\u2800\u2800\u2800\u2800\u2800\u2800\u28b8\u28ff\u28ff\u28f6\u28ff\u28bf\u28ff\u28ff\u28ff\u28d3\u28db\u28ed\u28d4\u28fd\u28ff\u28ff\u287f\u288b\u287d\u2801\u28e0\u28fe\u28ff\u289f\u2841\u2860\u280a\u2838\u28ff\u2819\u283b\u28ef\u287f\u2801\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2807       \u1d18\u029f\u1d00\u028f\u1d07\u0280\u029f\u1d0f\u0262\u026a\u0274 \u1d07\u1d20\u1d07\u0274\u1d1bs - \u1d0f\u0274\n" +
                "\u2800\u28b8\u2800\u28b8\u285f\u2819\u2847\u2801\u28b8\u2801\u2800\u2800\u2800\u2800\u2880\u28ff\u28c9\u28ff\u28ff\u28ff\u28ef\u28d7\u286a\u282d\u28c9\u28fb\u281b\u28fb\u28fe\u28ff\u28ff\u28eb\u2876\u2809\u28e0\u28fe\u28ff\u281f\u2881\u28fe\u28ff\u283e\u281b\u28e7\u2818\u28c7\u2800\u28fe\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2844\n" +
                "\u2800\u28b8\u2860\u28bc\u2803\u2800\u28b9\u28ff\u285e\u2800\u2800\u2800\u2800\u2800\u28fc\u28fd\u284f\u283b\u28cd\u2859\u28ff\u28b7\u285b\u28bb\u287f\u28f6\u28fd\u28ff\u287f\u28ff\u287f\u280b\u28e0\u28fe\u28ff\u287f\u2861\u28b0\u28ff\u281f\u2800\u2800\u2800\u2818\u28e7\u2818\u28f7\u2803\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2880\u287e\u2803\n" +
                "\u2800\u28b8\u2801\u2800\u2807\u2800\u28fc\u287f\u2801\u2800\u2800\u2800\u2800\u28fc\u28ff\u288f\u2858\u28a6\u2848\u281b\u283f\u28ee\u28c9\u28e1\u2864\u283a\u28fb\u28ef\u287e\u280b\u28e0\u28ba\u28ff\u28ff\u280b\u2800\u2800\u28c0\u2828\u28a7\u28e4\u2800\u2820\u2804\u28b9\u287f\u2803\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f4\u280b\u2800\u2800         \u0262\u029c\u1d0fs\u1d1b: s\u1d1b\u1d00\u028f \u029f\u1d0f\u1d21. \u0280\u1d07\u1d0d\u1d00\u026a\u0274 \u0262\u029c\u1d0fs\u1d1b.\n" +
                "\u2800\u28b8\u2800\u2800\u2847\u2800\u284f\u2800\u2800\u2800\u2800\u2800\u28f4\u28bf\u28b9\u28ff\u2849\u2811\u281b\u2802\u2800\u2800\u2801\u2810\u2809\u2809\u2894\u28c9\u28e4\u28fe\u28ff\u28ff\u28ff\u2841\u2802\u2864\u280b\u2800\u2808\u2808\u28c7\u2840\u28c0\u28f0\u28ff\u2801\u2800\u2800\u2800\u2800\u2800\u2800\u28e0\u281e\u2801\u2800\u2800\u2800         \u0262\u029c\u1d0fs\u1d1b: \u1d05\u1d0f\u0274'\u1d1b \u1d21\u1d0f\u0280\u0280\u028f, \u026a'\u029f\u029f \u1d0b\u1d07\u1d07\u1d18 \u1d21\u1d00\u1d1b\u1d04\u029c \u0493\u0280\u1d0f\u1d0d \u1d1b\u029c\u1d07 s\u029c\u1d00\u1d05\u1d0f\u1d21s.\n" +
                "\u2800\u2818\u28f7\u28ae\u2836\u283e\u281f\u28b3\u2800\u2800\u2800\u2838\u28ff\u28af\u28d1\u28fe\u28ef\u28ff\u28d2\u2876\u2824\u2864\u28a4\u28e4\u28e4\u28fe\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e5\u287e\u28bf\u28ff\u28f2\u2826\u28e4\u28fd\u28ff\u28ff\u2808\u283b\u28f7\u2844\u2800\u2800\u2800\u2880\u28fe\u2807\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2830\u28c7\u28e0\u2867\u2824\u2816\u283a\u2847\u2800\u2800\u28b8\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28fb\u287f\u283f\u289b\u28ff\u28ff\u28ff\u28bf\u28ff\u28ff\u28ff\u287f\u28bb\u28df\u28c5\u28e0\u2840\u2808\u2809\u281b\u281a\u281b\u2801\u2838\u2847\u2800\u2800\u2839\u28c4\u28f4\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u28b9\u2840\u2800\u2800\u2800\u2800\u28b3\u2800\u2800\u28a8\u283f\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e4\u28fe\u28ff\u28ff\u28ff\u28ff\u28f6\u281b\u2809\u2800\u2880\u28ff\u281f\u282d\u282d\u283d\u2836\u28fe\u2837\u28e4\u28c0\u28c0\u2800\u28f7\u2800\u2880\u28d0\u28ff\u28ff\u28ff\u28ff\u28ff\u28d7\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2847\u2800\u2800\u2800\u2800\u2808\u28a7\u2874\u280b\u2800\u28ff\u2848\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u281b\u2809\u2818\u28ff\u28ff\u28e6\u2800\u2880\u28fe\u2847\u28ff\u2800\u2800\u2800\u2800\u2808\u2809\u28b3\u28ff\u2819\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2877\u2826\u28f6\u2800\u2800        IPDynamic Lang: (es) Spanish | (en) English | (ru) Russian | (kr) Korean | (cn) Chinese\n" +
                "\u2800\u2800\u2800\u28b3\u2800\u2800\u2800\u2800\u2800\u2818\u28ff\u28f6\u28e4\u28f8\u2847\u2808\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28e7\u2840\u2800\u28f9\u28ff\u28ff\u28f7\u28fe\u284f\u2810\u281b\u2800\u28a0\u2800\u28a0\u28fe\u2880\u281e\u284f\u2800\u2808\u286f\u2819\u28ff\u287f\u28fb\u2801\u2800\u2839\u28e7\u2808\u2801\u2800\u28b9\u2844\u2800        \u00a9 2024 s\u1d00\u1d0d\u1d18\u029f\u1d07 \u0262\u0280\u1d0f\u1d1c\u1d18 & \u1d07x\u1d00\u1d0d\u1d18\u029f\u1d07\u1d05\u1d07\u1d20. \u1d00\u029f\u029f \u0280\u026a\u0262\u029c\u1d1bs \u0280\u1d07s\u1d07\u0280\u1d20\u1d07\u1d05.\n" +
                "\u2800\u2800\u2800\u2838\u2844\u2800\u2800\u2800\u2800\u2800\u2818\u28ff\u28ef\u2859\u2803\u2800\u2808\u28bf\u28ff\u28ff\u285f\u2818\u28ff\u28ff\u28ff\u28ff\u28ff\u287f\u28bb\u28ff\u2857\u2804\u2800\u28b0\u2843\u2800\u2818\u28e3\u28bb\u28fc\u2803\u2800\u28b8\u2847\u287f\u28ff\u28e7\u28fd\u28c0\u2800\u2800\u28b9\u2846\u2830\u28f6\u28e6\u28e7\u2800\n" +
                "\u2800\u2800\u2800\u2800\u28b7\u2800\u2800\u2800\u2800\u2800\u2800\u2808\u2809\u28b7\u2844\u2800\u2800\u2818\u28bf\u285f\u2800\u2800\u2808\u281b\u281b\u283b\u284d\u2800\u28b8\u28ff\u2801\u2800\u2800\u28c6\u2831\u2884\u28f4\u28e5\u28fa\u28df\u2800\u2800\u287f\u2809\u28a0\u28bb\u2808\u28ff\u28ff\u28f7\u28f6\u28f6\u28f7\u28d6\u28ff\u28ff\u28fe\u2840\n" +
                "\u2800\u2800\u2800\u2800\u2818\u28c7\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2839\u28e6\u28e0\u28b9\u287f\u2800\u2800\u2800\u2800\u2800\u28e0\u28f4\u28fe\u28ff\u28ff\u28ff\u2804\u2800\u2800\u28b8\u28f4\u28ff\u28ff\u28ff\u28ff\u28f9\u2800\u28f8\u28a3\u2847\u2888\u285f\u28a0\u28ff\u284f\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2847\n" +
                "\u2800\u2800\u2800\u2800\u2800\u2839\u28c6\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28bb\u282c\u287e\u2801\u2800\u2800\u2800\u2800\u2800\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28be\u2806\u2870\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28fe\u28f0\u28ef\u28ee\u28c4\u28fc\u2803\u28fe\u28ff\u2800\u28fc\u285f\u28bf\u28cf\u28ff\u28ff\u283f\u281b\u2803\n" +
                "\u2800\u2800\u2800\u2800\u2800\u2800\u2819\u28e6\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28f8\u28f0\u2803\u2800\u2800\u2800\u2800\u2800\u2800\u2808\u28bb\u28ff\u28ff\u28ff\u28ff\u28f7\u28fc\u28f5\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e7\u28f0\u287f\u2808\u28a0\u28ff\u28b7\u2844\u2819\u28bf\u28cf\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2880\u28c0\u28c0\u2800\u2818\u28f7\u2840\u2840\u2800\u2880\u28e0\u28fe\u283f\u283f\u28f7\u2836\u28b6\u287f\u283f\u28b7\u28f6\u28c0\u28c0\u28fb\u28ff\u285f\u28b3\u28fd\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ef\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u287f\u28a0\u2800\u28fc\u285f\u2800\u2839\u28e6\u2800\u28fe\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2874\u282b\u28ff\u280f\u28c9\u28f9\u2809\u283b\u2836\u281a\u280b\u28f9\u2801\u2800\u28b8\u2847\u2800\u28b8\u28e4\u28e4\u28e4\u285f\u2809\u2889\u28ff\u280b\u28a1\u28c0\u28f7\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28f7\u28ff\u28f4\u28ff\u2801\u2800\u2800\u2808\u2800\u28b9\u2844\u2800\u2800\n" +
                "\u2880\u289e\u28f4\u28fe\u28ff\u280b\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28f7\u28f6\u28ff\u2847\u2800\u28fe\u28ff\u28ff\u28ff\u2847\u2800\u28f8\u284f\u2800\u28a0\u287e\u28f3\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2807\u2880\u2800\u2800\u2800\u2800\u2800\u28b7\u2800\u2800\n" +
                "\u2888\u280e\u284f\u28ff\u28ff\u28fe\u2840\u2800\u2800\u2800\u2800\u2800\u2800\u28bb\u28ff\u28ff\u28ff\u2847\u2800\u28ff\u28ff\u28ff\u28ff\u2847\u2880\u287f\u2800\u28e0\u287f\u28f1\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e6\u28c4\u2840\u2800\u2800\u2800\u28b8\u2800\u2800\n" +
                "\u28a0\u2800\u28f7\u28ff\u28ff\u28ff\u28f7\u28f6\u28f6\u28f6\u28f6\u28f6\u28f6\u28ff\u28ff\u28ff\u28ff\u28f7\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28fe\u2803\u28f0\u28fd\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e6\u28c4\u2800\u28b8\u2800\u2800\n" +
                "\u28b8\u28a4\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u285f\u28dc\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28f7\u285f\u2800\u2800\n" +
                "\u2808\u28be\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28bf\u28fe\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u287f\u2801\u2800\u2800\n" +
                "\u2800\u2800\u28bb\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u285f\u2801\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2819\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2849\u2809\u280b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u287f\u280b\u2800\u2800\u2800\u2800\u2800\n" +
                "\u2800\u2800\u2800\u2800\u2800\u2819\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u2807\u2800\u2830\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u283f\u2837\u2836\u2836\u2824\u2824\u2824\u2880\u2800\n";
        getLogger().info(asciiArt);
    }

    /**
     * Supplies only the startup log line; the prefix matching in isLegacyVersion uses the
     * package-derived field instead.
     */
    private String getServerVersion() {
        return Bukkit.getBukkitVersion();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Only the two player-tracking maps are written at shutdown; the whitelist and blacklist
        // are already saved on every change.
        savePlayerIpMap();
        savePlayerConnections();
    }

    public static Main getInstance() {
        return instance;
    }

    /**
     * Re-reads the op2 interval. reloadConfigurations calls it after reloadConfig, so the new
     * value applies to chunks and pauses scheduled from then on.
     */
    private void loadConfig() {
        intervalMinutes = getConfig().getInt("ban-op2-minutes", 5);
    }

    /**
     * The lang config value is lower-cased and then upper-cased for the file name. For example,
     * "es" loads messages/Message-ES.yml, and a missing file is first copied out of the plugin jar
     * under the same path.
     */
    private void loadMessagesConfig() {
        File messagesDir = new File(getDataFolder(), messagesFolder);

        // Crear la carpeta 'messages' si no existe
        if (!messagesDir.exists()) {
            messagesDir.mkdirs();
        }

        // Cargar el idioma basado en la configuración, por defecto 'en'
        String lang = getConfig().getString("lang", "en").toLowerCase();
        File messagesFile = new File(messagesDir, "Message-" + lang.toUpperCase() + ".yml");

        // Si el archivo no existe, copiarlo desde resources
        if (!messagesFile.exists()) {
            saveResource(messagesFolder + "/Message-" + lang.toUpperCase() + ".yml", false);
        }

        // Cargar el archivo de mensajes en la memoria
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        // Every getMessage call reads this reference, so swapping it here changes the language of
        // all later messages at once.
        this.currentMessages = messages; // Actualizar la referencia al archivo actual
        getLogger().info("Loaded messages from: " + messagesFile.getName());
    }

    /**
     * Looks up path in the active message file, falls back to defaultMessage, translates & color
     * codes and prepends PREFIX. Callers that add a ChatColor in front place that color ahead of
     * the prefix.
     */
    private String getMessage(String path, String defaultMessage) {
        return PREFIX + ChatColor.translateAlternateColorCodes('&', currentMessages.getString(path, defaultMessage));
    }

    /**
     * Placeholders are replaced after color translation, with plain String.replace on every
     * occurrence. For example, the placeholder "%username%" with the value "Steve" turns "No data
     * found for user %username%" into "No data found for user Steve".
     */
    private String getMessage(String path, String defaultMessage, Map<String, String> placeholders) {
        String message = PREFIX + ChatColor.translateAlternateColorCodes('&', currentMessages.getString(path, defaultMessage));
        if (placeholders != null) { // Check if placeholders is not null
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace(entry.getKey(), entry.getValue());
            }
        }
        return message;
    }

    /**
     * Lets the console and any other non-player sender through, as well as players with operator
     * status. It always returns true, so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar si el sender es un jugador y si tiene permisos de operador
        if (!(sender instanceof Player) || sender.isOp()) {

            // Sounds only for player senders; playCatSound ignores the console.
            playCatSound(sender);

            // Running the command with no arguments shows the same help as the help subcommand.
            if (args.length == 0) {
                showHelp(sender);
                return true;
            }

            // Only the first argument is lower-cased, so subcommands match in any case while
            // names, addresses and reasons keep their case.
            String option = args[0].toLowerCase();

            switch (option) {
                case "list":
                    listWhitelist(sender);
                    break;

                case "add":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + getMessage("add-use", "Use the command /IPDynamic add <player>"));
                    } else {
                        addToWhitelist(sender, args[1]);
                    }
                    break;

                case "del":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + getMessage("del-use", "Use the command /IPDynamic del <player>"));
                    } else {
                        removeFromWhitelist(sender, args[1]);
                    }
                    break;

                case "reload":
                    reloadConfigurations(sender);
                    break;

                case "help":
                    showHelp(sender);
                    break;

                case "reset":

                    if (args.length < 3) {
                        sender.sendMessage(ChatColor.RED + getMessage("reset-use", "Use the command /IPDynamic reset <op1/op2> <IP>"));
                    } else {
                        resetBans(sender, args[1], args[2]);
                    }
                    break;
                case "alts":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + getMessage("alts-use", "Use the command /IPDynamic alts <player>"));
                    } else {
                        showAlts(sender, args[1]);
                    }
                    break;

                default:
                    // Any other first word, including op1 and op2, goes to the ban handler, which
                    // rejects words it does not know with the invalid-option message.
                    handleIpBanCommands(sender, args);
                    break;
            }
        } else {
            // Players without operator status get only this message and no sound.
            sender.sendMessage(ChatColor.RED + getMessage("no-permission", "Only administrators can execute this command"));
        }

        return true;
    }


    // Método para manejar los comandos relacionados con el baneo de IP
    private void handleIpBanCommands(CommandSender sender, String[] args) {
        // Needs the option, the address and at least one reason word, that is three arguments in
        // total.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + getMessage("command-usage", "Error executing the command uses /IPDynamic <op1/op2> <ip> <reason>"));
            return;
        }

        String option = args[0].toLowerCase();
        String ip = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // Empty only when the reason arguments are empty strings; the fallback text comes through
        // getMessage and so also carries PREFIX.
        if (reason.isEmpty()) {
            reason = getMessage("default-reason", "You are banned from this community");
        }

        if (option.equalsIgnoreCase("op1")) {
            // op1 covers every fourth-octet value from 0 to 255 under the first three octets of
            // the given address.
            banRange(sender, ip, reason, 0, 255);
        } else if (option.equalsIgnoreCase("op2")) {
            banDoubleRange(sender, ip, reason);
        } else {
            sender.sendMessage(ChatColor.RED + getMessage("invalid-option", "You have selected an invalid option use op1 or op2."));
        }
    }

    /**
     * Splits on dots and requires exactly four parts, but does not check that the parts are
     * numbers. start and end are inclusive last-octet values.
     */
    public void banRange(CommandSender sender, String ip, String reason, int start, int end) {
        String[] ipParts = ip.split("\\.");
        if (ipParts.length != 4) {
            sender.sendMessage(ChatColor.RED + getMessage("invalid-ip", "You have provided an invalid IP"));
            return;
        }
        String baseIp = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + ".";
        // The first chunk index is derived from start; with start 0 this gives 0/4370 = 0.
        startNextTake(sender, baseIp, reason, start, end, start / IPS_PER_TAKE);
    }

    /**
     * Each call bans one slice of last-octet values on the main thread and schedules itself again
     * 1200 ticks later, passing currentStart as the new start and take + 1 as the next chunk index;
     * it finishes once start passes end.
     * Traced for 0..255: the first call bans 0 to 255 and moves to take 1. The second call
     * computes 4370..255, so its loop does nothing and only saves. The third call, with start
     * 4370, takes this branch about two minutes after the command.
     */
    private void startNextTake(CommandSender sender, String baseIp, String reason, int start, int end, int take) {
        // The finishing branch sends the completion text to the sender and the Discord variant
        // (with backtick formatting) to the webhook; both show baseIp followed by "*".
        if (start >= end + 1) {
            String message = ChatColor.GREEN + getMessage("ban-applied-op1", "A dynamic IP ban has been applied to the range ") + baseIp + "*";
            String asciiArt = "- ɴᴇᴡ ɪᴘ ᴀᴅᴅᴇᴅ ᴛᴏ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛ⠀" + baseIp + "*⠀⠀⠀⠀⠀⠀\n" +
                    "- ɪᴘᴅʏɴᴀᴍɪᴄ: ᴛʜᴇ ɪᴘ ʙʟᴀᴄᴋʟɪsᴛ ʜᴀs ʙᴇᴇɴ sᴀᴠᴇᴅ ᴛᴏ ʙʟᴀᴄᴋʟɪsᴛ.ᴊsᴏɴ.\n" +
                    "- ᴛʜᴇ ғɪʟᴇ ᴡᴀs sᴜᴄᴄᴇssғᴜʟʟʏ sᴀᴠᴇᴅ ᴡɪᴛʜ ᴀʟʟ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛᴇᴅ ɪᴘs.\n";


            String discordAsciiArt = "- ɴᴇᴡ ɪᴘ ᴀᴅᴅᴇᴅ ᴛᴏ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛ⠀`" + baseIp + "*`⠀⠀⠀⠀⠀⠀\n" +
                    "- `ɪᴘᴅʏɴᴀᴍɪᴄ:` ᴛʜᴇ ɪᴘ ʙʟᴀᴄᴋʟɪsᴛ ʜᴀs ʙᴇᴇɴ sᴀᴠᴇᴅ ᴛᴏ `ʙʟᴀᴄᴋʟɪsᴛ.ᴊsᴏɴ`.\n" +
                    "- ᴛʜᴇ ғɪʟᴇ ᴡᴀs sᴜᴄᴄᴇssғᴜʟʟʏ sᴀᴠᴇᴅ ᴡɪᴛʜ ᴀʟʟ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛᴇᴅ ɪᴘs.\n";


            sender.sendMessage(message + "\n" + asciiArt);

            // preparar mensaje para discord
            sendDiscordNotification(discordAsciiArt);
            return;
        }

        // currentEnd is clamped to end, so a slice never goes past the last requested octet even
        // though a take spans 4370 values.
        int currentStart = take * IPS_PER_TAKE;
        int currentEnd = Math.min(currentStart + IPS_PER_TAKE - 1, end);

        // Ejecutar tarea en el hilo principal
        Bukkit.getScheduler().runTask(getInstance(), () -> {
            // Runs in a later tick than the surrounding code. banIp stores the reason again,
            // rewrites the blacklist file and queues a kick of matching online players for each
            // address, and the save after the loop writes the final state once more.
            for (int i = currentStart; i <= currentEnd; i++) {
                String ipToBan = baseIp + i;
                blacklist.put(ipToBan, reason);
                banIp(ipToBan, reason);
            }
            saveBlacklist();
        });

        // 1200 ticks is 60 seconds at 20 ticks per second. The lambda captured currentStart and
        // end, so the take + 1 passed below is what moves the next call to a new slice.
        long intervalTicks = 1200L; // 1 minuto en ticks (20 ticks = 1 segundo)

        // Programar la siguiente toma en 1 minuto
        Bukkit.getScheduler().runTaskLater(getInstance(), () -> startNextTake(sender, baseIp, reason, currentStart, end, take + 1), intervalTicks);
    }

    /**
     * Keeps only the first two octets and starts this run's own chunk counter at 0, so every op2
     * run starts from index 0 whatever another run is doing.
     */
    public void banDoubleRange(CommandSender sender, String ip, String reason) {
        String[] ipParts = ip.split("\\.");
        if (ipParts.length != 4) {
            sender.sendMessage(ChatColor.RED + "Invalid IP address.");
            return;
        }

        String baseIp = ipParts[0] + "." + ipParts[1] + ".";
        startNextTake(sender, baseIp, reason, 0); // Reinicia el contador al comenzar
    }

    /**
     * Bans one chunk per call until NUMBER_OF_TAKES chunks are done. Each chunk runs as an
     * asynchronous task, and the next chunk is scheduled intervalMinutes after the current one
     * finishes.
     */
    private void startNextTake(CommandSender sender, String baseIp, String reason, int take) {
        // Taken only when take is already 15 or more on entry; a normal run ends instead in
        // the else branch inside the chunk task below.
        if (take >= NUMBER_OF_TAKES) {
            String message = ChatColor.GREEN + getMessage("ban-applied-op2", "A dynamic IP ban has been applied to the range ") + baseIp + "*";
            String asciiArt = "- ɴᴇᴡ ɪᴘ ᴀᴅᴅᴇᴅ ᴛᴏ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛ⠀" + baseIp + "*⠀⠀⠀⠀⠀⠀\n" +
                    "- ɪᴘᴅʏɴᴀᴍɪᴄ: ᴛʜᴇ ɪᴘ ʙʟᴀᴄᴋʟɪsᴛ ʜᴀs ʙᴇᴇɴ sᴀᴠᴇᴅ ᴛᴏ ʙʟᴀᴄᴋʟɪsᴛ.ᴊsᴏɴ.\n" +
                    "- ᴛʜᴇ ғɪʟᴇ ᴡᴀs sᴜᴄᴄᴇssғᴜʟʟʏ sᴀᴠᴇᴅ ᴡɪᴛʜ ᴀʟʟ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛᴇᴅ ɪᴘs.\n";
            sender.sendMessage(message + "\n" + asciiArt);
            return;
        }

        // Chunk bounds are start inclusive and end exclusive. Take 0 covers 0 to 4369, and take 14
        // starts at 61180 and ends at min(65550, 65536) = 65536.
        int start = take * IPS_PER_TAKE;
        int end = Math.min((take + 1) * IPS_PER_TAKE, TOTAL_IPS);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Because of runTaskAsynchronously further down, this call and everything it
                // reaches, including the saves in banIp, run off the server's main thread; banIp
                // hands its kicks to the main thread.
                banIPs(baseIp, reason, start, end);

                // The next take is scheduled only after the chunk is finished, so the delay before
                // the next chunk counts from completion, not from the start.
                if (take + 1 < NUMBER_OF_TAKES) {
                    // With the default 5 minutes this gives 5*60*20 = 6000 ticks; a config value
                    // of 0 schedules the next chunk with no delay.
                    long intervalTicks = intervalMinutes * 60 * 20L; // Convertir minutos a ticks
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            startNextTake(sender, baseIp, reason, take + 1);
                        }
                    }.runTaskLater(Main.getInstance(), intervalTicks);
                } else {
                    // Sent once, after the 15th chunk, from inside the asynchronous task.
                    sender.sendMessage(ChatColor.GREEN + "The blacklist process has been completed.");
                }
            }
        }.runTaskAsynchronously(Main.getInstance());
    }

    /**
     * Each call rewrites the whole blacklist file, so banning a chunk of 4370 addresses writes
     * blacklist.json 4370 times.
     */
    private void banIp(String ip, String reason) {
        // Almacenar el motivo con la IP en el blacklist
        // Overwrites any earlier reason for the same address.
        blacklist.put(ip, reason);
        saveBlacklist();

        // Registrar el IP baneado
        getLogger().info("IP Banned: " + ip + " - Reason: " + reason);

        // Forzar la desconexión de cualquier jugador conectado desde esa IP; a player can only be
        // kicked on the main thread, and op2 chunks call this from another one.
        Bukkit.getScheduler().runTask(this, () -> kickPlayersWithIp(ip, reason));
    }

    /**
     * Turns each index from start (inclusive) to end (exclusive) into a third and fourth octet.
     * For example, i = 511 gives 511/256 = 1 and 511%256 = 255, so the address is base +
     * "1.255". A progress line is logged every 1000 addresses.
     */
    private void banIPs(String baseIp, String reason, int start, int end) {
        int bannedCount = 0;
        for (int i = start; i < end; i++) {
            int thirdOctet = i / 256;
            int fourthOctet = i % 256;

            String ipToBan = baseIp + thirdOctet + "." + fourthOctet;
            banIp(ipToBan, reason);

            bannedCount++;
            if (bannedCount % 1000 == 0) {
                getLogger().info("Banned " + bannedCount + " IPs so far...");
            }


            // A call that covers more than 7000 indices stops after 7000 and hands the rest to
            // pauseBanProcess. For example, start 0 and end 10000 resume at 7000 after
            // intervalMinutes. The save below is skipped on this path, but banIp has already saved
            // each address.
            if (bannedCount >= 7000) {
                getLogger().info("Pausing for " + intervalMinutes + " minutes after banning 7000 IPs...");
                pauseBanProcess(intervalMinutes, baseIp, reason, start + bannedCount, end);
                return;
            }
        }
        // Reached only when the whole range is processed without hitting the 7000 limit.
        getLogger().info("Processing an amount of: " + bannedCount + " IPs wait for a time of: " + intervalMinutes + " Minutes....");
        saveBlacklist();
    }

    /**
     * The intervalMinutes parameter hides the field. The resumed banIPs call is scheduled with
     * runTaskLater and so runs on the main thread, and it can pause again after another 7000
     * addresses.
     */
    private void pauseBanProcess(int intervalMinutes, String baseIp, String reason, int start, int end) {
        long intervalTicks = intervalMinutes * 60 * 20L;
        new BukkitRunnable() {
            @Override
            public void run() {

                banIPs(baseIp, reason, start, end);
            }
        }.runTaskLater(getInstance(), intervalTicks);
    }

    // Método para obtener el país desde una IP usando la API pública http://ip-api.com/json/
    private String getCountryFromIP(String ip) {
        // One HTTP request per call, made on the thread that calls it; showAlts therefore waits
        // for each lookup before it prints that address.
        String apiUrl = "http://ip-api.com/json/" + ip;
        return getCountryFromIPUsingApi(apiUrl); // Llama al método que hace la petición HTTP
    }

    /**
     * Reads the whole response body into one string. Any IOException, including a failed
     * connection, is printed and turned into the text "Error", which showAlts then shows as the
     * country.
     */
    private String getCountryFromIPUsingApi(String apiUrl) {
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            // Leer respuesta de la API
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();

            // Parsear la respuesta JSON (simplificado sin usar librerías JSON)
            String responseStr = response.toString();
            // The searched key is 10 characters long, so adding 11 also skips the value's opening
            // quote. For a body containing "country":"Spain" with the key at index k, start is
            // k+11 at the S, end is the next quote, and the result is Spain.
            // A body without the key, as for a private address, gives "N/A".
            int keyIndex = responseStr.indexOf("\"country\":");
            if (keyIndex < 0) {
                return "N/A";
            }
            int startIndex = keyIndex + 11;
            int endIndex = responseStr.indexOf("\"", startIndex);
            return responseStr.substring(startIndex, endIndex);

        } catch (IOException e) {
            e.printStackTrace();
            return "Error";
        }
    }

    // Método para mostrar las cuentas alternas
    private void showAlts(CommandSender sender, String playerName) {
        // The lookup uses the exact username key, so the name must match the stored case.
        List<String> playerIps = playerIpMap.get(playerName);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%username%", playerName);

        // A name with no recorded addresses stops here, before any handler lookup or HTTP request.
        if (playerIps == null || playerIps.isEmpty()) {
            sender.sendMessage(ChatColor.RED + getMessage("no-alts-found", "No data found for user %username%", placeholders));
            return;
        }

        // playerDataHandler is assigned in onEnable, so this branch is only reached before the
        // plugin has enabled.
        if (playerDataHandler == null) {
            sender.sendMessage("Error: no data.");
            return;
        }


// Obtener información del jugador desde el PlayerDataHandler
        PlayerDataHandler.PlayerInfo playerInfo = playerDataHandler.getPlayerInfo(playerName);
        // isPlayerInWhitelist reloads the whitelist from disk before answering.
        boolean inWhitelist = isPlayerInWhitelist(playerName);
        // The handler may have no record for a name that does appear in playerIpMap; each field
        // then shows "N/A".
        String firstSessionDate = playerInfo != null ? playerInfo.getFirstSessionDate() : "N/A";
        String registeredIP = playerInfo != null ? playerInfo.getRegisteredIP() : "N/A";
        String lastLogin = playerInfo != null ? playerInfo.getLastLogin() : "N/A"; // Obtener último inicio de sesión

        sender.sendMessage(ChatColor.GREEN + getMessage("alts-list", "Data was found in the account of %username%:", placeholders));

        // Preparar los datos para el listado de IPs
        Map<String, List<String>> connectionsData = new HashMap<>();

        // Agrupar los datos para cada IP
        for (String ip : playerIps) {
            // An alt is any other username whose address list contains this address. The whole map
            // is scanned once per address, so the cost grows with the number of players times the
            // number of addresses.
            List<String> alts = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : playerIpMap.entrySet()) {
                if (!entry.getKey().equals(playerName) && entry.getValue().contains(ip)) {
                    alts.add(entry.getKey());
                }
            }
            connectionsData.put(ip, alts);
        }

        // Mostrar los datos del jugador actual
        sender.sendMessage(ChatColor.GRAY + " ");
        sender.sendMessage(ChatColor.GOLD + "Data:");
        sender.sendMessage(" §e• §7Username: §f" + playerName);
        sender.sendMessage(" §e• §7Username on the whitelist: " + (inWhitelist ? ChatColor.GREEN + "✔" : ChatColor.RED + "✘"));
        sender.sendMessage(ChatColor.GRAY + " ");
        sender.sendMessage(ChatColor.GRAY + " §e• §6Creation Date and Login Record");
        sender.sendMessage(" §e• §7Registered Account: §e" + firstSessionDate);
        sender.sendMessage(" §e• §7Registered IP: §a" + registeredIP);
        sender.sendMessage(" §e• §7Last connection date: §e" + lastLogin); // Mostrar último inicio de sesión
        sender.sendMessage(" ");
        sender.sendMessage(ChatColor.GRAY + " §6• Previous Connections (IP)");

        // Mostrar las IPs y sus detalles
        for (Map.Entry<String, List<String>> entry : connectionsData.entrySet()) {
            // For each address, the login count comes from playerConnectionsMap and defaults to 0,
            // and the country comes from one HTTP lookup; entries appear in HashMap order, not in
            // login order.
            String ip = entry.getKey();
            List<String> alts = entry.getValue();
            // "0" stands for no other account sharing this address.
            String altsMessage = alts.isEmpty() ? "0" : String.join(", ", alts);

            // Obtener el número de conexiones para esta IP
            int joinCount = playerConnectionsMap.getOrDefault(playerName, Collections.emptyMap()).getOrDefault(ip, 0);

            // Obtener el país de la IP
            String country = getCountryFromIP(ip); // Método que obtiene el país basándote en la IP

            // Verificar si la IP está en la blacklist
            boolean isBlacklisted = isIpBlacklisted(ip);
            // A green check means the address is a key in the blacklist; the check compares the
            // exact text stored in playerIpMap.
            String blacklistStatus = isBlacklisted ? ChatColor.GREEN + "✔" : ChatColor.RED + "✘";

            // Mostrar detalles de cada IP
            sender.sendMessage("\n");
            sender.sendMessage(" §e• §7Connections §6§7(" + ChatColor.AQUA + joinCount + "§7) " + ChatColor.GREEN + ip);
            sender.sendMessage(" §e• §7Alts: §f" + ChatColor.RED + altsMessage);
            sender.sendMessage(" §e• §7IP on the blacklist: §f" + ChatColor.AQUA + blacklistStatus);
            sender.sendMessage(" §e• §7Country: §f" + ChatColor.AQUA + country);
        }

        sender.sendMessage(ChatColor.GRAY + " ");

    }

    /**
     * Returns false for null or blank input; otherwise it does an exact key lookup in the
     * in-memory blacklist, without reloading it.
     */
    private boolean isIpBlacklisted(String ip) {
        // Verificar si la IP no es null ni vacía
        if (ip == null || ip.trim().isEmpty()) {
            return false; // No está en la blacklist si la IP es null o vacía
        }

        // Verificar si la IP está registrada en la blacklist
        return blacklist.containsKey(ip);
    }

    /**
     * Reloads from disk on each call and replaces the in-memory set; this matches memory because
     * every change is saved at once.
     */
    private boolean isPlayerInWhitelist(String playerName) {
        loadWhitelist();
        return whitelist.contains(playerName);
    }

    /**
     * Reloads blacklist.json and then tests the given string as a key; the keys this class writes
     * are address strings.
     */
    private boolean isPlayerInBlacklist(String playerName) {

        loadBlacklist();
        // Verificar si el mapa es null
        if (blacklist == null) {
            blacklist = new HashMap<>(); // Inicializar si es null
        }

        return blacklist.containsKey(playerName);
    }

    // Registrar la IP del jugador y sumar una conexión desde ella
    public void registerPlayerJoin(String playerName, String ip) {
        // Appends the address on every call, even when it is already listed, while onPlayerLogin
        // adds only new ones. The counts use merge, so the first call gives 1 and each later call
        // adds 1.
        playerIpMap.computeIfAbsent(playerName, k -> new ArrayList<>()).add(ip);

        // Actualizar el número de conexiones
        Map<String, Integer> ipCounts = playerConnectionsMap.computeIfAbsent(playerName, k -> new HashMap<>());
        ipCounts.merge(ip, 1, Integer::sum);
    }

// Método para forzar la desconexión de los jugadores con una IP específica
    private void kickPlayersWithIp(String ip, String reason) {
        // Compares the host-address text of each online player with the banned address; only exact
        // text matches are kicked.
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerIp = player.getAddress().getAddress().getHostAddress();
            if (playerIp.equals(ip)) {
                // The kick text is the prefixed "blacklist.kick" message followed by the reason;
                // with the empty default the message part is the prefix alone.
                player.kickPlayer(getMessage("blacklist.kick", "") + reason + "\n\n" + ChatColor.WHITE + "§cYour IP is blacklisted");
            }
        }
    }

    // Método para listar la whitelist
    private void listWhitelist(CommandSender sender) {
        // Entries print in HashSet order.
        if (whitelist.isEmpty()) {
            sender.sendMessage(ChatColor.GREEN + getMessage("whitelist-empty", "The white list is empty."));
        } else {
            sender.sendMessage(ChatColor.GREEN + getMessage("whitelist-list", "Whitelist:"));
            for (String playerName : whitelist) {
                sender.sendMessage(ChatColor.GREEN + "- " + playerName);
            }
        }
    }

    // Método para añadir un usuario a la whitelist
    private void addToWhitelist(CommandSender sender, String playerName) {
        // onPlayerLogin later compares the name with usernames. Duplicates are rejected before
        // anything is saved or sent.
        if (whitelist.contains(playerName)) {
            sender.sendMessage(ChatColor.RED + getMessage("whitelist-already", "The Username is already whitelisted."));
            return;
        }
        // Saved at once, so isPlayerInWhitelist's reload from disk sees the new entry.
        whitelist.add(playerName);
        saveWhitelist();
        sender.sendMessage(ChatColor.GREEN + getMessage("whitelist-added", "Username added to whitelist: ") + playerName);

        // preparar mensaje para discord
        sendDiscordNotification("- ᴛʜᴇ ғᴏʟʟᴏᴡɪɴɢ ᴀᴄᴄᴏᴜɴᴛ ʜᴀs ʙᴇᴇɴ ᴀᴅᴅᴇᴅ ᴛᴏ ᴛʜᴇ ᴡʜɪᴛᴇʟɪsᴛ: `" + playerName + "`");
    }

    // Método para eliminar un usuario de la whitelist
    private void removeFromWhitelist(CommandSender sender, String playerName) {
        // Removal saves at once like addition, but sends no Discord notice.
        if (!whitelist.contains(playerName)) {
            sender.sendMessage(ChatColor.RED + getMessage("whitelist-notfound", "The IP does not exist in our data."));
            return;
        }
        whitelist.remove(playerName);
        saveWhitelist();
        sender.sendMessage(ChatColor.GREEN + getMessage("whitelist-removed", "IP removed from whitelist: ") + playerName);
    }

    // Método para recargar los archivos de configuración
    private void reloadConfigurations(CommandSender sender) {
        // reloadConfig runs first so that loadMessagesConfig and loadConfig read the new file. The
        // whitelist, blacklist and address map are then replaced from disk; connection counts are
        // not reloaded here, since onPlayerLogin reloads them on each login.
        reloadConfig();
        loadMessagesConfig();
        loadConfig();
        loadWhitelist();
        loadBlacklist();
        loadPlayerIpMap(); // Cargar el nuevo mapa de IPs
        sender.sendMessage(ChatColor.GREEN + getMessage("config-reloaded", "Configuration reloaded."));
    }

    // Método para resetear baneos
    private void resetBans(CommandSender sender, String option, String ip) {
        // The option is matched in any case; both branches need an address with four dot-separated
        // parts and keep either three or two of them.
        if (option.equalsIgnoreCase("op1")) {
            String[] ipParts = ip.split("\\.");
            if (ipParts.length != 4) {
                sender.sendMessage(ChatColor.RED + getMessage("invalid-ip", "You have provided an invalid IP"));
                return;
            }

            String baseIp = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + ".";

            // Removes base.0 through base.255 from the map; unbanIp only logs, and the file is
            // saved once after the loop.
            for (int i = 0; i <= 255; i++) {
                String ipToUnban = baseIp + i;
                blacklist.remove(ipToUnban);
                unbanIp(ipToUnban);
            }
            saveBlacklist();
            sender.sendMessage(ChatColor.GREEN + getMessage("unban-applied-op1", "The dynamic ban on the range has been removed ") + baseIp + "*");

            // Crear el mensaje para la notificación de Discord
            String discordMessage = "- \uD83D\uDCE6 ᴛʜᴇ ғᴏʟʟᴏᴡɪɴɢ ɪᴘ ʜᴀs ʙᴇᴇɴ ʀᴇᴍᴏᴠᴇᴅ ғʀᴏᴍ ᴛʜᴇ ʙʟᴀᴄᴋʟɪsᴛ. `" + baseIp + "*`";

            // Enviar el mensaje a Discord
            sendDiscordNotification(discordMessage);

        } else if (option.equalsIgnoreCase("op2")) {
            String[] ipParts = ip.split("\\.");
            if (ipParts.length != 4) {
                sender.sendMessage(ChatColor.RED + getMessage("invalid-ip", "You have provided an invalid IP"));
                return;
            }
            // Keeps the first two octets, then removes all 256*256 = 65536 combinations of the
            // last two on the calling thread, logging each one.
            String baseIp = ipParts[0] + "." + ipParts[1] + ".";
            for (int i = 0; i <= 255; i++) {
                for (int j = 0; j <= 255; j++) {
                    String ipToUnban = baseIp + i + "." + j;
                    blacklist.remove(ipToUnban);
                    unbanIp(ipToUnban);
                }
            }
            // A single save after the loop; unlike op1, this branch sends no Discord notice.
            saveBlacklist();
            sender.sendMessage(ChatColor.GREEN + getMessage("unban-applied-op2", "The dynamic ban on the range has been removed ") + baseIp + "*");
        } else {
            sender.sendMessage(ChatColor.RED + getMessage("invalid-option", "You have selected an invalid option use op1 or op2."));
        }
    }

    /**
     * Only writes a log line; the actual removal is done by the callers on the blacklist map.
     */
    private void unbanIp(String ip) {
        getLogger().info("Unban IP: " + ip);
    }

    // Método para mostrar la ayuda
    private void showHelp(CommandSender sender) {
        // Prints fixed English text and does not use the loaded message file.
        sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "IPDynamic Commands");
        sender.sendMessage(ChatColor.AQUA + "" + ChatColor.ITALIC + "Available Commands:");
        sender.sendMessage(ChatColor.GRAY + " ");

        // Comandos de Whitelist
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic list" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "View the whitelist.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic alts <player>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Check alts and IPs associated with an account.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic add <player>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Add a player to the whitelist.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic del <player>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Remove a player from the whitelist.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic reload" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Reload all configuration and messages.");

        sender.sendMessage(ChatColor.GRAY + " ");

        // Comandos de IP Ban
        sender.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + "IPDynamic Ban Commands:");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic op1 <ip> <reason>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Apply dynamic ban to the last digit of an IP.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic op2 <ip> <reason>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Apply dynamic ban to the last two digits of an IP.");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic reset op1 <ip>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Reset dynamic ban (Option 1).");
        sender.sendMessage(ChatColor.GREEN + "/IPDynamic reset op2 <ip>" + ChatColor.WHITE + " ➜ " + ChatColor.GRAY + "Reset dynamic ban (Option 2).");

        sender.sendMessage(ChatColor.GRAY + " ");

        // Información de soporte
        sender.sendMessage(ChatColor.DARK_AQUA + "" + ChatColor.BOLD + "Need Support? Join us on Discord!");
        sender.sendMessage(ChatColor.YELLOW + "Discord: @ExampleDev");
        sender.sendMessage(ChatColor.GREEN + "Thank you for using IPDynamic! Stay safe!");
    }

    /**
     * Starts from an empty set, so a missing file or a read error leaves the whitelist empty
     * instead of keeping old entries.
     */
    private void loadWhitelist() {
        whitelist = new HashSet<>();
        try {
            File file = new File(getDataFolder(), whitelistFile);
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()));
                whitelist = new Gson().fromJson(content, new TypeToken<Set<String>>(){}.getType());
                // Gson returns null for empty file content, which would otherwise leave a null set
                // for contains and add.
                if (whitelist == null) {
                    whitelist = new HashSet<>();
                }
            }
        } catch (IOException e) {
            getLogger().severe("Error loading whitelist: " + e.getMessage());
        }
    }

    /**
     * Overwrites the whole file with the current set on every call.
     */
    private void saveWhitelist() {
        try {
            File file = new File(getDataFolder(), whitelistFile);
            Files.write(file.toPath(), new Gson().toJson(whitelist).getBytes());
        } catch (IOException e) {
            getLogger().severe("Error saving whitelist: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern as loadWhitelist: empty on a missing file, a read error or null
     * Gson output, and otherwise fully replaced from blacklist.json.
     */
    private void loadBlacklist() {
        // A concurrent map, since op2 chunks add to it off the main thread while logins read it.
        blacklist = new ConcurrentHashMap<>();
        try {
            File file = new File(getDataFolder(), blacklistFile);
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()));
                blacklist = new Gson().fromJson(content, new TypeToken<ConcurrentHashMap<String, String>>(){}.getType());
                if (blacklist == null) {
                    blacklist = new ConcurrentHashMap<>();
                }
            }
        } catch (IOException e) {
            getLogger().severe("Error loading blacklist: " + e.getMessage());
        }
    }

    /**
     * Serializes the entire map each time, so the cost grows with the number of banned addresses.
     * Synchronized because op2 chunks save from another thread than the main one.
     */
    private synchronized void saveBlacklist() {
        try {
            File file = new File(getDataFolder(), blacklistFile);
            Files.write(file.toPath(), new Gson().toJson(blacklist).getBytes());
        } catch (IOException e) {
            getLogger().severe("Error saving blacklist: " + e.getMessage());
        }
    }

    private void savePlayerIpMap() {
        try {
            Gson gson = new Gson();
            // Writes admin-login.json in the data folder, replacing its previous content.
            Files.write(Paths.get(getDataFolder() + File.separator + playerIpFile), gson.toJson(playerIpMap).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the entire in-memory map. Because onPlayerLogin calls this before editing, entries
     * that were added in memory but not yet saved are dropped on the next login.
     */
    private void loadPlayerIpMap() {
        File file = new File(getDataFolder(), playerIpFile);
        if (file.exists()) {
            try {
                String content = new String(Files.readAllBytes(file.toPath()));
                Gson gson = new Gson();
                playerIpMap = gson.fromJson(content, new TypeToken<Map<String, List<String>>>(){}.getType());

                if (playerIpMap == null) {
                    playerIpMap = new HashMap<>();
                }
            } catch (IOException e) {
                e.printStackTrace();
                playerIpMap = new HashMap<>();  // Inicializa en caso de error
            }
        } else {
            playerIpMap = new HashMap<>();  // Inicializa si el archivo no existe
        }
    }

    /**
     * Reads playerConnections.json through Gson; if the file is missing, it starts empty and
     * writes the file at once so later logins find it.
     */
    private void loadPlayerConnections() {
        File file = new File(getDataFolder(), playerConnectionsFile);

        if (file.exists()) {
            // Leer el archivo si existe
            try (FileReader reader = new FileReader(file)) {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
                // Null Gson output, for example from an empty file, is replaced below so that
                // computeIfAbsent never runs on null.
                playerConnectionsMap = gson.fromJson(reader, type);

                if (playerConnectionsMap == null) {
                    playerConnectionsMap = new HashMap<>();
                }
                getLogger().info("Successfully loaded player connections from file.");
            } catch (IOException e) {
                getLogger().severe("Failed to load player connections from file.");
                e.printStackTrace();
                playerConnectionsMap = new HashMap<>(); // Inicia vacío si hay error
            }
        } else {
            getLogger().info("Player connections file does not exist. Initializing new data.");
            playerConnectionsMap = new HashMap<>();
            savePlayerConnections(); // Crear el archivo vacío
        }
    }

    /**
     * Overwrites the file on each call; registerPlayerConnection calls it after every counted
     * login.
     */
    private void savePlayerConnections() {
        File file = new File(getDataFolder(), playerConnectionsFile);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            Gson gson = new Gson();
            String json = gson.toJson(playerConnectionsMap);
            writer.write(json);
            getLogger().info("Player connections successfully saved to " + file.getPath());
        } catch (IOException e) {
            getLogger().severe("Failed to save player connections to file: " + file.getPath());
            e.printStackTrace();
        }
    }

    /**
     * Adds one login for this name and address and saves at once, so the file always holds the
     * latest counts.
     */
    public void registerPlayerConnection(String playerName, String ipAddress) {
        getLogger().info("Registering connection for player: " + playerName + " with IP: " + ipAddress);

        Map<String, Integer> connections = playerConnectionsMap.computeIfAbsent(playerName, k -> new HashMap<>());
        connections.merge(ipAddress, 1, Integer::sum);

        savePlayerConnections();
    }

    /**
     * Runs before the player joins the world, so disallow below refuses the connection outright.
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {

        String username = event.getPlayer().getName();
        String ipAddress = event.getAddress().getHostAddress();


        // Whitelisted names skip everything below: no login is recorded and no blacklist check is
        // made.
        if (whitelist.contains(username)) {
            return;
        }


        // Both maps are reloaded from disk before they are edited, so the counts and address lists
        // build on the saved files.
        loadPlayerIpMap();
        loadPlayerConnections(); // Cargar las conexiones del jugador

        // Counted on every login, even from a known address; three logins from one address give a
        // count of 3.
        registerPlayerConnection(username, ipAddress); // Registrar la conexión

        // The list gets only new addresses, and the file is written only when one was added.
        List<String> ips = playerIpMap.computeIfAbsent(username, k -> new ArrayList<>());
        if (!ips.contains(ipAddress)) {
            ips.add(ipAddress);
            savePlayerIpMap();
        }

        // The blacklist check comes after recording, so refused attempts still appear in the
        // address history and counts that showAlts shows.
        if (blacklist.containsKey(ipAddress)) {
            String reason = blacklist.get(ipAddress);
            String kickMessage = getMessage("blacklist.kick", "") + reason + "\n" + ChatColor.WHITE + "Your IP is blacklisted";
            // The refused player sees the prefixed kick message, the stored reason and a fixed
            // notice.
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
            notifyOperatorsAndConsole(ipAddress, username, reason);
        }

    }

    /**
     * Throttles per address with lastNotificationTime. With attempts at 0, 4000 and 12000 ms,
     * alerts go out at 0 and at 12000, because 12000 - 0 > 10000; a gap of exactly 10000 does not
     * count.
     */
    private void notifyOperatorsAndConsole(String ipAddress, String username, String reason) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastNotificationTime.get(ipAddress);

        if (lastTime == null || (currentTime - lastTime) > NOTIFICATION_INTERVAL) {
            lastNotificationTime.put(ipAddress, currentTime); // Actualizar la última notificación

            // Buscar alts que utilicen la misma IP
            List<String> alts = new ArrayList<>(); // Lista temporal de alts
            // Uses the same rule for alts as showAlts: any other username whose address list
            // contains this address.
            for (Map.Entry<String, List<String>> entry : playerIpMap.entrySet()) {
                if (!entry.getKey().equals(username) && entry.getValue().contains(ipAddress)) {
                    alts.add(entry.getKey()); // Recolectar alts
                }
            }

            String altsMessage = alts.isEmpty() ? "0" : String.join(", ", alts);
            sendDiscordNotification("- 🔒 ᴜsᴇʀɴᴀᴍᴇ `" + username + "`\n" +
                    "- 🔑 ɪᴘ `" + ipAddress + "`\n" +
                    "- 📕 ᴀʟᴛs `" + altsMessage + "`\n" +
                    "- 🚫 ʙʟᴀᴄᴋʟɪsᴛ ғᴏʀ `" + reason + "`\n" +
                    "- ᴀɴ ᴀᴄᴄᴇss ᴀᴛᴛᴇᴍᴘᴛ ғʀᴏᴍ ᴀ ʙʟᴀᴄᴋʟɪsᴛᴇᴅ ɪᴘ ᴡᴀs ᴅᴇᴛᴇᴄᴛᴇᴅ.\n");


            // Notificar a todos los operadores (jugadores OP)
            for (Player op : Bukkit.getOnlinePlayers()) {
                if (op.isOp()) {
                    op.sendMessage(ChatColor.RED + "§4§l✘ §fThe Player §8(§9" + username + "§8) §ftried to log in with the IP §c" + ipAddress + " §fBlacklist for: §6" + reason);
                }
            }

            // Registrar en la consola
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "§4§l✘ §fThe Player §8(§9" + username + "§8) §ftried to log in with the IP §c" + ipAddress + " §fBlacklist for: §6" + reason);
        }

    }

    /**
     * Suggestions are not filtered by the text typed so far.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(Arrays.asList("list", "add", "del", "reload", "help", "reset", "op1", "op2", "alts"));
        } else if (args.length == 2) {
            // add and del both suggest the current whitelist entries.
            if (args[0].equalsIgnoreCase("del") || args[0].equalsIgnoreCase("add")) {
                completions.addAll(whitelist);
            } else if (args[0].equalsIgnoreCase("reset")) {
                completions.addAll(Arrays.asList("op1", "op2"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            // Offers a sample address as the completion for the third reset argument.
            completions.add("Example: 192.168.1.0");
        }

        return completions;
    }

    /**
     * Matches by prefix against the field set in onEnable; "Unknown" matches none of the listed
     * prefixes.
     */
    private boolean isLegacyVersion() {
        String[] legacyVersions = {"v1_8", "v1_9", "v1_10", "v1_11", "v1_12", "v1_13", "v1_14", "v1_15", "v1_16", "v1_17", "v1_18", "v1_19", "v1_20", "v1_21"};

        for (String version : legacyVersions) {
            if (serverVersion.startsWith(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The webhook URL is read from config at call time, so a reload takes effect for the next
     * message. Each message gets its own thread, so the caller never waits for the network, and
     * any failure, including a missing or malformed URL, ends in the catch log.
     */
    private void sendDiscordNotification(String message) {
        String webhookUrl = getConfig().getString("WebhookURL");
        new Thread(() -> {
            try {
                URL url = new URL(webhookUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);

                // Crear el JSON con Gson, que escapa comillas, barras y saltos de línea
                String jsonPayload = new Gson().toJson(Collections.singletonMap("content", message));

                // Enviar el mensaje
                try (OutputStream os = con.getOutputStream()) {
                    // Gson wraps the text as {"content": message} and escapes it; the bytes are
                    // sent as UTF-8 so the small-capital letters and emoji arrive intact.
                    byte[] input = jsonPayload.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                int responseCode = con.getResponseCode();
                // A successful Discord webhook post answers with 204 No Content, so any other
                // status code is logged.
                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    getLogger().info("Discord API ERROR: " + responseCode);
                }

            } catch (Exception e) {
                getLogger().info("Discord API ERROR: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Player senders hear the sound at their own location at normal volume and pitch; other
     * senders get nothing.
     */
    private void playCatSound(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            player.playSound(player.getLocation(), Sound.ENTITY_CAT_AMBIENT, 1.0F, 1.0F);
        }
    }
}
