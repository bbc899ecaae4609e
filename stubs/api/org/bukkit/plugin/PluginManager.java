// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /**
     * Registers every @EventHandler method of the listener.
     */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
