package de.evmevex.blackhole.spigot.console.filter;

/**
 * The console filter for servers from 1.13 on; it filters as Log4JFilter does.
 */
public class NewLog4JFilter extends Log4JFilter {
}
