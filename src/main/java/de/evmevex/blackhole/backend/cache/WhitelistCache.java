package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;

/**
 * Whitelisted player names (lower case) with the ASN they were whitelisted from.
 */
public class WhitelistCache extends StorageCache<Integer> {

    public WhitelistCache(EvmeVexInterface evmeVexInterface) {
        super(evmeVexInterface, Integer.class, "whitelist.txt", "evmevex_whitelist", "username", "asn");
    }

    @Override
    protected Integer fromValues(String[] values) {
        return Integer.parseInt(values[1]);
    }

    @Override
    protected String[] toValues(Integer asn) {
        return new String[]{String.valueOf(asn)};
    }
}
