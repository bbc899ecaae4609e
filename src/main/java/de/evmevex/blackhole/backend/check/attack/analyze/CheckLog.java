/*
 * Collects the steps of one analysis as lines stamped with the time of day. add and getString
 * share this object's lock, so lines from several threads never mix mid-line. finishLog hands the
 * whole trimmed text to the logger's executor as one debug entry for the file only.
 */
package de.evmevex.blackhole.backend.check.attack.analyze;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.common.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The steps of one analysis, a line each.
 */
public class CheckLog {

    private final EvmeVexInterface evmeVexInterface;
    private final StringBuilder log = new StringBuilder();

    public CheckLog(EvmeVexInterface evmeVexInterface) {
        this.evmeVexInterface = evmeVexInterface;
    }

    public synchronized void add(String line) {
        log.append('[').append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append("] ").append(line).append('\n');
    }

    public synchronized String getString() {
        return log.toString();
    }

    /**
     * Writes the log to the log file.
     */
    public void finishLog() {
        evmeVexInterface.getLog().writeAsync(Logger.Priority.DEBUG, Logger.Type.FILE, getString().trim());
    }
}
