/*
 * Stand-in for a Spigot server: it loads the plug-in named by plugin.yml on the classpath, gives it
 * its data folder (SERVER/plugins/NAME) and commands, enables it, fires its events and runs its
 * commands from the console lines HostConsole reads. Console output goes through log4j's root
 * logger ("%msg%n" on standard output) as on a real server, so a filter on it hides lines.
 *
 *   java -Dbstats.relocatecheck=false [-Dstandin.bukkit-version=1.12.2-R0.1-SNAPSHOT] \
 *       -cp ... standin.SpigotHost [SERVER]
 *
 * It prints "Done (stand-in server started)" once the plug-in is enabled, and on stdout:
 * "NAME joined", "NAME was kicked: MESSAGE", "NAME left", "Made NAME a server operator",
 * "Ping ADDRESS: max players N, icon yes|no", "Completions: a, b" and "NAME is not online".
 * It calls nothing on the network: bStats is switched off in its config unless that exists.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.CachedServerIcon;

public class SpigotHost extends HostConsole implements Server, PluginManager, BukkitScheduler {

    private static final CachedServerIcon ICON = new CachedServerIcon() {
    };

    private final File folder;
    private final String bukkitVersion = System.getProperty("standin.bukkit-version", "1.21.4-R0.1-SNAPSHOT");
    private final Map<String, HostPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<EventHandlerMethod> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger connections = new AtomicInteger();
    private final ConsoleCommandSender console = new Console();
    private JavaPlugin plugin;

    private record EventHandlerMethod(Listener listener, Method method, EventPriority priority, Plugin plugin) {
    }

    public SpigotHost(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        configureLogging();
        SpigotHost host = new SpigotHost(new File(args.length > 0 ? args[0] : "."));
        host.start();
        host.run();
        // The plug-in's own threads would keep the process alive.
        System.exit(0);
    }

    /**
     * Log4j's root logger writes "%msg%n" to standard output at INFO; java.util.logging (the
     * plug-in's getLogger) is handed on to it, as on a real server.
     */
    private static void configureLogging() {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.add(builder.newAppender("Console", "Console").addAttribute("target", "SYSTEM_OUT")
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%msg%n")));
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("Console")));
        Configurator.initialize(builder.build());

        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                LogManager.getRootLogger().log(level >= 1000 ? Level.ERROR : level >= 900 ? Level.WARN : level >= 800 ? Level.INFO : Level.DEBUG,
                        new SimpleFormatter().formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Loads the plug-in named by plugin.yml, calls onLoad, then enables it.
     */
    void start() throws ReflectiveOperationException, IOException {
        Bukkit.setServer(this);
        PluginDescriptionFile description;
        try (InputStream in = SpigotHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null)
                throw new IOException("plugin.yml is not on the classpath");
            description = new PluginDescriptionFile(in);
        }
        File plugins = new File(folder, "plugins");
        File bStats = new File(plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            // bStats would send its data to bStats.org; a stand-in calls nothing on the network.
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }

        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class);
        init.setAccessible(true);
        init.invoke(plugin, this, description, new File(plugins, description.getName()));
        Constructor<PluginCommand> newCommand = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        newCommand.setAccessible(true);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = newCommand.newInstance(entry.getKey(), plugin);
            List<Object> labels = new ArrayList<>(List.of(entry.getKey()));
            Object aliases = entry.getValue().get("aliases");
            if (aliases instanceof Collection<?> list)
                labels.addAll(list);
            else if (aliases != null)
                labels.add(aliases);
            labels.forEach(label -> commands.putIfAbsent(label.toString().toLowerCase(Locale.ENGLISH), command));
        }

        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            LogManager.getRootLogger().error(description.getFullName() + " generated an exception while loading", e);
        }
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            setEnabled(plugin, true);
        } catch (Throwable e) {
            LogManager.getRootLogger().error("Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", e);
        }
        System.out.println("Done (stand-in server started)");
    }

    /**
     * JavaPlugin.setEnabled, which calls onEnable or onDisable; their exceptions are thrown on.
     */
    private static void setEnabled(JavaPlugin plugin, boolean enabled) throws Throwable {
        Method setEnabled = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        setEnabled.setAccessible(true);
        try {
            setEnabled.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Runs the event's handlers by priority, LOWEST first, and returns the event.
     */
    private <T extends Event> T fire(T event) {
        // Only @EventHandler's priority is read, not ignoreCancelled, so every handler also gets
        // events a lower-priority handler cancelled; Bukkit skips a cancelled event for handlers
        // marked ignoreCancelled.
        handlers.stream().filter(handler -> handler.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(EventHandlerMethod::priority)).forEach(handler -> {
                    try {
                        handler.method.invoke(handler.listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        LogManager.getRootLogger().error("Could not pass event " + event.getClass().getSimpleName() + " to "
                                + handler.plugin.getDescription().getFullName(), e.getCause() == null ? e : e.getCause());
                    }
                });
        return event;
    }

    /**
     * An address literal; a name is refused, since looking it up would use the network.
     */
    private static InetAddress address(String text) {
        if (!text.contains(":") && !text.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            throw new IllegalArgumentException("Not an IP address: " + text);
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + text, e);
        }
    }

    // Console lines

    @Override
    protected void command(String name, String commandLine) {
        CommandSender sender = name == null ? console : players.get(name.toLowerCase(Locale.ROOT));
        if (sender == null) {
            System.out.println(name + " is not online");
            return;
        }
        if (name != null)
            LogManager.getRootLogger().info(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ENGLISH));
        if (command == null)
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else if (!command.getPlugin().isEnabled())
            sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin " + command.getPlugin().getDescription().getFullName() + " - plugin is disabled.");
        else {
            try {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                LogManager.getRootLogger().error("Unhandled exception executing command '" + commandLine + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), e);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            }
        }
    }

    @Override
    protected void tab(String name, String commandLine) {
        CommandSender sender = name == null ? console : players.get(name.toLowerCase(Locale.ROOT));
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ENGLISH));
        if (sender == null)
            System.out.println(name + " is not online");
        else
            System.out.println(("Completions: " + (command == null || !command.getPlugin().isEnabled() ? ""
                    : String.join(", ", command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))))).trim());
    }

    @Override
    protected void ping(String address) {
        Ping event = fire(new Ping(address(address), "A Minecraft Server", players.size(), 20));
        System.out.println("Ping " + address + ": max players " + event.getMaxPlayers() + ", icon " + (event.icon != null ? "yes" : "no"));
    }

    /**
     * The pre-login event runs on its own thread, as on a real server; then the player joins.
     */
    @Override
    protected void join(String name, String address) {
        InetAddress ip = address(address);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, ip);
        Thread authenticator = new Thread(() -> fire(preLogin), "User Authenticator #" + connections.incrementAndGet());
        authenticator.start();
        try {
            authenticator.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // No PlayerLoginEvent fires between the allowed pre-login and the join, unlike Bukkit,
        // where a listener can still refuse the player at that step.
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was kicked: " + plain(preLogin.getKickMessage()));
            return;
        }
        HostPlayer player = new HostPlayer(name, new InetSocketAddress(ip, 50000 + connections.get() % 10000));
        players.put(name.toLowerCase(Locale.ROOT), player);
        fire(new PlayerJoinEvent(player, "§e" + name + " joined the game"));
        System.out.println(name + " joined");
    }

    @Override
    protected void quit(String name) {
        // Removes the player without firing PlayerQuitEvent, unlike Bukkit, which fires it when a
        // player leaves, so a plug-in's quit handlers never run here.
        System.out.println(players.remove(name.toLowerCase(Locale.ROOT)) == null ? name + " is not online" : name + " left");
    }

    @Override
    protected void op(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
        System.out.println("Made " + name + " a server operator");
    }

    @Override
    protected void log(String text) {
        LogManager.getRootLogger().info(text);
    }

    @Override
    protected void stop() {
        LogManager.getRootLogger().info("Stopping server");
        if (plugin != null)
            disablePlugin(plugin);
    }

    // Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + bukkitVersion.split("-")[0] + ")";
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed false, whatever the plug-in expects; a Bukkit server reports its online-mode
        // setting here.
        return false;
    }

    @Override
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = players.get(lower);
        if (found == null)
            found = players.values().stream().filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                    .min(Comparator.comparing(player -> player.getName().length())).orElse(null);
        return found;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH));
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, so a non-public @EventHandler method is never
        // registered; Bukkit also registers the listener class's own declared methods, non-public
        // ones included.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new EventHandlerMethod(listener, method, annotation.priority(), plugin));
            }
        }
    }

    /**
     * Calls onDisable once and drops the plug-in's listeners; it then counts as disabled.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        // Only onDisable and the plug-in's listeners are handled here; Bukkit's disablePlugin also
        // cancels the plug-in's scheduled tasks, so work already queued through runTask still
        // runs.
        if (!plugin.isEnabled())
            return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable e) {
            LogManager.getRootLogger().error("Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task runs as soon as the single "Server thread" executor is free, not on the next
        // server tick as in Bukkit, and the BukkitTask returned gives no way to cancel it.
        mainThread.execute(task);
        return new BukkitTask() {
        };
    }

    /**
     * The server-list answer; the icon is the server's until a listener changes it.
     */
    private static class Ping extends ServerListPingEvent {

        private CachedServerIcon icon = ICON;

        Ping(InetAddress address, String motd, int numPlayers, int maxPlayers) {
            super(address, motd, numPlayers, maxPlayers);
        }

        @Override
        public void setServerIcon(CachedServerIcon icon) {
            this.icon = icon;
        }
    }

    /**
     * The console: every permission, output through log4j's root logger without colour codes.
     */
    private static class Console implements ConsoleCommandSender {

        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                Console.this.sendMessage(TextComponent.toLegacyText(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                Console.this.sendMessage(TextComponent.toLegacyText(components));
            }
        };

        @Override
        public void sendMessage(String message) {
            LogManager.getRootLogger().info(plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }
    }

    /**
     * An online player; it has every permission once made an operator, none before. What it is sent
     * is printed with its name.
     */
    private class HostPlayer implements Player {

        private final String name;
        private final InetSocketAddress address;
        private final Player.Spigot spigot = new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                HostPlayer.this.sendMessage(TextComponent.toLegacyText(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                HostPlayer.this.sendMessage(TextComponent.toLegacyText(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                if (position == ChatMessageType.ACTION_BAR)
                    printActionBar(name, TextComponent.toLegacyText(component));
                else
                    sendMessage(component);
            }
        };

        HostPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public void sendMessage(String message) {
            printToPlayer(name, message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // The permission asked for is ignored: an operator has every permission and anyone
            // else has none, unlike Bukkit, where permissions whose default is true also hold for
            // players who are not operators.
            return operators.contains(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public Player.Spigot spigot() {
            return spigot;
        }
    }
}
