/*
 * Maps packet classes to int cards by list position. The encoder and decoder each build their own
 * copy, so both ends of a connection must register the same classes in the same order.
 */
package de.evmevex.delivery.codec;

import de.evmevex.delivery.codec.packets.ClientRegisterPacket;
import de.evmevex.delivery.codec.packets.ClientUnregisterPacket;
import de.evmevex.delivery.codec.packets.ExceptionPacket;
import de.evmevex.delivery.codec.packets.KeepAlivePacket;
import de.evmevex.delivery.codec.packets.KeepAliveResponsePacket;
import de.evmevex.delivery.codec.packets.ServerAuthenticationPacket;
import de.evmevex.delivery.codec.packets.ServerResponsePacket;

import java.util.concurrent.CopyOnWriteArrayList;

public class PacketRegistry {
	
	//SAFETY HAZARD: By re-ordering this list, the entire protocol will stop working.
	private CopyOnWriteArrayList<Class<? extends Packet>> registry = new CopyOnWriteArrayList<>();
	
	/**
	 * Cards follow add order: ClientRegisterPacket is 0, ServerAuthenticationPacket 1, and so on
	 * up to ServerResponsePacket 6. Appending a class leaves the existing cards unchanged.
	 */
	PacketRegistry() {
		registry.add(ClientRegisterPacket.class);
		registry.add(ServerAuthenticationPacket.class);
		registry.add(KeepAlivePacket.class);
		registry.add(KeepAliveResponsePacket.class);
		registry.add(ClientUnregisterPacket.class);
		registry.add(ExceptionPacket.class);
		registry.add(ServerResponsePacket.class);
	}
	
	/**
	 * Returns null for an out-of-range card, so callers can reject it without catching an
	 * exception.
	 */
	Class<? extends Packet> getItem(int card) {
		if (card < 0 || card >= registry.size()) {
			return null;
		}
		return registry.get(card);
	}
	
	/**
	 * indexOf returns -1 for a class that was never added.
	 */
	int getCard(Class<? extends Packet> type) {
		return registry.indexOf(type);
	}
	
}
