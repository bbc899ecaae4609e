/*
 * Registered as card 1, so the whole frame is eight bytes: the card, then the response.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

/**
 * The body is a single 4-byte int, the response.
 */
public class ServerAuthenticationPacket implements Packet {
	
	private int response;
	
	/**
	 * The decoder's newInstance calls this constructor, and read then sets response.
	 */
	public ServerAuthenticationPacket() {
	}
	
	public ServerAuthenticationPacket(int response) {
		this.response = response;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		buf.writeNextInteger(response);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		response = buf.readNextInteger();
	}
	
	public int getResponse() {
		return response;
	}
}
