/*
 * Holds a Throwable in memory only; write and read move no bytes, so on the wire this packet is
 * just its card, 5.
 */
package de.evmevex.delivery.codec.packets;

import de.evmevex.delivery.codec.MergedByteBuf;
import de.evmevex.delivery.codec.Packet;

public class ExceptionPacket implements Packet {
	
	private Throwable throwable;
	
	public ExceptionPacket(Throwable throwable) {
		this.throwable = throwable;
	}
	
	@Override
	public void write(MergedByteBuf buf) {
	
	}
	
	@Override
	public void read(MergedByteBuf buf) {
	
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
}
