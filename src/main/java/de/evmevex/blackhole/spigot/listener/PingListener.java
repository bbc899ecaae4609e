/*
 * Feeds the address of every server list ping into the plugin's shared ping cache, at LOWEST
 * priority so it runs ahead of LOW handlers such as L7PingListener.
 */
package de.evmevex.blackhole.spigot.listener;

import de.evmevex.blackhole.spigot.EvmeVex;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class PingListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPing(ServerListPingEvent event) {
        EvmeVex.getInstance().getPingCache().submit(event.getAddress().getHostAddress());
    }

}
