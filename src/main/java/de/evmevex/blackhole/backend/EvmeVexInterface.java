/*
 * Declares everything the shared backend reads from its host: the data folder, configuration and
 * messages, logging, storage, the per-second counters, caches and other parts, and the main
 * executor. Caches take an instance in their constructors and read configuration and storage type
 * through it, so those must be ready first. The toggleActionbar list is an interface field, so it
 * is static and final: one list shared by every implementation.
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
import de.evmevex.blackhole.backend.common.storage.implementation.sql.hikari.HikariConnectionFactory;
import de.evmevex.blackhole.backend.common.util.math.LatencyCounter;
import de.evmevex.blackhole.backend.common.util.math.PerSecondCounter;
import de.evmevex.blackhole.backend.firewall.local.FirewallManager;
import de.evmevex.blackhole.backend.geo.GeoManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * What the shared backend needs from a host's main class (Spigot or BungeeCord).
 */
public interface EvmeVexInterface {

    /**
     * Names of the players who get the action bar.
     */
    List<String> toggleActionbar = new CopyOnWriteArrayList<>();

    /**
     * Base for config.yml, the messages folder and each file-storage cache file; files are
     * resolved against it on every call.
     */
    File getFolder();

    ConfigAdapterInterface getConfiguration();

    ConfigAdapterInterface getMessages();

    void logRaw(String message);

    boolean logging();

    String getPrefix();

    /**
     * Only used when getStorageType is SQL, as StorageCache does; with file storage it may be
     * null.
     */
    HikariConnectionFactory getSQLConnection();

    Logger getLog();

    boolean isRunning();

    /**
     * Null until the core's build has run; caches read it again on each load and write.
     */
    ConfigAdapter.StorageType getStorageType();

    PerSecondCounter getPingsPerSecond();

    PerSecondCounter getDetectionsPerSecond();

    PerSecondCounter getConnectionsPerSecond();

    PerSecondCounter getBlacklistsPerSecond();

    AttackWatchdog getAttackWatchdog();

    ForceRejoinCache getForceRejoinCache();

    ConnectionsPerIPCache getConnectionsPerIPCache();

    ProxyCache getProxyCache();

    PingCache getPingCache();

    WhitelistCache getWhitelistCache();

    BlacklistCache getBlacklistCache();

    AnalyzeCache getAnalyzeCache();

    FirewallManager getFirewallManager();

    LatencyCounter getLatencyCounter();

    String getVersion();

    Captcha getCaptcha();

    GeoManager getGeoManager();

    void toggleNotificationOnAttack();

    /**
     * In EvmeVexCore this is a cached pool with no thread limit; the capped analysis pool is
     * reached only through EvmeVexPlugin.
     */
    ExecutorService getMainExecutorService();
}
