/*
 * Keeps blacklist entries keyed by address, stored through StorageCache in blacklist.txt or the
 * evmevex_blacklist table with columns ip, date and reason.
 */
package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.cache.util.BlacklistUtil;

/**
 * Blacklisted addresses with their reason and date.
 */
public class BlacklistCache extends StorageCache<BlacklistUtil.BlacklistEntry> {

    public BlacklistCache(EvmeVexInterface evmeVexInterface) {
        super(evmeVexInterface, BlacklistUtil.BlacklistEntry.class, "blacklist.txt", "evmevex_blacklist", "ip", "date", "reason");
    }

    @Override
    protected BlacklistUtil.BlacklistEntry fromValues(String[] values) {
        // Index 0 is the address key; index 1 is the date, parsed as a long, and index 2 the
        // reason, matching the column order.
        return new BlacklistUtil.BlacklistEntry(values[2], Long.parseLong(values[1]));
    }

    @Override
    protected String[] toValues(BlacklistUtil.BlacklistEntry entry) {
        return new String[]{String.valueOf(entry.getDate()), entry.getReason()};
    }
}
