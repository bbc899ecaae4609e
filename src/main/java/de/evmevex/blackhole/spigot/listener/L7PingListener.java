/*
 * Counts server list pings per client address through the state inherited from L7Protection. Once
 * an address reaches the configured refresh limit, its pings are answered with zero max players
 * and no server icon.
 */
package de.evmevex.blackhole.spigot.listener;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.firewall.layer7.L7Protection;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class L7PingListener extends L7Protection implements Listener {

    public L7PingListener(EvmeVexInterface evmeVexInterface) {
        super(evmeVexInterface);
    }

    /**
     * @see L7Protection
     */

    @EventHandler(priority = EventPriority.LOW)
    public void onPing(ServerListPingEvent event) {
        // The ping is recorded before the count is read, so the current ping already counts toward
        // the limit.
        submit(event.getAddress().getHostAddress());
        int limit = evmeVexInterface.getConfiguration().getPath("layer-7-protection.refresh-limit.limit").getInt();

        // With a limit of 5, the fifth ping from one address already meets the >= test and gets
        // the stripped response.
        if (getPings(event.getAddress().getHostAddress()) >= limit) {
            event.setMaxPlayers(0);
            event.setServerIcon(null);
        }
    }
}
