/*
 * Lets a host's main class satisfy EvmeVexInterface by forwarding every method to the EvmeVexCore
 * returned by getCore, so code holding the main class sees the core's configuration, storage,
 * caches and executors. Each default calls getCore anew, so whatever it returns at call time is
 * used and nothing is kept here. Two extra defaults reach core members that EvmeVexInterface
 * lacks.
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
import java.util.concurrent.ExecutorService;

/**
 * A host's main class, which hands every call of the backend to its EvmeVexCore.
 */
public interface EvmeVexPlugin extends EvmeVexInterface {

    /**
     * Must return the core the host created; every default dereferences it, so a null core makes
     * each call throw a NullPointerException.
     */
    EvmeVexCore getCore();

    @Override
    default File getFolder() {
        // EvmeVexCore leaves the folder, logRaw and the version abstract, so these reach the
        // host's own subclass of it.
        return getCore().getFolder();
    }

    @Override
    default ConfigAdapterInterface getConfiguration() {
        return getCore().getConfiguration();
    }

    @Override
    default ConfigAdapterInterface getMessages() {
        return getCore().getMessages();
    }

    @Override
    default void logRaw(String message) {
        getCore().logRaw(message);
    }

    @Override
    default boolean logging() {
        return getCore().logging();
    }

    @Override
    default String getPrefix() {
        return getCore().getPrefix();
    }

    @Override
    default HikariConnectionFactory getSQLConnection() {
        // Null unless SQL storage is configured with database-type mysql or mariadb; if connecting
        // failed it is still set while getStorageType reports FILE.
        return getCore().getSQLConnection();
    }

    @Override
    default Logger getLog() {
        return getCore().getLog();
    }

    @Override
    default boolean isRunning() {
        // False before the core's enable has run and again after its disable; the caches and
        // counters below stay null until the core's build has run.
        return getCore().isRunning();
    }

    @Override
    default ConfigAdapter.StorageType getStorageType() {
        return getCore().getStorageType();
    }

    @Override
    default PerSecondCounter getPingsPerSecond() {
        return getCore().getPingsPerSecond();
    }

    @Override
    default PerSecondCounter getDetectionsPerSecond() {
        return getCore().getDetectionsPerSecond();
    }

    @Override
    default PerSecondCounter getConnectionsPerSecond() {
        return getCore().getConnectionsPerSecond();
    }

    @Override
    default PerSecondCounter getBlacklistsPerSecond() {
        return getCore().getBlacklistsPerSecond();
    }

    @Override
    default AttackWatchdog getAttackWatchdog() {
        return getCore().getAttackWatchdog();
    }

    @Override
    default ForceRejoinCache getForceRejoinCache() {
        return getCore().getForceRejoinCache();
    }

    @Override
    default ConnectionsPerIPCache getConnectionsPerIPCache() {
        return getCore().getConnectionsPerIPCache();
    }

    @Override
    default ProxyCache getProxyCache() {
        return getCore().getProxyCache();
    }

    @Override
    default PingCache getPingCache() {
        return getCore().getPingCache();
    }

    @Override
    default WhitelistCache getWhitelistCache() {
        return getCore().getWhitelistCache();
    }

    @Override
    default BlacklistCache getBlacklistCache() {
        return getCore().getBlacklistCache();
    }

    @Override
    default AnalyzeCache getAnalyzeCache() {
        return getCore().getAnalyzeCache();
    }

    @Override
    default FirewallManager getFirewallManager() {
        return getCore().getFirewallManager();
    }

    @Override
    default LatencyCounter getLatencyCounter() {
        return getCore().getLatencyCounter();
    }

    @Override
    default String getVersion() {
        return getCore().getVersion();
    }

    @Override
    default Captcha getCaptcha() {
        return getCore().getCaptcha();
    }

    @Override
    default GeoManager getGeoManager() {
        return getCore().getGeoManager();
    }

    @Override
    default void toggleNotificationOnAttack() {
        getCore().toggleNotificationOnAttack();
    }

    @Override
    default ExecutorService getMainExecutorService() {
        // Unbounded cached pool; work that should be capped belongs on getAnalyzeExecutorService.
        return getCore().getMainExecutorService();
    }

    /**
     * Not part of EvmeVexInterface, so backend code holding only that interface cannot reach this
     * fixed pool of 350 threads.
     */
    default ExecutorService getAnalyzeExecutorService() {
        return getCore().getAnalyzeExecutorService();
    }

    /**
     * Rereads config.yml and the messages file through the core; caches built earlier keep the
     * windows and lists they read at construction.
     */
    default void reloadStorage() {
        getCore().reloadStorage();
    }
}
