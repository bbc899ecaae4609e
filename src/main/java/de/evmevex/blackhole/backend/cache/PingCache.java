/*
 * Remembers which addresses pinged recently and counts every ping in the per-second ping counter,
 * so a later check can ask whether an address pinged first.
 */
package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.util.concurrent.TimeUnit;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * Addresses that pinged the server within the last checks.ping.seconds.
 */
public class PingCache {

    private final EvmeVexInterface evmeVexInterface;
    private final Cache<String, Long> cache;

    public PingCache(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
        // The window is read once here; a configuration reload does not change it for this
        // instance.
        this.cache = Cache2kBuilder.of(String.class, Long.class)
                .expireAfterWrite(evmeVexInterface.getConfiguration().getPath("checks.ping.seconds").getInt(), TimeUnit.SECONDS).build();
    }

    /**
     * Each ping rewrites the entry, so expiry counts from the latest ping, not the first.
     */
    public void submit(String address) {
        evmeVexInterface.getPingsPerSecond().add();
        cache.put(address, System.currentTimeMillis());
    }

    public boolean contains(String address) {
        return cache.containsKey(address);
    }
}
