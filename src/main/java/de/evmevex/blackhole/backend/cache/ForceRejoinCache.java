package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.util.concurrent.TimeUnit;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * Addresses whose first login was refused; a rejoin within checks.forcerejoin.seconds passes.
 */
public class ForceRejoinCache {

    private final Cache<String, Long> cache;

    public ForceRejoinCache(EvmeVexInterface evmeVexInterface) {
        this.cache = Cache2kBuilder.of(String.class, Long.class)
                .expireAfterWrite(evmeVexInterface.getConfiguration().getPath("checks.forcerejoin.seconds").getInt(), TimeUnit.SECONDS).build();
    }

    /**
     * True for a rejoin within the window; otherwise the attempt is remembered and false.
     */
    public boolean rejoin(String address) {
        return !cache.putIfAbsent(address, System.currentTimeMillis());
    }
}
