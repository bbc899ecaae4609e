/*
 * Handles the plugin's main command and its tab completion: onCommand first builds a permission
 * node from the subcommand words and checks it, then dispatches on the argument count and the
 * first word to the toggle, reload, drop, stats, check, whitelist and blacklist actions. Any input
 * that matches no action falls through to a clickable help listing. Drop and check hand their
 * slower work to the plugin's main executor service, so their replies reach the sender from that
 * thread. The static builders commandInfo and urlInfo make the hoverable, clickable chat lines
 * used by the help and check output.
 */
package de.evmevex.blackhole.spigot.command;

import de.evmevex.blackhole.backend.cache.util.BlacklistUtil;
import de.evmevex.blackhole.backend.cache.util.WhitelistUtil;
import de.evmevex.blackhole.backend.check.attack.analyze.cache.AnalyzeCache;
import de.evmevex.blackhole.backend.common.config.ConfigAdapterInterface;
import de.evmevex.blackhole.backend.common.util.ArrayUtil;
import de.evmevex.blackhole.backend.common.util.HTTPUtil;
import de.evmevex.blackhole.backend.common.util.PasteUtil;
import de.evmevex.blackhole.backend.common.util.PluginUtil;
import de.evmevex.blackhole.spigot.EvmeVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer; it keeps no state of its own and reads everything
 * through the EvmeVex singleton.
 */
public class EvmeVexCommand implements CommandExecutor, TabCompleter {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix and message config are read once per call, so every reply in one invocation
        // uses the same config snapshot, even after a reload in the same call.
        String prefix = EvmeVex.getInstance().getPrefix();
        ConfigAdapterInterface messages = EvmeVex.getInstance().getMessages();
        EvmeVex instance = EvmeVex.getInstance();

        if (args.length > 0) {
            // The permission node is built from a copy so that args stays intact for the dispatch
            // below.
            String[] copy = Arrays.copyOf(args, args.length);

            if (copy.length == 4) {
                copy = ArrayUtil.remove(copy, 3);
            }

            if (copy.length == 3) {
                copy = ArrayUtil.remove(copy, 2);
            }

            // The node is lowercased, so "Reload" and "reload" need the same permission. Input
            // with five or more words is not trimmed, so its node includes every word.
            String permission = "evmevex." + Arrays.stream(copy).collect(Collectors.joining(".")).toLowerCase();

            // The check ID would otherwise become part of the node, for example
            // "evmevex.check.ab12cd", so one fixed node covers every ID.
            if (args[0].equalsIgnoreCase("check")) {
                permission = "evmevex.check";
            }

            // The wildcard is tested as a separate node because the computed node alone would deny
            // a sender who holds only "evmevex.*".
            if (!(sender.hasPermission(permission) || sender.hasPermission("evmevex.*"))) {
                sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.no-permissions").getString()));
                return true;
            }

            // Dispatch is by exact argument count. A known subcommand with the wrong count, such
            // as "check" with no ID, matches nothing here and ends at the help listing.
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("toggle")) {
                    // PluginUtil.toggle works on the shared EvmeVex.toggleActionbar state, keyed
                    // by sender name. Its result picks the reply: 0 sends the disabled message and
                    // 1 the enabled one. Any other value sends nothing.
                    switch (PluginUtil.toggle(sender.getName(), EvmeVex.toggleActionbar)) {
                        case 0:
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.toggle.disabled").getString()));
                            break;
                        case 1:
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.toggle.enabled").getString()));
                            break;
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("reload")) {
                    // The reply is built before reloadStorage runs, so its text comes from the
                    // messages loaded before the reload.
                    String message = prefix + messages.getPath("command.reload").getString();
                    instance.reloadStorage();
                    sender.spigot().sendMessage(TextComponent.fromLegacyText(message));
                    return true;
                } else if (args[0].equalsIgnoreCase("drop")) {
                    // Runs on the executor rather than the calling thread. Clearing the cache
                    // comes before synchronize so that the empty state is what gets synchronized.
                    EvmeVex.getInstance().getMainExecutorService().submit(() -> {
                        String message = prefix + messages.getPath("command.drop").getString();
                        instance.getBlacklistCache().getCache().clear();
                        instance.getBlacklistCache().synchronize();

                        // The firewall is hooked again only when it is enabled, so it is rebuilt
                        // against the cleared blacklist.
                        if (instance.getFirewallManager().isFirewallEnabled()) {
                            instance.getFirewallManager().hook();
                        }

                        sender.spigot().sendMessage(TextComponent.fromLegacyText(message));
                    });
                    return true;
                } else if (args[0].equalsIgnoreCase("stats")) {
                    // The stats template is one string. Each %placeholder% is replaced with a live
                    // counter, and a placeholder missing from the template is skipped without
                    // error.
                    String msg = messages.getPath("command.stats").getStringList();

                    msg = msg.replace("%totalConnections%", instance.getConnectionsPerSecond().getTotal() + "");
                    msg = msg.replace("%totalDetections%", instance.getDetectionsPerSecond().getTotal() + "");
                    msg = msg.replace("%totalPings%", instance.getPingsPerSecond().getTotal() + "");
                    // The blacklist total is the number of entries in the cache's map view at this
                    // moment.
                    msg = msg.replace("%totalBlacklist%", instance.getBlacklistCache().getCache().asMap().size() + "");
                    msg = msg.replace("%latency%", instance.getLatencyCounter().getCount() + "");

                    sender.spigot().sendMessage(TextComponent.fromLegacyText(msg));
                    return true;
                }
            } else if (args.length == 2) {
                if (args[0].equalsIgnoreCase("check")) {
                    String id = args[1];

                    // An ID of any length other than six characters is rejected before the cache
                    // lookup; for example, "ab12c" gets the id-invalid message.
                    if (id.length() != 6) {
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.id-invalid").getString()));
                        return true;
                    }

                    AnalyzeCache.AnalyzeEntry entry = EvmeVex.getInstance().getAnalyzeCache().getEntry(id);

                    if (entry == null) {
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.id-not-found").getString()));
                        return true;
                    }

                    // The preparing notice goes out right away because the paste upload below runs
                    // asynchronously and may take a while.
                    sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.check.preparing").getString()));

                    // The whole report is sent from the executor thread, after PasteUtil.paste
                    // returns, so the log URL is known before the first report line is sent.
                    EvmeVex.getInstance().getMainExecutorService().submit(() -> {
                        String url = PasteUtil.paste(entry.getAnalyzeLog().getString());

                        sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText("§8------ §7AntiBot§bDeluxe §ev" + instance.getVersion() + " §7Analyze Cache §8------"));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText("§bYou are looking at the cached results of §e" + entry.getID() + "§b."));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText("§bHover the messages for more info."));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));

                        // Hovering the username shows the address the connection came from.
                        sender.spigot().sendMessage(commandInfo("§bUsername: §e" + entry.getName(), "§7The user has connected with the following address:\n§e" + entry.getAddress()));

                        if (entry.isMalicious()) {
                            sender.spigot().sendMessage(commandInfo("§bSafe: §4✖", "§7The user has been flagged with the following check:\n§e" + entry.getDetectedCheck() + "\n\n" + "§7The time it took to run the analysis on the connection:\n§e" + entry.getPassedTime() + "ms"));
                        } else {
                            sender.spigot().sendMessage(commandInfo("§bSafe: §a✔", "§7The user has not been flagged by EvmeVex." + "\n\n" + "§7The time it took to run the analysis on the connection:\n§e" + entry.getPassedTime() + "ms"));
                        }

                        // An empty detected-attacks string means no attacks, which is shown as a
                        // cross instead of a list.
                        if (entry.getDetectedAttacks().equals("")) {
                            sender.spigot().sendMessage(commandInfo("§bDetected Attacks: §4✖", "§7There were no running attacks detected."));
                        } else {
                            sender.spigot().sendMessage(commandInfo("§bDetected Attacks: §4" + entry.getDetectedAttacks(), "§7These attacks were detected while analysis."));
                        }

                        // There are three whitelist states. Whitelisted for this name and address
                        // offers removal. No cache entry for the lowercased name offers a plain
                        // add. If the name is in the cache but the check still fails, the entry
                        // belongs to a different network, so a warning is shown next to the add
                        // offer.
                        if (WhitelistUtil.isWhitelisted(entry.getName(), entry.getAddress(), EvmeVex.getInstance())) {
                            sender.spigot().sendMessage(commandInfo("§bWhitelisted: §a✔", "§7Press to remove from Whitelist.", "/evmevex whitelist remove " + entry.getName()));
                        } else if (EvmeVex.getInstance().getWhitelistCache().getCache().get(entry.getName().toLowerCase()) == null) {
                            sender.spigot().sendMessage(commandInfo("§bWhitelisted: §4✖", "§7Press to add to Whitelist.", "/evmevex whitelist add " + entry.getName() + " " + entry.getAddress()));
                        } else {
                            sender.spigot().sendMessage(commandInfo("§bWhitelisted: §4✖", "§cWARN: The user is whitelisted in with a different ASN!!!" + "\n" + "§7Press to add to Whitelist.", "/evmevex whitelist add " + entry.getName() + " " + entry.getAddress()));
                        }

                        // isBlacklisted returns the matching entry or null, and the entry supplies
                        // the reason shown on hover.
                        BlacklistUtil.BlacklistEntry blacklistEntry = BlacklistUtil.isBlacklisted(entry.getAddress(), EvmeVex.getInstance());

                        if (blacklistEntry != null) {
                            sender.spigot().sendMessage(commandInfo("§bBlacklisted: §a✔", "§7Blacklist reason:\n§7" + blacklistEntry.getReason() + "\n\n§7Press to remove from Blacklist.", "/evmevex blacklist remove " + entry.getAddress()));
                        } else {
                            sender.spigot().sendMessage(commandInfo("§bBlacklisted: §4✖", "§7Press to add to Blacklist.", "/evmevex blacklist add " + entry.getAddress()));
                        }

                        // The log link uses OPEN_URL, so clicking it opens the pasted analysis log
                        // instead of suggesting a command.
                        sender.spigot().sendMessage(urlInfo("§bAnalysis Log: §e" + url, "§7Click this URL to view the detailed analysis log.", url));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText("§8------ §7AntiBot§bDeluxe §ev" + instance.getVersion() + " §7Analyze Cache §8------"));
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
                    });
                    return true;
                }
            } else if (args.length == 3 || args.length == 4) {
                // Whitelist and blacklist share the three- and four-argument branch. A fourth
                // argument is used only by "whitelist add"; the blacklist actions ignore it.
                if (args[0].equalsIgnoreCase("whitelist")) {
                    if (args[1].equalsIgnoreCase("add")) {
                        String player = args[2];

                        // With three arguments the player must be online, and the address is taken
                        // from the live connection.
                        if (args.length == 3) {
                            Player playerInstance = Bukkit.getPlayer(player);

                            if (playerInstance == null) {
                                sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.not-online").getString()));
                                return true;
                            }

                            // The duplicate check uses the same name and address that will be
                            // stored, so a player already whitelisted from this address is not
                            // added twice.
                            if (WhitelistUtil.isWhitelisted(playerInstance.getName(), playerInstance.getAddress().getAddress().getHostAddress(), instance)) {
                                sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.failed").getString()));
                                return true;
                            }

                            WhitelistUtil.addToWhitelist(playerInstance.getName(), playerInstance.getAddress().getAddress().getHostAddress(), instance);
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.success").getString()));
                            return true;
                        } else if (args.length == 4) {
                            // With an explicit address the player may be offline. The address must
                            // pass HTTPUtil.validate before anything is stored.
                            if (!HTTPUtil.validate(args[3])) {
                                sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                                return true;
                            }

                            // Here a duplicate is any cache entry for the lowercased name,
                            // whatever its address, so an existing name blocks the add even when
                            // the new address differs.
                            if (instance.getWhitelistCache().getCache().containsKey(player.toLowerCase())) {
                                sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.failed").getString()));
                                return true;
                            }

                            WhitelistUtil.addToWhitelist(player, args[3], instance);
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.add.success").getString()));
                            return true;
                        }
                    } else if (args[1].equalsIgnoreCase("remove")) {
                        String player = args[2];

                        // Removal needs only the name, matched against the lowercased cache key.
                        if (!instance.getWhitelistCache().getCache().containsKey(player.toLowerCase())) {
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.remove.failed").getString()));
                            return true;
                        }

                        WhitelistUtil.removeFromWhitelist(player, instance);
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.whitelist.remove.success").getString()));
                        return true;
                    }
                } else if (args[0].equalsIgnoreCase("blacklist")) {
                    if (args[1].equalsIgnoreCase("add")) {
                        // The argument may be an online player's name or an address. An online
                        // player's name is replaced by their connection address, and anything else
                        // is validated as an address.
                        String address = args[2];

                        Player player = Bukkit.getPlayer(address);

                        if (player != null) {
                            address = player.getAddress().getAddress().getHostAddress();
                        }

                        if (!HTTPUtil.validate(address)) {
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                            return true;
                        }

                        // A non-null entry means the address is already listed, so the add is
                        // refused instead of overwriting the reason.
                        if (BlacklistUtil.isBlacklisted(address, instance) != null) {
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.add.failed").getString()));
                            return true;
                        }

                        // The stored reason records who added the entry, using the sender's name
                        // (for the console, its sender name).
                        BlacklistUtil.addEntry(address, "Blacklisted by " + sender.getName(), instance);
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.add.success").getString()));
                        return true;
                    } else if (args[1].equalsIgnoreCase("remove")) {
                        // Uses the same name-or-address resolution as add, so an online player can
                        // be unlisted by name. An offline player must be given by address.
                        String address = args[2];

                        Player player = Bukkit.getPlayer(address);

                        if (player != null) {
                            address = player.getAddress().getAddress().getHostAddress();
                        }

                        if (!HTTPUtil.validate(address)) {
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.invalid-address").getString()));
                            return true;
                        }

                        // A null entry means there is nothing to remove, so the failed message is
                        // sent.
                        if (BlacklistUtil.isBlacklisted(address, instance) == null) {
                            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.remove.failed").getString()));
                            return true;
                        }

                        BlacklistUtil.removeEntry(address, instance);
                        sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.blacklist.remove.success").getString()));
                        return true;
                    }
                }
            }
        }

        // Reached by no arguments, by an unknown subcommand, or by a known one with the wrong
        // argument count. The help is gated by its own node, separate from the check above.
        if (sender.hasPermission("evmevex.help") || sender.hasPermission("evmevex.*")) {
            sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
            sender.spigot().sendMessage(TextComponent.fromLegacyText("§8------------- §7AntiBot§bDeluxe §ev" + instance.getVersion() + " §7Help §8-------------"));
            sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
            // Each help line suggests its command on click. Lines that need an operand end with a
            // space, so the sender types only the value.
            sender.spigot().sendMessage(commandInfo("§b/abd §etoggle", "§7This command toggles the notifications.", "/evmevex toggle"));
            sender.spigot().sendMessage(commandInfo("§b/abd §ereload", "§7This command reloads the configuration files.", "/evmevex reload"));
            sender.spigot().sendMessage(commandInfo("§b/abd §estats", "§7This command shows statistics of the plugin.", "/evmevex stats"));
            sender.spigot().sendMessage(commandInfo("§b/abd §edrop", "§7This command drops the blacklist and firewall.", "/evmevex drop"));
            sender.spigot().sendMessage(commandInfo("§b/abd §echeck §7(§6ID§7)", "§7This command shows info from the analysis cache.", "/evmevex check "));

            sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));

            sender.spigot().sendMessage(commandInfo("§b/abd §ewhitelist §7add (§6Player§7) §7<§9IP§7>", "§7This command adds someone to the whitelist.", "/evmevex whitelist add "));
            sender.spigot().sendMessage(commandInfo("§b/abd §ewhitelist §7remove (§6Player§7)", "§7This command removes someone to the whitelist.", "/evmevex whitelist remove "));
            sender.spigot().sendMessage(commandInfo("§b/abd §eblacklist §7add (§6Player/IP§7)", "§7This command adds someone to the blacklist.", "/evmevex blacklist add "));
            sender.spigot().sendMessage(commandInfo("§b/abd §eblacklist §7remove (§6Player/IP§7)", "§7This command removes someone to the blacklist.", "/evmevex blacklist remove "));

            sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
            sender.spigot().sendMessage(TextComponent.fromLegacyText("§8------------- §7AntiBot§bDeluxe §ev" + instance.getVersion() + " §7Help §8-------------"));
            sender.spigot().sendMessage(TextComponent.fromLegacyText(" "));
        } else {
            sender.spigot().sendMessage(TextComponent.fromLegacyText(prefix + messages.getPath("command.general.no-permissions").getString()));
        }
        return true;
    }

    /**
     * Builds a chat line that shows hoverText on hover and, on click, places the command in the
     * chat box without running it.
     */
    public static TextComponent commandInfo(String message, String hoverText, String command) {
        TextComponent textComponent = new TextComponent(message);
        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
        return textComponent;
    }

    /**
     * Hover-only variant with no click action, used for report lines that only show details.
     */
    public static TextComponent commandInfo(String message, String hoverText) {
        TextComponent textComponent = new TextComponent(message);
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
        return textComponent;
    }

    /**
     * Like commandInfo, but a click opens the given URL.
     */
    public static TextComponent urlInfo(String message, String hoverText, String url) {
        TextComponent textComponent = new TextComponent(message);
        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        return textComponent;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions are offered only for the first three arguments; deeper positions get an
        // empty list.
        if (args.length <= 3) {
            // Only the help node is checked here, not the wildcard, so a sender holding only
            // "evmevex.*" gets no suggestions.
            if (sender.hasPermission("evmevex.help")) {
                if (args.length == 1) {
                    // Matching is a case-insensitive prefix test, so "wh" suggests "whitelist" and
                    // an empty argument suggests all six names.
                    List<String> subcommands = Arrays.asList("toggle", "reload", "stats", "whitelist", "blacklist", "check");
                    List<String> completions = new ArrayList<>();
                    String currentInput = args[0].toLowerCase();

                    for (String subcommand : subcommands) {
                        if (subcommand.toLowerCase().startsWith(currentInput)) {
                            completions.add(subcommand);
                        }
                    }

                    return completions;
                } else if (args.length == 2) {
                    // The second word is completed only for whitelist and blacklist, with their
                    // add and remove actions.
                    if (args[0].equalsIgnoreCase("whitelist") || args[0].equalsIgnoreCase("blacklist")) {
                        List<String> subcommands = Arrays.asList("add", "remove");
                        List<String> completions = new ArrayList<>();
                        String currentInput = args[1].toLowerCase();

                        for (String subcommand : subcommands) {
                            if (subcommand.toLowerCase().startsWith(currentInput)) {
                                completions.add(subcommand);
                            }
                        }

                        return completions;
                    } else if (args[0].equalsIgnoreCase("check")) {
                        List<String> completions = new ArrayList<>();
                        String currentInput = args[1].toLowerCase();
                        // IDs are gathered into a set so that cache values sharing an ID are
                        // suggested once. Set order is not sorted.
                        Set<String> ids = new HashSet<>();

                        EvmeVex.getInstance().getAnalyzeCache().getCache().asMap().values().forEach(entry -> {
                            ids.add(entry.getID());
                        });

                        for (String id : ids) {
                            if (id.toLowerCase().startsWith(currentInput)) {
                                completions.add(id);
                            }
                        }

                        return completions;
                    }
                }

                // The third position suggests online player names for any first two words, using
                // the same case-insensitive prefix test.
                if (args.length == 3) {
                    List<String> completions = new ArrayList<>();
                    String currentInput = args[2].toLowerCase();

                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(currentInput)) {
                            completions.add(player.getName());
                        }
                    }

                    return completions;
                }
            }
        }

        return Collections.emptyList();
    }
}
