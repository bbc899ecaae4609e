/*
 * Ordered listener list for one packet type; listeners run in the order they were added.
 */
package de.evmevex.delivery.event;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;

class HandlerList<T> {
	
	private List<Callable> listeners = new ArrayList<>();
	
	void addListener(Callable c) {
		// contains uses equals, so the same listener bound twice still runs only once.
		if (listeners.contains(c)) {
			return;
		}
		listeners.add(c);
	}
	
	@SuppressWarnings("unchecked")
	void callListeners(T object, ChannelHandlerContext callee) {
		for (Callable c : listeners) {
			c.call(object, callee);
		}
	}
}
