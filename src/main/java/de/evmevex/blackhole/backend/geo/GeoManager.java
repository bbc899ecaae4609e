/*
 * When geolocation is enabled in the configuration, the constructor does all the setup. It makes a
 * geo folder, downloads either database file that is missing, and opens both with a lookup cache.
 * getCountry checks nothing and throws undeclared exceptions, while getCountryString turns lookup
 * failures into "N/A". getASN checks enabled first and returns 0 on failure. Callers should check
 * isEnabled before country lookups, because the country reader is null when setup did not run.
 */
package de.evmevex.blackhole.backend.geo;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.record.Country;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.util.HTTPUtil;
import de.evmevex.blackhole.backend.common.util.StackTraceUtil;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Maps IP addresses to countries and autonomous systems using local MaxMind databases. It is
 * enabled only when both databases opened.
 */
public class GeoManager {

    private boolean enabled;
    private final EvmeVexInterface evmeVexInterface;
    /**
     * Both stay null when geolocation is off; if only the ASN reader fails to open, databaseReader
     * is set but enabled stays false.
     */
    DatabaseReader databaseReader, asnReader;

    public GeoManager(EvmeVexInterface evmeVexInterface) {
        this.enabled = false;
        this.evmeVexInterface = evmeVexInterface;

        if (evmeVexInterface.getConfiguration().getPath("geolocation.enabled").getBoolean()) {
            evmeVexInterface.getLog().write("Initializing Geolocation...");

            File country = new File(evmeVexInterface.getFolder() + "//geo", "country-database.mmdb");

            // mkdir creates only the last folder, so the plugin folder itself must already exist.
            if (!country.getParentFile().exists()) {
                country.getParentFile().mkdir();
            }

            // A file that is already present is used as it is and never refreshed.
            if (!country.exists()) {
                evmeVexInterface.getLog().write("Downloading the country database...");
                HTTPUtil.downloadFile("https://geo-mirror.example/download/country-database.mmdb", country);
            }

            // The ASN database is loaded the same way, from the same folder.
            File asn = new File(country.getParentFile(), "asn-database.mmdb");
            if (!asn.exists()) {
                evmeVexInterface.getLog().write("Downloading the ASN database...");
                HTTPUtil.downloadFile("https://geo-mirror.example/download/asn-database.mmdb", asn);
            }

            try {
                // enabled is set only after both builds succeed; CHMCache keeps decoded data in a
                // ConcurrentHashMap.
                this.databaseReader = new DatabaseReader.Builder(country).withCache(new CHMCache()).build();
                this.asnReader = new DatabaseReader.Builder(asn).withCache(new CHMCache()).build();
                this.enabled = true;
            } catch (IOException e) {
                evmeVexInterface.getLog().writeAsync(Logger.Priority.ERROR, "§cAn critical error has occurred! Check the log.");
                evmeVexInterface.getLog().writeAsync(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(e));
            }
        }
    }

    @SneakyThrows
    public Country getCountry(String ip) {
        // @SneakyThrows lets IOException, such as from an unresolvable host, and GeoIp2Exception,
        // such as for an address missing from the database, escape without being declared.
        return this.databaseReader.country(InetAddress.getByName(ip)).getCountry();
    }

    public String getCountryString(String ip) {
        try {
            return getCountry(ip).getName();
        } catch (Exception e) {
            // getCountry throws its checked exceptions sneakily; anything else is passed on unchanged
            if (!(e instanceof IOException) && !(e instanceof GeoIp2Exception)) {
                throw e;
            }
            evmeVexInterface.getLog().writeAsync(Logger.Priority.ERROR, "§cAn critical error has occurred! Check the log.");
            evmeVexInterface.getLog().writeAsync(Logger.Priority.ERROR, Logger.Type.FILE, StackTraceUtil.getStackTrace(e));
            // Lookup failures are logged and reported as "N/A" rather than thrown.
            return "N/A";
        }
    }

    /**
     * The number of the autonomous system the address belongs to; 0 where geolocation is off or
     * the address is unknown.
     */
    public int getASN(String ip) {
        if (!enabled)
            return 0;
        try {
            // tryAsn gives an empty result for addresses not in the database, so those return 0
            // without an exception; the Long AS number is narrowed to int.
            return this.asnReader.tryAsn(InetAddress.getByName(ip)).map(response -> response.getAutonomousSystemNumber())
                    .map(Long::intValue).orElse(0);
        } catch (IOException | GeoIp2Exception e) {
            return 0;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
