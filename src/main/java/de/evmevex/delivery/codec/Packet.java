/*
 * Packets write their fields and read them back in the same order.
 */
package de.evmevex.delivery.codec;

public interface Packet {
	
	void write(MergedByteBuf buf);
	
	void read(MergedByteBuf buf);
}
