/*
 * Carries one address string as card 6, sent as a length-prefixed UTF-8 body.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

public class ServerResponsePacket implements Packet {
	
	private String address;
	
	/**
	 * Used by the decoder before read fills address; a null address writes no body bytes.
	 */
	public ServerResponsePacket() {
	
	}
	
	public ServerResponsePacket(String address) {
		this.address = address;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		buf.writeNextString(address);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		address = buf.readNextString();
	}
	
	public String getAddress() {
		return address;
	}
}
