// Stand-in for the Bukkit API: handlers of lower priority run first.
package org.bukkit.event;

public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
