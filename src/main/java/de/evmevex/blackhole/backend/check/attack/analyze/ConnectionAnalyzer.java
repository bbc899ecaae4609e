/*
 * Runs the analysis of one login and records it under a fresh six-character ID, with a CheckLog of
 * the steps, a verdict and an entry in the analyze cache. The connections-per-second counter rises
 * for every login analysed, the detections counter only when a check fires. The whitelist is
 * consulted before the captcha, and either one passing skips all checks.
 */
package de.evmevex.blackhole.backend.check.attack.analyze;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.cache.util.WhitelistUtil;
import de.evmevex.blackhole.backend.check.Check;
import de.evmevex.blackhole.backend.check.attack.analyze.cache.AnalyzeCache;
import de.evmevex.blackhole.backend.check.event.StandardLoginEvent;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Analyses one login: a whitelisted or captcha-verified player passes, otherwise the enabled
 * checks run in order and the first positive one decides.
 */
public class ConnectionAnalyzer {

    private static final String ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final StandardLoginEvent event;

    public ConnectionAnalyzer(StandardLoginEvent event) {
        this.event = event;
    }

    public AnalyzeResult execute() {
        long start = System.currentTimeMillis();
        EvmeVexInterface evmeVexInterface = event.getEvmeVexInterface();
        String id;
        // Draws IDs from 36 characters until one is not in the analyze cache; 36^6 gives
        // 2,176,782,336 IDs, so a repeat is rare, and the loop rules it out among cached entries.
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 6; i++)
                builder.append(ID_CHARACTERS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARACTERS.length())));
            id = builder.toString();
        } while (evmeVexInterface.getAnalyzeCache().getCache().containsKey(id));

        CheckLog log = new CheckLog(evmeVexInterface);
        log.add("Analysis " + id + " of " + event.getName() + " (" + event.getAddress() + ")");
        evmeVexInterface.getConnectionsPerSecond().add();

        Check positive = null;
        if (WhitelistUtil.isWhitelisted(event.getName(), event.getAddress(), evmeVexInterface)) {
            log.add("The player is whitelisted; no check runs.");
        } else if (evmeVexInterface.getCaptcha().isVerified(event.getAddress())) {
            log.add("The address has solved the captcha; no check runs.");
        } else {
            for (Check check : Check.CHECKS) {
                // A disabled check leaves no log line; an enabled negative one is logged and the
                // loop goes on.
                if (!check.isEnabled(event))
                    continue;
                boolean malicious = check.isPositive(event);
                log.add("Check " + check.getCheckName() + ": " + (malicious ? "positive" : "negative"));
                if (malicious) {
                    positive = check;
                    evmeVexInterface.getDetectionsPerSecond().add();
                    // Once one check fires the later ones do not run, so their side effects, such
                    // as counting the address, are skipped too.
                    break;
                }
            }
        }
        log.add(positive == null ? "The connection is safe." : "The connection is malicious (" + positive.getCheckName() + ").");

        // passedTime is the milliseconds from the start of execute to here; detectedAttacks is the
        // watchdog's state at this moment, "" when calm.
        evmeVexInterface.getAnalyzeCache().getCache().put(id, new AnalyzeCache.AnalyzeEntry(id, event.getName(), event.getAddress(),
                positive != null, positive == null ? "" : positive.getCheckName(), System.currentTimeMillis() - start,
                evmeVexInterface.getAttackWatchdog().getDetectedAttacks(), log));
        return new AnalyzeResult(id, positive, log);
    }
}
