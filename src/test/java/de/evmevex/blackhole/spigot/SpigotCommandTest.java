/*
 * Tests the /evmevex command end to end against a Spigot host process. It covers help and
 * permission replies, the action bar toggle, tab completion, stats and reload, and whitelist and
 * blacklist edits that last across restarts. It also covers the check report with its log posted
 * to a local paste server, and firewall hooks that run shell commands. Expected output is given as
 * regular expressions, so brackets and pipes are escaped.
 */
package de.evmevex.blackhole.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.evmevex.blackhole.HostProcess;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PasteServer;

class SpigotCommandTest {

    @TempDir
    Path server;

    @Test
    void helpPermissionsToggleAndTabCompletion() throws Exception {
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("/evmevex", "AntiBotDeluxe v1.0.0 Help");
            host.run("join Bob 1.2.3.5", "Bob joined");
            // A line starting with a player name runs as that player; without operator status Bob
            // is refused even the bare help command and the toggle.
            host.run("Bob /evmevex", "\\[Bob\\] .*You do not have permission to do this.");
            host.run("Bob /evmevex toggle", "\\[Bob\\] .*You do not have permission to do this.");
            host.run("op Bob", "operator");
            host.run("Bob /evmevex toggle", "\\[Bob\\] .*The action bar has been enabled.");
            // Once enabled, Bob's action bar shows the per-second connection and ping counts as
            // "[Bob|actionbar]" output.
            host.await("\\[Bob\\|actionbar\\] Connections/s: \\d+ \\| Pings/s");
            host.run("Bob /evmevex toggle", "\\[Bob\\] .*The action bar has been disabled.");
            // These assertEquals calls use run's result as the matched output line; the first
            // argument completes to the six subcommands in this order.
            assertEquals("Completions: toggle, reload, stats, whitelist, blacklist, check", host.run("tab /evmevex ", "Completions"));
            assertEquals("Completions: add, remove", host.run("tab /evmevex blacklist ", "Completions"));
            // "B" completes against online player names, and Bob is the only player who joined.
            assertEquals("Completions: Bob", host.run("tab /evmevex whitelist add B", "Completions"));
            // Bob's join left exactly one analysis, so one six-character ID is offered.
            assertTrue(host.run("tab /evmevex check ", "Completions").matches("Completions: [a-z0-9]{6}"));
        }
    }

    @Test
    void reloadAndStats() throws Exception {
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("ping 1.2.3.4", "Ping");
            host.run("join Alice 1.2.3.4", "joined");
            host.run("/evmevex blacklist add 5.5.5.5", "has been blacklisted");
            host.run("/evmevex stats", "Connections: 1");
            host.await("Detections: 0");
            host.await("Pings: 1");
            host.await("Blacklisted: 1");
            host.await("Latency: \\d+\\.\\d+ms");
            // The prefix is changed on disk while the host runs, and the reply after reload must
            // start with it, which the anchored pattern checks.
            HostProcess.configure(server, Map.of("general.prefix", "[Edited] "));
            host.run("/evmevex reload", "reloaded");
            host.run("/evmevex blacklist add nonsense", "^\\[Edited\\] This is not a valid address.");
        }
    }

    @Test
    void whitelistAndBlacklistAreKeptAcrossRestarts() throws Exception {
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("join Carl 2.2.2.2", "Carl joined");
            host.run("/evmevex whitelist add Carl", "The player has been whitelisted.");
            host.run("/evmevex whitelist add Carl", "The player is already whitelisted.");
            // Addresses are validated: five parts are refused, while an IPv6 address is accepted.
            host.run("/evmevex whitelist add Dora 1.2.3.4.5", "This is not a valid address.");
            host.run("/evmevex whitelist add Dora 2001:db8::1", "The player has been whitelisted.");
            host.run("/evmevex whitelist remove Nobody", "The player is not whitelisted.");
            host.run("/evmevex blacklist add Carl", "The address has been blacklisted.");
            host.run("/evmevex blacklist add 2.2.2.2", "The address is already blacklisted.");
            host.run("/evmevex blacklist add 3.3.3.3", "The address has been blacklisted.");
            host.run("/evmevex blacklist remove 3.3.3.3", "The address has been removed from the blacklist.");
            host.run("/evmevex blacklist remove 3.3.3.3", "The address is not blacklisted.");
            // Host names are refused; only literal addresses are taken.
            host.run("/evmevex blacklist remove example.com", "This is not a valid address.");
        }
        // Each blacklist line records who added it, and console commands show as CONSOLE.
        assertTrue(Files.readString(server.resolve("plugins/EvmeVex/blacklist.txt")).contains("Blacklisted by CONSOLE"));
        try (HostProcess host = HostProcess.spigot(server)) {
            // After the restart the entries are read back, and the name match ignores case: "carl"
            // finds Carl's entry.
            host.run("/evmevex whitelist add carl 2.2.2.2", "The player is already whitelisted.");
            host.run("/evmevex whitelist remove Dora", "The player has been removed from the whitelist.");
            host.run("/evmevex blacklist add 2.2.2.2", "The address is already blacklisted.");
            // drop empties the blacklist completely, so the file is left with no content at all.
            host.run("/evmevex drop", "The blacklist has been dropped.");
            host.run("/evmevex blacklist remove 2.2.2.2", "The address is not blacklisted.");
            assertEquals("", Files.readString(server.resolve("plugins/EvmeVex/blacklist.txt")));
        }
    }

    @Test
    void checkShowsTheReportWithItsPastedLog() throws Exception {
        // Port 0 lets the system pick a free port. The URL reaches the host as a system property,
        // and reports are posted there.
        HttpServer paste = PasteServer.start(0);
        String pasteUrl = "http://127.0.0.1:" + paste.getAddress().getPort();
        try (HostProcess host = HostProcess.spigot(server, "-Devmevex.paste-url=" + pasteUrl)) {
            // IDs are checked in two steps: three characters fail the length check, while six
            // unknown characters pass it but find no analysis.
            host.run("/evmevex check abc", "An analysis ID has 6 characters.");
            host.run("/evmevex check abcdef", "No analysis has this ID.");
            host.run("/evmevex blacklist add 6.6.6.6", "blacklisted");
            host.run("join Eve 6.6.6.6", "Eve was kicked: Your address is blacklisted.");
            String id = host.await("ID [a-z0-9]{6} to join").replaceAll(".*ID ([a-z0-9]{6}).*", "$1");
            host.run("/evmevex check " + id, "Preparing the analysis report");
            host.await("cached results of " + id);
            host.await("Username: Eve");
            host.await("Safe: ✖");
            host.await("Detected Attacks: ✖");
            host.await("Whitelisted: ✖");
            host.await("Blacklisted: ✔");
            // The pasted log is fetched back from the link in the report and must show the
            // blacklist check as positive. The log is the assertion message, so a failure prints
            // it.
            String link = host.await("Analysis Log: " + pasteUrl + "/\\w+").replaceAll(".*Analysis Log: ", "");
            String log = new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log.contains("Check Blacklist: positive"), log);
        } finally {
            // The paste server is stopped even when an assertion fails, which frees its port.
            paste.stop(0);
        }
    }

    @Test
    void firewallHooksRunTheirCommands() throws Exception {
        Path record = server.resolve("firewall.log");
        // Sets up one hook named recorder. Its validation runs "echo shell ok" against the
        // expected response SHELL OK. Its setup command and its add and remove actions append to
        // firewall.log, with %ip% replaced by the address.
        HostProcess.configure(server, Map.of("firewall-hook.enabled", true, "firewall-hook.hooks.1", Map.of(
                "enabled", true, "name", "recorder",
                "required-software", Map.of(1, Map.of("name", "sh", "validation-command", "echo shell ok", "validation-response", "SHELL OK")),
                "firewall-commands", Map.of(1, Map.of("command", "echo setup >> " + record)),
                "action-commands", Map.of("add-to-firewall", Map.of("command", "echo add %ip% >> " + record),
                        "remove-from-firewall", Map.of("command", "echo remove %ip% >> " + record)))));
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("Successfully hooked with recorder"));
            host.run("/evmevex blacklist add 7.7.7.7", "blacklisted");
            host.run("/evmevex blacklist remove 7.7.7.7", "removed");
            host.run("/evmevex drop", "dropped");
            assertEquals(List.of("setup", "add 7.7.7.7", "remove 7.7.7.7", "setup"), Files.readAllLines(record));
        }
        // Changing only the expected response makes validation fail on the next start, so the hook
        // is not set up.
        HostProcess.configure(server, Map.of("firewall-hook.hooks.1.required-software.1.validation-response", "not installed"));
        try (HostProcess host = HostProcess.spigot(server)) {
            assertTrue(host.output().contains("Software sh does not seem to be installed! Check your log!"));
            assertFalse(host.output().contains("Successfully hooked"));
        }
    }
}
