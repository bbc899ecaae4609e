package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.util.Deque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Connections per address within the last checks.connectionsperip.seconds.
 */
public class ConnectionsPerIPCache {

    private final EvmeVexInterface evmeVexInterface;
    private final ConcurrentHashMap<String, Deque<Long>> connections = new ConcurrentHashMap<>();

    public ConnectionsPerIPCache(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
    }

    /**
     * Counts a connection of the address; the number of its connections within the window,
     * this one included.
     */
    public int submit(String address) {
        long since = System.currentTimeMillis() - evmeVexInterface.getConfiguration().getPath("checks.connectionsperip.seconds").getInt() * 1000L;
        Deque<Long> times = connections.computeIfAbsent(address, key -> new ConcurrentLinkedDeque<>());
        times.add(System.currentTimeMillis());
        times.removeIf(time -> time < since);
        return times.size();
    }
}
