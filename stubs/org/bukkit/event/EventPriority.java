// Stand-in for the Paper server API: the order handlers run in, first to last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, HIGH, MONITOR
}
