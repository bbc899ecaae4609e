package de.evmevex.blackhole.backend.check.attack.analyze;

import de.evmevex.blackhole.backend.check.Check;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of an analysis: its ID, the check that found the login malicious (null when none
 * did), and its log.
 */
@Getter
@AllArgsConstructor
public class AnalyzeResult {

    private final String ID;
    private final Check positiveCheck;
    private final CheckLog checkLog;

    public boolean isMalicious() {
        return positiveCheck != null;
    }
}
