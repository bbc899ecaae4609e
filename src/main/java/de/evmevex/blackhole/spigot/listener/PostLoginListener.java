/*
 * Automatically whitelists players who stay online for a configured number of minutes. The join
 * handler records the join time of each player not already whitelisted. A background thread
 * started in the constructor polls that map about every 100 ms, drops players who went offline,
 * and whitelists by name and current IP those whose time has run out. The thread loops only while
 * the plugin reports running.
 */
package de.evmevex.blackhole.spigot.listener;

import de.evmevex.blackhole.backend.cache.util.WhitelistUtil;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.spigot.EvmeVex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PostLoginListener implements Listener {

    /**
     * Player name to join time in epoch milliseconds, written by the join handler and read and
     * pruned by the whitelist thread.
     */
    private final ConcurrentHashMap<String, Long> logins = new ConcurrentHashMap<>();
    /**
     * Volatile because the background thread refreshes it from the configuration while the join
     * handler reads it.
     */
    private volatile boolean autoWhitelist = EvmeVex.getInstance().getConfiguration().getPath("general.auto-whitelist.enabled").getBoolean();

    public PostLoginListener() {
        // If the feature is off at construction no thread starts, so turning it on later in the
        // configuration has no effect for this listener.
        if (autoWhitelist)
            new Thread(() -> {
                while (EvmeVex.getInstance().isRunning()) {

                    autoWhitelist = EvmeVex.getInstance().getConfiguration().getPath("general.auto-whitelist.enabled").getBoolean();

                    logins.keySet().forEach(name -> {
                        Player player = Bukkit.getPlayer(name);
                        if (player == null) {
                            logins.remove(name);
                        } else {
                            long timeoutTime = TimeUnit.MINUTES.toMillis(EvmeVex.getInstance().getConfiguration().getPath("general.auto-whitelist.time").getInt());
                            // With a time of 5 minutes, a player who joined at t ms is whitelisted
                            // on the first pass at or after t + 300000.
                            if (System.currentTimeMillis() >= logins.get(name) + timeoutTime) {
                                logins.remove(name);
                                WhitelistUtil.addToWhitelist(name,
                                        player.getAddress().getAddress().getHostAddress(),
                                        EvmeVex.getInstance());

                                EvmeVex.getInstance().getLog().writeAsync(Logger.Priority.DEBUG, Logger.Type.FILE, "The player " + name + " has been automatically whitelisted.");
                            }
                        }
                    });
                    try {
                        // Sleeping 100 ms between passes keeps the loop from spinning; an
                        // interrupt is ignored and the loop continues.
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                }
            }, "ABD#AutoWhitelist").start();
    }

    @EventHandler
    public void onPostLogin(PlayerJoinEvent event) {

        if (autoWhitelist)
            if (!WhitelistUtil.isWhitelisted(event.getPlayer().getName(),
                    event.getPlayer().getAddress().getAddress().getHostAddress(),
                    EvmeVex.getInstance()))
                logins.put(event.getPlayer().getName(), System.currentTimeMillis());
    }
}
