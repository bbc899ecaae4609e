/*
 * Runs connection analysis for each pre-login away from the event thread. The intent registered
 * with the proxy holds the login open until analysis ends. A malicious result cancels the event
 * and disconnects with a kick message chosen by the name of the positive check. The check log is
 * finished in every case except during an attack with light logging on.
 */
package de.evmevex.blackhole.proxy.listener;

import de.evmevex.blackhole.backend.check.attack.analyze.AnalyzeResult;
import de.evmevex.blackhole.backend.check.attack.analyze.ConnectionAnalyzer;
import de.evmevex.blackhole.backend.check.event.StandardLoginEvent;
import de.evmevex.blackhole.proxy.EvmeVex;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PreLoginListener implements Listener {

  @EventHandler(priority = -100)
  public void onPreLogin(PreLoginEvent event) {

    // Must be registered before the asynchronous work starts and is paired with completeIntent in
    // the finally block; without that pairing the login would stay pending.
    event.registerIntent(EvmeVex.getInstance());
    // Analysis runs off the event thread on the plugin's executor; an exception it throws is
    // reported by the executor's thread, and the login is completed all the same.
    EvmeVex.getInstance()
        .getAnalyzeExecutorService()
        .execute(
            () -> {
              try {
                AnalyzeResult result =
                    new ConnectionAnalyzer(
                            new StandardLoginEvent(
                                event.getConnection().getAddress().getAddress().getHostAddress(),
                                event.getConnection().getName(),
                                EvmeVex.getInstance()))
                        .execute();

                if (result.isMalicious()) {
                  event.setCancelled(true);

                  // The message key is "kick-messages." plus the lower-cased check name, and
                  // %session% and %id% are filled from the captcha session and the result ID.
                  event
                      .getConnection()
                      .disconnect(
                          TextComponent.fromLegacyText(
                              EvmeVex.getInstance()
                                  .getMessages()
                                  .getPath(
                                      "kick-messages."
                                          + result
                                              .getPositiveCheck()
                                              .getCheckName()
                                              .toLowerCase())
                                  .getStringList()
                                  .replace(
                                      "%session%", EvmeVex.getInstance().getCaptcha().getSession()
                                          + "")
                                  .replace("%id%", result.getID())));

                  // With light logging on, blocked connections during an attack leave their check
                  // log unfinished; otherwise it is finished.
                  if (EvmeVex.getInstance().getAttackWatchdog().isUnderAttack()) {
                    if (!EvmeVex.getInstance()
                        .getConfiguration()
                        .getPath("general.light-logging")
                        .getBoolean()) {
                      result.getCheckLog().finishLog();
                    }
                  } else {
                    result.getCheckLog().finishLog();
                  }
                } else {
                  result.getCheckLog().finishLog();
                }
              } finally {
                event.completeIntent(EvmeVex.getInstance());
              }
            });
  }
}
