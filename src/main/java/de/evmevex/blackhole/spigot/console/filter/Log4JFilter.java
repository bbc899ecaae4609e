/*
 * Gives the shared console filter the Spigot plug-in, fetched from EvmeVex.getInstance() on every
 * call instead of being stored.
 */
package de.evmevex.blackhole.spigot.console.filter;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.ConsoleFilter;
import de.evmevex.blackhole.spigot.EvmeVex;

/**
 * The console filter for servers older than 1.13.
 */
public class Log4JFilter extends ConsoleFilter {

    @Override
    protected EvmeVexInterface getPlugin() {
        return EvmeVex.getInstance();
    }
}
