/*
 * Keeps a record per player name of first session, first-seen address and last login, read from
 * player-register.json at construction and rewritten whole on every join. On quit it stores that
 * name's latest quit time and address in player-disconnect.json by reading the whole file,
 * replacing the entry and writing it all back. The constructor sets the static zone before reading
 * any file, since ZonedDateAdapter parses stored dates in that zone and the nested record classes
 * format them in it. Access to the in-memory map goes through locks on the map itself.
 */
package org.velrevel.iPDynamic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataHandler implements Listener {
    private static final String PLAYER_REGISTER_FILE = "player-register.json";
    private static final String PLAYER_DISCONNECT_FILE = "player-disconnect.json";
    private static final String DEFAULT_TIME_ZONE = "America/Los_Angeles"; // Default time zone
    /**
     * Keyed by the name exactly as the server reports it, without the lowercasing
     * IPDynamicListener applies, so names differing only in case get separate records.
     */
    private final Map<String, PlayerInfo> playerInfoMap;
    private final Gson gson;
    private final JavaPlugin plugin;
    private String timeZone; // Time zone read from the config
    /**
     * The configured zone, which the dates are written, read and shown in; static because Gson
     * creates PlayerInfo and DisconnectInfo without a handler.
     */
    private static TimeZone zone = TimeZone.getTimeZone(DEFAULT_TIME_ZONE);

    public PlayerDataHandler(JavaPlugin plugin) {
        this.plugin = plugin;
        // Pretty printing indents both files, and every Date field in either file goes through
        // ZonedDateAdapter rather than Gson's default date handling.
        this.gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(Date.class, new ZonedDateAdapter()).create();
        this.playerInfoMap = new HashMap<>();

        // The order matters: loadConfig sets the zone the adapter parses with, and initializeFiles
        // gives loadPlayerData a file to open.
        loadConfig();
        initializeFiles();
        loadPlayerData();
        plugin.getLogger().info("Player Register is ON");

    }

    private void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.saveDefaultConfig(); // Save default config if it doesn't exist
        }

        // A missing time-zone key yields the default.
        this.timeZone = plugin.getConfig().getString("time-zone", DEFAULT_TIME_ZONE);
        // Only this handler's dates use the zone; the JVM-wide default, which the server and
        // every other plugin use, is left as it is.
        try {
            // ZoneId.of throws for an unknown ID, whereas TimeZone.getTimeZone(String) would
            // quietly return GMT; for example, a setting of Mars/Base logs a warning and falls
            // back to the default.
            zone = TimeZone.getTimeZone(ZoneId.of(this.timeZone));
        } catch (DateTimeException e) {
            plugin.getLogger().warning("Unknown time-zone " + this.timeZone + ", using " + DEFAULT_TIME_ZONE);
            zone = TimeZone.getTimeZone(DEFAULT_TIME_ZONE);
        }
    }

    private void initializeFiles() {
        createFileIfNotExists(PLAYER_REGISTER_FILE);
        createFileIfNotExists(PLAYER_DISCONNECT_FILE);
    }

    private void createFileIfNotExists(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime, and then
                // nothing is written; otherwise "{}" makes the new file parse as an empty object.
                if (file.createNewFile()) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write("{}");
                    }
                    plugin.getLogger().info("Created file: " + fileName);
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Error creating file " + fileName + ": " + e.getMessage());
            }
        }
    }

    private void loadPlayerData() {
        // The path joins the data folder and file name with "/"; if the file can't be opened, the
        // warning is logged and the map stays empty.
        try (BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/" + PLAYER_REGISTER_FILE))) {
            Type playerInfoMapType = new TypeToken<Map<String, PlayerInfo>>() {}.getType();
            // An empty file gives null here, which is skipped, leaving the map empty; so does a
            // malformed one, after the warning below.
            Map<String, PlayerInfo> loadedData = gson.fromJson(reader, playerInfoMapType);
            if (loadedData != null) {
                // Merged into the map created in the constructor rather than replacing it, so the
                // final field keeps the one instance that is locked on.
                playerInfoMap.putAll(loadedData);
                plugin.getLogger().info("Loaded player data successfully.");
            }
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().warning("Error loading player data: " + e.getMessage());
        }
    }

    /**
     * A known name keeps its original address and first session date; only lastLogin moves, and
     * the ip argument is then unused. Saving inside the lock keeps two joins from writing the file
     * at once.
     */
    public void registerPlayer(String username, String ip) {
        synchronized (playerInfoMap) {
            if (playerInfoMap.containsKey(username)) {
                PlayerInfo info = playerInfoMap.get(username);
                info.updateLastLogin();
                plugin.getLogger().info("Updated existing player: " + username);
            } else {
                // The constructor sets lastLogin from its own new Date, so it can differ from
                // firstSessionDate by a few milliseconds.
                PlayerInfo info = new PlayerInfo(username, new Date(), ip);
                playerInfoMap.put(username, info);
                plugin.getLogger().info("Added new player: " + username);
            }
            savePlayerData();
        }
    }

    private void savePlayerData() {
        // FileWriter truncates the file first, so the whole map is written each time; an exception
        // partway through leaves only what was written before it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plugin.getDataFolder() + "/" + PLAYER_REGISTER_FILE))) {
            gson.toJson(playerInfoMap, writer);
            plugin.getLogger().info("Player data saved successfully.");
        } catch (IOException e) {
            plugin.getLogger().severe("Error saving player data: " + e.getMessage());
        }
    }

    public PlayerInfo getPlayerInfo(String username) {
        synchronized (playerInfoMap) {
            return playerInfoMap.get(username);
        }
    }

    /**
     * Names with no register entry get no disconnect record; the file read and write that follow
     * run outside the map lock.
     */
    public void recordDisconnect(String username, String ip) {
        PlayerInfo playerInfo = getPlayerInfo(username);
        if (playerInfo != null) {
            Date disconnectTime = new Date();
            saveDisconnectData(username, ip, disconnectTime);
        }
    }

    private void saveDisconnectData(String username, String ip, Date disconnectTime) {
        Map<String, DisconnectInfo> disconnectMap = loadDisconnectData();
        // One entry per name, so a later quit replaces the earlier one.
        disconnectMap.put(username, new DisconnectInfo(username, ip, disconnectTime));

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plugin.getDataFolder() + "/" + PLAYER_DISCONNECT_FILE))) {
            gson.toJson(disconnectMap, writer);
            plugin.getLogger().info("Disconnect data saved successfully.");
        } catch (IOException e) {
            plugin.getLogger().severe("Error saving disconnect data: " + e.getMessage());
        }
    }

    /**
     * Returns an empty map when the file is empty, malformed or unreadable, so a failed read makes
     * the next save overwrite older entries.
     */
    private Map<String, DisconnectInfo> loadDisconnectData() {
        Map<String, DisconnectInfo> disconnectMap = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(plugin.getDataFolder() + "/" + PLAYER_DISCONNECT_FILE))) {
            Type disconnectMapType = new TypeToken<Map<String, DisconnectInfo>>() {}.getType();
            disconnectMap = gson.fromJson(reader, disconnectMapType);
            if (disconnectMap == null) {
                disconnectMap = new HashMap<>();
            }
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().warning("Error loading disconnect data: " + e.getMessage());
        }
        return disconnectMap;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        String username = event.getPlayer().getName();
        String ip = event.getPlayer().getAddress().getAddress().getHostAddress();
        registerPlayer(username, ip);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        String username = event.getPlayer().getName();
        String ip = event.getPlayer().getAddress().getAddress().getHostAddress();
        recordDisconnect(username, ip);
    }

    /**
     * Gson writes and reads these fields directly; the getters return dates as formatted text
     * rather than Date objects.
     */
    public static class PlayerInfo {
        private final String username;
        private final Date firstSessionDate;
        private final String registeredIP;
        private Date lastLogin;

        public PlayerInfo(String username, Date firstSessionDate, String registeredIP) {
            this.username = username;
            this.firstSessionDate = firstSessionDate;
            this.registeredIP = registeredIP;
            this.lastLogin = new Date();
        }

        public String getFirstSessionDate() {
            return formatDate(firstSessionDate);
        }

        public String getRegisteredIP() {
            return registeredIP;
        }

        public String getLastLogin() {
            return formatDate(lastLogin);
        }

        public void updateLastLogin() {
            this.lastLogin = new Date();
        }

        private String formatDate(Date date) {
            // Formats in the configured zone; for example, 12:00 UTC shows as
            // "2024-01-01 04:00:00" under America/Los_Angeles in winter.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(zone); // Use the configured time zone
            return date != null ? sdf.format(date) : "N/A";
        }
    }

    /**
     * One player's most recent quit, as stored in the disconnect file.
     */
    public static class DisconnectInfo {
        private final String username;
        private final String ip;
        private final Date disconnectTime;

        public DisconnectInfo(String username, String ip, Date disconnectTime) {
            this.username = username;
            this.ip = ip;
            this.disconnectTime = disconnectTime;
        }

        public String getUsername() {
            return username;
        }

        public String getIp() {
            return ip;
        }

        /**
         * disconnectTime must be non-null here; unlike PlayerInfo.formatDate there is no "N/A"
         * fallback.
         */
        public String getDisconnectTime() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(zone); // Use the configured time zone
            return sdf.format(disconnectTime);
        }
    }

    /**
     * Writes and reads the dates in the two files in Gson's own text for a date, such as
     * "Dec 18, 2026, 6:16:28 AM", but in the configured zone instead of the JVM's.
     */
    private static class ZonedDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            // The stored text carries no zone, so dates are read back in whatever zone is
            // configured then: noon UTC written under America/Los_Angeles in winter as "4:00:00
            // AM" reads back after switching to UTC as 4:00 UTC, eight hours earlier.
            return new JsonPrimitive(dateFormat().format(date));
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                return dateFormat().parse(json.getAsString());
            } catch (ParseException e) {
                // Wrapped so a bad date surfaces as JsonParseException, which both loaders catch.
                throw new JsonParseException(e);
            }
        }

        private static DateFormat dateFormat() {
            // A new format on each call, since DateFormat instances are not thread-safe, and
            // reading zone at call time picks up the value set by loadConfig.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
            format.setTimeZone(zone);
            return format;
        }
    }
}
