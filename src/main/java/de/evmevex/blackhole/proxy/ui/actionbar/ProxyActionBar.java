/*
 * Sends action-bar text to connected BungeeCord players, but only to players whose names are in
 * the static toggleActionbar collection of the proxy EvmeVex class. Broadcasting loops over every
 * connected player through the single-player method, so the same opt-in check applies to
 * announcements.
 */
package de.evmevex.blackhole.proxy.ui.actionbar;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.ui.actionbar.ActionBarUI;
import de.evmevex.blackhole.proxy.EvmeVex;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ProxyActionBar extends ActionBarUI {

    public ProxyActionBar(EvmeVexInterface evmeVex) {
        super(evmeVex);
    }

    @Override
    public void sendActionbar(String playername, String message) {
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(playername);
        // An unknown or offline name yields no player, so the message is dropped silently.
        if (player == null)
            return;
        // Players are matched by exact name, so a player absent from the collection never sees
        // action-bar output.
        if (EvmeVex.toggleActionbar.contains(player.getName()))
            player.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
    }


    @Override
    public void announceActionbar(String message) {
        ProxyServer.getInstance().getPlayers()
                .forEach(player -> sendActionbar(player.getName(), message));
    }
}
