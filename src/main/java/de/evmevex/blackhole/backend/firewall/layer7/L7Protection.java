/*
 * Keeps a per-key sliding window of submissions. submit stores an expiry time the configured
 * refresh-limit seconds ahead, and a background thread drops expired entries about every 50 ms
 * until the interface stops running. getPings(key) counts what remains. Keys are never removed
 * from the map, so isInCache stays true after all of a key's entries expire.
 */
package de.evmevex.blackhole.backend.firewall.layer7;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class L7Protection {

    public final EvmeVexInterface evmeVexInterface;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Long>> cache;
    private final Set<String> pings;

    public L7Protection(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
        this.cache = new ConcurrentHashMap<>();
        this.pings = new HashSet<>();
        new Thread(() -> {
            while (evmeVexInterface.isRunning()) {
                cache.forEach((key, expiries) -> expiries.forEach(expiry -> {
                    if (System.currentTimeMillis() >= expiry)
                        this.cache.get(key).remove(expiry);
                }));

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
        }, "ABD#L7Cache").start();
    }

    public void submit(String key) {
        if (!cache.containsKey(key)) {
            // putIfAbsent keeps two concurrent first submits for one key from replacing each
            // other's list.
            this.cache.putIfAbsent(key, new CopyOnWriteArrayList<>());
        }

        // With a 10-second limit, a submit at time t ms expires at t + 10000.
        cache.get(key).add(System.currentTimeMillis() + (evmeVexInterface.getConfiguration().getPath("layer-7-protection.refresh-limit.seconds").getInt() * 1000));
    }

    public int getPings(String key) {
        if (isInCache(key))
            return cache.get(key).size();
        return 0;
    }

    public Set<String> getPings() {
        return pings;
    }

    public boolean isInCache(String key) {
        return cache.containsKey(key);
    }

}
