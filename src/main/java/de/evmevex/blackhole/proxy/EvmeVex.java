package de.evmevex.blackhole.proxy;

import de.evmevex.blackhole.backend.EvmeVexCore;
import de.evmevex.blackhole.backend.EvmeVexPlugin;
import de.evmevex.blackhole.proxy.command.EvmeVexCommand;
import de.evmevex.blackhole.proxy.console.ProxyConsoleFilter;
import de.evmevex.blackhole.proxy.listener.L7PingEvent;
import de.evmevex.blackhole.proxy.listener.PingEvent;
import de.evmevex.blackhole.proxy.listener.PostLoginListener;
import de.evmevex.blackhole.proxy.listener.PreLoginListener;
import de.evmevex.blackhole.proxy.ui.actionbar.ProxyActionBar;

import java.io.File;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * BungeeCord entry point; it builds the caches, counters and listeners and exposes them to the shared
 * backend through EvmeVexInterface.
 */
public class EvmeVex extends Plugin implements EvmeVexPlugin {

    private static EvmeVex instance;

    private final EvmeVexCore core = new EvmeVexCore() {
        @Override
        public File getFolder() {
            return getDataFolder();
        }

        @Override
        public void logRaw(String message) {
            // Any "»" in the configured prefix becomes ">" before the line goes to the console, which
            // writes it through the proxy's logger.
            getProxy().getConsole().sendMessage(TextComponent.fromLegacyText(getPrefix().replaceAll("»", ">") + message));
        }

        @Override
        public String getVersion() {
            return getDescription().getVersion();
        }

        @Override
        protected Stream<String> getOnlinePlayers(String permission) {
            return getProxy().getPlayers().stream().filter(player -> player.hasPermission(permission)).map(ProxiedPlayer::getName);
        }
    };

    /**
     * Setting the instance in onLoad lets getInstance() return it before onEnable runs.
     */
    @Override
    public void onLoad() {
        instance = this;
    }

    /**
     * The remote check runs first; if it throws, none of the later setup happens.
     */
    @Override
    public void onEnable() {
        // If the versions differ, the plugin registers nothing and stays idle; BungeeCord cannot
        // disable a single plugin.
        if (!core.enable())
            return;

        core.build();
        new ProxyConsoleFilter().hide();
        new ProxyActionBar(this);

        PluginManager pluginManager = getProxy().getPluginManager();
        pluginManager.registerListener(this, new PreLoginListener());
        pluginManager.registerListener(this, new PostLoginListener());
        pluginManager.registerListener(this, new PingEvent());

        if (getConfiguration().getPath("layer-7-protection.enabled").getBoolean())
            pluginManager.registerListener(this, new L7PingEvent(this));

        // The command brings its aliases (abd, ab, antibot) itself.
        pluginManager.registerCommand(this, new EvmeVexCommand());
    }

    @Override
    public void onDisable() {
        core.disable();
    }

    public static EvmeVex getInstance() {
        return instance;
    }

    @Override
    public EvmeVexCore getCore() {
        return core;
    }
}
