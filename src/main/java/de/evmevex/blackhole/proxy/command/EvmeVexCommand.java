/*
 * Implements the proxy's admin command and its aliases for an anti-bot plugin. It covers toggling
 * notifications, reloading, showing stats, dropping the blacklist, inspecting cached connection
 * analyses, and editing the whitelist and blacklist. `execute` first builds a permission node from
 * the arguments and checks it. It then dispatches on the argument count and the first argument,
 * and any input that no branch handles falls through to a help page. Slow work (dropping the
 * blacklist, building an analysis report) is submitted to the plugin's main executor, and the
 * sender is messaged from there when it finishes. The static builders create hoverable and
 * clickable chat lines, and `onTabComplete` suggests subcommands, analysis IDs and online player
 * names.
 */
package de.evmevex.blackhole.proxy.command;

import de.evmevex.blackhole.backend.cache.util.BlacklistUtil;
import de.evmevex.blackhole.backend.cache.util.WhitelistUtil;
import de.evmevex.blackhole.backend.check.attack.analyze.cache.AnalyzeCache;
import de.evmevex.blackhole.backend.common.config.ConfigAdapterInterface;
import de.evmevex.blackhole.backend.common.util.ArrayUtil;
import de.evmevex.blackhole.backend.common.util.HTTPUtil;
import de.evmevex.blackhole.backend.common.util.PasteUtil;
import de.evmevex.blackhole.backend.common.util.PluginUtil;
import de.evmevex.blackhole.proxy.EvmeVex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class EvmeVexCommand extends Command implements TabExecutor {

    /**
     * Passes a null permission to the proxy, so any sender can invoke the command; all permission
     * checks happen inside `execute` and `onTabComplete`.
     */
    public EvmeVexCommand() {
        super("evmevex", null, "abd", "ab", "antibot");
    }

    /**
     * Every branch that handles its input returns early. Input with an unknown subcommand or an
     * unexpected argument count reaches the help block at the end instead of raising an error.
     */
    public void execute(CommandSender sender, String[] args) {
        final String prefix = EvmeVex.getInstance().getPrefix();
        final ConfigAdapterInterface messages = EvmeVex.getInstance().getMessages();
        final EvmeVex plugin = EvmeVex.getInstance();

        if (args.length > 0) {
            // Works on a copy so the trimming below leaves `args` intact for the dispatch that
            // follows.
            String[] copy = Arrays.copyOf(args, args.length);

            // The two checks run in sequence: a four-argument call loses its fourth element, is
            // then three long, and loses its third as well. This keeps the permission node down to
            // the first two arguments, so player names and addresses never become part of it.
            if (copy.length == 4)
                copy = ArrayUtil.remove(copy, 3);
            if (copy.length == 3)
                copy = ArrayUtil.remove(copy, 2);

            String permission = "evmevex." + Arrays.stream(copy).collect(Collectors.joining(".")).toLowerCase();

            // Without this override, "check ab12cd" would require a node containing the analysis
            // ID, which no one could be granted in advance.
            if (args[0].equalsIgnoreCase("check")) {
                permission = "evmevex.check";
            }

            // The wildcard node is tested literally here as a second permission string, alongside
            // the computed node.
            if (!sender.hasPermission(permission) && !sender.hasPermission("evmevex.*")) {
                sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.no-permissions").getString()));
                return;
            }

            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("toggle")) {
                    // The returned int selects the reply: 0 means notifications are now off and 1
                    // means on. Any other value sends no reply at all.
                    switch (PluginUtil.toggle(sender.getName(), EvmeVex.toggleActionbar)) {
                        case 0:
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.toggle.disabled").getString()));
                            break;
                        case 1:
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.toggle.enabled").getString()));
                            break;
                    }
                    return;
                } else if (args[0].equalsIgnoreCase("reload")) {
                    // The confirmation text is read before `reloadStorage` runs, so it comes from
                    // the messages that were loaded before the reload.
                    final String message = prefix + messages.getPath("command.reload").getString();
                    plugin.reloadStorage();
                    sender.sendMessage(TextComponent.fromLegacyText(message));
                    return;
                } else if (args[0].equalsIgnoreCase("drop")) {
                    // Clearing and synchronizing run on the executor, not the command thread. The
                    // confirmation is sent only after both steps and the firewall re-hook have
                    // finished.
                    EvmeVex.getInstance().getMainExecutorService().submit(() -> {
                        final String message = prefix + messages.getPath("command.drop").getString();
                        // The local cache is cleared first, and only then is `synchronize` called
                        // on the emptied cache.
                        plugin.getBlacklistCache().getCache().clear();
                        plugin.getBlacklistCache().synchronize();

                        // The firewall is re-hooked only when it is enabled, after the blacklist
                        // has been emptied.
                        if (plugin.getFirewallManager().isFirewallEnabled()) {
                            plugin.getFirewallManager().hook();
                        }

                        sender.sendMessage(TextComponent.fromLegacyText(message));
                    });
                    return;
                } else if (args[0].equalsIgnoreCase("stats")) {
                    // The stats template is sent without the prefix. Each placeholder is replaced
                    // with a number turned into text; for example, a blacklist of 42 entries turns
                    // %totalBlacklist% into "42".
                    sender.sendMessage(TextComponent.fromLegacyText(messages.getPath("command.stats").getStringList()

                            .replace("%totalConnections%", plugin.getConnectionsPerSecond().getTotal() + "")
                            .replace("%totalDetections%", plugin.getDetectionsPerSecond().getTotal() + "")
                            .replace("%totalPings%", plugin.getPingsPerSecond().getTotal() + "")
                            .replace("%totalBlacklist%", plugin.getBlacklistCache().getCache().asMap().size() + "")
                            .replace("%latency%", plugin.getLatencyCounter().getCount() + "")));
                    return;
                }
            }

            if (args.length == 2) {
                if (args[0].equalsIgnoreCase("check")) {
                    final String id = args[1];

                    // Analysis IDs are expected to be exactly six characters. Any other length is
                    // rejected before the cache is queried.
                    if (id.length() != 6) {
                        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.id-invalid").getString()));
                        return;
                    }

                    // A null result means no cached analysis with this ID exists, whether it never
                    // existed or is no longer in the cache.
                    final AnalyzeCache.AnalyzeEntry analyzeEntry = EvmeVex.getInstance().getAnalyzeCache().getEntry(id);

                    if (analyzeEntry == null) {
                        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.id-not-found").getString()));
                        return;
                    }

                    // This line is sent right away on the command thread. The paste call and the
                    // full report follow later from the executor.
                    sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.preparing").getString()));

                    // The report is sent line by line from the executor thread. The paste result
                    // `url` is used both as the visible text and as the click target of the log
                    // line.
                    EvmeVex.getInstance().getMainExecutorService().submit(() -> {
                        final String url = PasteUtil.paste(analyzeEntry.getAnalyzeLog().getString());

                        sender.sendMessage(TextComponent.fromLegacyText(" "));
                        sender.sendMessage(TextComponent.fromLegacyText("§8------ §7AntiBot§bDeluxe §ev" + plugin.getVersion() + " §7Analyze Cache §8------"));
                        sender.sendMessage(TextComponent.fromLegacyText("§bYou are looking at the cached results of §e" + analyzeEntry.getID() + "§b."));
                        sender.sendMessage(TextComponent.fromLegacyText("§bHover the messages for more info."));
                        sender.sendMessage(TextComponent.fromLegacyText(" "));

                        sender.sendMessage(commandInfo("§bUsername: §e" + analyzeEntry.getName(), "§7The user has connected with the following address:\n§e" + analyzeEntry.getAddress()));

                        if (analyzeEntry.isMalicious()) {
                            sender.sendMessage(commandInfo("§bSafe: §4✖", "§7The user has been flagged with the following check:\n§e" + analyzeEntry.getDetectedCheck() + "\n\n§7The time it took to run the analysis on the connection:\n§e" + analyzeEntry.getPassedTime() + "ms"));
                        } else {
                            sender.sendMessage(commandInfo("§bSafe: §a✔", "§7The user has not been flagged by EvmeVex.\n\n§7The time it took to run the analysis on the connection:\n§e" + analyzeEntry.getPassedTime() + "ms"));
                        }

                        // An empty string is how the entry signals that no attacks were detected
                        // during the analysis.
                        if (analyzeEntry.getDetectedAttacks().equals("")) {
                            sender.sendMessage(commandInfo("§bDetected Attacks: §4✖", "§7There were no running attacks detected."));
                        } else {
                            sender.sendMessage(commandInfo("§bDetected Attacks: §4" + analyzeEntry.getDetectedAttacks(), "§7These attacks were detected while analysis."));
                        }

                        // There are three whitelist cases: matched by name and address, no
                        // whitelist entry under the lowercased name, or an entry under that name
                        // that `isWhitelisted` does not accept for this address. The third case
                        // shows the warning and offers to add the user again.
                        if (WhitelistUtil.isWhitelisted(analyzeEntry.getName(), analyzeEntry.getAddress(), EvmeVex.getInstance())) {
                            sender.sendMessage(commandInfo("§bWhitelisted: §a✔", "§7Press to remove from Whitelist.", "/evmevex whitelist remove " + analyzeEntry.getName()));
                        } else if (EvmeVex.getInstance().getWhitelistCache().getCache().get(analyzeEntry.getName().toLowerCase()) == null) {
                            sender.sendMessage(commandInfo("§bWhitelisted: §4✖", "§7Press to add to Whitelist.", "/evmevex whitelist add " + analyzeEntry.getName() + " " + analyzeEntry.getAddress()));
                        } else {
                            sender.sendMessage(commandInfo("§bWhitelisted: §4✖", "§cWARN: The user is whitelisted in with a different ASN!!!\n§7Press to add to Whitelist.", "/evmevex whitelist add " + analyzeEntry.getName() + " " + analyzeEntry.getAddress()));
                        }

                        // A non-null `BlacklistEntry` means the address is blacklisted, and its
                        // reason is shown in the hover text.
                        final BlacklistUtil.BlacklistEntry result = BlacklistUtil.isBlacklisted(analyzeEntry.getAddress(), EvmeVex.getInstance());

                        if (result != null) {
                            sender.sendMessage(commandInfo("§bBlacklisted: §a✔", "§7Blacklist reason:\n§7" + result.getReason() + "\n\n§7Press to remove from Blacklist.", "/evmevex blacklist remove " + analyzeEntry.getAddress()));
                        } else {
                            sender.sendMessage(commandInfo("§bBlacklisted: §4✖", "§7Press to add to Blacklist.", "/evmevex blacklist add " + analyzeEntry.getAddress()));
                        }

                        // Clicking this line opens the paste URL, whereas the other report lines
                        // only suggest a command.
                        sender.sendMessage(urlInfo("§bAnalysis Log: §e" + url, "§7Click this URL to view the detailed analysis log.", url));

                        sender.sendMessage(TextComponent.fromLegacyText("§8------ §7AntiBot§bDeluxe §ev" + plugin.getVersion() + " §7Analyze Cache §8------"));
                        sender.sendMessage(TextComponent.fromLegacyText(" "));
                    });

                    return;
                }
            }

            // Whitelist remove and both blacklist actions read only `args[2]`, so a fourth
            // argument is accepted there and ignored. An unknown second argument falls through to
            // the help page.
            if (args.length == 3 || args.length == 4) {
                if (args[0].equalsIgnoreCase("whitelist")) {
                    if (args[1].equalsIgnoreCase("add")) {
                        final String name = args[2];

                        // With three arguments the player must be online, and the address
                        // whitelisted is their current connection address. With four, the address
                        // comes from the command line.
                        if (args.length == 3) {
                            final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(name);

                            if (proxiedPlayer == null) {
                                sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.not-online").getString()));
                                return;
                            }

                            // The duplicate check here uses name plus address, while the
                            // four-argument path below only checks whether the lowercased name
                            // already has a cache key.
                            if (WhitelistUtil.isWhitelisted(proxiedPlayer.getName(), proxiedPlayer.getAddress().getAddress().getHostAddress(), plugin)) {
                                sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.failed").getString()));
                                return;
                            }

                            WhitelistUtil.addToWhitelist(proxiedPlayer.getName(), proxiedPlayer.getAddress().getAddress().getHostAddress(), plugin);
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.success").getString()));
                            return;
                        }

                        // `args.length` is 4 at this point, because the three-argument case has
                        // already returned.
                        final String argAddress = args[3];

                        // An address that fails validation is rejected using the blacklist's
                        // invalid-address message key.
                        if (!HTTPUtil.validate(argAddress)) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                            return;
                        }

                        // Whitelist keys are lowercased names, so "Steve" and "steve" count as the
                        // same entry.
                        if (plugin.getWhitelistCache().getCache().containsKey(name.toLowerCase())) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.failed").getString()));
                            return;
                        }

                        WhitelistUtil.addToWhitelist(name, argAddress, plugin);
                        sender.sendMessage(TextComponent.fromLegacyText( prefix + messages.getPath("command.whitelist.add.success").getString()));
                        return;
                    }

                    // Removal only checks that the lowercased name has a key; no address is
                    // needed.
                    if (args[1].equalsIgnoreCase("remove")) {
                        final String name = args[2];

                        if (!plugin.getWhitelistCache().getCache().containsKey(name.toLowerCase())) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.remove.failed").getString()));
                            return;
                        }

                        WhitelistUtil.removeFromWhitelist(name, plugin);
                        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.remove.success").getString()));
                        return;
                    }
                }
                if (args[0].equalsIgnoreCase("blacklist")) {
                    if (args[1].equalsIgnoreCase("add")) {
                        String argAddress = args[2];
                        // The argument may be a player name or an address. If a player with that
                        // name is online, their connection address replaces it; otherwise the text
                        // itself must pass address validation.
                        final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(argAddress);

                        if (proxiedPlayer != null) {
                            argAddress = proxiedPlayer.getAddress().getAddress().getHostAddress();
                        }

                        if (!HTTPUtil.validate(argAddress)) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                            return;
                        }

                        // A non-null entry means the address is already blacklisted, so adding it
                        // is refused rather than overwritten.
                        final BlacklistUtil.BlacklistEntry result = BlacklistUtil.isBlacklisted(argAddress, plugin);

                        if (result != null) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.add.failed").getString()));
                            return;
                        }

                        // The stored reason records the sender's name, and this reason is what the
                        // check report later shows on hover.
                        BlacklistUtil.addEntry(argAddress, "Blacklisted by " + sender.getName(), plugin);
                        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.add.success").getString()));
                        return;
                    }

                    if (args[1].equalsIgnoreCase("remove")) {
                        String argAddress = args[2];
                        // This uses the same name-or-address resolution as blacklist add: an
                        // online player's name is replaced by their current address.
                        final ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(argAddress);

                        if (proxiedPlayer != null) {
                            argAddress = proxiedPlayer.getAddress().getAddress().getHostAddress();
                        }

                        if (!HTTPUtil.validate(argAddress)) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                            return;
                        }

                        final BlacklistUtil.BlacklistEntry result = BlacklistUtil.isBlacklisted(argAddress, plugin);

                        // Removal is refused when no blacklist entry matches the resolved address.
                        if (result == null) {
                            sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.remove.failed").getString()));
                            return;
                        }

                        BlacklistUtil.removeEntry(argAddress, plugin);
                        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.remove.success").getString()));
                        return;
                    }
                }
            }
        }

        // Reached for no arguments, an unknown subcommand or a wrong argument count, but only
        // after the first-argument permission check above has passed for any non-empty input.
        if (sender.hasPermission("evmevex.help") || sender.hasPermission("evmevex.*")) {
            sender.sendMessage(TextComponent.fromLegacyText(" "));
            sender.sendMessage(TextComponent.fromLegacyText("§8------------- §7AntiBot§bDeluxe §ev" + plugin.getVersion() + " §7Help §8-------------"));
            sender.sendMessage(TextComponent.fromLegacyText(" "));
            // Each help line's click puts the command into the chat input without running it.
            // Lines whose commands need arguments end with a space, ready for typing.
            sender.sendMessage(commandInfo("§b/abd §etoggle", "§7This command toggles the notifications.", "/evmevex toggle"));
            sender.sendMessage(commandInfo("§b/abd §ereload", "§7This command reloads the configuration files.", "/evmevex reload"));
            sender.sendMessage(commandInfo( "§b/abd §estats", "§7This command shows statistics of the plugin.", "/evmevex stats"));
            sender.sendMessage(commandInfo( "§b/abd §edrop", "§7This command drops the blacklist and firewall.", "/evmevex drop"));
            sender.sendMessage(commandInfo( "§b/abd §echeck §7(§6ID§7)", "§7This command shows info from the analysis cache.", "/evmevex check "));

            sender.sendMessage(TextComponent.fromLegacyText(" "));

            sender.sendMessage(commandInfo( "§b/abd §ewhitelist §7add (§6Player§7) §7<§9IP§7>", "§7This command adds someone to the whitelist.", "/evmevex whitelist add "));
            sender.sendMessage(commandInfo( "§b/abd §ewhitelist §7remove (§6Player§7)", "§7This command removes someone to the whitelist.", "/evmevex whitelist remove "));
            sender.sendMessage(commandInfo("§b/abd §eblacklist §7add (§6Player/IP§7)", "§7This command adds someone to the blacklist.", "/evmevex blacklist add "));
            sender.sendMessage(commandInfo("§b/abd §eblacklist §7remove (§6Player/IP§7)", "§7This command removes someone to the blacklist.", "/evmevex blacklist remove "));

            sender.sendMessage(TextComponent.fromLegacyText(" "));
            sender.sendMessage(TextComponent.fromLegacyText("§8------------- §7AntiBot§bDeluxe §ev" + plugin.getVersion() + " §7Help §8-------------"));
            sender.sendMessage(TextComponent.fromLegacyText(" "));
            return;
        }

        // Senders with neither the help node nor the wildcard get the no-permission message
        // instead of the help page.
        sender.sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.no-permissions").getString()));
    }

    /**
     * Builds a line whose hover shows `descText` and whose click fills the chat input with
     * `commandText`. SUGGEST_COMMAND only suggests the text; it does not execute it.
     */
    public static TextComponent commandInfo(final String prefixText, final String descText, final String commandText) {
        final TextComponent textComponent = new TextComponent(prefixText);
        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, commandText));
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(descText).create()));
        return textComponent;
    }

    /**
     * Builds a hover-only line with no click action, used for report fields that have nothing to
     * act on.
     */
    public static TextComponent commandInfo(final String prefixText, final String descText) {
        final TextComponent textComponent = new TextComponent(prefixText);
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(descText).create()));
        return textComponent;
    }

    /**
     * Builds a hover line whose click opens `urlText` in the client's browser through OPEN_URL.
     */
    public static TextComponent urlInfo(final String prefixText, final String descText, final String urlText) {
        final TextComponent textComponent = new TextComponent(prefixText);
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(descText).create()));
        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, urlText));
        return textComponent;
    }

    /**
     * All matching is a case-insensitive prefix test, and results are collected in HashSets.
     * Duplicates therefore collapse, and the order of suggestions is not fixed.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Only the help node is checked here, not the wildcard. A sender holding only "evmevex.*"
        // gets no suggestions, and nothing is suggested past the third argument.
        if (!(args.length <= 3 && sender.hasPermission("evmevex.help")))
            return Collections.emptyList();

        if (args.length == 1) {
            // "drop" is not in this list, so it is never suggested even though `execute` accepts
            // it.
            final List<String> subcommands = Arrays.asList("toggle", "reload", "stats", "whitelist", "blacklist", "check");
            final Set<String> matches = new HashSet<>();
            final String search = args[0].toLowerCase();
            for (String subcommand : subcommands) {
                if (subcommand.toLowerCase().startsWith(search)) {
                    matches.add(subcommand);
                }
            }
            return matches;
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("whitelist") || args[0].equalsIgnoreCase("blacklist"))) {
            final List<String> subcommands = Arrays.asList("add", "remove");
            final Set<String> matches = new HashSet<>();
            final String search = args[1].toLowerCase();
            for (String subcommand : subcommands) {
                if (subcommand.toLowerCase().startsWith(search)) {
                    matches.add(subcommand);
                }
            }
            return matches;
        } else if (args.length == 2 && args[0].equalsIgnoreCase("check")) {
            final Set<String> matches = new HashSet<>();
            final String search = args[1].toLowerCase();
            final Set<String> ids = new HashSet<>();

            // Suggestions for check are the IDs of every entry currently in the analysis cache
            // that start with the typed prefix.
            EvmeVex.getInstance().getAnalyzeCache().getCache().asMap().values().forEach(entry -> {
                ids.add(entry.getID());
            });

            for (String id : ids) {
                if (id.toLowerCase().startsWith(search)) {
                    matches.add(id);
                }
            }
            return matches;
        } else if (args.length == 3) {
            final Set<String> matches = new HashSet<>();
            final String search = args[2].toLowerCase();
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                if (player.getName().toLowerCase().startsWith(search)) {
                    matches.add(player.getName());
                }
            }
            return matches;
        }

        return Collections.emptyList();
    }
}
