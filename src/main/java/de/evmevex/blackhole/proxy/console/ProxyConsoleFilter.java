/*
 * Installs console log filtering on the proxy: the java.util.logging filter always, and the log4j
 * filter only when log4j classes can be loaded.
 */
package de.evmevex.blackhole.proxy.console;

import de.evmevex.blackhole.proxy.console.filter.BungeeCordFilter;

import net.md_5.bungee.api.ProxyServer;

public class ProxyConsoleFilter {

  public void hide() {
    ProxyServer.getInstance().getLogger().setFilter(new BungeeCordFilter());
    try {
      Class.forName("org.apache.logging.log4j.LogManager");
      // Reached only if the LogManager lookup succeeded; a ClassNotFoundException there is
      // swallowed and the log4j filter is skipped.
      new WaterfallConsoleFilter();
    } catch (Exception ignored) {
    }
  }
}
