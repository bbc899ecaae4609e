/*
 * Whitelists players automatically once they have stayed online long enough. onPostLogin records
 * the login time of each player who is not yet whitelisted in a shared concurrent map. A
 * background thread, started only if the feature is enabled at construction, polls that map about
 * every 100 ms. It drops players who have gone offline and whitelists those whose configured
 * minutes have passed. Each pass also re-reads the enabled flag that onPostLogin checks.
 */
package de.evmevex.blackhole.proxy.listener;

import de.evmevex.blackhole.backend.cache.util.WhitelistUtil;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.proxy.EvmeVex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PostLoginListener implements Listener {

  /**
   * Maps player name to login time in epoch milliseconds. onPostLogin writes it and the polling
   * thread reads and prunes it, so the two must not share a plain map.
   */
  private final ConcurrentHashMap<String, Long> logins = new ConcurrentHashMap<>();
  /**
   * Volatile because the polling thread rewrites it while onPostLogin reads it. If it is false at
   * construction, no thread starts, and enabling the option later records nothing until a new
   * listener is built.
   */
  private volatile boolean autoWhitelist =
      EvmeVex.getInstance()
          .getConfiguration()
          .getPath("general.auto-whitelist.enabled")
          .getBoolean();

  public PostLoginListener() {
    if (autoWhitelist) {
      new Thread(
              () -> {
                while (EvmeVex.getInstance().isRunning()) {
                  autoWhitelist =
                      EvmeVex.getInstance()
                          .getConfiguration()
                          .getPath("general.auto-whitelist.enabled")
                          .getBoolean();
                  logins
                      .keySet()
                      .forEach(
                          name -> {
                            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(name);
                            if (player == null) {
                              logins.remove(name);
                            } else {
                              // Read on every pass, so a config change also applies to waiting
                              // players. With time 5 this gives 300000 ms, so a login at t is
                              // whitelisted on the first pass at or after t+300000.
                              long timeoutTime =
                                  TimeUnit.MINUTES.toMillis(
                                      EvmeVex.getInstance()
                                          .getConfiguration()
                                          .getPath("general.auto-whitelist.time")
                                          .getInt());

                              // If the timer has expired, the player will be added to the whitelist
                              if (System.currentTimeMillis() >= logins.get(name) + timeoutTime) {
                                // Removed before whitelisting so that a later pass cannot
                                // whitelist the same player again.
                                logins.remove(name);
                                WhitelistUtil.addToWhitelist(
                                    name,
                                    player
                                        .getAddress()
                                        .getAddress()
                                        .getHostAddress(),
                                    EvmeVex.getInstance());
                                EvmeVex.getInstance()
                                    .getLog()
                                    .writeAsync(
                                        Logger.Priority.DEBUG,
                                        Logger.Type.FILE,
                                        "The player "
                                            + name
                                            + " has been automatically whitelisted.");
                              }
                            }
                          });

                  try {
                    Thread.sleep(100L);
                  } catch (InterruptedException e) {
                  }
                }
              },
              "ABD#AutoWhitelist")
          .start();
    }
  }

  @EventHandler
  public void onPostLogin(PostLoginEvent event) {
    if (autoWhitelist
        && !WhitelistUtil.isWhitelisted(
            event.getPlayer().getName(),
            event.getPlayer().getAddress().getAddress().getHostAddress(),
            EvmeVex.getInstance())) {
      logins.put(event.getPlayer().getName(), System.currentTimeMillis());
    }
  }
}
