/*
 * Plugs into log4j as a filter: every filter overload turns its message into a string, or null,
 * and passes it to check. check denies the line when it contains any configured entry, comparing
 * both in lower case. Subclasses supply the plug-in instance; while it or its configuration is
 * missing, every line gets NEUTRAL, which leaves the decision to the rest of log4j.
 */
package de.evmevex.blackhole.backend.common.log;

import de.evmevex.blackhole.backend.EvmeVexInterface;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * A log4j filter that hides each console line containing an entry of
 * general.console-filter.filter, ignoring case.
 */
public abstract class ConsoleFilter extends AbstractFilter {

    protected abstract EvmeVexInterface getPlugin();

    protected Result check(String message) {
        if (message == null || getPlugin() == null || getPlugin().getConfiguration() == null)
            return Result.NEUTRAL;
        // The list is read from the configuration for every message, so changed entries apply
        // without rebuilding the filter; an entry "lost connection" hides "Player Lost Connection:
        // Timed out".
        for (String entry : getPlugin().getConfiguration().getPath("general.console-filter.filter").getList())
            if (message.toLowerCase().contains(entry.toLowerCase()))
                return Result.DENY;
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(LogEvent event) {
        return check(event.getMessage() == null ? null : event.getMessage().getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return check(msg);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        return check(msg == null ? null : msg.toString());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return check(msg == null ? null : msg.getFormattedMessage());
    }
}
