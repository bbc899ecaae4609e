/*
 * Keeps the address blacklist in step with the firewall. Adding an entry stores it with its reason
 * and the current time, counts it in the blacklists-per-second counter and hands the address to
 * the firewall manager. Removing an entry drops it from both the cache and the firewall. Lookups
 * read the cache alone and never touch the firewall.
 */
package de.evmevex.blackhole.backend.cache.util;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class BlacklistUtil {

    /**
     * The entry of a blacklisted address, or null.
     */
    public static BlacklistEntry isBlacklisted(String address, EvmeVexInterface evmeVexInterface) {
        return evmeVexInterface.getBlacklistCache().getCache().get(address);
    }

    public static void addEntry(String address, String reason, EvmeVexInterface evmeVexInterface) {
        evmeVexInterface.getBlacklistCache().getCache().put(address, new BlacklistEntry(reason, System.currentTimeMillis()));
        evmeVexInterface.getBlacklistsPerSecond().add();
        evmeVexInterface.getFirewallManager().addEntry(address);
    }

    public static void removeEntry(String address, EvmeVexInterface evmeVexInterface) {
        evmeVexInterface.getBlacklistCache().getCache().remove(address);
        evmeVexInterface.getFirewallManager().removeEntry(address);
    }

    @Getter
    @AllArgsConstructor
    public static class BlacklistEntry {
        private final String reason;
        /**
         * Milliseconds since the epoch, taken from System.currentTimeMillis when addEntry stored
         * the entry.
         */
        private final long date;
    }
}
