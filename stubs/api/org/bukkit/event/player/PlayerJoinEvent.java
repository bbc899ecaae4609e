// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {

    private final Player player;

    /**
     * The stand-in keeps no join message; the host announces the join itself.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        this.player = playerJoined;
    }

    public final Player getPlayer() {
        return player;
    }
}
