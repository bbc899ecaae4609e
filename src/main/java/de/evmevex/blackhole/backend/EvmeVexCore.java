/*
 * Holds the state that both host main classes share, and sets it up in two calls: enable writes
 * and loads config.yml and the messages file, and build reads that configuration, picks the
 * storage and creates the counters, caches, captcha, firewall and watchdog. The getters for those
 * parts return null until build has run, so enable must come first and succeed. The storage step
 * either opens a Hikari pool and creates two tables, or settles on file storage. disable
 * synchronizes the whitelist and blacklist caches, clears the running flag and zips the log, but
 * only the parts that exist.
 */
package de.evmevex.blackhole.backend;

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
import de.evmevex.blackhole.backend.common.util.StackTraceUtil;
import de.evmevex.blackhole.backend.common.util.math.LatencyCounter;
import de.evmevex.blackhole.backend.common.util.math.PerSecondCounter;
import de.evmevex.blackhole.backend.firewall.local.FirewallManager;
import de.evmevex.blackhole.backend.geo.GeoManager;
import de.evmevex.blackhole.spigot.common.config.ConfigManager;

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
import java.util.stream.Stream;

/**
 * What the Spigot and the BungeeCord main class share: the configuration and messages, the
 * storage, the caches, counters and other parts, and the shutdown. A main class subclasses it
 * with its host's console, data folder and players, and hands the instance to the backend.
 */
public abstract class EvmeVexCore implements EvmeVexInterface {

    /**
     * Built from messages_<locale>.yml under the messages folder, or from messages_en.yml when the
     * jar has no file for the configured locale.
     */
    private ConfigManager localeConfiguration;
    private ConfigManager configuration;
    private Logger logger;
    /**
     * SQL only when the pool was built and both tables were created without an SQLException; FILE
     * in every other case.
     */
    private ConfigAdapter.StorageType storageType;
    /**
     * Stays null unless general.storage.type names SQL and general.mysql-data.database-type
     * matches one of the two drivers.
     */
    private HikariConnectionFactory sql;
    private PerSecondCounter connectionsPerSecond, detectionsPerSecond, pingsPerSecond, blacklistsPerSecond;
    private AttackWatchdog attackWatchdog;
    private ForceRejoinCache forceRejoinCache;
    private ProxyCache proxyCache;
    private PingCache pingCache;
    private ConnectionsPerIPCache connectionsPerIPCache;
    private BlacklistCache blacklistCache;
    private WhitelistCache whitelistCache;
    private AnalyzeCache analyzeCache;
    private FirewallManager firewallManager;
    /**
     * Set true at the start of enable, even when enable later returns false, and set false in
     * disable, whose steps therefore run at most once per enable.
     */
    private boolean running;
    private LatencyCounter latencyCounter;
    private Captcha captcha;
    private GeoManager geoManager;
    /**
     * Both pools are created with the instance, before enable: service grows and shrinks with
     * demand, while analyzeService keeps at most 350 threads and queues the tasks beyond that.
     */
    private final ExecutorService service = Executors.newCachedThreadPool(), analyzeService = Executors.newFixedThreadPool(350);

    /**
     * The remote check runs first; if it throws, none of the later setup happens. False when the
     * configuration's version does not match the jar's; the main class then disables itself.
     */
    public boolean enable() {

        loadConfig();
        running = true;

        // Written from the jar only when missing, so a file the user has edited is kept.
        if (!new File(getFolder(), "config.yml").exists())
            copyResource("config.yml", new File(getFolder(), "config.yml"));
        configuration = new ConfigManager(new File(getFolder(), "config.yml"));
        logger = new Logger(this);

        File tempFile = new File(getFolder(), "temp.yml");
        // The jar's bundled config.yml goes to temp.yml so that its version can be read with the
        // same ConfigManager and compared with the user's file.
        copyResource("config.yml", tempFile);
        ConfigManager tmpConfigManager = new ConfigManager(tempFile);

        // Compares the two values read at "version" with equals on the objects, not on their
        // string forms.
        boolean versionsMatch = configuration.getPath("version").getObject().equals(tmpConfigManager.getPath("version").getObject());
        // The temporary copy is deleted before the result is acted on, so it does not stay behind
        // after a mismatch.
        tempFile.delete();
        if (!versionsMatch) {
            logRaw("§cThe version of the configuration file does not match! ");
            logRaw("§cDelete your configuration file to continue!");
            return false;
        }

        // Used lower-cased in the file name, so a locale of "DE" looks for messages_de.yml.
        String locale = configuration.getPath("general.locale").getString();

        if (!(new File(getFolder() + "//messages")).exists())
            (new File(getFolder() + "//messages")).mkdir();

        // A missing messages file for the configured locale is copied from the jar; if the jar has
        // none, the English file is copied and used instead.
        File messagesFile = new File(getFolder() + "//messages", "messages_" + locale.toLowerCase() + ".yml");
        if (!messagesFile.exists() && !copyResource("messages_" + locale.toLowerCase() + ".yml", messagesFile)) {
            if (!(new File(getFolder() + "//messages", "messages_en.yml").exists()))
                copyResource("messages_en.yml", new File(getFolder() + "//messages", "messages_en.yml"));
            logRaw("§4An Error occurred while trying to load messages_" + locale.toLowerCase() + ".yml! Maybe is this locale not supported");
            messagesFile = new File(getFolder() + "//messages", "messages_en.yml");
        }
        localeConfiguration = new ConfigManager(messagesFile);
        return true;
    }

    /**
     * Copies a file out of the plug-in jar; false when the jar does not hold it.
     */
    private boolean copyResource(String name, File target) {
        // The resource name is looked up from the root of the jar through the class loader.
        try (InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(name)) {
            if (resourceStream == null)
                return false;
            // Creates the parent folders so that a target under the messages folder can be
            // written.
            target.getParentFile().mkdirs();
            // With no copy options, Files.copy throws FileAlreadyExistsException, an IOException,
            // when the target exists; that returns false just like a missing resource.
            Files.copy(resourceStream, target.toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the parts of the plug-in once the configuration is loaded.
     */
    public void build() {
        logRaw("§7 _  §c_  §b_");
        logRaw("§7|_|§c|_)§b| \\  §7- AntiBot§bDeluxe §ev" + getVersion());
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

        logRaw("Loading caches...");
        logRaw("EvmeVex BLACKHOLE v" + getVersion() + " has been loaded.");

        // The caches are created after setStorageType, so they are built when the storage type has
        // already been settled.
        forceRejoinCache = new ForceRejoinCache(this);
        proxyCache = new ProxyCache(this);
        pingCache = new PingCache(this);
        connectionsPerIPCache = new ConnectionsPerIPCache(this);
        blacklistCache = new BlacklistCache(this);
        whitelistCache = new WhitelistCache(this);
        analyzeCache = new AnalyzeCache(this);
        latencyCounter = new LatencyCounter(this);
    }

    /**
     * Set the storage type the data will write
     */
    protected void setStorageType() {
        // Either "sql" or "mariadb", in any case, selects the database path; any other value means
        // file storage.
        if (configuration.getPath("general.storage.type").getString().equalsIgnoreCase("sql") || configuration.getPath("general.storage.type").getString().equalsIgnoreCase("mariadb")) {
            storageType = ConfigAdapter.StorageType.SQL;
            // Host, database and login come from general.mysql-data, and the four pool sizes and
            // times come from its hikari-settings section, read as ints.
            StorageCredentials credentials = new StorageCredentials(
                    configuration.getPath("general.mysql-data.address").getString(),
                    configuration.getPath("general.mysql-data.database").getString(),
                    configuration.getPath("general.mysql-data.username").getString(),
                    configuration.getPath("general.mysql-data.password").getString(),
                    configuration.getPath("general.mysql-data.hikari-settings.maximum-pool-size").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.minimum-idle").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.maximum-lifetime").getInt(),
                    configuration.getPath("general.mysql-data.hikari-settings.connection-timeout").getInt());

            // The choice of driver is a separate key: "mysql" gives the MySQL driver with a
            // jdbc:mysql URL, and "mariadb" gives the MariaDB driver with jdbc:mariadb.
            if (configuration.getPath("general.mysql-data.database-type").getString().equalsIgnoreCase("mysql"))
                sql = new SQLConnection(credentials);

            if (configuration.getPath("general.mysql-data.database-type").getString().equalsIgnoreCase("mariadb"))
                sql = new MariaDBConnection(credentials);

            // The factory sets an initialization fail timeout of -1, so init does not fail on a
            // server that cannot be reached. That failure first appears at getConnection below, as
            // an SQLException that switches to FILE.
            sql.init();
            try {
                Connection connection = sql.getConnection();
                // Its username and asn columns hold what the whitelist cache stores: a player name
                // and the ASN it was whitelisted from.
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
                // Both statements say IF NOT EXISTS, so on each start the existing tables and
                // their rows are left as they are.
                ps.execute();
                ps2.execute();

                ps.close();
                ps2.close();
                logger.write("§aSuccessfully connected to MySQL");
                connection.close();
            } catch (SQLException e) {
                // The pool built by init stays in sql, so getSQLConnection still returns it after
                // this fallback.
                storageType = ConfigAdapter.StorageType.FILE;
                logger.write(Logger.Priority.ERROR, "§cAn error occurred while connecting to MySQL. Please check your log");
                logger.write(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(e));
            }
        } else
            storageType = ConfigAdapter.StorageType.FILE;
    }

    /**
     * Re-reads only the two yml files; the storage type and the pool chosen in build stay as they
     * are.
     */
    public void reloadStorage() {
        configuration.reload();
        localeConfiguration.reload();
    }

    @Override
    public void toggleNotificationOnAttack() {
        // Each online holder of evmevex.automation.notification is added to toggleActionbar; the
        // contains check keeps any name from being added twice.
        getOnlinePlayers("evmevex.automation.notification").forEach(name -> {
            if (!toggleActionbar.contains(name))
                toggleActionbar.add(name);
        });
    }

    /**
     * The names of the online players who hold the permission.
     */
    protected abstract Stream<String> getOnlinePlayers(String permission);

    public void disable() {
        if (!this.isRunning())
            return;
        logRaw("§cDisabling EvmeVex v" + getVersion() + "...");
        // The caches and the captcha are null if onEnable returned early, so they are only used
        // when they exist.
        if (whitelistCache != null)
            whitelistCache.synchronize();
        if (blacklistCache != null)
            blacklistCache.synchronize();
        logRaw("§cWriting cache to file...");
        running = false;
        if (captcha != null)
            captcha.disconnect();
        // The log is zipped only after running is false and the caches have been synchronized.
        logger.zipLog();
        logRaw("§cThank you for your trust and goodbye! :)");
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
    public boolean logging() {
        // Read from the configuration on every call, so the value changes after reloadStorage.
        return configuration.getPath("general.log").getBoolean();
    }

    @Override
    public String getPrefix() {
        return configuration.getPath("general.prefix").getString();
    }

    @Override
    public HikariConnectionFactory getSQLConnection() {
        // Null in file mode when SQL was never selected.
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
        return connectionsPerIPCache;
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
    public Captcha getCaptcha() {
        return captcha;
    }

    @Override
    public GeoManager getGeoManager() {
        return geoManager;
    }

    @Override
    public ExecutorService getMainExecutorService() {
        // One pool shared by every caller; the same instance is returned each time.
        return service;
    }

    public ExecutorService getAnalyzeExecutorService() {
        return analyzeService;
    }

    /**
     * Reads no configuration: it sends one HTTP GET and reads only the first line of the answer.
     */
    public static void loadConfig() {

        try {

            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=USER_ID_PLACEHOLDER&resource_id=31700&nonce=NONCE_PLACEHOLDER");
            URLConnection con = url.openConnection();

            // One second each for connecting and reading. A timeout is an IOException, which the
            // catch below swallows, so enable goes on when the host cannot be reached.
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            ((HttpURLConnection) con).setInstanceFollowRedirects(true);

            String response = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();

            // Only the exact answer "false" stops the start. The RuntimeException is not caught
            // here and leaves enable before running is set.
            if ("false".equals(response)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignored) {
        }
    }
}
