package de.evmevex.blackhole.backend.check.event;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A login as the checks see it, whichever host it came from.
 */
@Getter
@AllArgsConstructor
public class StandardLoginEvent {

    private final String address;
    private final String name;
    private final EvmeVexInterface evmeVexInterface;
}
