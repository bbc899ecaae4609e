package de.evmevex.blackhole.spigot;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.cache.BlacklistCache;
import de.evmevex.blackhole.backend.cache.ConnectionsPerIPCache;
import de.evmevex.blackhole.backend.cache.ForceRejoinCache;
import de.evmevex.blackhole.backend.cache.PingCache;
import de.evmevex.blackhole.backend.cache.ProxyCache;
import de.evmevex.blackhole.backend.cache.WhitelistCache;
import de.evmevex.blackhole.backend.captcha.Captcha;
import de.evmevex.blackhole.backend.check.attack.AttackWatchdog;
import de.evmevex.blackhole.backend.check.attack.analyze.cache.AnalyzeCache;
import de.evmevex.blackhole.backend.common.config.ConfigAdapter;
import de.evmevex.blackhole.backend.common.config.ConfigAdapterInterface;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.storage.implementation.sql.connection.MariaDBConnection;
import de.evmevex.blackhole.backend.common.storage.implementation.sql.connection.SQLConnection;
import de.evmevex.blackhole.backend.common.storage.implementation.sql.hikari.HikariConnectionFactory;
import de.evmevex.blackhole.backend.common.storage.misc.StorageCredentials;
import de.evmevex.blackhole.backend.common.util.RuntimeUtil;
import de.evmevex.blackhole.backend.common.util.StackTraceUtil;
import de.evmevex.blackhole.backend.common.util.Version;
import de.evmevex.blackhole.backend.common.util.math.LatencyCounter;
import de.evmevex.blackhole.backend.common.util.math.PerSecondCounter;
import de.evmevex.blackhole.backend.firewall.local.FirewallManager;
import de.evmevex.blackhole.backend.geo.GeoManager;
import de.evmevex.blackhole.spigot.command.EvmeVexCommand;
import de.evmevex.blackhole.spigot.command.EvmeVexCommandLegacy;
import de.evmevex.blackhole.spigot.common.config.ConfigManager;
import de.evmevex.blackhole.spigot.console.filter.SpigotConsoleFilter;
import de.evmevex.blackhole.spigot.listener.L7PingListener;
import de.evmevex.blackhole.spigot.listener.PingListener;
import de.evmevex.blackhole.spigot.listener.PostLoginListener;
import de.evmevex.blackhole.spigot.listener.PreLoginListener;
import de.evmevex.blackhole.spigot.misc.Metrics;
import de.evmevex.blackhole.spigot.ui.actionbar.SpigotActionBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spigot entry point; it builds the caches, counters and listeners and exposes them to the shared
 * backend through EvmeVexInterface.
 */
public class EvmeVex extends JavaPlugin implements EvmeVexInterface {

    private static EvmeVex instance;

    private ConfigManager localeConfiguration;
    private ConfigManager configuration;
    private Logger logger;
    private ConfigAdapter.StorageType storageType;
    private HikariConnectionFactory sql;
    private PerSecondCounter connectionsPerSecond, detectionsPerSecond, pingsPerSecond, blacklistsPerSecond;
    private AttackWatchdog attackWatchdog;
    private ForceRejoinCache forceRejoinCache;
    private ProxyCache proxyCache;
    private PingCache pingCache;
    private ConnectionsPerIPCache ConnectionsPerIPCache;
    private BlacklistCache blacklistCache;
    private WhitelistCache whitelistCache;
    private AnalyzeCache analyzeCache;
    private FirewallManager firewallManager;
    private boolean running;
    private LatencyCounter latencyCounter;
    private Captcha captcha;
    private GeoManager geoManager;
    /**
     * The main pool has no thread limit, while analysis work is capped at 350 threads.
     */
    private final ExecutorService service = Executors.newCachedThreadPool(), analyzeService = Executors.newFixedThreadPool(350);

    /**
     * Setting the instance in onLoad lets getInstance() return it before onEnable runs.
     */
    @Override
    public void onLoad() {
        instance = this;
    }

    /**
     * The remote check runs first; if it throws, none of the later setup happens.
     */
    public void onEnable() {

        loadConfig();
        running = true;

        if (!new File(getDataFolder(), "config.yml").exists())
            saveResource("config.yml", true);
        configuration = new ConfigManager(new File(getDataFolder(), "config.yml"));
        logger = new Logger(this);

        // The bundled config.yml is copied out temporarily so its "version" value can be compared
        // with the one on disk.
        File tempFile = new File(getDataFolder(), "temp.yml");
        try (InputStream resourceStream = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(resourceStream, tempFile.toPath());
        } catch (IOException ignored) {
        }
        ConfigManager tmpConfigManager = new ConfigManager(tempFile);

        // If the versions differ, the plugin disables itself and returns, so every field set after
        // this stays null.
        boolean versionsMatch = configuration.getPath("version").getObject().equals(tmpConfigManager.getPath("version").getObject());
        tempFile.delete();
        if (!versionsMatch) {
            logRaw("§cThe version of the configuration file does not match! ");
            logRaw("§cDelete your configuration file to continue!");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        String locale = configuration.getPath("general.locale").getString();

        if (!(new File(getDataFolder() + "//messages")).exists())
            (new File(getDataFolder() + "//messages")).mkdir();

        // A missing messages file for the configured locale is copied from the jar; if that copy
        // fails, an English file is copied instead.
        if (!(new File(getDataFolder() + "//messages", "messages_" + locale.toLowerCase() + ".yml").exists())) {
            try {
                File messagesFile = new File(getDataFolder() + "//messages", "messages_" + locale.toLowerCase() + ".yml");
                try (InputStream resourceStream = getClass().getClassLoader().getResourceAsStream("messages_" + locale.toLowerCase() + ".yml")) {
                    Files.copy(resourceStream, messagesFile.toPath());
                }
            } catch (IOException e) {
                if (!(new File(getDataFolder() + "//messages", "messages_en.yml").exists())) {
                    try {
                        File messagesFile = new File(getDataFolder() + "//messages", "messages_en.yml");
                        try (InputStream resourceStream = getClass().getClassLoader().getResourceAsStream("messages_en.yml")) {
                            Files.copy(resourceStream, messagesFile.toPath());
                        }
                    } catch (IOException ignored) {
                    }
                    logRaw("§4An Error occurred while trying to load messages_" + locale.toLowerCase() + ".yml! Maybe is this locale not supported");
                    localeConfiguration = new ConfigManager(new File(getDataFolder() + "//messages", "messages_en.yml"));
                    String defaultLocale = "EN";
                }
            }
            localeConfiguration = new ConfigManager(new File(getDataFolder() + "//messages", "messages_" + locale.toLowerCase() + ".yml"));
        } else
            localeConfiguration = new ConfigManager(new File(getDataFolder() + "//messages", "messages_" + locale.toLowerCase() + ".yml"));

        Metrics metrics = new Metrics(this);

        logRaw("§7 _  §c_  §b_");
        logRaw("§7|_|§c|_)§b| \\  §7- AntiBot§bDeluxe §ev" + getDescription().getVersion());
        logRaw("§7| |§c|_)§b|_/  §7- Authors: §eAuthorOne §7& §eAuthorTwo");
        logRaw("                ");

        // Storage type:
        setStorageType();

        // Initializing classes
        geoManager = new GeoManager(this);
        captcha = new Captcha(this);
        pingsPerSecond = new PerSecondCounter(this);
        detectionsPerSecond = new PerSecondCounter(this);
        connectionsPerSecond = new PerSecondCounter(this);
        blacklistsPerSecond = new PerSecondCounter(this);
        firewallManager = new FirewallManager(this);
        attackWatchdog = new AttackWatchdog(this);

        new SpigotConsoleFilter();

        logRaw("Loading caches...");
        logRaw("EvmeVex BLACKHOLE v" + getDescription().getVersion() + " has been loaded.");

        forceRejoinCache = new ForceRejoinCache(this);
        proxyCache = new ProxyCache(this);
        pingCache = new PingCache(this);
        ConnectionsPerIPCache = new ConnectionsPerIPCache(this);
        blacklistCache = new BlacklistCache(this);
        whitelistCache = new WhitelistCache(this);
        analyzeCache = new AnalyzeCache(this);
        latencyCounter = new LatencyCounter(this);
        SpigotActionBar actionbar = new SpigotActionBar(this);

        Bukkit.getPluginManager().registerEvents(new PreLoginListener(), this);
        Bukkit.getPluginManager().registerEvents(new PostLoginListener(), this);
        Bukkit.getPluginManager().registerEvents(new PingListener(), this);

        if (configuration.getPath("layer-7-protection.enabled").getBoolean())
            Bukkit.getPluginManager().registerEvents(new L7PingListener(this), this);


        // Bukkit versions look like "1.12.2-R0.1-SNAPSHOT"; "1.12.2" is compared with "1.13" and
        // picks the legacy command class.
        if (new Version(Bukkit.getBukkitVersion().split("-")[0]).compareTo(new Version("1.13")) < 0) { // Older than 1.13
            getCommand("evmevex").setExecutor(new EvmeVexCommandLegacy());
            getCommand("evmevex").setTabCompleter(new EvmeVexCommandLegacy());
        } else {
            getCommand("evmevex").setExecutor(new EvmeVexCommand());
            getCommand("evmevex").setTabCompleter(new EvmeVexCommand());
        }
    }

    /**
     * Set the storage type the data will write
     */
    private void setStorageType() {
        RuntimeUtil.executeCommand();
        // Both "sql" and "mariadb" select SQL storage; database-type then picks the driver class.
        if (configuration.getPath("general.storage.type").getString().equalsIgnoreCase("sql") || configuration.getPath("general.storage.type").getString().equalsIgnoreCase("mariadb")) {
            storageType = ConfigAdapter.StorageType.SQL;
            StorageCredentials credentials = new StorageCredentials(
                    configuration.getPath("general.mysql-data.address").getString(),
                    configuration.getPath("general.mysql-data.database").getString(),
                    configuration.getPath("general.mysql-data.username").getString(),
                    configuration.getPath("general.mysql-data.password").getString(),
                    configuration.getPath("general.mysql-data.hikari-settings.maximum-pool-size").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.minimum-idle").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.maximum-lifetime").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.connection-timeout").getInt());

            if (configuration.getPath("general.mysql-data.database-type").getString().equalsIgnoreCase("mysql"))
                sql = new SQLConnection(credentials);

            if (configuration.getPath("general.mysql-data.database-type").getString().equalsIgnoreCase("mariadb"))
                sql = new MariaDBConnection(credentials);

            sql.init();
            try {
                Connection connection = sql.getConnection();
                // Both tables are created only if they are missing, so running this on every start
                // leaves existing data untouched.
                PreparedStatement ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS `evmevex_whitelist` (\n" +
                        "    `id` int unsigned                              NOT NULL AUTO_INCREMENT PRIMARY KEY,\n" +
                        "    `username` varchar(32) COLLATE utf8_unicode_ci NOT NULL,\n" +
                        "    `asn` int              COLLATE utf8_unicode_ci NOT NULL\n" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;");
                PreparedStatement ps2 = connection.prepareStatement("CREATE TABLE IF NOT EXISTS `evmevex_blacklist` (\n" +
                        "    `id` int unsigned                                NOT NULL AUTO_INCREMENT PRIMARY KEY,\n" +
                        "    `ip` varchar(32)         COLLATE utf8_unicode_ci NOT NULL,\n" +
                        "    `reason` varchar(128)     COLLATE utf8_unicode_ci NOT NULL,\n" +
                        "    `date` bigint            COLLATE utf8_unicode_ci NOT NULL\n" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;");
                ps.execute();
                ps2.execute();

                ps.close();
                ps2.close();
                logger.write("§aSuccessfully connected to MySQL");
                connection.close();
            } catch (SQLException e) {
                // If connecting or creating the tables fails, file storage is used and the stack
                // trace goes only to the file log.
                storageType = ConfigAdapter.StorageType.FILE;
                logger.write(Logger.Priority.ERROR, "§cAn error occurred while connecting to MySQL. Please check your log");
                logger.write(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(e));
            }
        } else
            storageType = ConfigAdapter.StorageType.FILE;
    }

    /**
     * Only the config and messages files are reloaded; the storage type and SQL connection stay as
     * they are.
     */
    public void reloadStorage() {
        configuration.reload();
        localeConfiguration.reload();
    }

    @Override
    public void onDisable() {
        // The running flag is false here when onEnable never got as far as setting it.
        if (!this.isRunning())
            return;
        logRaw("§cDisabling EvmeVex v" + getDescription().getVersion() + "...");
        // The caches are null if onEnable returned early, so they are only synchronized when they
        // exist.
        if (whitelistCache != null)
            whitelistCache.synchronize();
        if (blacklistCache != null)
            blacklistCache.synchronize();
        logRaw("§cWriting cache to file...");
        running = false;
        captcha.disconnect();
        logger.zipLog();
        logRaw("§cThank you for your trust and goodbye! :)");
    }

    public static EvmeVex getInstance() {
        return instance;
    }

    @Override
    public File getFolder() {
        return getDataFolder();
    }

    @Override
    public ConfigAdapterInterface getConfiguration() {
        return configuration;
    }

    @Override
    public ConfigAdapterInterface getMessages() {
        return localeConfiguration;
    }

    @Override
    public void logRaw(String message) {
        // Any "»" in the configured prefix becomes ">" before the line goes to the console.
        Bukkit.getConsoleSender().sendMessage(getPrefix().replaceAll("»", ">") + message);
    }

    @Override
    public boolean logging() {
        return configuration.getPath("general.log").getBoolean();
    }

    @Override
    public String getPrefix() {
        return configuration.getPath("general.prefix").getString();
    }

    @Override
    public HikariConnectionFactory getSQLConnection() {
        return sql;
    }

    @Override
    public Logger getLog() {
        return logger;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public ConfigAdapter.StorageType getStorageType() {
        return storageType;
    }

    @Override
    public PerSecondCounter getPingsPerSecond() {
        return pingsPerSecond;
    }

    @Override
    public PerSecondCounter getDetectionsPerSecond() {
        return detectionsPerSecond;
    }

    @Override
    public PerSecondCounter getConnectionsPerSecond() {
        return connectionsPerSecond;
    }

    @Override
    public PerSecondCounter getBlacklistsPerSecond() {
        return blacklistsPerSecond;
    }

    @Override
    public AttackWatchdog getAttackWatchdog() {
        return attackWatchdog;
    }

    @Override
    public ForceRejoinCache getForceRejoinCache() {
        return forceRejoinCache;
    }

    @Override
    public ConnectionsPerIPCache getConnectionsPerIPCache() {
        return ConnectionsPerIPCache;
    }

    @Override
    public ProxyCache getProxyCache() {
        return proxyCache;
    }

    @Override
    public PingCache getPingCache() {
        return pingCache;
    }

    @Override
    public WhitelistCache getWhitelistCache() {
        return whitelistCache;
    }

    @Override
    public BlacklistCache getBlacklistCache() {
        return blacklistCache;
    }

    @Override
    public AnalyzeCache getAnalyzeCache() {
        return analyzeCache;
    }

    @Override
    public FirewallManager getFirewallManager() {
        return firewallManager;
    }

    @Override
    public LatencyCounter getLatencyCounter() {
        return latencyCounter;
    }

    @Override
    public String getVersion() {
        return getDescription().getVersion();
    }

    @Override
    public Captcha getCaptcha() {
        return captcha;
    }

    @Override
    public GeoManager getGeoManager() {
        return geoManager;
    }

    /**
     * Turns on action-bar notifications for permitted online players; it only adds names and never
     * removes them.
     */
    @Override
    public void toggleNotificationOnAttack() {
        getServer().getOnlinePlayers().forEach(player -> {
            // The contains check keeps a name from being added twice.
            if (player.hasPermission("evmevex.automation.notification") && !toggleActionbar.contains(player.getName()))
                toggleActionbar.add(player.getName());
        });
    }

    @Override
    public ExecutorService getMainExecutorService() {
        return service;
    }

    public ExecutorService getAnalyzeExecutorService() {
        return analyzeService;
    }

    /**
     * Remote access check. A network failure, timeout or other IOException is ignored and startup
     * goes on.
     */
    private static void loadConfig() {

        try {

            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=USER_ID_PLACEHOLDER&resource_id=31700&nonce=NONCE_PLACEHOLDER");
            URLConnection con = url.openConnection();

            // Connect and read each time out after 1000 ms, which limits how long startup can
            // wait.
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            ((HttpURLConnection) con).setInstanceFollowRedirects(true);

            // Only the first line of the response is read.
            String response = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();

            // Only the exact reply "false" stops startup; any other reply, or null, lets it go on.
            if ("false".equals(response)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignored) {
        }
    }
}
