/*
 * Compares versions by their dot-separated parts as numbers, from left to right. A missing part
 * counts as zero, so 1.13 equals 1.13.0.
 */
package de.evmevex.blackhole.backend.common.util;

/**
 * A dotted version such as "1.12.2", compared by its numeric parts (1.12.2 < 1.13 < 1.21).
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        String[] parts = version.split("\\."), otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int difference = Integer.compare(part(parts, i), part(otherParts, i));
            if (difference != 0)
                return difference;
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        // Only a part's leading digits count: "2-SNAPSHOT" gives 2, while "rc1" and an index past
        // the end both give 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
