// Stands in for the captcha service: a Netty server speaking the delivery protocol (PacketEncoder/PacketDecoder).
package standin;

import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.PacketDecoder;
import de.evmevex.delivery.codec.PacketEncoder;
import de.evmevex.delivery.codec.packets.ClientRegisterPacket;
import de.evmevex.delivery.codec.packets.ClientUnregisterPacket;
import de.evmevex.delivery.codec.packets.KeepAlivePacket;
import de.evmevex.delivery.codec.packets.KeepAliveResponsePacket;
import de.evmevex.delivery.codec.packets.ServerAuthenticationPacket;
import de.evmevex.delivery.codec.packets.ServerResponsePacket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Answers ClientRegisterPacket with ServerAuthenticationPacket(0), KeepAlivePacket with
 * KeepAliveResponsePacket (authorized for a registered session), forgets a session on
 * ClientUnregisterPacket, and sends ServerResponsePacket(ADDRESS) on the console line
 * "solve SESSION ADDRESS". Listens on 127.0.0.1 only.
 */
public class CaptchaServer {
    
    private final Map<Integer, Channel> sessions = new ConcurrentHashMap<>();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private Channel channel;
    
    /**
     * Port 0 picks a free port; getPort() tells which.
     */
    public static CaptchaServer start(int port) throws InterruptedException {
        CaptchaServer server = new CaptchaServer();
        server.channel = new ServerBootstrap().group(server.group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast(new PacketEncoder(), new PacketDecoder(), server.new Handler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
        System.out.println("Captcha stand-in listening on " + server.getPort());
        return server;
    }
    
    public int getPort() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }
    
    public void solve(int session, String address) {
        Channel target = sessions.get(session);
        if (target == null) {
            System.out.println("No session " + session);
            return;
        }
        target.writeAndFlush(new ServerResponsePacket(address));
        System.out.println("Solved " + address + " for session " + session);
    }
    
    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }
    
    private class Handler extends SimpleChannelInboundHandler<Packet> {
        
        @Override
        protected void channelRead0(ChannelHandlerContext context, Packet packet) {
            if (packet instanceof ClientRegisterPacket register) {
                sessions.put(register.getSession(), context.channel());
                System.out.println("Registered session " + register.getSession() + " (version " + register.getVersion() + ", url " + register.getURL() + ")");
                context.writeAndFlush(new ServerAuthenticationPacket(0));
            } else if (packet instanceof KeepAlivePacket keepAlive) {
                System.out.println("Keep-alive from session " + keepAlive.getSession());
                context.writeAndFlush(new KeepAliveResponsePacket(sessions.containsKey(keepAlive.getSession()), List.of()));
            } else if (packet instanceof ClientUnregisterPacket unregister) {
                sessions.remove(unregister.getSession());
                System.out.println("Unregistered session " + unregister.getSession());
            }
        }
        
        @Override
        public void channelInactive(ChannelHandlerContext context) {
            sessions.values().remove(context.channel());
        }
        
        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable throwable) {
            System.out.println("Error from " + context.channel().remoteAddress() + ": " + throwable);
            context.close();
        }
    }
    
    /**
     * Reads console lines until "stop"; at the end of the input it keeps serving.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        CaptchaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 25580);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("stop")) {
                server.stop();
                return;
            } else if (words[0].equals("solve") && words.length == 3 && words[1].matches("-?\\d+")) {
                server.solve(Integer.parseInt(words[1]), words[2]);
            } else if (!line.isBlank()) {
                System.out.println("Unknown console line: " + line);
            }
        }
    }
}
