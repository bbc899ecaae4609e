package de.evmevex.blackhole.backend.cache.util;

import de.evmevex.blackhole.backend.EvmeVexInterface;

public class WhitelistUtil {

    /**
     * True when the name is whitelisted and the address lies in the ASN it was whitelisted from;
     * where an ASN is unknown (0), the name alone decides.
     */
    public static boolean isWhitelisted(String name, String address, EvmeVexInterface evmeVexInterface) {
        Integer stored = evmeVexInterface.getWhitelistCache().getCache().get(name.toLowerCase());
        if (stored == null)
            return false;
        int asn = evmeVexInterface.getGeoManager().getASN(address);
        return stored == 0 || asn == 0 || stored == asn;
    }

    public static void addToWhitelist(String name, String address, EvmeVexInterface evmeVexInterface) {
        evmeVexInterface.getWhitelistCache().getCache().put(name.toLowerCase(), evmeVexInterface.getGeoManager().getASN(address));
    }

    public static void removeFromWhitelist(String name, EvmeVexInterface evmeVexInterface) {
        evmeVexInterface.getWhitelistCache().getCache().remove(name.toLowerCase());
    }
}
