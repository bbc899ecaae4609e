/*
 * Keeps each analysis entry by its six-character ID for one hour after it was written, in a
 * cache2k cache. The analyzer uses the raw cache both to avoid reusing an ID and to store entries,
 * while getEntry serves lookups by ID.
 */
package de.evmevex.blackhole.backend.check.attack.analyze.cache;

import de.evmevex.blackhole.backend.EvmeVexInterface;
import de.evmevex.blackhole.backend.check.attack.analyze.CheckLog;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * Every analysis of the last hour by its ID, for /evmevex check.
 */
public class AnalyzeCache {

    private final Cache<String, AnalyzeEntry> cache;

    public AnalyzeCache(EvmeVexInterface evmeVexInterface) {
        this.cache = Cache2kBuilder.of(String.class, AnalyzeEntry.class).expireAfterWrite(1, TimeUnit.HOURS).build();
    }

    public AnalyzeEntry getEntry(String id) {
        return cache.get(id);
    }

    public Cache<String, AnalyzeEntry> getCache() {
        return cache;
    }

    @Getter
    @AllArgsConstructor
    public static class AnalyzeEntry {
        private final String ID;
        private final String name;
        private final String address;
        private final boolean malicious;
        private final String detectedCheck;
        /**
         * Milliseconds the analysis took.
         */
        private final long passedTime;
        private final String detectedAttacks;
        /**
         * The whole CheckLog, so the steps can still be read after the analysis.
         */
        private final CheckLog analyzeLog;
    }
}
