/*
 * Dispatches each packet first to listeners bound to Packet itself, then to those bound to its
 * exact class.
 */
package de.evmevex.delivery.event;

import de.evmevex.delivery.codec.Packet;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ConcurrentHashMap;

public class EventManager {
	
	private ConcurrentHashMap<Class<? extends Packet>, HandlerList> listeners = new ConcurrentHashMap<>();
	private HandlerList global = new HandlerList<>();
	
	/**
	 * Binding Packet.class adds to the global list; any other class gets its own list, created on
	 * its first bind.
	 */
	public void bind(Callable c, Class<? extends Packet> objectClass) {
		if (objectClass.equals(Packet.class)) {
			global.addListener(c);
			return;
		}
		if (listeners.get(objectClass) == null) {
			listeners.put(objectClass, new HandlerList<>());
		}
		listeners.get(objectClass).addListener(c);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Packet> void call(T object, ChannelHandlerContext callee) {
		// The lookup uses getClass, so listeners bound to any superclass other than Packet are not
		// called.
		global.callListeners(object, callee);
		if (listeners.get(object.getClass()) == null) {
			return;
		}
		listeners.get(object.getClass()).callListeners(object, callee);
	}
	
}
