/*
 * Drives external firewall software through shell commands taken from the configuration. The
 * constructor calls hook, which checks each enabled hook's required software and runs its setup
 * commands; once a hook succeeds, firewallEnabled is set. After that, addEntry and removeEntry run
 * each enabled hook's per-address command with %ip% replaced. checkError turns a matching error
 * line into a blacklist entry for the client address.
 */
package de.evmevex.blackhole.backend.firewall.local;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.cache.util.BlacklistUtil;
import de.evmevex.blackhole.backend.common.config.ConfigAdapterInterface;
import de.evmevex.blackhole.backend.common.log.Logger;
import de.evmevex.blackhole.backend.common.util.RuntimeUtil;

public class FirewallManager {

    private final EvmeVexInterface evmeVexInterface;
    private boolean firewallEnabled;

    public FirewallManager(EvmeVexInterface evmeVexInterface) {
        this.firewallEnabled = false;
        this.evmeVexInterface = evmeVexInterface;
        hook();
    }

    public void hook() {
        ConfigAdapterInterface config = evmeVexInterface.getConfiguration();

        if (config.getPath("firewall-hook.enabled").getBoolean()) {
            // Reset before the scan, so a rerun of hook ends enabled only if some hook succeeds
            // this time.
            firewallEnabled = false;
            // Hooks are numbered from 1, and the scan stops at the first number without an enabled
            // key. With hooks 1, 2 and 4 defined, hook 4 is never read, while disabled hooks still
            // keep the numbering going.
            for (int hookNumber = 1; config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").contains(); hookNumber++) {
                if (config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").getBoolean()) {
                    String name = config.getPath("firewall-hook.hooks." + hookNumber + ".name").getString();
                    evmeVexInterface.logRaw("Loading hook: " + name);
                    for (int softwareNumber = 1; config.getPath("firewall-hook.hooks." + hookNumber + ".required-software." + softwareNumber + ".name").contains(); softwareNumber++) {
                        String software = config.getPath("firewall-hook.hooks." + hookNumber + ".required-software." + softwareNumber + ".name").getString();
                        String validationCommand = config.getPath("firewall-hook.hooks." + hookNumber + ".required-software." + softwareNumber + ".validation-command").getString();
                        String validationResponse = config.getPath("firewall-hook.hooks." + hookNumber + ".required-software." + softwareNumber + ".validation-response").getString();

                        // A null result is treated as a failed run; otherwise the output is
                        // searched for the expected response.
                        String response = RuntimeUtil.runCommand(validationCommand);

                        if (response == null) {
                            evmeVexInterface.getLog().write("§cAn unexpected error has been caught trying to run the command inside hook " + name + " for " + software);
                            // Returning ends the whole scan, so later hooks are not loaded, while
                            // a hook that succeeded earlier leaves firewallEnabled true.
                            return;
                        }

                        // Case-insensitive substring check: an expected response of "usage"
                        // matches output containing "Usage:".
                        if (!response.toLowerCase().contains(validationResponse.toLowerCase())) {
                            evmeVexInterface.getLog().write(Logger.Priority.ERROR, "§cSoftware " + software + " does not seem to be installed! Check your log!");
                            evmeVexInterface.getLog().write(Logger.Priority.ERROR, Logger.Type.FILE, "Error while trying to initialize the hook " + name + "\nSoftware: " + software + "\nValidation Command: " + validationCommand + "\nValidation Response: " + validationResponse + "\nActual Response: " + response);
                            return;
                        }
                    }

                    for (int commandNumber = 1; config.getPath("firewall-hook.hooks." + hookNumber + ".firewall-commands." + commandNumber + ".command").contains(); commandNumber++) {
                        // Setup command output is not checked; the hook counts as loaded once all
                        // of its commands have run.
                        RuntimeUtil.runCommand(config.getPath("firewall-hook.hooks." + hookNumber + ".firewall-commands." + commandNumber + ".command").getString());
                    }
                    firewallEnabled = true;
                    evmeVexInterface.logRaw("§aSuccessfully hooked with " + name);
                }
            }
        }
    }

    public void addEntry(String ip) {
        ConfigAdapterInterface config = evmeVexInterface.getConfiguration();

        if (firewallEnabled && isIpLiteral(ip)) {
            // The hook list is read again from the configuration on every call.
            for (int hookNumber = 1; config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").contains(); hookNumber++) {
                if (config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").getBoolean()) {
                    RuntimeUtil.runCommand(config.getPath("firewall-hook.hooks." + hookNumber + ".action-commands.add-to-firewall.command").getString().replace("%ip%", ip));
                }
            }
        }
    }

    public void removeEntry(String ip) {
        ConfigAdapterInterface config = evmeVexInterface.getConfiguration();

        if (firewallEnabled && isIpLiteral(ip)) {
            for (int hookNumber = 1; config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").contains(); hookNumber++) {
                if (config.getPath("firewall-hook.hooks." + hookNumber + ".enabled").getBoolean()) {
                    RuntimeUtil.runCommand(config.getPath("firewall-hook.hooks." + hookNumber + ".action-commands.remove-from-firewall.command").getString().replace("%ip%", ip));
                }
            }
        }
    }

    public void checkError(String content) {
        if (content.toLowerCase().contains("InitialHandler - encountered exception".toLowerCase())) {
            String ip = content.split(":")[0].split("/")[1];
            // Each matching line counts as one connection and one detection before the address is
            // blacklisted.
            evmeVexInterface.getConnectionsPerSecond().add();
            evmeVexInterface.getDetectionsPerSecond().add();

            BlacklistUtil.addEntry(ip, "Blacklisted by Layer7-Firewall", evmeVexInterface);
        }
    }

    public boolean isFirewallEnabled() {
        return firewallEnabled;
    }

    private static boolean isIpLiteral(String ip) {
        return ip != null && !ip.isEmpty() && ip.matches("[0-9A-Fa-f:.]+");
    }
}
