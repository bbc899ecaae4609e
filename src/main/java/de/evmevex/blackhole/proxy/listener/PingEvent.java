/*
 * Passes the host address of every proxy ping to the plugin's ping cache and leaves the response
 * unchanged.
 */
package de.evmevex.blackhole.proxy.listener;

import de.evmevex.blackhole.proxy.EvmeVex;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PingEvent implements Listener {

  @EventHandler(priority = -100)
  public void onPing(ProxyPingEvent event) {
    EvmeVex.getInstance()
        .getPingCache()
        .submit(event.getConnection().getAddress().getAddress().getHostAddress());
  }
}
