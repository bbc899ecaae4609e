/*
 * Listener called with a decoded packet and the context of its channel.
 */
package de.evmevex.delivery.event;

import io.netty.channel.ChannelHandlerContext;

public interface Callable<T> {
	
	void call(T packet, ChannelHandlerContext callee);
}
