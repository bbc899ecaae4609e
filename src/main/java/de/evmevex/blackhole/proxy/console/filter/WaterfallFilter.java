package de.evmevex.blackhole.proxy.console.filter;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.ConsoleFilter;
import de.evmevex.blackhole.proxy.EvmeVex;

/**
 * The log4j console filter of the proxy; like BungeeCordFilter it first hands every line to the
 * firewall manager.
 */
public class WaterfallFilter extends ConsoleFilter {

    @Override
    protected EvmeVexInterface getPlugin() {
        return EvmeVex.getInstance();
    }

    @Override
    protected Result check(String message) {
        if (message != null && EvmeVex.getInstance().getFirewallManager() != null)
            EvmeVex.getInstance().getFirewallManager().checkError(message);
        return super.check(message);
    }
}
