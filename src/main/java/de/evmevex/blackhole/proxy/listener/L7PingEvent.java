/*
 * Handles proxy pings by client host address. Each ping is submitted to the inherited counter, and
 * a client at or over the configured limit gets a blank response. Otherwise, when send-only-once
 * is set, the server icon goes out only on that address's first ping.
 */
package de.evmevex.blackhole.proxy.listener;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.firewall.layer7.L7Protection;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class L7PingEvent extends L7Protection implements Listener {

  public L7PingEvent(EvmeVexInterface evmeVexInterface) {
    super(evmeVexInterface);
  }

  @EventHandler(priority = -120)
  public void onPing(ProxyPingEvent event) {

    submit(event.getConnection().getAddress().getAddress().getHostAddress());
    int limit =
        evmeVexInterface
            .getConfiguration()
            .getPath("layer-7-protection.refresh-limit.limit")
            .getInt();
    // The count is read after this ping was submitted, so the current ping is included when it is
    // compared with the limit.
    if (getPings(event.getConnection().getAddress().getAddress().getHostAddress()) >= limit) {
      event.setResponse(
          new ServerPing(
              new ServerPing.Protocol("0", 1), new ServerPing.Players(0, 0, null), "", ""));
      return;
    }

    if (evmeVexInterface
        .getConfiguration()
        .getPath("layer-7-protection.server-icon.send-only-once")
        .getBoolean()) {
      // The no-argument getPings() collection holds addresses already seen here. The first ping
      // adds the address and keeps the icon, and later pings get an empty favicon.
      if (getPings()
          .contains(event.getConnection().getAddress().getAddress().getHostAddress())) {
        ServerPing response = event.getResponse();
        response.setFavicon("");
        event.setResponse(response);
      } else {
        getPings().add(event.getConnection().getAddress().getAddress().getHostAddress());
      }
    }
  }
}
