/*
 * Tests the country and ASN checks against small test databases copied into the plug-in's geo
 * folder before start. The first test blocks a country, lets a pinged address in, and shows that a
 * whitelist entry admits another address of the same network but not an unrelated one. The second
 * shows that without the databases start-up logs a critical error and players are admitted.
 */
package de.evmevex.blackhole.backend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevex.blackhole.HostProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses the small MaxMind test databases in ../shared/geo.
 */
class GeoTest {

    @TempDir
    Path server;

    @Test
    void countriesAreBlockedAndTheWhitelistKeysOnTheAsn() throws Exception {
        Path geo = Files.createDirectories(server.resolve("plugins/EvmeVex/geo"));
        Files.copy(Paths.get("../shared/geo/GeoLite2-Country-Test.mmdb"), geo.resolve("country-database.mmdb"));
        Files.copy(Paths.get("../shared/geo/GeoLite2-ASN-Test.mmdb"), geo.resolve("asn-database.mmdb"));
        HostProcess.configure(server, Map.of("geolocation.enabled", true, "checks.country.enabled", true,
                "checks.country.blocked", List.of("United Kingdom"), "checks.ping.enabled", true));
        try (HostProcess host = HostProcess.spigot(server)) {
            host.run("join Uma 81.2.69.160", "Uma was kicked: Connections from your country are not allowed.");
            // Ping checks are on, so each new address pings before its join.
            host.run("ping 89.160.20.112", "Ping");
            host.run("join Vic 89.160.20.112", "Vic joined");
            host.run("/evmevex whitelist add wes 1.128.0.1", "has been whitelisted");
            host.run("join wes 1.128.0.2", "wes joined");
            host.run("join wes 1.0.0.1", "wes was kicked: Please add the server to your server list");
            String id = host.await("ID [a-z0-9]{6} to join").replaceAll(".*ID ([a-z0-9]{6}).*", "$1");
            // The analysis under that ID reports the player as not whitelisted.
            host.run("/evmevex check " + id, "Whitelisted: ✖");
            // A loopback address also passes once it has pinged.
            host.run("ping 127.0.0.1", "Ping");
            host.run("join Xia 127.0.0.1", "Xia joined");
        }
        assertTrue(Files.readString(server.resolve("plugins/EvmeVex/whitelist.txt")).contains("wes\t1221"));
    }

    @Test
    void withoutItsDatabasesGeolocationStaysOff() throws Exception {
        HostProcess.configure(server, Map.of("geolocation.enabled", true, "checks.country.enabled", true));
        try (HostProcess host = HostProcess.spigot(server)) {
            // The error is logged from another thread during start-up, so it is searched from the
            // first line; the address kicked in the first test then joins.
            host.awaitSinceStart("An critical error has occurred! Check the log.");
            host.run("join Yan 81.2.69.160", "Yan joined");
        }
    }
}
