/*
 * Carries one authorized flag as card 3; the body is a single boolean byte.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

import java.util.List;

public class KeepAliveResponsePacket implements Packet {
	
	private boolean authorized;
	
	public KeepAliveResponsePacket() {
	}
	
	/**
	 * Only authorized is kept; message takes no part in the body.
	 */
	public KeepAliveResponsePacket(boolean authorized, List<String> message) {
		this.authorized = authorized;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		buf.writeNextBoolean(authorized);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		authorized = buf.readNextBoolean();
	}
	
	public boolean isAuthorized() {
		return authorized;
	}
}
