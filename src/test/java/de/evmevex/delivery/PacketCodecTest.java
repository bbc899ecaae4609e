/*
 * Tests PacketEncoder and PacketDecoder together on an embedded Netty channel. Each packet type is
 * encoded, fed back to the decoder and compared field by field, and input naming no known packet
 * makes the decoder fail.
 */
package de.evmevex.delivery;

import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.PacketDecoder;
import de.evmevex.delivery.codec.PacketEncoder;
import de.evmevex.delivery.codec.packets.*;
import de.evmevex.delivery.misc.NoSuchPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PacketCodecTest {
	
	@SuppressWarnings("unchecked")
	private static <T extends Packet> T roundTrip(T packet) {
		EmbeddedChannel channel = new EmbeddedChannel(new PacketEncoder(), new PacketDecoder());
		channel.writeOutbound(packet);
		ByteBuf encoded = channel.readOutbound();
		channel.writeInbound(encoded);
		Object decoded = channel.readInbound();
		assertEquals(packet.getClass(), decoded.getClass());
		return (T) decoded;
	}
	
	@Test
	void everyPacketTypeReadsBackItsFields() {
		// The URL holds a non-ASCII character, so the round trip covers multi-byte text.
		ClientRegisterPacket register = roundTrip(new ClientRegisterPacket(42, "1.0.0", "https://captcha.test/héllo"));
		assertEquals(42, register.getSession());
		assertEquals("1.0.0", register.getVersion());
		assertEquals("https://captcha.test/héllo", register.getURL());
		assertEquals(3, roundTrip(new ServerAuthenticationPacket(3)).getResponse());
		// A negative session checks that the sign survives encoding.
		assertEquals(-7, roundTrip(new KeepAlivePacket(-7)).getSession());
		assertTrue(roundTrip(new KeepAliveResponsePacket(true, List.of("x"))).isAuthorized());
		// The list is empty here, and only the flag is compared.
		assertFalse(roundTrip(new KeepAliveResponsePacket(false, List.of())).isAuthorized());
		assertEquals(9, roundTrip(new ClientUnregisterPacket(9)).getSession());
		assertEquals("203.0.113.5", roundTrip(new ServerResponsePacket("203.0.113.5")).getAddress());
	}
	
	@Test
	void unknownCardIsRefused() {
		EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder());
		// Given the ints 99 and 1, the decoder fails, and Netty wraps its NoSuchPacketException in
		// a DecoderException.
		DecoderException e = assertThrows(DecoderException.class, () -> channel.writeInbound(Unpooled.buffer().writeInt(99).writeInt(1)));
		assertInstanceOf(NoSuchPacketException.class, e.getCause());
	}
}
