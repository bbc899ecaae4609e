package de.evmevex.blackhole.backend.common.util.math;

public class MathUtil {

    public static double getPercentage(long i1, long i2) {
        if (i2 == 0) {
            return 0;
        }
        // Divides as longs before widening, so 2 of 3 gives 66.0.
        double pr = i1 * 100 / i2;

        // Anything from 99 upward is reported as 100.
        if (pr >= 99) {
            pr = 100;
        }

        return roundToDecimals(pr, 2);
    }

    public static double roundToDecimals(double num, int c) {
        // Negative input becomes 0.01. The cast truncates rather than rounds: 1.239 with c=2 gives
        // 1.23.
        if(num < 0) {
            num = 0.01;
        }
        return (int)(num * Math.pow(10, c)) / Math.pow(10, c);
    }

}
