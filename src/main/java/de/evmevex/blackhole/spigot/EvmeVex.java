/*
 * Spigot plugin lifecycle: it stores the static instance on load. On enable it lets the shared
 * core check itself, then starts metrics, builds the core, installs the console filter and action
 * bar, registers the login and ping listeners, and picks a command handler by server version. The
 * anonymous core supplies folder, logging, version and permission-filtered player names.
 */
package de.evmevex.blackhole.spigot;

import de.evmevex.blackhole.backend.EvmeVexCore;
import de.evmevex.blackhole.backend.EvmeVexPlugin;
import de.evmevex.blackhole.backend.common.util.Version;
import de.evmevex.blackhole.spigot.command.EvmeVexCommand;
import de.evmevex.blackhole.spigot.command.EvmeVexCommandLegacy;
import de.evmevex.blackhole.spigot.console.filter.SpigotConsoleFilter;
import de.evmevex.blackhole.spigot.listener.L7PingListener;
import de.evmevex.blackhole.spigot.listener.PingListener;
import de.evmevex.blackhole.spigot.listener.PostLoginListener;
import de.evmevex.blackhole.spigot.listener.PreLoginListener;
import de.evmevex.blackhole.spigot.misc.Metrics;
import de.evmevex.blackhole.spigot.ui.actionbar.SpigotActionBar;

import java.io.File;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spigot entry point; it builds the caches, counters and listeners and exposes them to the shared
 * backend through EvmeVexInterface.
 */
public class EvmeVex extends JavaPlugin implements EvmeVexPlugin {

    /**
     * Assigned in onLoad, so getInstance returns null until Bukkit loads the plugin.
     */
    private static EvmeVex instance;

    private final EvmeVexCore core = new EvmeVexCore() {
        @Override
        public File getFolder() {
            return getDataFolder();
        }

        @Override
        public void logRaw(String message) {
            // Any "»" in the prefix is printed as ">" on the console.
            Bukkit.getConsoleSender().sendMessage(getPrefix().replaceAll("»", ">") + message);
        }

        @Override
        public String getVersion() {
            return getDescription().getVersion();
        }

        @Override
        protected Stream<String> getOnlinePlayers(String permission) {
            // Lazily yields names of online players holding the given permission. With three
            // players and one permitted, the stream has one name.
            return getServer().getOnlinePlayers().stream().filter(player -> player.hasPermission(permission)).map(Player::getName);
        }
    };

    @Override
    public void onLoad() {
        instance = this;
    }

    public void onEnable() {
        // If the versions differ, the plugin disables itself and returns.
        if (!core.enable()) {
            Bukkit.getPluginManager().disablePlugin(this);
            // Returning here skips all setup below, so no listener or command is registered.
            return;
        }

        new Metrics(this);

        core.build();
        new SpigotConsoleFilter();
        new SpigotActionBar(this);

        Bukkit.getPluginManager().registerEvents(new PreLoginListener(), this);
        Bukkit.getPluginManager().registerEvents(new PostLoginListener(), this);
        Bukkit.getPluginManager().registerEvents(new PingListener(), this);

        // The config is read once, at enable time, so later changes take effect only after the
        // plugin is enabled again.
        if (getConfiguration().getPath("layer-7-protection.enabled").getBoolean())
            Bukkit.getPluginManager().registerEvents(new L7PingListener(this), this);


        // "1.12.2-R0.1-SNAPSHOT" is cut at the first hyphen to "1.12.2". That compares below 1.13,
        // so the legacy handler is chosen.
        if (new Version(Bukkit.getBukkitVersion().split("-")[0]).compareTo(new Version("1.13")) < 0) { // Older than 1.13
            // Executor and tab completer are separate instances and share no state.
            getCommand("evmevex").setExecutor(new EvmeVexCommandLegacy());
            getCommand("evmevex").setTabCompleter(new EvmeVexCommandLegacy());
        } else {
            getCommand("evmevex").setExecutor(new EvmeVexCommand());
            getCommand("evmevex").setTabCompleter(new EvmeVexCommand());
        }
    }

    @Override
    public void onDisable() {
        core.disable();
    }

    /**
     * Static access for code that holds no plugin reference.
     */
    public static EvmeVex getInstance() {
        return instance;
    }

    @Override
    public EvmeVexCore getCore() {
        return core;
    }
}
