/*
 * Estimates scheduler lag: a background thread sleeps in 125 ms ticks until the interface stops
 * running, records how many milliseconds late each wake-up was, and keeps the latest 24 samples
 * for getCount to average.
 */
package de.evmevex.blackhole.backend.common.util.math;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LatencyCounter {

    private double lastWakeUp;
    private double count;

    private final List<Double> countList;

    public LatencyCounter(EvmeVexInterface evmeVexInterface) {
        this.count = 0;
        this.lastWakeUp = System.nanoTime();
        this.countList = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            while (evmeVexInterface.isRunning()) {
                double lastWakeUp = this.lastWakeUp;
                try {
                    Thread.sleep(1000 / 8);
                } catch (InterruptedException ignored) {
                }
                // Nanoseconds beyond the 125 ms tick: waking after 126,500,000 ns stores 1.5, and
                // an early wake-up's negative value becomes 0.01 in roundToDecimals.
                double overshoot = (System.nanoTime() - lastWakeUp) - 125000000;
                this.lastWakeUp = System.nanoTime();
                this.count = MathUtil.roundToDecimals(overshoot / 1e6, 2);
                this.countList.add(this.count);

                // Capped at 24 samples, about three seconds of ticks, with the oldest dropped
                // first.
                if (this.countList.size() > 24)
                    this.countList.remove(0);

            }
        }, "ABD#LatencyCounter").start();
    }

    public double getCount() {
        // Mean lateness times 8 ticks per second, so samples averaging 0.5 ms give 4.0.
        return countList.isEmpty() ? 0 : MathUtil.roundToDecimals(countList.stream().mapToDouble(x -> x).average().getAsDouble() * 8, 2);
    }

}
