/*
 * Writes each outgoing packet as its int card followed by the body the packet writes itself.
 */
package de.evmevex.delivery.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PacketEncoder extends MessageToByteEncoder<Packet> {
	
	private PacketRegistry registry = new PacketRegistry();
	
	@Override
	protected void encode(ChannelHandlerContext context, Packet packet, ByteBuf buffer) {
		// A class missing from the registry gets card -1, which the decoder rejects.
		int card = registry.getCard(packet.getClass());
		buffer.writeInt(card);
		packet.write(new MergedByteBuf(buffer));
	}
}
