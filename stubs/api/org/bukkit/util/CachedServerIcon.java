// Stand-in for the Bukkit API type org.bukkit.util.CachedServerIcon: a server's icon, ready to send.
package org.bukkit.util;

public interface CachedServerIcon {
}
