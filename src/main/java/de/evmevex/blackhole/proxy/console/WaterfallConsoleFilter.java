/*
 * Adds a filter to the log4j root logger and silences four logger names, all as a side effect of
 * construction.
 */
package de.evmevex.blackhole.proxy.console;

import de.evmevex.blackhole.proxy.console.filter.WaterfallFilter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class WaterfallConsoleFilter {

  public WaterfallConsoleFilter() {

    Logger logger = (Logger) LogManager.getRootLogger();
    logger.addFilter(new WaterfallFilter());

    // OFF drops every event from these loggers and their children, not only the messages the
    // filter would hide.
    Configurator.setLevel("com.zaxxer.hikari", Level.OFF);
    Configurator.setLevel("org.cache2k.core.util", Level.OFF);
    Configurator.setLevel("org.cache2k", Level.OFF);
    Configurator.setLevel("org.cache2k.core.Cache2kCoreProviderImpl", Level.OFF);
  }
}
