/*
 * Construction starts a thread named ABD#ActionBar. About once a second it fills the configured
 * actionbar template with the last-second counts of connections, detections, pings and blacklists,
 * plus the latency counter's count, and passes the text to the subclass's announceActionbar. The
 * loop checks isRunning before each round, so it stops within about a second of that turning
 * false.
 */
package de.evmevex.blackhole.backend.ui.actionbar;

import de.evmevex.blackhole.backend.EvmeVexInterface;

/**
 * Announces the actionbar message, with the rates of the last second and the latency filled in,
 * every second while the plug-in runs.
 */
public abstract class ActionBarUI {

    public ActionBarUI(EvmeVexInterface evmeVexInterface) {
        new Thread(() -> {
            while (evmeVexInterface.isRunning()) {
                announceActionbar(evmeVexInterface.getMessages().getPath("actionbar").getString()
                        .replace("%connections%", evmeVexInterface.getConnectionsPerSecond().getCount() + "")
                        .replace("%detections%", evmeVexInterface.getDetectionsPerSecond().getCount() + "")
                        .replace("%pings%", evmeVexInterface.getPingsPerSecond().getCount() + "")
                        .replace("%blacklists%", evmeVexInterface.getBlacklistsPerSecond().getCount() + "")
                        .replace("%latency%", evmeVexInterface.getLatencyCounter().getCount() + ""));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }, "ABD#ActionBar").start();
    }

    public abstract void sendActionbar(String name, String message);

    public abstract void announceActionbar(String message);
}
