/*
 * Keeps one client connection to the captcha service on a single daemon thread. The constructor
 * binds the packet handlers; that thread then connects, registers the session and sends a
 * keep-alive every five seconds. Addresses the service reports as solved collect in a concurrent
 * set that isVerified reads from the login threads. The connected and closed flags are guarded by
 * this object's monitor, so disconnect may run at any moment, even while connecting; a connect
 * that finishes afterwards drops the connection instead of registering.
 */
package de.evmevex.blackhole.backend.captcha;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.util.StackTraceUtil;
import de.evmevex.delivery.client.Client;
import de.evmevex.delivery.codec.Packet;
import de.evmevex.delivery.codec.packets.ClientRegisterPacket;
import de.evmevex.delivery.codec.packets.ClientUnregisterPacket;
import de.evmevex.delivery.codec.packets.ExceptionPacket;
import de.evmevex.delivery.codec.packets.KeepAlivePacket;
import de.evmevex.delivery.codec.packets.KeepAliveResponsePacket;
import de.evmevex.delivery.codec.packets.ServerAuthenticationPacket;
import de.evmevex.delivery.codec.packets.ServerResponsePacket;
import de.evmevex.delivery.event.Callable;
import de.evmevex.delivery.misc.ConnectionFailedException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * The connection to the captcha service. A kicked player solves a captcha there for this server's
 * session; the service then names the player's address, which passes the login checks from then
 * on. When captcha.enabled is false nothing connects, but the session number still exists.
 */
public class Captcha {

    private static final int KEEP_ALIVE_SECONDS = 5;

    private final EvmeVexInterface evmeVexInterface;
    /**
     * Drawn from 1 up to Integer.MAX_VALUE minus one, so it is never zero or negative; it names
     * this server's registration in every register, keep-alive and unregister packet.
     */
    private final int session = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    /**
     * Filled by the client's listener and read by login threads, hence a concurrent set; entries
     * are only ever added.
     */
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private Client client;
    private ScheduledExecutorService executor;
    /**
     * Read and written only inside synchronized blocks or methods of this object, so connect,
     * keepAlive and disconnect see each other's changes.
     */
    private boolean connected, closed;

    public Captcha(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
        if (!evmeVexInterface.getConfiguration().getPath("captcha.enabled").getBoolean())
            return;

        String host = evmeVexInterface.getConfiguration().getPath("captcha.host").getString();
        int port = evmeVexInterface.getConfiguration().getPath("captcha.port").getInt();
        String url = evmeVexInterface.getConfiguration().getPath("captcha.url").getString();
        Logger log = evmeVexInterface.getLog();

        client = new Client(false);
        bind(ServerAuthenticationPacket.class, (packet, context) -> {
            // A response of 0 means acceptance; any other value is logged with its number.
            if (packet.getResponse() == 0)
                log.write("§aThe captcha service accepted session " + session);
            else
                log.write(Logger.Priority.ERROR, "§cThe captcha service refused session " + session + " (response " + packet.getResponse() + ")");
        });
        bind(KeepAliveResponsePacket.class, (packet, context) -> {
            if (!packet.isAuthorized())
                log.write(Logger.Priority.ERROR, "§cThe captcha service did not authorize session " + session);
        });
        bind(ServerResponsePacket.class, (packet, context) -> {
            // isVerified matches these addresses as exact strings against the login's address.
            verified.add(packet.getAddress());
            log.write("§aCaptcha solved, verified address " + packet.getAddress());
        });
        bind(ExceptionPacket.class, (packet, context) -> {
            log.write(Logger.Priority.ERROR, "§cAn error occurred in the captcha connection: " + packet.getThrowable());
            log.write(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(packet.getThrowable()));
        });

        // Connecting may take long (an unreachable host), so it runs beside the start-up.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "EvmeVex-Captcha");
            // Daemon, so a connection attempt that still hangs does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> connect(host, port, url));
    }

    private <T extends Packet> void bind(Class<T> type, Callable<T> callable) {
        client.bindListener(callable, type);
    }

    private void connect(String host, int port, String url) {
        try {
            client.connect(host, port);
        } catch (ConnectionFailedException exception) {
            // A failure after disconnect has closed things is expected, so nothing is logged.
            synchronized (this) {
                if (closed)
                    return;
            }
            // Logged once; the plug-in runs on without captchas and does not retry.
            evmeVexInterface.getLog().write(Logger.Priority.ERROR, "§cCould not connect to the captcha service at " + host + ":" + port + ", captchas are unavailable");
            executor.shutdown();
            return;
        }
        synchronized (this) {
            // disconnect ran while client.connect was blocked; the fresh connection is dropped
            // before any register packet goes out.
            if (closed) {
                client.disconnect();
                return;
            }
            connected = true;
            evmeVexInterface.getLog().write("§aConnected to the captcha service at " + host + ":" + port);
            client.sendPacket(new ClientRegisterPacket(session, evmeVexInterface.getVersion(), url));
            // The first keep-alive comes five seconds after registering, each later one five
            // seconds after the previous run ends, all on the same single thread.
            executor.scheduleWithFixedDelay(this::keepAlive, KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        }
    }

    private synchronized void keepAlive() {
        if (closed || !evmeVexInterface.isRunning())
            return;
        // A lost connection stops the keep-alives for good; connected turns false so that
        // disconnect does not try to unregister over it.
        if (client.isInactive()) {
            evmeVexInterface.getLog().write(Logger.Priority.ERROR, "§cThe connection to the captcha service was lost");
            connected = false;
            executor.shutdown();
            return;
        }
        client.sendPacket(new KeepAlivePacket(session));
    }

    public int getSession() {
        return session;
    }

    public boolean isVerified(String address) {
        return address != null && verified.contains(address);
    }

    /**
     * Unregisters the session and closes the connection; does nothing when captchas are off.
     */
    public synchronized void disconnect() {
        if (client == null || closed)
            return;
        closed = true;
        // Cancels the scheduled keep-alives and tries to interrupt a connect still running on the
        // executor thread.
        executor.shutdownNow();
        // Unregistering needs a live connection; when connecting never succeeded or the link was
        // lost, only the flags change.
        if (connected && !client.isInactive()) {
            client.sendPacket(new ClientUnregisterPacket(session));
            client.disconnect();
        }
        connected = false;
    }
}
