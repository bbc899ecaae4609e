package de.evmevex.blackhole.spigot.command;

/**
 * The command on servers older than 1.13; it answers as EvmeVexCommand does.
 */
public class EvmeVexCommandLegacy extends EvmeVexCommand {
}
