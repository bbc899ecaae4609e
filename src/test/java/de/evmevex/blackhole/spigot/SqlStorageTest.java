/*
 * Tests storage in a MariaDB database. Entries written through one configured driver are read back
 * through the other after a restart, and bad credentials leave the plugin on file storage. Each
 * test calls useDatabase before starting the host.
 */
package de.evmevex.blackhole.spigot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevex.blackhole.HostProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the MariaDB server that .ci/run starts: database and user evmevex (password evmevex) on
 * 127.0.0.1:3306.
 */
class SqlStorageTest {

    @TempDir
    Path server;

    /**
     * The storage type stays mariadb, while type sets database-type. The pool is small (2
     * connections, 1 idle) and the connection timeout is 3000 ms.
     */
    private void useDatabase(String type, String password) throws Exception {
        HostProcess.configure(server, Map.of("general.storage.type", "mariadb", "general.mysql-data", Map.of(
                "address", "127.0.0.1:3306", "database", "evmevex", "username", "evmevex", "password", password, "database-type", type,
                "hikari-settings", Map.of("maximum-pool-size", 2, "minimum-idle", 1, "maximum-lifetime", 1800000, "connection-timeout", 3000))));
    }

    @Test
    void entriesAreWrittenToTheTablesAndReadBackThroughEitherDriver() throws Exception {
        useDatabase("mariadb", "evmevex");
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("Successfully connected to MySQL"), host.output());
            // The database outlives the temporary folder, so the blacklist is dropped and Sql
            // removed first. The removal is only sent, since its reply depends on earlier runs.
            host.run("/evmevex drop", "dropped");
            host.run("/evmevex blacklist add 9.8.7.6", "has been blacklisted");
            host.send("/evmevex whitelist remove Sql").run("/evmevex whitelist add Sql 9.8.7.5", "has been whitelisted");
        }
        useDatabase("mysql", "evmevex");
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("Successfully connected to MySQL"), host.output());
            // The second start uses the mysql driver and finds both entries, again matching the
            // name without case.
            host.run("/evmevex blacklist add 9.8.7.6", "The address is already blacklisted.");
            host.run("/evmevex whitelist add sql 9.8.7.5", "The player is already whitelisted.");
        }
    }

    @Test
    void wrongCredentialsFallBackToFileStorage() throws Exception {
        useDatabase("mariadb", "wrong");
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("An error occurred while connecting to MySQL. Please check your log"), host.output());
            host.run("/evmevex blacklist add 9.8.7.4", "has been blacklisted");
        }
        // With file storage, the entry line starts with the address followed by a tab.
        assertTrue(Files.readString(server.resolve("plugins/EvmeVex/blacklist.txt")).startsWith("9.8.7.4\t"));
    }
}
