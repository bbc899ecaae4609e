/*
 * Holds the ordered list of login checks, each pairing a name with a predicate over a
 * StandardLoginEvent. The name doubles as the configuration key, so renaming a check changes which
 * setting switches it. Some predicates act as well as test: ConnectionsPerIP submits the address
 * to its counter cache and ForceRejoin calls the rejoin cache. Their position in the list, and
 * whether an earlier check stops the analysis, therefore decide whether those calls happen at all.
 */
package de.evmevex.blackhole.backend.check;

import de.evmevex.blackhole.backend.cache.util.BlacklistUtil;
import de.evmevex.blackhole.backend.check.event.StandardLoginEvent;

import java.util.List;
import java.util.function.Predicate;

/**
 * One check of a login: its name and its test. checks.NAME.enabled switches it and
 * kick-messages.NAME is its kick text (NAME in lower case).
 */
public class Check {

    /**
     * Every check, in the order the analyzer runs them.
     */
    public static final List<Check> CHECKS = List.of(
            new Check("Blacklist", event -> BlacklistUtil.isBlacklisted(event.getAddress(), event.getEvmeVexInterface()) != null),
            new Check("ConnectionsPerIP", event -> event.getEvmeVexInterface().getConnectionsPerIPCache().submit(event.getAddress())
                    > event.getEvmeVexInterface().getConfiguration().getPath("checks.connectionsperip.limit").getInt()),
            new Check("Proxy", event -> event.getEvmeVexInterface().getProxyCache().contains(event.getAddress())),
            new Check("Country", event -> event.getEvmeVexInterface().getGeoManager().isEnabled()
                    && event.getEvmeVexInterface().getConfiguration().getPath("checks.country.blocked").getList()
                    .contains(event.getEvmeVexInterface().getGeoManager().getCountryString(event.getAddress()))),
            new Check("Ping", event -> !event.getEvmeVexInterface().getPingCache().contains(event.getAddress())),
            new Check("ForceRejoin", event -> !event.getEvmeVexInterface().getForceRejoinCache().rejoin(event.getAddress())));

    private final String checkName;
    private final Predicate<StandardLoginEvent> test;

    public Check(String checkName, Predicate<StandardLoginEvent> test) {
        this.checkName = checkName;
        this.test = test;
    }

    public String getCheckName() {
        return checkName;
    }

    public boolean isEnabled(StandardLoginEvent event) {
        // For ConnectionsPerIP the path is checks.connectionsperip.enabled; a missing path gives
        // null, Boolean.parseBoolean(null) gives false, and the check stays off.
        return event.getEvmeVexInterface().getConfiguration().getPath("checks." + checkName.toLowerCase() + ".enabled").getBoolean();
    }

    public boolean isPositive(StandardLoginEvent event) {
        return test.test(event);
    }
}
