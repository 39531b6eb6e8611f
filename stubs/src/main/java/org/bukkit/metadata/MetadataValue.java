// Stand-in for the Bukkit API: a value that a plug-in keeps on something.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
	Object value();

	boolean asBoolean();

	String asString();

	Plugin getOwningPlugin();
}
