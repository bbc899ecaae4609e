// Stand-in for the Bukkit API type org.bukkit.event.Event.
package org.bukkit.event;

public abstract class Event {
}
