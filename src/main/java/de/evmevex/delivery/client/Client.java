package de.evmevex.delivery.client;

import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.PacketDecoder;
import de.evmevex.delivery.codec.PacketEncoder;
import de.evmevex.delivery.event.Callable;
import de.evmevex.delivery.event.EventManager;
import de.evmevex.delivery.misc.AlreadyConnectedException;
import de.evmevex.delivery.misc.ConnectionFailedException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public class Client {

    private EventLoopGroup eventLoopGroup;
    private EventManager eventManager;

    private Channel channel;
    private boolean log;

    /**
     * Simple unencrypted netty tcp client implementation.
     * {@link #Client(boolean)}
     */

    public Client() {
        this(true);
    }

    /**
     * Simple unencrypted netty tcp client implementation, with toggleable console logging.
     *
     * @param log toggles console logging for this session
     */

    public Client(boolean log) {
        this.log = log;
        // The native epoll transport is used when available, otherwise NIO. connect() picks the
        // matching channel class with the same check.
        this.eventLoopGroup = Epoll.isAvailable() ? new EpollEventLoopGroup() : new NioEventLoopGroup();
        this.eventManager = new EventManager();
    }

    /**
     * Connect to a netty server.
     *
     * @param host the target server host
     * @param port the target server port
     * @exception AlreadyConnectedException will be thrown if the user is already connected
     * @exception ConnectionFailedException will be thrown if an connection error occurs
     */

    public void connect(String host, int port) {

        // A Client holds at most one channel, and channel is never reset to null. After
        // disconnect() this instance therefore refuses to connect again.
        if (channel != null)
            throw new AlreadyConnectedException("User is already connected to: '" + channel.remoteAddress());

        if (log)
            System.out.println("[Delivery] Connecting to '" + host + "' ...");

        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup).channel(Epoll.isAvailable() ? EpollSocketChannel.class : NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel channel) {
                            // The encoder and decoder are added before the adapter, so the adapter
                            // receives decoded Packet objects.
                            channel.pipeline().addLast(new PacketEncoder());
                            channel.pipeline().addLast(new PacketDecoder());

                            channel.pipeline().addLast(new ClientNetworkAdapter(Client.this));
                        }
                    });
            // sync() blocks the caller until the attempt completes. Any failure, including an
            // interrupt, becomes ConnectionFailedException, and the original cause is not
            // attached.
            channel = bootstrap.connect(host, port).sync().channel();
        } catch (Exception exception) {
            eventLoopGroup.shutdownGracefully();
            throw new ConnectionFailedException("Connection to " + host + " failed");
        }

        if (log)
            System.out.println("[Delivery] Connection established! {'address': " + host + ":" + port + "}");
    }

    /**
     * Send a packet to the connected netty server.
     *
     * @param packet to a subclass of {@link Packet}
     * @param <T>    implementation of {@link Packet}
     * @exception NullPointerException will be thrown if the packet is null
     */

    public <T extends Packet> void sendPacket(T packet) {
        if (packet == null)
            throw new NullPointerException("typeOf Packet is null");

        // This requires a prior successful connect(), since channel is null until then.
        channel.writeAndFlush(packet);
    }

    /**
     * Binds a listener to the proper packet type.
     *
     * @param callable     any function that you want to execute if the particular type of packet has been received
     * @param packetType   the target packet type
     */

    public void bindListener(Callable<?> callable, Class<? extends Packet> packetType) {
        this.eventManager.bind(callable, packetType);
    }

    /**
     * @return true if the socket channel is not active
     */

    public boolean isInactive() {
        // This needs a prior connect() for the same reason as sendPacket.
        return !channel.isActive();
    }

    /**
     * Cleans connection, closes channel and stops the event loop threads
     */

    public void disconnect() {
        if (log)
            System.out.println("[Delivery] Closing connection...");

        channel.disconnect();
        channel.close();
        eventLoopGroup.shutdownGracefully();
    }

    public String getHostAddress() {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    /**
     * This is package-private so ClientNetworkAdapter can dispatch received packets.
     */
    EventManager getEventManager() {
        return eventManager;
    }
}
