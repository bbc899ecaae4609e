/*
 * Tests the plugin's life cycle in a Spigot host process. It checks the files written on first
 * start, a stop that leaves the list files and a compressed log, and refusal of a configuration
 * with another version number. It also checks the fallback for an unknown locale and the behaviour
 * on a 1.12.2 server. Settings are written before the host is opened.
 */
package de.evmevex.blackhole.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevex.blackhole.HostProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpigotStartTest {

    @TempDir
    Path server;

    @Test
    void startsWithItsFilesAndPartsAndStopsCleanly() throws Exception {
        Path folder = server.resolve("plugins/EvmeVex");
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("EvmeVex BLACKHOLE v1.0.0 has been loaded."));
            assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("messages/messages_en.yml")));
            assertTrue(Files.exists(server.resolve("plugins/bStats/config.yml")));
            host.run("ping 1.2.3.4", "Ping 1.2.3.4: max players 20, icon yes");
            host.run("join Alice 1.2.3.4", "Alice joined");
            host.run("/evmevex stats", "Connections: 1");
            host.await("Pings: 1");
            // The test sends stop itself, so the farewell message can be awaited before the host
            // is closed.
            host.run("stop", "Thank you for your trust and goodbye");
        }
        // Both list files exist after stop even though no entries were added, and a rolled log
        // ending in .log.gz is in the logs folder.
        assertTrue(Files.exists(folder.resolve("whitelist.txt")) && Files.exists(folder.resolve("blacklist.txt")));
        try (var logs = Files.list(folder.resolve("logs"))) {
            assertTrue(logs.anyMatch(file -> file.toString().endsWith(".log.gz")));
        }
    }

    @Test
    void aConfigurationOfAnotherVersionDisablesThePlugin() throws Exception {
        // Version 0 does not match what the plugin expects, so it shuts down at start. The output
        // must carry the warning but no exception trace.
        HostProcess.configure(server, Map.of("version", 0));
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("Thank you for your trust and goodbye"));
            assertTrue(host.output().contains("The version of the configuration file does not match!"));
            assertTrue(host.output().contains("Delete your configuration file to continue!"));
            assertFalse(host.output().contains("Exception"), host.output());
        }
    }

    @Test
    void anUnknownLocaleFallsBackToEnglish() throws Exception {
        HostProcess.configure(server, Map.of("general.locale", "xx"));
        try (HostProcess host = HostProcess.spigot(server)) {
            // The missing messages_xx.yml is reported, yet reload still answers with the English
            // message.
            assertTrue(host.output().contains("messages_xx.yml! Maybe is this locale not supported"));
            host.run("/evmevex reload", "The configuration has been reloaded.");
        }
    }

    @Test
    void oldServersGetTheLegacyCommandAndFilter() throws Exception {
        // Console lines containing "secret" are to be filtered out.
        HostProcess.configure(server, Map.of("general.console-filter.filter", java.util.List.of("secret")));
        // The system property makes the host report Bukkit 1.12.2, which the plugin then logs as
        // its Minecraft version.
        try (HostProcess host = HostProcess.spigot(server, "-Dstandin.bukkit-version=1.12.2-R0.1-SNAPSHOT")) {
            host.run("/evmevex stats", "Connections: 0");
            // send does not wait for output. Waiting for the public line sent after it means the
            // secret line has already passed, so its absence shows it was filtered.
            host.send("log a secret line").run("log a public line", "a public line");
            assertFalse(host.output().contains("a secret line"));
            HostProcess.awaitFile(server.resolve("plugins/EvmeVex/logs/latest.log"), "Loading logger for Minecraft v1.12.2 (-1)");
        }
    }
}
