/*
 * Downloads the configured proxy lists once, when it is built, and holds the addresses in a
 * concurrent set for exact lookups.
 */
package de.evmevex.blackhole.backend.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Proxy addresses, read at start from every URL in checks.proxy.lists: one address a line,
 * optionally with ":port".
 */
public class ProxyCache {

    private final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public ProxyCache(EvmeVexInterface evmeVexInterface) {
        // Lists load one after another inside the constructor, so each can hold startup for up to
        // 5 s to connect plus 10 s per blocking read.
        for (String list : evmeVexInterface.getConfiguration().getPath("checks.proxy.lists").getList()) {
            try {
                URLConnection connection = new URL(list).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    reader.lines().map(String::trim).filter(line -> !line.isEmpty())
                            .forEach(line -> addresses.add(line.replaceAll("^([\\d.]+):\\d+$", "$1")));
                }
            } catch (IOException e) {
                // A failed list is skipped; addresses read from it before the error stay in the
                // set.
                evmeVexInterface.getLog().write(Logger.Priority.ERROR, "§cCould not load the proxy list " + list);
            }
        }
    }

    public boolean contains(String address) {
        return addresses.contains(address);
    }
}
