/*
 * Carries a session id as card 2; the body is a single 4-byte int.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

public class KeepAlivePacket implements Packet {
	
	private int session;
	
	/**
	 * Needed by the decoder, which creates an instance reflectively and then calls read.
	 */
	public KeepAlivePacket() {
	}
	
	public KeepAlivePacket(int session) {
		this.session = session;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
		buf.writeNextInteger(session);
	}
	
	@Override
	public void read(MergedByteBuf buf) {
		session = buf.readNextInteger();
	}
	
	public int getSession() {
		return session;
	}
}
