/*
 * End-to-end tests of the proxy build, each starting a proxy host in a fresh temporary folder and
 * driving it through console lines such as ping, join, log, tab, op and plug-in commands. Together
 * they cover start-up output and files, blacklisting with a captcha hint, statistics, ping
 * limiting and sending the icon once, automatic whitelisting, a login whose analysis fails, the
 * command with its aliases, permissions and tab completion, and console filtering. The first test
 * also stops the proxy and checks the saved lists and archived logs.
 */
package de.evmevex.blackhole.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevex.blackhole.HostProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {

    @TempDir
    Path server;

    @Test
    void startsAnalysesLoginsAndStopsCleanly() throws Exception {
        Path folder = server.resolve("plugins/EvmeVex");
        try (HostProcess host = HostProcess.proxy(server)) {
            // These are read straight from the output without waiting, so they must have been
            // printed by the time the proxy reports it has started.
            assertTrue(host.output().contains("AntiBotDeluxe v1.0.0"));
            assertTrue(host.output().contains("EvmeVex BLACKHOLE v1.0.0 has been loaded."));
            assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("messages/messages_en.yml")));
            host.run("ping 1.2.3.4", "Ping 1.2.3.4: protocol BungeeCord \\(stand-in\\) 1.21, players 0 of 100, icon yes");
            host.run("/evmevex blacklist add 6.6.6.6", "The address has been blacklisted.");
            // The anchors make the whole line match, so the kick reason must be exactly this text.
            host.run("join Eve 6.6.6.6", "^Eve was kicked: Your address is blacklisted.$");
            host.await("^Solve the captcha with session \\d+ and ID [a-z0-9]{6} to join.$");
            host.run("join Alice 1.2.3.4", "^Alice joined$");
            // The stats lines are consumed in order, so Detections and Pings must come after
            // Connections.
            host.run("/evmevex stats", "Connections: 2");
            host.await("Detections: 1");
            host.await("Pings: 1");
            // After the console stop, whitelist.txt, blacklist.txt and at least one gzipped log
            // file must exist.
            host.run("stop", "Thank you for your trust and goodbye");
            assertFalse(host.output().contains("Eve joined"));
        }
        assertTrue(Files.exists(folder.resolve("whitelist.txt")) && Files.exists(folder.resolve("blacklist.txt")));
        try (var logs = Files.list(folder.resolve("logs"))) {
            assertTrue(logs.anyMatch(file -> file.toString().endsWith(".log.gz")));
        }
    }

    @Test
    void aLoginIsCompletedWhenItsAnalysisFails() throws Exception {
        // An empty string as the per-IP limit makes the analysis fail, and the join must still go
        // through.
        HostProcess.configure(server, Map.of("checks.connectionsperip.limit", ""));
        try (HostProcess host = HostProcess.proxy(server)) {
            host.run("join Alice 1.2.3.4", "^Alice joined$");
        }
    }

    @Test
    void pingsAreLimitedAndTheIconIsSentOnce() throws Exception {
        HostProcess.configure(server, Map.of("layer-7-protection.refresh-limit.limit", 3, "layer-7-protection.server-icon.send-only-once", true));
        try (HostProcess host = HostProcess.proxy(server)) {
            host.run("ping 1.1.1.1", "Ping 1.1.1.1: protocol BungeeCord.*, players 0 of 100, icon yes");
            host.run("ping 1.1.1.1", "Ping 1.1.1.1: protocol BungeeCord.*, players 0 of 100, icon no");
            host.run("ping 1.1.1.1", "Ping 1.1.1.1: protocol 0, players 0 of 0, icon no");
            host.run("ping 2.2.2.2", "Ping 2.2.2.2: protocol BungeeCord.*, icon yes");
            // All four pings are counted, the limited one included.
            host.run("/evmevex stats", "Pings: 4");
        }
    }

    @Test
    void playersOnlineAreWhitelistedAutomatically() throws Exception {
        // With a time of 0, Alice is whitelisted right after joining; the message reaches
        // latest.log from another thread, so the file is polled.
        HostProcess.configure(server, Map.of("general.auto-whitelist.time", 0));
        try (HostProcess host = HostProcess.proxy(server)) {
            host.run("join Alice 1.2.3.4", "Alice joined");
            HostProcess.awaitFile(server.resolve("plugins/EvmeVex/logs/latest.log"), "The player Alice has been automatically whitelisted.");
            host.run("/evmevex whitelist add Alice 1.2.3.4", "The player is already whitelisted.");
        }
    }

    @Test
    void theCommandAndItsAliasesAreWired() throws Exception {
        try (HostProcess host = HostProcess.proxy(server)) {
            host.run("/evmevex", "AntiBotDeluxe v1.0.0 Help");
            host.run("join Bob 1.2.3.5", "Bob joined");
            // Bob is not an operator yet, so both /evmevex and the alias are refused and tab
            // completion offers nothing.
            host.run("Bob /evmevex", "\\[Bob\\] .*You do not have permission to do this.");
            host.run("Bob /abd toggle", "\\[Bob\\] .*You do not have permission to do this.");
            assertEquals("Completions:", host.run("tab Bob /evmevex ", "Completions"));
            // After op the toggle works; two action bar lines are awaited to show that it repeats.
            host.run("op Bob", "operator");
            host.run("Bob /abd toggle", "\\[Bob\\] .*The action bar has been enabled.");
            host.await("^\\[Bob\\|actionbar\\] Connections/s: \\d+ \\| Pings/s");
            host.await("^\\[Bob\\|actionbar\\] Connections/s: \\d+ \\| Pings/s");
            // antibot, ab and abd all reach the same command as /evmevex.
            host.run("Bob /antibot toggle", "\\[Bob\\] .*The action bar has been disabled.");
            host.run("/ab whitelist add Bob", "The player has been whitelisted.");
            host.run("/abd whitelist remove Bob", "The player has been removed from the whitelist.");
            // Blacklisting a player's name stores that player's address, which is then removed as
            // 1.2.3.5.
            host.run("/abd blacklist add Bob", "The address has been blacklisted.");
            host.run("/abd blacklist remove 1.2.3.5", "The address has been removed from the blacklist.");
            host.run("/abd drop", "The blacklist has been dropped.");
            host.run("/abd reload", "The configuration has been reloaded.");
            // Only Bob's join has been counted in this run.
            host.run("/abd stats", "Connections: 1");
            host.run("/abd check abc", "An analysis ID has 6 characters.");
            assertEquals("Completions: blacklist, check, reload, stats, toggle, whitelist", host.run("tab /evmevex ", "Completions"));
            assertEquals("Completions: add, remove", host.run("tab /abd blacklist ", "Completions"));
            assertEquals("Completions: Bob", host.run("tab /ab whitelist add B", "Completions"));
            // Exactly one six-character ID is offered, from the single analysed join.
            assertTrue(host.run("tab /evmevex check ", "Completions").matches("Completions: [a-z0-9]{6}"));
        }
    }

    @Test
    void theConsoleIsFilteredAndFailingAddressesBlacklisted() throws Exception {
        // Lines containing "secret" are to be kept off the console.
        HostProcess.configure(server, Map.of("general.console-filter.filter", List.of("secret")));
        try (HostProcess host = HostProcess.proxy(server)) {
            // The public line marks the point by which the earlier secret line would have shown up
            // had it not been filtered.
            host.send("log a secret line").run("log a public line", "^a public line$");
            host.await("^a public line$");
            assertFalse(host.output().contains("a secret line"));
            host.send("log [/1.2.3.4:5678] <-> InitialHandler - encountered exception: java.io.IOException");
            host.run("/evmevex blacklist add 1.2.3.4", "The address is already blacklisted.");
        }
    }
}
