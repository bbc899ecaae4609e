/*
 * Carries only a session id as card 4; the body is that 4-byte int.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

public class ClientUnregisterPacket implements Packet {
	
	private int session;
	
	/**
	 * Lets the decoder create an instance before read sets session.
	 */
	public ClientUnregisterPacket() {
	}
	
	public ClientUnregisterPacket(int session) {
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
