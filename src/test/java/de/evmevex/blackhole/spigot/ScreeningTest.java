/*
 * Drives a Spigot host process through scripted joins, pings and console commands to test how
 * logins are screened. Each join gets an analysis under a six-character ID. Blacklisted or
 * over-limit joins are kicked with a reason, and the check command reports on a stored analysis. A
 * test that needs settings writes them with HostProcess.configure before it opens the host.
 */
package de.evmevex.blackhole.spigot;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.evmevex.blackhole.HostProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreeningTest {

    /**
     * JUnit gives each test a fresh temporary folder, so blacklists and logs from one test never
     * carry into the next.
     */
    @TempDir
    Path server;

    /**
     * Sends the join line and waits for the kick reason, then reads the line naming the session
     * and ID. The replaceAll keeps only the six lowercase letters or digits after "ID ".
     */
    private String kickId(HostProcess host, String join, String reason) {
        host.run(join, "was kicked: " + reason);
        return host.await("session \\d+ and ID [a-z0-9]{6} to join").replaceAll(".*ID ([a-z0-9]{6}).*", "$1");
    }

    @Test
    void everyLoginIsAnalysedAndABlacklistedOneKicked() throws Exception {
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("join Ann 1.1.1.1", "Ann joined");
            // Tab-completing the check command offers the IDs of stored analyses. With only Ann's
            // join so far, the text after "Completions: " is her ID.
            String passed = host.run("tab /evmevex check ", "Completions").replace("Completions: ", "");
            host.run("/evmevex blacklist add 2.2.2.2", "blacklisted");
            String id = kickId(host, "join Ben 2.2.2.2", "Your address is blacklisted.");
            // Ann passed screening, so her report reads safe, while Ben's blacklist kick leaves
            // his reading unsafe.
            host.run("/evmevex check " + passed, "Username: Ann");
            host.await("Safe: ✔");
            host.run("/evmevex check " + id, "Username: Ben");
            host.await("Safe: ✖");
        }
    }

    @Test
    void eachCheckIsPositiveOnItsOwnInput() throws Exception {
        Path proxies = Files.writeString(server.resolve("proxies.txt"), "3.3.3.3:8080\n");
        HostProcess.configure(server, Map.of("checks.connectionsperip.limit", 2, "checks.proxy.lists", List.of(proxies.toUri().toString()),
                "checks.ping.enabled", true, "checks.forcerejoin.enabled", true));
        try (HostProcess host = HostProcess.spigot(server)) {
            // With the ping check on, a join from an address that has not pinged first is refused.
            host.run("join Ann 7.7.7.7", "Ann was kicked: Please add the server to your server list");
            host.run("ping 7.7.7.8", "Ping");
            host.run("join Ben 7.7.7.8", "Ben was kicked: Please join again.");
            host.run("join Ben 7.7.7.8", "Ben joined");
            host.run("join Cat 7.7.7.8", "Cat was kicked: Too many connections from your address.");
            host.run("join Dan 3.3.3.3", "Dan was kicked: Connections through proxies are not allowed.");
            host.run("/evmevex blacklist add 8.8.8.8", "blacklisted");
            // A whitelist entry for Eve's name and address lets her join even though the address
            // is blacklisted.
            host.run("/evmevex whitelist add Eve 8.8.8.8", "whitelisted");
            host.run("join Eve 8.8.8.8", "Eve joined");
        }
    }

    @Test
    void pingsAreCountedAndLimited() throws Exception {
        HostProcess.configure(server, Map.of("layer-7-protection.refresh-limit.limit", 3));
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("ping 4.4.4.4", "Ping 4.4.4.4: max players 20, icon yes");
            host.run("ping 4.4.4.4", "Ping 4.4.4.4: max players 20, icon yes");
            host.run("ping 4.4.4.4", "Ping 4.4.4.4: max players 0, icon no");
            host.run("ping 4.4.4.5", "Ping 4.4.4.5: max players 20, icon yes");
            host.run("/evmevex stats", "Pings: 4");
        }
    }

    @Test
    void playersWhoStayAreWhitelisted() throws Exception {
        // A whitelist time of 0 whitelists a joined player at once. The line is awaited in the
        // plugin's own log file, not the console.
        HostProcess.configure(server, Map.of("general.auto-whitelist.time", 0));
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("join Fay 5.5.5.5", "Fay joined");
            HostProcess.awaitFile(server.resolve("plugins/EvmeVex/logs/latest.log"), "The player Fay has been automatically whitelisted.");
            // The automatic entry holds Fay's name and address, so adding them again is a
            // duplicate.
            host.run("/evmevex whitelist add Fay 5.5.5.5", "The player is already whitelisted.");
        }
    }

    @Test
    void anAttackIsReportedAndLightlyLogged() throws Exception {
        // A threshold of 0 connections per second makes the first join count as an attack.
        HostProcess.configure(server, Map.of("attack-detection.connections-per-second", 0));
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("/evmevex blacklist add 6.6.6.6", "blacklisted");
            // Hal is an operator, so he receives the action bar line awaited below.
            host.run("op Hal", "operator");
            host.run("join Hal 6.6.6.1", "Hal joined");
            host.await("An attack has been detected: Connections");
            String id = kickId(host, "join Ivy 6.6.6.6", "Your address is blacklisted.");
            host.await("\\[Hal\\|actionbar\\] Connections/s: ");
            // Ivy's analysis was made during the attack, so the report lists it under Detected
            // Attacks.
            host.run("/evmevex check " + id, "Detected Attacks: Connections");
            HostProcess.awaitFile(server.resolve("plugins/EvmeVex/logs/latest.log"), "of Hal (6.6.6.1)");
            // The log already names Hal's join; the extra second gives a late write time to appear
            // before the test checks that no "Analysis" line for Ivy's ID was written.
            Thread.sleep(1000);
            assertFalse(Files.readString(server.resolve("plugins/EvmeVex/logs/latest.log")).contains("Analysis " + id));
        }
    }
}
