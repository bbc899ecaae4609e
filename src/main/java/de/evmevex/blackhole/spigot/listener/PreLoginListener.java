/*
 * Runs each pre-login attempt through ConnectionAnalyzer at LOWEST priority. A malicious result
 * rejects the login with the kick message configured for the check that flagged it, with the
 * captcha session and the result ID filled in. The check log is then finished, except during an
 * attack with light logging enabled.
 */
package de.evmevex.blackhole.spigot.listener;

import de.evmevex.blackhole.backend.check.attack.analyze.AnalyzeResult;
import de.evmevex.blackhole.backend.check.attack.analyze.ConnectionAnalyzer;
import de.evmevex.blackhole.backend.check.event.StandardLoginEvent;
import de.evmevex.blackhole.spigot.EvmeVex;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * @see AnalyzeResult
 */
public class PreLoginListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {

        StandardLoginEvent loginEvent = new StandardLoginEvent(event.getAddress().getHostAddress(), event.getName(), EvmeVex.getInstance());
        AnalyzeResult result = new ConnectionAnalyzer(loginEvent).execute();

        if (result.isMalicious()) {
            // The kick message key is the flagged check's name in lower case under kick-messages.
            event.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_FULL);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_FULL,

                    EvmeVex.getInstance().getMessages().getPath("kick-messages." + result.getPositiveCheck().getCheckName().toLowerCase()).getStringList()
                            .replace("%session%", EvmeVex.getInstance().getCaptcha().getSession() + "")
                            .replace("%id%", result.getID()));

            // Under attack with light logging on, the check log of a rejected login is left
            // unfinished; every other path finishes it.
            if (EvmeVex.getInstance().getAttackWatchdog().isUnderAttack()) {
                if (!EvmeVex.getInstance().getConfiguration().getPath("general.light-logging").getBoolean())
                    result.getCheckLog().finishLog();
            } else
                result.getCheckLog().finishLog();

        } else
            result.getCheckLog().finishLog();
    }
}
