/*
 * Turns inbound bytes into one packet: reads the int card, looks up its class, creates an
 * instance, lets it read its body and passes it on.
 */
package de.evmevex.delivery.codec;

import de.evmevex.delivery.misc.NoSuchPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import lombok.SneakyThrows;

import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {
	
	private PacketRegistry registry = new PacketRegistry();
	
	@Override
	@SneakyThrows
	protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> decoded) {
		// An unknown card, such as 7 or -1, throws NoSuchPacketException naming the sender's
		// address with its slashes removed.
		int card = buffer.readInt();
		if (registry.getItem(card) == null) {
			throw new NoSuchPacketException("An invalid Packet was detected from: " + context.channel().remoteAddress().toString().replace("/", ""));
		}
		Class<? extends Packet> type = registry.getItem(card);
		// newInstance needs a no-argument constructor; @SneakyThrows rethrows the checked
		// reflection errors without declaring them.
		Packet packet = type.newInstance();
		packet.read(new MergedByteBuf(buffer));
		// clear resets both indexes, so any bytes left after the body are discarded.
		buffer.clear();
		decoded.add(packet);
	}
}
