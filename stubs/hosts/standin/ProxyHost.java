/*
 * Stand-in for a BungeeCord proxy: a ProxyServer of the real API (most members return nothing) whose
 * real PluginManager loads the plug-in from SERVER/plugins, players and pending connections (as
 * java.lang.reflect.Proxy objects of the API's interfaces), and the console language of HostConsole.
 * No networking: pings and logins are events fired from console lines.
 *
 *   java -cp "target/test-classes:$(cat target/classpath.txt)" standin.ProxyHost SERVER PLUGIN
 *
 * PLUGIN is the plug-in jar, or a classes folder (target/classes) packed into a jar without the
 * Bukkit API stand-in. The plug-in's classes must not be on the host's class path: BungeeCord's
 * plug-in class loader, whose parent is the system class loader, loads them from the jar.
 *
 * Console output (the proxy's logger, and log4j's root logger for "log") is printed as the bare
 * message. It prints "Done (stand-in proxy started)" once the plug-ins are enabled, and on stdout:
 * "NAME joined", "NAME was kicked: MESSAGE", "NAME left", "Made NAME a server operator",
 * "Ping ADDRESS: protocol NAME, players ONLINE of MAX, icon yes|no", "Completions: a, b",
 * "NAME is not online" and "Unknown command: /LINE".
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.net.InetAddresses;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ProxyHost extends ProxyServer {

    private final File pluginsFolder;
    /** The proxy's console log: every record printed to standard output, message only, colours removed. */
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager plugins;
    private final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> ops = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    private final CommandSender console = new Peer("CONSOLE", null).as(CommandSender.class);
    /**
     * Every ProxyConfig method answers zero, false or null, unlike BungeeCord, whose configuration
     * comes from config.yml.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
            new Class<?>[]{ProxyConfig.class}, (self, method, args) -> zero(method));

    ProxyHost(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                System.out.println(HostConsole.plain(formatter.formatMessage(record)));
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The real PluginManager as the one-argument constructor builds it, but without a
        // LibraryLoader, which needs the Maven resolver (plug-ins here declare no libraries).
        Constructor yaml = new Constructor(new LoaderOptions());
        yaml.getPropertyUtils().setSkipMissingProperties(true);
        yaml.setPropertyUtils(yaml.getPropertyUtils());
        plugins = new PluginManager(this, new Yaml(yaml), new EventBus(logger), null);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: standin.ProxyHost SERVER_FOLDER PLUGIN_JAR_OR_CLASSES_FOLDER");
            System.exit(2);
        }
        if (ClassLoader.getSystemResource("de/evmevex/blackhole/proxy/EvmeVex.class") != null)
            System.out.println("Warning: the plug-in's classes are on the host's class path");
        configureLog4j();
        File pluginsFolder = new File(args[0], "plugins");
        pluginsFolder.mkdirs();
        install(Path.of(args[1]), pluginsFolder.toPath().resolve("EvmeVex.jar"));

        ProxyHost host = new ProxyHost(pluginsFolder);
        ProxyServer.setInstance(host);
        host.plugins.detectPlugins(pluginsFolder);
        host.plugins.loadPlugins();
        host.plugins.enablePlugins();
        System.out.println("Done (stand-in proxy started)");
        host.new Console().run();
    }

    /**
     * log4j prints "%msg%n" to standard output at INFO, so the plug-in's log4j filter (Waterfall's
     * console path) acts on what is printed.
     */
    private static void configureLog4j() {
        ConfigurationBuilder<BuiltConfiguration> log4j = ConfigurationBuilderFactory.newConfigurationBuilder();
        log4j.setStatusLevel(org.apache.logging.log4j.Level.ERROR);
        log4j.add(log4j.newAppender("stdout", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(log4j.newLayout("PatternLayout").addAttribute("pattern", "%msg%n")));
        log4j.add(log4j.newRootLogger(org.apache.logging.log4j.Level.INFO).add(log4j.newAppenderRef("stdout")));
        Configurator.initialize(log4j.build());
    }

    /**
     * Copies the plug-in jar, or packs a classes folder (leaving out org/bukkit, the Bukkit API stand-in).
     */
    private static void install(Path plugin, Path jar) throws IOException {
        if (!Files.isDirectory(plugin)) {
            Files.copy(plugin, jar, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(plugin)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String entry = plugin.relativize(file).toString().replace(File.separatorChar, '/');
                if (entry.startsWith("org/bukkit/"))
                    continue;
                out.putNextEntry(new ZipEntry(entry));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /**
     * Fires an event and waits until its last intent is completed (a plug-in may finish it later on
     * another thread).
     */
    private <T extends AsyncEvent<T>> T fire(Function<Callback<T>, T> event) {
        // BungeeCord goes on inside the callback instead of blocking; here the console thread
        // waits up to 30 seconds and then throws.
        CompletableFuture<T> done = new CompletableFuture<>();
        plugins.callEvent(event.apply((result, error) -> done.complete(result)));
        try {
            return done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("The event was not completed", e);
        }
    }

    private static Object zero(Method method) {
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /**
     * Legacy text of a message: components, one string or several lines.
     */
    private static String text(Object message) {
        if (message instanceof BaseComponent[] components)
            return BaseComponent.toLegacyText(components);
        if (message instanceof BaseComponent component)
            return BaseComponent.toLegacyText(component);
        if (message instanceof String[] lines)
            return String.join("\n", lines);
        return String.valueOf(message);
    }

    /**
     * A player with its pending connection, or the console (no address): it has every permission
     * when it is the console or op, and prints what it is sent.
     */
    private final class Peer implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private final UUID id;
        private volatile String kick;

        Peer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            Object last = args == null || args.length == 0 ? null : args[args.length - 1];
            switch (method.getName()) {
                case "getName", "getDisplayName", "toString":
                    return name;
                case "getAddress", "getSocketAddress":
                    return address;
                case "getUniqueId":
                    return id;
                case "getUUID":
                    return id.toString().replace("-", "");
                case "hasPermission":
                    return address == null || ops.contains(name);
                case "isConnected":
                    return kick == null;
                case "getPermissions", "getGroups":
                    return List.of();
                case "equals":
                    return self == last;
                case "hashCode":
                    return System.identityHashCode(self);
                case "disconnect":
                    kick = text(last);
                    // A kick drops the player without the PlayerDisconnectEvent that BungeeCord
                    // fires when a player's connection closes; only the quit line fires it here.
                    if (players.remove(name, self))
                        System.out.println(name + " was kicked: " + HostConsole.plain(kick));
                    return null;
                case "sendMessage", "sendMessages":
                    if (address == null)
                        logger.info(text(last));
                    else if (args[0] == ChatMessageType.ACTION_BAR)
                        HostConsole.printActionBar(name, text(last));
                    else
                        HostConsole.printToPlayer(name, text(last));
                    return null;
                default:
                    // Every other method, connect and getServer among them, does nothing and
                    // answers zero, false or null, unlike a BungeeCord player.
                    return zero(method);
            }
        }
    }

    /**
     * The console lines, run on this proxy.
     */
    private final class Console extends HostConsole {

        private CommandSender sender(String name) {
            CommandSender sender = name == null ? console : players.get(name);
            if (sender == null)
                System.out.println(name + " is not online");
            return sender;
        }

        @Override
        protected void command(String name, String commandLine) {
            CommandSender sender = sender(name);
            if (sender != null && !plugins.dispatchCommand(sender, commandLine))
                System.out.println("Unknown command: /" + commandLine);
        }

        @Override
        protected void tab(String name, String commandLine) {
            CommandSender sender = sender(name);
            if (sender == null)
                return;
            List<String> completions = new ArrayList<>();
            plugins.dispatchCommand(sender, commandLine, completions);
            Collections.sort(completions);
            System.out.println(("Completions: " + String.join(", ", completions)).trim());
        }

        @Override
        protected void ping(String address) {
            // The client port is always 50000 here, where BungeeCord reports the connecting
            // socket's own port.
            PendingConnection connection = new Peer(null, new InetSocketAddress(InetAddresses.forString(address), 50000)).as(PendingConnection.class);
            // The player limit of 100, the description and the favicon are fixed here; BungeeCord
            // takes them from the listener's configuration.
            ServerPing ping = new ServerPing(new ServerPing.Protocol(getName() + " " + getGameVersion(), getProtocolVersion()),
                    new ServerPing.Players(100, players.size(), null), "A stand-in proxy", "data:image/png;base64,iVBORw0KGgo=");
            ServerPing answer = fire((Callback<ProxyPingEvent> done) -> new ProxyPingEvent(connection, ping, done)).getResponse();
            String icon = answer.getFavicon() == null || answer.getFavicon().isEmpty() ? "no" : "yes";
            System.out.println("Ping " + address + ": protocol " + answer.getVersion().getName() + ", players "
                    + answer.getPlayers().getOnline() + " of " + answer.getPlayers().getMax() + ", icon " + icon);
        }

        @Override
        protected void join(String name, String address) {
            Peer peer = new Peer(name, new InetSocketAddress(InetAddresses.forString(address), 50000));
            PendingConnection connection = peer.as(PendingConnection.class);
            PreLoginEvent login = fire((Callback<PreLoginEvent> done) -> new PreLoginEvent(connection, done));
            if (login.isCancelled() || peer.kick != null) {
                String reason = peer.kick != null ? peer.kick : login.getReason() == null ? "" : text(login.getReason());
                System.out.println(name + " was kicked: " + HostConsole.plain(reason));
                return;
            }
            // Unlike BungeeCord, no LoginEvent is fired between PreLoginEvent and PostLoginEvent.
            ProxiedPlayer player = peer.as(ProxiedPlayer.class);
            players.put(name, player);
            // The target server is null and the player is never sent to a backend server, as
            // BungeeCord would do after PostLoginEvent.
            fire((Callback<PostLoginEvent> done) -> new PostLoginEvent(player, null, done));
            System.out.println(name + " joined");
        }

        @Override
        protected void quit(String name) {
            ProxiedPlayer player = players.remove(name);
            if (player == null) {
                System.out.println(name + " is not online");
                return;
            }
            plugins.callEvent(new PlayerDisconnectEvent(player));
            System.out.println(player.getName() + " left");
        }

        @Override
        protected void op(String name) {
            ops.add(name);
            System.out.println("Made " + name + " a server operator");
        }

        /**
         * Both console paths of a proxy: its own logger (BungeeCord) and log4j's root logger (Waterfall).
         */
        @Override
        protected void log(String text) {
            logger.info(text);
            LogManager.getRootLogger().info(text);
        }

        @Override
        protected void stop() {
            ProxyHost.this.stop();
        }
    }

    /**
     * BungeeCord's PluginManager cannot disable plug-ins: each one's onDisable is called, then the
     * process ends (the plug-in's threads would keep it alive).
     */
    @Override
    public void stop() {
        // Unlike BungeeCord's shutdown, players are not kicked first, so no PlayerDisconnectEvent
        // reaches the plug-ins.
        for (Plugin plugin : plugins.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
        }
        System.exit(0);
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored; BungeeCord kicks each player with it.
        stop();
    }

    @Override
    public String getName() {
        return "BungeeCord (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1.21-R0.4 (stand-in)";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key itself is returned, not BungeeCord's formatted message text, and the arguments
        // are ignored.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // Unlike BungeeCord, the console is not sent the broadcast.
        players.values().forEach(player -> player.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        players.values().forEach(player -> player.sendMessage(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        players.values().forEach(player -> player.sendMessage(message));
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return players.values().stream().filter(player -> player.getName().toLowerCase().startsWith(partialName.toLowerCase()))
                .collect(Collectors.toList());
    }

    // Members a stand-in proxy has nothing for.

    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    /**
     * No backend servers exist here, so every name gives null.
     */
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    /**
     * Null here, while BungeeCord always returns its TaskScheduler.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
