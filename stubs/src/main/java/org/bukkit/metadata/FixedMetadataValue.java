// Stand-in for the Bukkit API: a metadata value that stays as it was set.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
	private final Plugin plugin;
	private final Object value;

	public FixedMetadataValue(Plugin plugin, Object value) {
		this.plugin = plugin;
		this.value = value;
	}

	public Object value() {
		return value;
	}

	public boolean asBoolean() {
		return value instanceof Boolean b && b;
	}

	public String asString() {
		return String.valueOf(value);
	}

	public Plugin getOwningPlugin() {
		return plugin;
	}
}
