package de.evmevex.blackhole.backend.common.util.math;

import de.evmevex.blackhole.backend.EvmeVexInterface;

/**
 * Counts events: how many came in the last whole second, and how many in all.
 */
public class PerSecondCounter {

    private long second;
    private int current, last;
    private long total;

    public PerSecondCounter(EvmeVexInterface evmeVexInterface) {
        this.second = System.currentTimeMillis() / 1000;
    }

    public synchronized void add() {
        roll();
        current++;
        total++;
    }

    /**
     * The count of the last whole second.
     */
    public synchronized int getCount() {
        roll();
        return last;
    }

    public synchronized long getTotal() {
        return total;
    }

    private void roll() {
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            last = now == second + 1 ? current : 0;
            current = 0;
            second = now;
        }
    }
}
