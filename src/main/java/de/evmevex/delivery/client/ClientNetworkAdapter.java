/*
 * A Netty inbound handler that hands every decoded packet from a Client's channel to that client's
 * EventManager. It also wraps channel exceptions in an ExceptionPacket, so listeners bound to that
 * type receive errors through the same dispatch.
 */
package de.evmevex.delivery.client;

import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.packets.ExceptionPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class ClientNetworkAdapter extends SimpleChannelInboundHandler<Packet> {

    private Client client;

    /**
     * Package-private, so only code in this package, such as Client when it sets up each channel
     * pipeline, can create it.
     */
    ClientNetworkAdapter(Client client) {
        this.client = client;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Packet packet) {
        this.client.getEventManager().call(packet, channelHandlerContext);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) {
        this.client.getEventManager().call(new ExceptionPacket(throwable), channelHandlerContext);
    }
}
