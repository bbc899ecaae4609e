package de.evmevex.blackhole.proxy.console.filter;

import de.evmevex.blackhole.proxy.EvmeVex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Hides console records whose message contains any configured entry, ignoring case.
 */
public class BungeeCordFilter implements Filter {

  @Override
  public boolean isLoggable(LogRecord record) {

    // A record without a message is let through. Every other record reaches the firewall manager
    // first, so messages hidden below are still inspected.
    if (record.getMessage() == null) {
      return true;
    }
    EvmeVex.getInstance().getFirewallManager().checkError(record.getMessage());

    String message = record.getMessage();

    List<String> entries =
        EvmeVex.getInstance()
            .getConfiguration()
            .getPath("general.console-filter.filter")
            .getList();
    // Iterates a copy so a concurrent config change cannot disturb the loop. An empty list lets
    // every record through.
    for (String entry : new CopyOnWriteArrayList<>(entries)) {
      if (message.toLowerCase().contains(entry.toLowerCase())) {
        return false;
      }
    }

    return true;
  }
}
