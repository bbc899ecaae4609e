package de.evmevex.blackhole.spigot.misc;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics of the plug-in.
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    /**
     * The service ID the plug-in reports under at bStats (its resource ID).
     */
    private static final int SERVICE_ID = 31700;

    public Metrics(JavaPlugin plugin) {
        super(plugin, SERVICE_ID);
    }
}
