/*
 * Installs a log4j filter on the root logger at construction, choosing between two filter classes
 * by the running server's Bukkit version, and writes the detected version and comparison result to
 * the plugin's file log.
 */
package de.evmevex.blackhole.spigot.console.filter;

import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.util.Version;
import de.evmevex.blackhole.spigot.EvmeVex;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;

public class SpigotConsoleFilter {

    public SpigotConsoleFilter() {
        // Keeps only the part before the first hyphen of the Bukkit version string, e.g.
        // 1.12.2-R0.1-SNAPSHOT becomes 1.12.2.
        Version version = new Version(Bukkit.getBukkitVersion().split("-")[0]);
        Version thresholdVersion = new Version("1.13");
        EvmeVex.getInstance().getLog().writeAsync(Logger.Type.FILE, "Loading logger for Minecraft v" + version.get() + " (" + version.compareTo(thresholdVersion) + ")");


        // Versions below 1.13 get Log4JFilter, 1.13 and later get NewLog4JFilter.
        if (version.compareTo(thresholdVersion) < 0)
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addFilter(new Log4JFilter());
        else
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addFilter(new NewLog4JFilter());
    }

}
