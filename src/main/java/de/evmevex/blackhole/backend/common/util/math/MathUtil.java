/*
 * Static helpers for percentages and for cutting doubles to a fixed number of decimals.
 */
package de.evmevex.blackhole.backend.common.util.math;

public class MathUtil {

    public static double getPercentage(long part, long total) {
        if (total == 0) {
            return 0;
        }
        // The integer division runs before the result becomes a double, so 2 of 3 gives 66.0, not
        // 66.67, and any result of 99 or more reports as 100.
        double percentage = part * 100 / total;

        if (percentage >= 99) {
            percentage = 100;
        }

        return roundToDecimals(percentage, 2);
    }

    public static double roundToDecimals(double value, int decimals) {
        // Negative input becomes 0.01. The cast truncates rather than rounds: 1.239 with decimals=2
        // gives 1.23.
        if(value < 0) {
            value = 0.01;
        }
        return (int)(value * Math.pow(10, decimals)) / Math.pow(10, decimals);
    }

}
