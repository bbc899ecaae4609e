/*
 * End-to-end tests of the link between a server host and a separate captcha service process, both
 * started under a temporary folder with the captcha settings written into config.yml. The first
 * checks that a blacklisted address may join once the service reports its captcha solved. The
 * second checks that an unreachable service is reported a single time and does not block joins.
 */
package de.evmevex.blackhole.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.evmevex.blackhole.HostProcess;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptchaTest {

    @TempDir
    Path server;

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again so it can be handed on;
        // the second test never listens on it, so the service stays unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void aSolvedCaptchaLetsTheAddressPass() throws Exception {
        int port = freePort();
        HostProcess.configure(server, Map.of("captcha.enabled", true, "captcha.host", "127.0.0.1", "captcha.port", port));
        try (HostProcess captcha = HostProcess.captcha(server.resolve("captcha"), port); HostProcess host = HostProcess.spigot(server)) {
            // The session line comes from another thread during start-up, so the search starts
            // from the first line; the greedy ".* " strip leaves the last word, the session
            // number.
            String session = host.awaitSinceStart("The captcha service accepted session \\d+").replaceAll(".* ", "");
            captcha.await("Registered session " + session + " \\(version 1.0.0");
            captcha.await("Keep-alive from session " + session);
            host.run("/evmevex blacklist add 4.3.2.1", "blacklisted");
            host.run("join Sam 4.3.2.1", "Sam was kicked");
            host.await("Solve the captcha with session " + session + " and ID");
            captcha.run("solve " + session + " 4.3.2.1", "Solved 4.3.2.1");
            host.await("Captcha solved, verified address 4.3.2.1");
            host.run("join Sam 4.3.2.1", "Sam joined");
            // Closing the host early lets the test see the service unregister the session; the
            // later close from try-with-resources does nothing once the process has exited.
            host.close();
            captcha.await("Unregistered session " + session);
            assertFalse(host.output().contains("did not authorize") || host.output().contains("error occurred"), host.output());
        }
    }

    @Test
    void anUnreachableServiceIsLoggedOnce() throws Exception {
        HostProcess.configure(server, Map.of("captcha.enabled", true, "captcha.host", "127.0.0.1", "captcha.port", freePort()));
        try (HostProcess host = HostProcess.spigot(server)) {
            host.awaitSinceStart("Could not connect to the captcha service");
            host.run("join Tom 1.2.3.4", "Tom joined");
            // Splitting with limit -1 keeps trailing empties, so the piece count minus one is the
            // exact number of occurrences, which must be 1.
            assertEquals(1, host.output().split("Could not connect", -1).length - 1);
        }
    }
}
