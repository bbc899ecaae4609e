/*
 * Runs the captcha client against a local captcha server on a free port. It registers a session,
 * sends keep-alives for the registered session and an unknown one, and receives the server's
 * answer once a captcha is solved. Every packet the client receives goes into one queue, which the
 * test reads in order.
 */
package de.evmevex.delivery;

import de.evmevex.delivery.client.Client;
import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.packets.*;
import de.evmevex.delivery.event.Callable;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CaptchaServer;

import static org.junit.jupiter.api.Assertions.*;

class CaptchaRoundTripTest {
	
	/**
	 * Filled by the listener bound in the test, and drained by next.
	 */
	private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
	
	private Packet next() throws InterruptedException {
		// Waits at most five seconds, so a missing reply fails the test instead of hanging it.
		Packet packet = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(packet, "no answer from the captcha stand-in");
		return packet;
	}
	
	@Test
	void registerKeepAliveAndSolve() throws Exception {
		CaptchaServer server = CaptchaServer.start(0);
		Client client = new Client(false);
		client.bindListener((Callable<Packet>) (packet, context) -> received.add(packet), Packet.class);
		try {
			client.connect("localhost", server.getPort());
			assertEquals("127.0.0.1", client.getHostAddress());
			client.sendPacket(new ClientRegisterPacket(1234, "1.0.0", "https://captcha.test"));
			assertEquals(0, assertInstanceOf(ServerAuthenticationPacket.class, next()).getResponse());
			
			client.sendPacket(new KeepAlivePacket(1234));
			assertTrue(assertInstanceOf(KeepAliveResponsePacket.class, next()).isAuthorized());
			// Session 99 was never registered, so its keep-alive is answered as not authorized.
			client.sendPacket(new KeepAlivePacket(99));
			assertFalse(assertInstanceOf(KeepAliveResponsePacket.class, next()).isAuthorized());
			
			// Solving for session 1234 makes the server push the solver's address to the client
			// unasked.
			server.solve(1234, "198.51.100.7");
			assertEquals("198.51.100.7", assertInstanceOf(ServerResponsePacket.class, next()).getAddress());
		} finally {
			client.disconnect();
			server.stop();
		}
	}
}
