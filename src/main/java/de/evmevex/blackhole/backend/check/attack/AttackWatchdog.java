/*
 * Runs a thread that, once a second while the plug-in runs, compares the connections and pings
 * counters with their attack-detection thresholds. It stores the names of the exceeded ones as one
 * comma-joined string, and being under attack simply means that string is not empty. A change
 * between calm and attack is logged, and only the start of an attack also toggles the attack
 * notification.
 */
package de.evmevex.blackhole.backend.check.attack;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Each second compares the connections and pings of the last second with the thresholds of
 * attack-detection; the server is under attack while one of them is over its threshold.
 */
public class AttackWatchdog {

    private final EvmeVexInterface evmeVexInterface;
    /**
     * Volatile because the watchdog thread writes it while others, such as the analyzer, read it;
     * the string is replaced whole, so readers never see a half-built value.
     */
    private volatile String detectedAttacks = "";

    public AttackWatchdog(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
        new Thread(() -> {
            while (evmeVexInterface.isRunning()) {
                watch();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }, "ABD#AttackWatchdog").start();
    }

    private void watch() {
        List<String> attacks = new ArrayList<>();
        if (evmeVexInterface.getConnectionsPerSecond().getCount() > evmeVexInterface.getConfiguration().getPath("attack-detection.connections-per-second").getInt())
            attacks.add("Connections");
        if (evmeVexInterface.getPingsPerSecond().getCount() > evmeVexInterface.getConfiguration().getPath("attack-detection.pings-per-second").getInt())
            attacks.add("Pings");
        // Taken before the field is replaced so the change can be seen: old "" and new
        // "Connections" logs the start of an attack.
        boolean wasUnderAttack = isUnderAttack();
        detectedAttacks = String.join(", ", attacks);
        if (!wasUnderAttack && isUnderAttack()) {
            evmeVexInterface.getLog().write(Logger.Priority.INFO, "§cAn attack has been detected: " + detectedAttacks);
            evmeVexInterface.toggleNotificationOnAttack();
        } else if (wasUnderAttack && !isUnderAttack())
            evmeVexInterface.getLog().write(Logger.Priority.INFO, "§aThe attack is over.");
    }

    public boolean isUnderAttack() {
        return !detectedAttacks.isEmpty();
    }

    /**
     * The attacks over their threshold, joined by commas; "" when none.
     */
    public String getDetectedAttacks() {
        return detectedAttacks;
    }
}
